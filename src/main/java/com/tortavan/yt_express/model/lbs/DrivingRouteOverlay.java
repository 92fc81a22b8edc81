/*
 * Built with a map, a driving path, its two ends and optional through points; nothing is drawn
 * until addToMap. addToMap then joins the polylines of all steps into one line, adds the markers
 * and records every coordinate in points, and zoomToSpan fits the camera to that record. The
 * visibility flags are read only inside addToMap, so set them before calling it. The protected
 * icon and title getters let a subclass change the markers.
 */
package com.tortavan.yt_express.model.lbs;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.tortavan.yt_express.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 驾车路线图层：在地图上画出路线、起点、终点和途经点，并把镜头移到它们的范围
 */
public class DrivingRouteOverlay {

    private final AMap mAMap;
    private final DrivePath drivePath;
    private final LatLng startPoint;
    private final LatLng endPoint;
    private final List<LatLonPoint> throughPointList;

    /**
     * Every marker this overlay added, kept so setInfoWindowEnable can reach markers already on
     * the map.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * 路线和各标记的坐标，zoomToSpan 用来计算镜头范围
     */
    private final List<LatLng> points = new ArrayList<>();

    /**
     * All three flags default to true: step markers, through-point markers and info windows are
     * shown unless turned off first.
     */
    private boolean nodeIconVisible = true;
    private boolean throughPointVisible = true;
    private boolean infoWindowEnable = true;

    public DrivingRouteOverlay(AMap amap, DrivePath path, LatLonPoint start, LatLonPoint end, List<LatLonPoint> throughPointList) {
        this.mAMap = amap;
        this.drivePath = path;
        this.startPoint = toLatLng(start);
        this.endPoint = toLatLng(end);
        this.throughPointList = throughPointList;
    }

    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    public void setThroughPointIconVisibility(boolean visible) {
        throughPointVisible = visible;
    }

    public void setInfoWindowEnable(boolean enable) {
        infoWindowEnable = enable;
        // Also updates markers already added; addMarker applies the flag to later ones.
        for (Marker marker : markers) {
            marker.setInfoWindowEnable(enable);
        }
    }

    /**
     * 添加路线、起终点、途经点到地图
     */
    public void addToMap() {
        // Only the coordinate record is reset here; markers and lines already on the map stay.
        points.clear();
        List<LatLng> line = new ArrayList<>();
        // A null path or null step list still draws the fallback line below.
        List<DriveStep> steps = drivePath == null ? null : drivePath.getSteps();
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                List<LatLonPoint> stepLine = steps.get(i).getPolyline();
                // Steps with no polyline add neither a marker nor points.
                if (stepLine == null || stepLine.isEmpty()) {
                    continue;
                }
                if (nodeIconVisible) {
                    // Step markers are numbered from 1, so the step at index 0 is titled "第1段".
                    addMarker(new MarkerOptions().position(toLatLng(stepLine.get(0))).title("第" + (i + 1) + "段"));
                }
                for (LatLonPoint p : stepLine) {
                    line.add(toLatLng(p));
                }
            }
        }
        // Without any step geometry a straight segment from start to end is drawn, so the line is
        // never empty.
        if (line.isEmpty()) {
            line.add(startPoint);
            line.add(endPoint);
        }
        mAMap.addPolyline(new PolylineOptions().addAll(line).color(Color.parseColor("#537edc")));
        points.addAll(line);

        addMarker(new MarkerOptions().position(startPoint).title(getStartAndEndMarkerTitle(true)).icon(getStartBitmapDescriptor()));
        addMarker(new MarkerOptions().position(endPoint).title(getStartAndEndMarkerTitle(false)).icon(getEndBitmapDescriptor()));
        points.add(startPoint);
        points.add(endPoint);
        // Null entries are skipped; each shown through point also widens the camera range.
        if (throughPointVisible && throughPointList != null) {
            for (LatLonPoint p : throughPointList) {
                if (p != null) {
                    LatLng latLng = toLatLng(p);
                    addMarker(new MarkerOptions().position(latLng).title(getThroughPointTitle()).icon(getThroughPointBitDes()));
                    points.add(latLng);
                }
            }
        }
    }

    /**
     * 移动镜头到路线范围
     */
    public void zoomToSpan() {
        // Before addToMap the record is empty and the camera stays where it is.
        if (points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng p : points) {
            builder.include(p);
        }
        // Uses AMap's bounds update with 100 as padding around the included points.
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    protected BitmapDescriptor getStartBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.icon_sender_1);
    }

    protected BitmapDescriptor getEndBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.icon_addressee_1);
    }

    protected BitmapDescriptor getThroughPointBitDes() {
        return BitmapDescriptorFactory.fromResource(R.mipmap.amap_through);
    }

    protected String getStartAndEndMarkerTitle(boolean isStart) {
        return isStart ? "起点" : "终点";
    }

    protected String getThroughPointTitle() {
        return "途经点";
    }

    /**
     * Every marker goes through here, so each gets the current info-window flag and is recorded.
     */
    private void addMarker(MarkerOptions options) {
        Marker marker = mAMap.addMarker(options);
        marker.setInfoWindowEnable(infoWindowEnable);
        markers.add(marker);
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
