/*
 * Robolectric shadow of Geocoder, installed through AppTest's @Config, that answers from three
 * fixed Shenzhen addresses. Lookup by name returns the first place in list order whose feature
 * name the query contains, or whose address line contains the query. Lookup by position returns
 * the place nearest in plain latitude and longitude degrees. The listener versions call the
 * listener at once on the calling thread.
 */
package com.tortavan.yt_express;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service for the tests: a few known places, found by name (a place whose name or street the
 * query contains) and by position (the nearest one).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Filled once by the static block; list order decides which place wins when several match.
     */
    static final List<Address> PLACES = new ArrayList<>();

    static {
        place("市民中心", "福田区福中三路", "福田区", 22.5431, 114.0579);
        place("深圳湾公园", "南山区滨海大道", "南山区", 22.5190, 113.9500);
        place("华强北", "福田区华强北路", "福田区", 22.5460, 114.0850);
    }

    private static void place(String feature, String street, String district, double lat, double lng) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(feature);
        a.setAdminArea("广东省");
        a.setLocality("深圳市");
        a.setSubLocality(district);
        a.setAddressLine(0, "广东省深圳市" + street + feature);
        a.setLatitude(lat);
        a.setLongitude(lng);
        PLACES.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports the service as present so that callers use it.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        for (Address a : PLACES) {
            // A null name gives an empty list. For "福田区", both the first and third address lines
            // match, and list order returns the first place.
            if (name != null && (name.contains(a.getFeatureName()) || a.getAddressLine(0).contains(name))) {
                return Collections.singletonList(a);
            }
        }
        return Collections.emptyList();
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(name, maxResults));
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
        Address nearest = null;
        for (Address a : PLACES) {
            // The strict less-than keeps the earlier place on a tie; the list is never empty, so
            // the result is never null.
            if (nearest == null || dist(a, lat, lng) < dist(nearest, lat, lng)) nearest = a;
        }
        return Collections.singletonList(nearest);
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocation(lat, lng, maxResults));
    }

    private static double dist(Address a, double lat, double lng) {
        // Distance in degrees with longitude unscaled, which is enough to rank places this close
        // together.
        return Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng);
    }
}
