/*
 * Holds the fields of an order being placed and gets its price from the server. checkPrice
 * validates sender, weight and recipient. If distance is already known it posts the price request
 * at once; otherwise it first runs an asynchronous AMap driving-route search to fill distance,
 * then posts. calQuickPrice posts to a separate endpoint with only the weight and the sender's
 * region. Both price paths hand the previous request in calPriceCall to cancelCall, store the
 * returned CalPrice, write the price into the weakly held TextView and notify the listener.
 */
package com.tortavan.yt_express.model.bean;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 下单时的请求数据
 */

public class RequestData {
    public int itemTypeId = 6;
    public String itemTypeName;          // 物品类型名
    public int distributionMode = 1;     // 配送方式，1:即时配送 2：预约配送；defaulf:1
    public double weight;                // 物品重量, 单位kg
    public double goodsValue;            // 物品价值，单位￥；defaulf:0
    public PlaceOrderModel sender;       // 发件人信息
    public PlaceOrderModel recipients;   // 收件人信息
    /**
     * Distance in meters. While it is 0 or less, checkPrice runs a route search to fill it; once
     * it is positive, later checks reuse it and go straight to the price request.
     */
    public double distance;              // 收发件距离，单位m
    /**
     * Set from each successful price response, replacing any earlier result.
     */
    public CalPrice calPrice;            // 费用计算结果
    public String distributionModeName;  // 配送方式名称
    public int orderType = 1;            // 订单类型（正常代送正常取消退货取消）	1：正常订单
    public String pickUpTime;            // 期望取件时间
    public String appointServiceTime;   // 提供服务时间
    public int isAppointTeam;           // 是否包团，1是，2不是
    public String[] teamNames;          // 提供服务的团队
    public int[] teamIds;               // 提供服务团队的ID


    /**
     * The latest price request, from either price path. It is passed to HttpUtil.cancelCall before
     * a new request takes its place.
     */
    public Call calPriceCall;           // 用于取消

    /**
     * 计算订单价格之前需要检查订单数据
     * @param calPriceCallback 计算出价格之后的回调
     */
    public void checkPrice(WeakReference<TextView> tv_calPrice, final OnCalPriceSuccessListener calPriceCallback) {
        if (tv_calPrice == null)
            return;
        TextView tv = tv_calPrice.get();
        if (tv == null)
            return;
        // The application context, taken from the view, is used for the validation toasts below.
        Context context = tv.getContext().getApplicationContext();

        // Checks run in order and stop at the first failure. Each failure shows a toast only when
        // a listener was passed, so a null listener validates silently. The sender's region counts
        // as missing only when province, city and district are all null.
        if (sender == null) {
            // 请填写发件人信息
            if (calPriceCallback != null) showToast(context, "请填写发件人信息");
        } else if (sender.province == null && sender.city == null && sender.district == null) {
            // 发件人所属区域未能计算出来，请重填发件人信息
            if (calPriceCallback != null) showToast(context, "发件人所属区域未能计算出来，请重填发件人信息");
        } else if (weight <= 0) {
            // 基础重量未计算成功或物品重量未填写
            if (calPriceCallback != null) showToast(context, "基础重量未计算成功或物品重量未填写");
        } else if (recipients == null) {
            // 请填写收件人信息
            if (calPriceCallback != null) showToast(context, "请填写收件人信息");
        } else if (distance > 0) {
            // 直接计算价格
            calculatePrice(tv_calPrice, calPriceCallback);
        } else {
            // 计算距离，并获取价格
            calDistanceAndPrice(tv_calPrice, calPriceCallback);
        }
    }

    /**
     * 计算价格
     */
    private void calculatePrice(WeakReference<TextView> tv_calPrice, final OnCalPriceSuccessListener calPriceCallback) {
        // Sends userId, distance, weight and the sender's province, city and district. sender must
        // be non-null; both checkPrice and the route callback ensure this before calling.
        if (tv_calPrice == null)
            return;
        Map<String, String> params = new ArrayMap<>();
        params.put("userId", String.valueOf(UserInfo.getUserId()));
        // Meters become kilometers with at most two decimals and no trailing zeros; e.g. 1500 m is
        // sent as "1.5" and 2000 m as "2".
        params.put("distance", new DecimalFormat("#.##").format(distance / 1000));// 单位换成千米
        params.put("weight", String.valueOf(weight));
        params.put("province", sender.province);
        params.put("city", sender.city);
        params.put("district", sender.district);
        // The previous request is handed to cancelCall before the new one is stored, so the field
        // only ever holds the latest call.
        HttpUtil.cancelCall(calPriceCall);
        calPriceCall = HttpUtil.sendPost(UrlConstant.calPrice, params, new HTTPCallback<BaseModel<CalPrice>>() {
            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (calPriceCallback != null) {
                    TextView tv = tv_calPrice.get();
                    if (tv == null)
                        return;
                    Context context = tv.getContext().getApplicationContext();
                    showToast(context, msg);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                // Network errors reuse the failure path with a fixed message, so they toast only
                // when a listener exists and the view is still alive.
                onFailure(errorCode, "网络异常");
            }

            @Override
            protected void onSuccess(BaseModel<CalPrice> result) {
                TextView tv = tv_calPrice.get();
                if (tv == null)
                    return;
                // Stored before the display line, which reads the field rather than result. A
                // price of 12.5 shows as "12.5元" and 30.0 as "30元".
                RequestData.this.calPrice = result.object;
                tv.setText(new DecimalFormat("#.##元").format(calPrice.price));
                if (calPriceCallback != null) {
                    calPriceCallback.onSuccess(calPrice);
                }
            }
        });
    }

    /**
     * 计算收发件地址之间的距离，并计算出价格
     */
    private void calDistanceAndPrice(WeakReference<TextView> tv_calPrice, final OnCalPriceSuccessListener calPriceCallback) {
        // Needs both addresses for their coordinates; returns with no toast if either side or the
        // view is missing.
        if (sender == null || recipients == null || tv_calPrice == null)
            return;
        TextView tv = tv_calPrice.get();
        if (tv == null)
            return;
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                new LatLonPoint(sender.latitude, sender.longitude),
                new LatLonPoint(recipients.latitude, recipients.longitude));

        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
                fromAndTo, 2, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
        // The result does not arrive on return; it is delivered later to onDriveRouteSearched
        // below.
        RouteSearch routeSearch = new RouteSearch(tv.getContext().getApplicationContext());
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int rCode) {
                // A null result or any code other than success ends with the route-failure toast
                // and no price request.
                if (driveRouteResult != null && rCode == AMapException.CODE_AMAP_SUCCESS) {
                    List<DrivePath> paths = driveRouteResult.getPaths();
                    if (paths == null || paths.isEmpty()) {
                        if (calPriceCallback != null) {
                            TextView tv = tv_calPrice.get();
                            if (tv == null)
                                return;
                            showToast(tv.getContext().getApplicationContext(), "无法规划收发地点线路");
                        }
                        return;
                    }
                    // Takes the first path with a positive distance and writes it into the shared
                    // distance field, so later checks skip the search. For example, paths of 0 m
                    // and 3200 m give a distance of 3200.
                    for (DrivePath path : paths) {
                        float m = path.getDistance();
                        if (m > 0) {
                            distance = m;
                            break;
                        }
                    }
                    // distance is still 0 or less when every path reported 0; then no price is
                    // requested.
                    if (distance > 0) {
                        calculatePrice(tv_calPrice, calPriceCallback);
                    } else {
                        if (calPriceCallback != null) {
                            TextView tv = tv_calPrice.get();
                            if (tv == null)
                                return;
                            showToast(tv.getContext().getApplicationContext(), "收发距离计算失败");
                        }
                    }
                } else {
                    if (calPriceCallback != null) {
                        TextView tv = tv_calPrice.get();
                        if (tv == null)
                            return;
                        showToast(tv.getContext().getApplicationContext(), "路线规划失败");
                    }
                }
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }
        });
        // Starts the search and returns immediately; pricing continues in the listener above.
        routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
    }

    /**
     * 获取快速下单的价格，不需要计算距离
     */
    public void calQuickPrice(WeakReference<TextView> tv_calPrice, final OnCalPriceSuccessListener calPriceCallback) {
        // Unlike checkPrice, this needs neither a recipient nor a distance; only the sender's
        // region and the weight are sent.
        TextView tv = tv_calPrice.get();
        if (tv == null)
            return;
        Context context = tv.getContext().getApplicationContext();
        if (sender == null) {
            // 缺少发件人地址信息，请先设置默认地址
            if (calPriceCallback != null) showToast(context, "缺少发件人地址信息，请先设置默认地址");
            return;
        } else if (sender.province == null && sender.city == null && sender.district == null) {
            // 缺少发件人所属区域信息，请设置默认地址
            if (calPriceCallback != null) showToast(context, "缺少发件人所属区域信息，请设置默认地址");
            return;
        }
        // A missing weight falls back to the sender's base weight and is written into weight. For
        // example, weight 0 with baseWeight 1.0 sends "1.0", and later calls see weight 1.0.
        if (weight <= 0) {
            if (sender.baseWeight > 0) {
                weight = sender.baseWeight;
            } else {
                // 物品重量未填写
                if (calPriceCallback != null) showToast(context, "物品重量未填写");
                return;
            }
        }
        // 计算费用
        Map<String, String> params = new ArrayMap<>();
        params.put("weight", String.valueOf(weight));
        params.put("province", sender.province);
        params.put("city", sender.city);
        params.put("district", sender.district);
        // Shares calPriceCall with calculatePrice, so a quick-price request replaces a pending
        // full-price one, and the reverse.
        HttpUtil.cancelCall(calPriceCall);
        calPriceCall = HttpUtil.sendPost(UrlConstant.calQuickPrice, params,
                new HTTPCallback<BaseModel<CalPrice>>() {
                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (calPriceCallback != null) {
                            TextView tv = tv_calPrice.get();
                            if (tv == null)
                                return;
                            Context context = tv.getContext().getApplicationContext();
                            showToast(context, msg);
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        if (calPriceCallback != null) {
                            TextView tv = tv_calPrice.get();
                            if (tv == null)
                                return;
                            Context context = tv.getContext().getApplicationContext();
                            showToast(context, "网络异常");
                        }
                    }

                    @Override
                    protected void onSuccess(BaseModel<CalPrice> result) {
                        TextView tv = tv_calPrice.get();
                        if (tv == null)
                            return;
                        // Same storing and display as calculatePrice: the field is set first, then
                        // formatted, e.g. "12.5元".
                        RequestData.this.calPrice = result.object;
                        tv.setText(new DecimalFormat("#.##元").format(calPrice.price));
                        if (calPriceCallback != null) {
                            calPriceCallback.onSuccess(calPrice);
                        }
                    }
                });
    }

    /**
     * One Toast per RequestData, created with the first context given. Later messages reuse it
     * through setText, so a new message replaces the one shown instead of queueing behind it.
     */
    private Toast mToast;
    private void showToast(Context context, String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    /**
     * Called after a successful price response with the CalPrice just stored in the calPrice
     * field.
     */
    public interface OnCalPriceSuccessListener {
        void onSuccess(CalPrice calPrice);
    }
}
