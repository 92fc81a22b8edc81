/*
 * Stand-in for the map maker's location SDK (com.amap.api.location.AMapLocationListener): gets the
 * fixes of an AMapLocationClient on the main thread.
 */
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
