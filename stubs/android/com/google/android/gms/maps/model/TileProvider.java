// Stand-in for the Play Services TileProvider: tiles are never asked for.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
