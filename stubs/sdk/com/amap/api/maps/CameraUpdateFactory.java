/*
 * Stand-in for the map maker's 3D map SDK (com.amap.api.maps.CameraUpdateFactory): camera changes. Zoom levels are
 * those of 256-pixel web-mercator tiles, from 3 to 20; newLatLngBounds centres the bounds and
 * takes the largest zoom at which they fit in the view less the padding (without a laid-out
 * view it only centres them).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 20;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, clamp(zoom));
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                double south = mercatorY(bounds.southwest.latitude);
                double north = mercatorY(bounds.northeast.latitude);
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;
                LatLng centre = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))), (west + east) / 2);
                int w = width - 2 * padding;
                int h = height - 2 * padding;
                if (w <= 0 || h <= 0) {
                    return new CameraPosition(centre, current.zoom);
                }
                double zoomX = east > west ? log2(w * 360.0 / (256 * (east - west))) : MAX_ZOOM;
                double zoomY = north > south ? log2(h * 2 * Math.PI / (256 * (north - south))) : MAX_ZOOM;
                return new CameraPosition(centre, clamp((float) Math.min(zoomX, zoomY)));
            }
        };
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
