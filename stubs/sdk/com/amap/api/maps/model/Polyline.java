/*
 * Stand-in for the map maker's 3D map SDK (com.amap.api.maps.model.Polyline): a line the map keeps, made by
 * AMap.addPolyline from its PolylineOptions.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
    }
}
