/*
 * Stand-in for the map maker's 3D map SDK (com.amap.api.maps.model.BitmapDescriptor): a marker icon (the bitmap is
 * kept, not drawn: the MapView stand-in renders nothing).
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
