/*
 * Stand-in for the map maker's location SDK (com.amap.api.location.AMapLocationClientOption): how
 * often an AMapLocationClient reports (interval in ms, default 2000) and whether it reports once.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    long interval = 2000;
    boolean onceLocation;
    boolean onceLocationLatest;

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    /** Like setOnceLocation(true): the client reports its newest fix once. */
    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
        return this;
    }
}
