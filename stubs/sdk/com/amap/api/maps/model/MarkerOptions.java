/*
 * Stand-in for the map maker's 3D map SDK (com.amap.api.maps.model.MarkerOptions): where a marker goes, its title
 * and icon (null icon: the default marker).
 */
package com.amap.api.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
