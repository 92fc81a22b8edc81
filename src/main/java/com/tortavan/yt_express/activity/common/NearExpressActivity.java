/*
 * Shows couriers near a map position on an AMap map. onCreate sets up the map and starts a
 * one-shot location fix. When the fix arrives, the camera moves there and search posts the
 * coordinates to the nearby-courier endpoint. Every later camera move that finishes searches again
 * at the new centre. Each response clears the map and places one marker per courier that has a
 * valid coordinate pair, and the MapView is sent each lifecycle step through the matching
 * override.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ProgressBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.NearExpress;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class NearExpressActivity extends BaseActivity {
    private MapView mMapView;
    /**
     * Holds the in-flight nearby-courier request. search cancels it before starting a new one, so
     * only the newest request is kept and can redraw the markers.
     */
    private Call getNearExpressCall;
    private ProgressBar progress_bar;
    private AMapLocationClient mLocationClient;
    /**
     * Marker icon, decoded on the first response that has couriers and reused for every marker
     * after that.
     */
    private BitmapDescriptor bg_sdy;

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, NearExpressActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_express);
        progress_bar = findView(R.id.progress_bar);
        findCommonToolbar("附近闪递员").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mMapView = findView(R.id.map);
        // The saved state is passed to the MapView before getMap is used below.
        mMapView.onCreate(savedInstanceState);
        // Any camera settle, from a user drag or from the moveCamera calls in the location
        // listener, runs the search again at the new centre.
        mMapView.getMap().setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                search(cameraPosition.target);
            }
        });
        location();
    }

    private void location() {
        mLocationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // Asks for a single fix instead of continuous updates; the listener releases the client
        // after the first good one.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation mapLocation) {
                // The null check drops callbacks that arrive after the client was released, either
                // below or in onDestroy.
                if (mLocationClient != null) {
                    // Only error code 0 is acted on. Any other code leaves the map unmoved and the
                    // client alive, with no retry, until onDestroy releases it.
                    if (mapLocation.getErrorCode() == 0) {
                        LatLng location = new LatLng(mapLocation.getLatitude(), mapLocation.getLongitude());
                        AMap aMap = mMapView.getMap();
                        aMap.moveCamera(CameraUpdateFactory.newLatLng(location));// 移动地图
                        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));// 设置地图级别
                        // Searches directly at the fix, in addition to whatever the camera
                        // listener triggers from the moves above.
                        search(location);
                        // Stops, destroys and nulls the client right after the first good fix, so
                        // it is released once and the null check above ignores anything later.
                        mLocationClient.stopLocation();
                        mLocationClient.onDestroy();
                        mLocationClient = null;
                    }
                }
            }
        });
        mLocationClient.startLocation();
    }

    private void search(LatLng location) {
        Map<String, String> map = new ArrayMap<>(3);
        map.put("lat", String.valueOf(location.latitude));
        map.put("lon", String.valueOf(location.longitude));
        // Shows the spinner for every search; each callback branch below hides it again.
        if (progress_bar.getVisibility() != View.VISIBLE)
            progress_bar.setVisibility(View.VISIBLE);
        HttpUtil.cancelCall(getNearExpressCall);
        getNearExpressCall = HttpUtil.sendPost(UrlConstant.getNearExpress, map, new HTTPCallback<BaseModel<NearExpress>>() {
            @Override
            protected void onSuccess(BaseModel<NearExpress> result) {
                // Callbacks can arrive after the screen is gone, so every branch checks
                // destroyed() before touching views.
                if (!destroyed()) {
                    progress_bar.setVisibility(View.GONE);
                    // Removes all earlier markers first, so a response with no couriers leaves the
                    // map empty.
                    mMapView.getMap().clear();
                    if (result != null && result.object != null && result.object.contents != null) {
                        if (bg_sdy == null)
                            bg_sdy = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.bg_sdy));
                        AMap aMap = mMapView.getMap();
                        for (NearExpress.Courier courier : result.object.contents) {
                            // The array is read as [longitude, latitude]: a courier at {116.4,
                            // 39.9} becomes LatLng(39.9, 116.4). A missing array, or one of any
                            // other length, is skipped without notice.
                            if (courier.location != null && courier.location.length == 2) {
                                LatLng latLng = new LatLng(courier.location[1], courier.location[0]);
                                aMap.addMarker(new MarkerOptions().position(latLng).title(courier.address).icon(bg_sdy));
                            }
                        }
                    } else
                        showToast("附近没有闪递员");
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    progress_bar.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                // The error is logged even after destroy; only the toast and the spinner are
                // guarded.
                YLog.e("getNearExpress", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    progress_bar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Hands the pending search call to HttpUtil.destoryCall before teardown; any callback that
        // still arrives is guarded by destroyed().
        HttpUtil.destoryCall(getNearExpressCall);
        // Covers the case where no good fix ever arrived, since the listener releases the client
        // only on success.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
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
}
