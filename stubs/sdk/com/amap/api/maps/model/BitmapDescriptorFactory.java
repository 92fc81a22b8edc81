/*
 * Stand-in for the map maker's 3D map SDK (com.amap.api.maps.model.BitmapDescriptorFactory): makes marker icons from
 * a bitmap or from a drawable resource (decoded with the resources of the first MapView's
 * application; null when there is no MapView yet or the resource is no bitmap, as the SDK does).
 */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {

    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by the MapView stand-in. */
    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resId) {
        if (context == null) {
            return null;
        }
        try {
            return fromBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
