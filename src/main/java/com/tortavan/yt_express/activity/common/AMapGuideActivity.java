/*
 * Shows a driving route for an order on a map. The static launcher copies the order's courier id,
 * sender and receiver coordinates and addresses into the intent. onCreate asks the server for the
 * courier's current location and calls search whether that succeeds, fails or errors. search picks
 * the start, end and optional via point from whichever coordinates parse as positive, stores
 * marker icons and titles in fields, and starts an asynchronous drive query. onDriveRouteSearched
 * then draws the first returned path with an overlay subclass that reads those fields, while the
 * MapView receives the activity's lifecycle calls.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.DeliverLocation;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.model.lbs.DrivingRouteOverlay;
import com.tortavan.yt_express.utils.YLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class AMapGuideActivity extends BaseActivity implements RouteSearch.OnRouteSearchListener {

    private MapView mMapView;
    /**
     * Via points for both the query and the overlay; stays null unless courier, sender and
     * receiver are all located, and the via icon is shown only when it is non-empty.
     */
    private List<LatLonPoint> through = null;

    /**
     * Marker resource ids set in search; 0 means unset, and the overlay then falls back to a
     * default icon.
     */
    private int amap_start;

    private int amap_end;

    private int amap_through;

    /**
     * Marker titles set in search; null makes the overlay use its own default title.
     */
    private String title_start;

    private String title_end;

    private String title_through;

    /**
     * Courier location from the server; null if the request failed or returned no object.
     */
    private DeliverLocation mDeliverLocation;

    public static void startActivity(Activity activity, Order order) {
        Intent intent = new Intent(activity, AMapGuideActivity.class);
        intent.putExtra("deliverUserId", order.deliverUserId);
        intent.putExtra("deliverUserName", order.deliverUserName);
        intent.putExtra("senderLatitude", order.senderLatitude);
        intent.putExtra("senderLongitude", order.senderLongitude);
        intent.putExtra("senderAddress", order.senderAddress);
        intent.putExtra("receiverLatitude", order.receiverLatitude);
        intent.putExtra("receiverLongitude", order.receiverLongitude);
        intent.putExtra("receiverAddress", order.receiverAddress);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_guid);
        findCommonToolbar("查看路线").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mMapView = (MapView) findViewById(R.id.map);
        // The MapView needs the saved state here and the lifecycle calls forwarded below to manage
        // its map.
        mMapView.onCreate(savedInstanceState);

        Map<String, String> params = new ArrayMap<>(2);
        // A missing courier id is sent as "0".
        params.put("deliverId", String.valueOf(getIntent().getIntExtra("deliverUserId", 0)));
        getDeliverLocationCall = HttpUtil.sendPost(UrlConstant.getDeliverLocation, params,
                new HTTPCallback<BaseModel<DeliverLocation>>() {
                    @Override
                    protected void onSuccess(BaseModel<DeliverLocation> result) {
                        // Callbacks can arrive after the activity is gone, so each branch checks
                        // destroyed before touching fields or views.
                        if (!destroyed()) {
                            mDeliverLocation = result.object;
                            search();
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast(msg);
                            // Even without the courier location, a sender-to-receiver route is
                            // still attempted.
                            search();
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        YLog.e("getDeliverLocation", errorCode + ":" + msg);

                        if (!destroyed()) {
                            showToast("网络异常");
                            search();
                        }
                    }
                });
    }

    /**
     * Kept so onDestroy can hand the pending request to HttpUtil.destoryCall.
     */
    private Call getDeliverLocationCall;

    private void search() {
        Intent intent = getIntent();

        // An absent or unparsable coordinate becomes -1 and toLatLng then yields null; e.g. sender
        // "0","116.3" gives no sender point.
        double latitude_s = toDouble(intent.getStringExtra("senderLatitude"));
        double longitude_s = toDouble(intent.getStringExtra("senderLongitude"));
        LatLonPoint sLatLng = toLatLng(latitude_s, longitude_s);

        double latitude_r = toDouble(intent.getStringExtra("receiverLatitude"));
        double longitude_r = toDouble(intent.getStringExtra("receiverLongitude"));
        LatLonPoint rLatLng = toLatLng(latitude_r, longitude_r);

        // With neither order address located there is nothing to route to, even if the courier
        // position is known.
        if (sLatLng == null && rLatLng == null) {
            showToast("位置信息缺失，无法规划路线");
            return;
        }

        LatLonPoint dLatLng = null;
        if (mDeliverLocation != null) {
            double latitude_d = toDouble(mDeliverLocation.latitude);
            double longitude_d = toDouble(mDeliverLocation.longitude);
            dLatLng = toLatLng(latitude_d, longitude_d);
        }

        RouteSearch.FromAndTo fromAndTo;
        // Without a courier position both order points are required, and the route runs from
        // sender to receiver with the sender and receiver icons.
        if (dLatLng == null) {
            if (sLatLng == null || rLatLng == null) {
                showToast("位置信息缺失，无法规划路线");
                return;
            }

            // The toast reports that the courier position could not be obtained, but the route
            // still falls back to sender-to-receiver.
            showToast("获取闪递员位置失败");

            fromAndTo = new RouteSearch.FromAndTo(sLatLng, rLatLng);
            amap_start = R.mipmap.icon_sender_1;
            amap_end = R.mipmap.icon_addressee_1;
            title_start = intent.getStringExtra("senderAddress");
            title_end = intent.getStringExtra("receiverAddress");
        } else {
            // Once the courier is located, the route always starts at the courier, with the
            // courier icon and address on the start marker.
            amap_start = R.mipmap.bg_sdy;
            title_start = mDeliverLocation.address;
            // Only one order point is known here, so the route goes directly from the courier to
            // that point.
            if (sLatLng == null) {
                //没有传送方位置
                fromAndTo = new RouteSearch.FromAndTo(dLatLng, rLatLng);

                amap_end = R.mipmap.icon_addressee_1;
                title_end = intent.getStringExtra("receiverAddress");
            } else if (rLatLng == null) {
                //没有接收方位置
                fromAndTo = new RouteSearch.FromAndTo(dLatLng, sLatLng);

                amap_end = R.mipmap.icon_sender_1;
                title_end = intent.getStringExtra("senderAddress");
            } else {
                // All three are located, so the route is courier to receiver with the sender as a
                // via point, e.g. courier → pickup at sender → receiver.
                fromAndTo = new RouteSearch.FromAndTo(dLatLng, rLatLng);

                through = new ArrayList<>();
                through.add(sLatLng);

                amap_through = R.mipmap.icon_sender_1;
                amap_end = R.mipmap.icon_addressee_1;

                title_through = intent.getStringExtra("senderAddress");
                title_end = intent.getStringExtra("receiverAddress");
            }
        }

        // 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 2, through, null, "");

        // The query runs asynchronously, and the result comes back through onDriveRouteSearched on
        // this activity.
        RouteSearch routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        routeSearch.calculateDriveRouteAsyn(query);
    }

    private LatLonPoint toLatLng(double lat, double lng) {
        return lat > 0 && lng > 0 ? new LatLonPoint(lat, lng) : null;
    }

    /**
     * Returns -1 for null or unparsable input, because parseDouble's exception is swallowed;
     * toLatLng treats that as missing.
     */
    public double toDouble(String value) {
        double result = -1;
        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // The request is passed to destoryCall first; the destroyed flag set during
        // super.onDestroy still guards any callback that arrives anyway.
        HttpUtil.destoryCall(getDeliverLocationCall);
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
        if (destroyed()) {
            return;
        }
        // Only CODE_AMAP_SUCCESS with a non-null result is handled as success; any other code is
        // shown to the user in the failure toast.
        if (result != null && rCode == AMapException.CODE_AMAP_SUCCESS) {
            List<DrivePath> paths = result.getPaths();
            if (paths != null && !paths.isEmpty()) {
                // Only the first path is drawn, even if several come back.
                DrivePath path = paths.get(0);
                DrivingRouteOverlay routeOverlay = new DrivingRouteOverlay(
                        mMapView.getMap(), path,
                        result.getStartPos(),
                        result.getTargetPos(), through) {
                    @Override
                    protected BitmapDescriptor getStartBitmapDescriptor() {
                        if (amap_start > 0) {
                            BitmapDescriptor des = BitmapDescriptorFactory.fromResource(amap_start);
                            if (des != null) {
                                return des;
                            }
                        }
                        return super.getStartBitmapDescriptor();
                    }

                    @Override
                    protected BitmapDescriptor getEndBitmapDescriptor() {
                        if (amap_end > 0) {
                            BitmapDescriptor des = BitmapDescriptorFactory.fromResource(amap_end);
                            if (des != null) {
                                return des;
                            }
                        }
                        return super.getEndBitmapDescriptor();
                    }

                    @Override
                    protected BitmapDescriptor getThroughPointBitDes() {
                        if (amap_through > 0) {
                            BitmapDescriptor des = BitmapDescriptorFactory.fromResource(amap_through);
                            if (des != null) {
                                return des;
                            }
                        }
                        // The via point falls back to the amap_through resource rather than to the
                        // overlay's own default.
                        return BitmapDescriptorFactory.fromResource(R.mipmap.amap_through);
                    }

                    @Override
                    protected String getStartAndEndMarkerTitle(boolean isStart) {
                        if (isStart) {
                            if (title_start != null) {
                                return title_start;
                            }
                        } else {
                            if (title_end != null) {
                                return title_end;
                            }
                        }
                        return super.getStartAndEndMarkerTitle(isStart);
                    }

                    @Override
                    protected String getThroughPointTitle() {
                        if (title_through != null) {
                            return title_through;
                        }
                        return super.getThroughPointTitle();
                    }
                };
                // The via icon is shown only when search added a via point.
                routeOverlay.setThroughPointIconVisibility(through != null && through.size() > 0);
                // Step node icons are drawn only for paths under 500 steps; e.g. a 620-step path
                // shows no step icons.
                routeOverlay.setNodeIconVisibility(path.getSteps().size() < 500);
                routeOverlay.addToMap();
                routeOverlay.zoomToSpan();
                routeOverlay.setInfoWindowEnable(false);
            } else {
                showToast("抱歉，没有查询到合适路线");
            }
        } else {
            showToast("路线规划失败：" + rCode);
        }
    }

    /**
     * Only driving routes are requested, so the bus, walk and ride callbacks are left empty.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }
}
