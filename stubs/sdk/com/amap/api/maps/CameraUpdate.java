/*
 * Stand-in for the map maker's 3D map SDK (com.amap.api.maps.CameraUpdate): a change of the camera, made by
 * CameraUpdateFactory and applied by AMap.moveCamera.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {

    /** The camera after this change, on a map view of width x height pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
