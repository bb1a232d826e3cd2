// Stand-in for the Play Services Marker: its map is told of every change through a Runnable.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final List<Marker> owner;
    private final Runnable changed;
    private final BitmapDescriptor icon;
    private LatLng position;
    private String title, snippet;

    public Marker(MarkerOptions options, List<Marker> owner, Runnable changed) {
        this.owner = owner;
        this.changed = changed;
        icon = options.getIcon();
        // A missing position is kept as null here, whereas the library's addMarker refuses options
        // without a position.
        position = options.getPosition();
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed.run();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** No info window is drawn. */
    public void showInfoWindow() {
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
