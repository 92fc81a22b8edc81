/*
 * Stand-in for the map maker's location SDK (com.amap.api.location.AMapLocationClient): instead of
 * the maker's positioning service it reads the device's newest last-known fix from Android's
 * LocationManager (over all enabled providers) and the place names (province, city, district,
 * address, poi name) from android.location.Geocoder (first match). startLocation reports on the
 * main thread at once and then every interval while started (only once with onceLocation);
 * stopLocation and onDestroy stop it. Without a location permission it reports error code 12,
 * without a fix error code 6.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {

    private static final int ERROR_NO_FIX = 6;
    private static final int ERROR_NO_PERMISSION = 12;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocation location = locate();
            for (AMapLocationListener l : new ArrayList<>(listeners)) {
                l.onLocationChanged(location);
            }
            if (option.onceLocation || option.onceLocationLatest) {
                started = false;
            } else if (started) {
                handler.postDelayed(this, Math.max(1000, option.interval));
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        handler.removeCallbacks(locate);
        started = true;
        handler.post(locate);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(locate);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private AMapLocation locate() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new AMapLocation(ERROR_NO_PERMISSION);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            // Only the last-known fixes cached by Android's providers are read, and no new
            // positioning is started as the real client does, so the newest cached fix is reported
            // however old it is.
            for (String provider : manager.getProviders(true)) {
                Location fix;
                try {
                    fix = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    return new AMapLocation(ERROR_NO_PERMISSION);
                }
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        }
        if (best == null) {
            return new AMapLocation(ERROR_NO_FIX);
        }
        AMapLocation location = new AMapLocation(best);
        if (Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    fill(location, list.get(0));
                }
            } catch (Exception e) {
                // 没有地名，只有坐标
            }
        }
        return location;
    }

    private static void fill(AMapLocation location, Address a) {
        location.province = text(a.getAdminArea());
        location.city = text(a.getLocality() != null ? a.getLocality() : a.getSubAdminArea());
        location.district = text(a.getSubLocality());
        location.poiName = text(a.getFeatureName());
        if (a.getMaxAddressLineIndex() >= 0) {
            location.address = text(a.getAddressLine(0));
        } else {
            location.address = location.province + location.city + location.district
                    + text(a.getThoroughfare()) + text(a.getSubThoroughfare());
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
