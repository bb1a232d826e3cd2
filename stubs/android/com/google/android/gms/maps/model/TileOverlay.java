// Stand-in for the Play Services TileOverlay: held in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class TileOverlay {

    private final TileOverlayOptions options;
    private final List<TileOverlay> owner;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.options = options;
        this.owner = owner;
    }

    /** Nothing is cached. */
    public void clearTileCache() {
    }

    public void remove() {
        owner.remove(this);
    }
}
