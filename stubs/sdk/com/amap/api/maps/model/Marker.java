/*
 * Stand-in for the map maker's 3D map SDK (com.amap.api.maps.model.Marker): a marker the map keeps, made by
 * AMap.addMarker from its MarkerOptions.
 */
package com.amap.api.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean infoWindowEnable = true;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public void setInfoWindowEnable(boolean enable) {
        infoWindowEnable = enable;
    }
}
