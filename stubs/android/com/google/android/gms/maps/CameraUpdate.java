// Stand-in for the Play Services CameraUpdate: a change of target, zoom or both, or a fit to bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * A missing target or a NaN zoom keeps the current one. Bounds give the largest zoom at which
     * they fit into width x height less the padding, centred.
     */
    CameraPosition apply(CameraPosition current) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : current.target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        double west = MapLayout.mercX(bounds.southwest.longitude), east = MapLayout.mercX(bounds.northeast.longitude);
        double north = MapLayout.mercY(bounds.northeast.latitude), south = MapLayout.mercY(bounds.southwest.latitude);
        double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north)) / 256;
        return new CameraPosition(new LatLng(MapLayout.lat((north + south) / 2), MapLayout.lng((west + east) / 2)),
                (float) (Math.log(scale) / Math.log(2)));
    }
}
