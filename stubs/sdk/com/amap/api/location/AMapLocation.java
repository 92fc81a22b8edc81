/*
 * Stand-in for the map maker's location SDK (com.amap.api.location.AMapLocation): a fix (an
 * android.location.Location, so latitude, longitude and accuracy come from there) with the place
 * names the AMapLocationClient stand-in reads from android.location.Geocoder, or an error code
 * (non-zero) and its text when there is no fix.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    int errorCode;
    String province = "";
    String city = "";
    String district = "";
    String address = "";
    String poiName = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode) {
        super("lbs");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }
}
