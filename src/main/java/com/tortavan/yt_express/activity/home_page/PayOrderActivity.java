/*
 * Shows the payment step for an express order and takes it from saved order to paid. The static
 * startActivity checks the caller's RequestData with CheckOrder and copies every order field into
 * Intent extras. onCreate and initData then show the price, distance and coupon count. The Intent
 * extras also act as this screen's shared state: coupon, price increase and remark are written
 * into them and read back by setPayMoney, the fee-tip dialog and saveOrder. Pressing pay first
 * saves the order, either by a direct POST (type 1) or by compressing and uploading receipt photos
 * to OSS before posting (type 2), and then opens a dialog offering WeChat, Alipay or balance
 * payment, all of which need the saved order in mSaveOrder.
 */
package com.tortavan.yt_express.activity.home_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alipay.sdk.app.PayTask;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.PhotoActivity;
import com.tortavan.yt_express.activity.my.coupon.CouponActivity;
import com.tortavan.yt_express.activity.my.setting.EditePayPswActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.OrderViewModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.CalPrice;
import com.tortavan.yt_express.model.bean.RequestData;
import com.tortavan.yt_express.model.bean.SaveOrder;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.oss.OSSManager;
import com.tortavan.yt_express.utils.BottomDialog;
import com.tortavan.yt_express.utils.CheckOrder;
import com.tortavan.yt_express.utils.Compressor;
import com.tortavan.yt_express.utils.LoadingDialog;
import com.tortavan.yt_express.utils.MD5;
import com.tortavan.yt_express.utils.RegUtils;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.WXPay;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.PayPsdInputView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for its own views and for the payment dialog's buttons,
 * because createPayDialog is handed this activity as listener. Constants such as _24 to _28 and
 * REQ_ORDER_CLEAR_CODE are used without qualification.
 */
public class PayOrderActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    private OrderViewModel.UserInfoView userInfoView;
    private TextView tv_express_charges;//配送费
    private TextView tv_plus;
    private ViewGroup fl_more;
    private OrderViewModel.PayButtonView payButtonView;
    private BroadcastReceiver wxpayOKReceiver;
    private View ll_plus_price;
    private TextView tv_distance;
    /**
     * 1 for an order with a receiver address, 2 for an order placed from a photo of the receiver's
     * slip. initData reads it with 1 as the default, and it picks the endpoint in every pay method
     * and the branch in saveOrder and closeOss.
     */
    private int expressOrderType;
    private TextView btn_coupon_balance_cancel;
    private BottomSheetDialog mPriceDialog;
    private Dialog progressDialog;
    private ScrollView scrollview;
    private TextView tv_retract;
    private OrderViewModel.RetractView retractView;
    private OrderViewModel.ExpandRetractAction expandRetractAction;
    private TextView tv_remark;
    private TextView tv_select_coupon;
    private BottomSheetDialog payDialog;
    private Dialog payPasswordDialog;
    private Dialog setPswDialog;
    private Dialog feeTipDialog;
    /**
     * Each request handle is kept so the same request can be cancelled before it is sent again and
     * destroyed in onDestroy.
     */
    private Call getUnusedCashCouponCountCall;
    private Call getSubPayBewteenCall;
    private Call payCall;
    private Call checkAccountPasswordCall;
    private Call checkAccountPasswordExistCall;
    private Call saveOrderCall;
    private Call addAddressCall;
    /**
     * Created lazily as a single-thread executor for the type-2 upload job, so at most one
     * compress-and-upload batch runs at a time.
     */
    private ExecutorService mExe;
    /**
     * Null until a save request succeeds; the three pay methods refuse to run while it is null.
     */
    private SaveOrder mSaveOrder;
    /**
     * OSS upload tasks of the current batch. Adding to it and cancelling it both hold this
     * activity's monitor, and a null value tells the upload worker the batch has been cancelled.
     */
    private List<OSSAsyncTask> uploadTasks;
    /**
     * Future of the running compress-and-upload job; it is cancelled with interruption when a new
     * batch starts or in closeOss.
     */
    private Future uploadTask;

    /**
     * 启动支付界面
     *
     * @param activity
     * @param requestData
     */
    public static void startActivity(final Activity activity, RequestData requestData, String orderImage, Pair<String, String> sjDhBz) {
        // Type 2 is chosen only when an image string and a pair are both given and the pair's
        // first value passes RegUtils.isPhoneNo. In that case the pair-taking CheckOrder.check
        // overload is used; otherwise the plain overload is used and the type is 1.
        CheckOrder checkOrder = new CheckOrder();
        Map<String, String> params;
        int expressOrderType;

        if (orderImage != null && sjDhBz != null && RegUtils.isPhoneNo(sjDhBz.first)) {
            params = checkOrder.check(activity, requestData, sjDhBz);
            expressOrderType = 2;
        } else {
            params = checkOrder.check(activity, requestData);
            expressOrderType = 1;
        }

        // A null map from CheckOrder means the request did not pass its checks, and nothing is
        // launched.
        if (params != null) {
            Intent intent = new Intent(activity, PayOrderActivity.class);
            intent.putExtra("expressOrderType", expressOrderType);
            intent.putExtra("receiveInvoiceImage", orderImage);
            String itemName = requestData.itemTypeName;
            String distributionMode = requestData.distributionModeName;
            CalPrice calPrice = requestData.calPrice;
            if (calPrice != null) {
                // bizType is taken from a UserInfoResult in the caller's own Intent, stored under
                // the app-name string as key. It is copied only when a price exists, and the
                // fee-tip dialog uses it to label the base price.
                UserInfoResult userInfo = activity.getIntent().getParcelableExtra(activity.getString(R.string.app_name));
                if (userInfo != null) {
                    calPrice.bizType = userInfo.bizType;
                }
            }
            // Every checked parameter becomes a string extra under its own key, which is how
            // saveOrder, addAddress and initData later find the order fields.
            Set<Map.Entry<String, String>> set = params.entrySet();
            for (Map.Entry<String, String> entry : set) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            // Team names are passed only when isAppointTeam is "2", matching saveOrder, which
            // sends teamIds only in that case.
            if ("2".equals(params.get("isAppointTeam"))) {
                intent.putExtra("teamNames", requestData.teamNames);
            }
            // Missing item type and delivery mode names are replaced with fixed display defaults
            // so the detail view never shows null.
            intent.putExtra("itemTypeName", itemName == null ? "其它" : itemName);
            if (requestData.recipients != null) {
                String address = requestData.recipients.address;
                // The POI name is appended straight after the address with no separator.
                if (requestData.recipients.poiName != null) {
                    address += requestData.recipients.poiName;
                }
                intent.putExtra("address", address);
                intent.putExtra("detail", requestData.recipients.detailAddress);
            }
            intent.putExtra("distributionModeName", distributionMode == null ? "不限" : distributionMode);
            intent.putExtra("calPrice", calPrice);
            // baseWeight is set only when a sender exists; the fee-tip dialog then falls back to 0
            // and treats the whole weight as overweight.
            if (requestData.sender != null) {
                intent.putExtra("baseWeight", requestData.sender.baseWeight);
            }
            intent.putExtra("weightDouble", requestData.weight);
            // This activity sets RESULT_OK both after a successful payment and when the payment
            // dialog's cancel button is pressed.
            activity.startActivityForResult(intent, REQ_ORDER_CLEAR_CODE);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Views are bound first and initData runs last, because it writes into userInfoView,
        // tv_express_charges, ll_plus_price, payButtonView and tv_select_coupon.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order);
        findCommonToolbar("订单支付").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        userInfoView = new OrderViewModel.UserInfoView(findViewById(R.id.ll_user_info));
        //改变字体：支付详情
        Utils.getTextView(this, R.id.fuck_caifan, _26);
        tv_express_charges = Utils.getTextView(this, R.id.tv_express_charges, _28);
        tv_distance = Utils.getTextView(this, R.id.tv_distance, _22);
        TextView tv_fee_tips = Utils.getTextView(this, R.id.tv_fee_tips, _26);
        if (tv_fee_tips != null) {
            tv_fee_tips.setOnClickListener(this);
        }
        //加价
        ll_plus_price = findViewById(R.id.ll_plus_price);
        Utils.getTextView(this, R.id.fuck_caifan_2, _26);
        tv_plus = Utils.getTextView(this, R.id.tv_plus, _28);
        if (tv_plus != null) {
            tv_plus.setOnClickListener(this);
        }

        //优惠券
        Utils.getTextView(this, R.id.tv_coupon_balance, _26);
        btn_coupon_balance_cancel = Utils.getTextView(this, R.id.btn_coupon_balance_cancel, _24);
        tv_select_coupon = Utils.getTextView(this, R.id.tv_select_coupon, _28);
        if (tv_select_coupon != null) {
            tv_select_coupon.setOnClickListener(this);
        }
        btn_coupon_balance_cancel.setOnClickListener(this);

        //备注
        Utils.getTextView(this, R.id.fuck_caifan_4, _26);
        tv_remark = Utils.getTextView(this, R.id.tv_remark, _28);
        if (tv_remark != null) {
            tv_remark.setOnClickListener(this);
        }

        //展开收回
        scrollview = findView(R.id.scrollview);
        fl_more = (ViewGroup) findViewById(R.id.fl_more);
        tv_retract = Utils.getTextView(this, R.id.tv_retract, _24);
        if (tv_retract != null) {
            tv_retract.setOnClickListener(this);
        }

        payButtonView = new OrderViewModel.PayButtonView(findViewById(R.id.ll_pay_button));
        if (payButtonView.btn_pay != null) {
            payButtonView.btn_pay.setOnClickListener(this);
        }

        initData();
    }

    private void showPlusPriceDialog(double plusMin, double plusMax) {
        // The dialog is built only on the first call, so later calls reuse it with the range it
        // was first built with.
        if (mPriceDialog == null) {
            mPriceDialog = OrderViewModel.showPlusPriceDialog(this, plusMin, plusMax, new OrderViewModel.OnPlusPriceListener() {
                @Override
                public void onSelected(double price) {
                    // Choosing 5.5, for example, shows "5.5元" and stores "5.5" as orderIncrease.
                    // setPayMoney, the fee tip and the saved order body all read that extra.
                    tv_plus.setText(new DecimalFormat("#.##元").format(price));
                    getIntent().putExtra("orderIncrease", String.valueOf(price));
                    setPayMoney();
                }
            });
        }
        mPriceDialog.show();
    }

    @Override
    public void onClick(View view) {
        // btn_cancel and the three btn_pay_* ids belong to the payment dialog; the other ids
        // belong to this layout.
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (payDialog != null) {
                    // The dialog is cancelled and dropped before the activity finishes with
                    // RESULT_OK, so the caller can clear its order form.
                    payDialog.cancel();
                    payDialog = null;
                }
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_coupon_balance_cancel:
                // With both coupon extras gone, setPayMoney counts the coupon as 0 and saveOrder
                // sends a null couponId. The available-coupon count is fetched again to refill the
                // label.
                getIntent().removeExtra("couponId");
                getIntent().removeExtra("couponMoney");
                btn_coupon_balance_cancel.setVisibility(View.GONE);
                getValidCashCouponCount();
                setPayMoney();
                break;
            case R.id.tv_plus:
                // Cancelling the earlier range request keeps only one in flight, so a single
                // response opens the dialog.
                HttpUtil.cancelCall(getSubPayBewteenCall);
                getSubPayBewteenCall = HttpUtil.sendGet(UrlConstant.getSubPayBewteen, null,
                        new HTTPCallback<BaseModel<String>>() {
                            @Override
                            protected void onSuccess(BaseModel<String> result) {
                                if (!destroyed()) {
                                    try {
                                        // result.object is a JSON string with minPrice and
                                        // maxPrice. A missing or malformed field shows a toast
                                        // instead of opening the dialog.
                                        JSONObject jsonObject = new JSONObject(result.object);
                                        double plusMin = jsonObject.getDouble("minPrice");
                                        double plusMax = jsonObject.getDouble("maxPrice");
                                        showPlusPriceDialog(plusMin, plusMax);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        showToast("解析加价配置范围错误");
                                    }
                                }
                            }

                            @Override
                            protected void onFailure(int errorCode, @NonNull String msg) {
                                if (!destroyed()) {
                                    showToast(msg);
                                }
                            }

                            @Override
                            protected void onError(int errorCode, @NonNull String msg) {
                                if (!destroyed()) {
                                    showToast("网络异常");
                                }
                            }
                        });
                break;
            case R.id.btn_pay:
                // Pay first saves the order; the actual payment is chosen later in the dialog that
                // a successful save opens.
                saveOrder(view);
                break;
            case R.id.btn_pay_wechat:
                wxPay();
                break;
            case R.id.btn_pay_alipay:
                aliPay();
                break;
            case R.id.btn_pay_balance:
                pay();
                break;
            case R.id.tv_fee_tips:
                // The dialog is reused, but its rows are cleared and rebuilt on every open, so
                // they always reflect the current coupon, increase and price.
                if (feeTipDialog == null) {
                    feeTipDialog = BottomDialog.feeTipDialog(this);
                }
                feeTipDialog.show();
                LinearLayout ll_item = (LinearLayout) feeTipDialog.findViewById(R.id.ll_item);
                ll_item.removeAllViews();

                LayoutInflater inflater = LayoutInflater.from(ll_item.getContext());
                View view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                Utils.getTextView(view1, R.id.tv_left, _28).setText("支付合计：");
                // The total is copied from the pay button text, which payButtonView.setPrice sets
                // first and setPayMoney updates later.
                Utils.getTextView(view1, R.id.tv_right, _27).setText(payButtonView.tv_pay_money.getText());
                ll_item.addView(view1);

                Intent intent = getIntent();
                String orderIncrease = intent.getStringExtra("orderIncrease");
                if (orderIncrease != null) {
                    try {
                        // Rows for the increase and the coupon appear only when the stored string
                        // parses to a value above zero; a value that does not parse is logged and
                        // skipped.
                        double plusPrice = Double.parseDouble(orderIncrease);
                        if (plusPrice > 0) {
                            view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                            Utils.getTextView(view1, R.id.tv_left, _28).setText("加价：");
                            Utils.getTextView(view1, R.id.tv_right, _27).setText("¥" + orderIncrease);
                            ll_item.addView(view1);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                String couponMoney = intent.getStringExtra("couponMoney");
                if (couponMoney != null) {
                    try {
                        double money = Double.parseDouble(couponMoney);
                        if (money > 0) {
                            view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                            Utils.getTextView(view1, R.id.tv_left, _28).setText("优惠券：");
                            Utils.getTextView(view1, R.id.tv_right, _27).setText("-" + couponMoney + "元");
                            ll_item.addView(view1);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                CalPrice priceDetail = intent.getParcelableExtra("calPrice");
                if (priceDetail != null) {
                    DecimalFormat df = new DecimalFormat("¥#.##");
                    view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                    // bizType 2 gets a fixed-city-price label for the base amount; any other value
                    // is labelled as a starting price.
                    Utils.getTextView(view1, R.id.tv_left, _28).setText(priceDetail.bizType == 2 ? "同城固定价格" : "起步价：");
                    Utils.getTextView(view1, R.id.tv_right, _27).setText(df.format(priceDetail.basePrice));
                    ll_item.addView(view1);

                    view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                    Utils.getTextView(view1, R.id.tv_left, _28).setText("夜间加价：");
                    Utils.getTextView(view1, R.id.tv_right, _27).setText(df.format(priceDetail.nightAddPrice));
                    ll_item.addView(view1);

                    // The night row is always added, the weather row only when weatherAdd is set,
                    // and the mileage and overweight rows only when their amounts are positive.
                    if (priceDetail.weatherAdd) {
                        view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                        Utils.getTextView(view1, R.id.tv_left, _28).setText("特殊天气：");
                        Utils.getTextView(view1, R.id.tv_right, _27).setText(df.format(priceDetail.weatherAddPrice));
                        ll_item.addView(view1);
                    }

                    if (priceDetail.addDistancePrice > 0) {
                        view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                        Utils.getTextView(view1, R.id.tv_left, _28).setText("里程费：");
                        Utils.getTextView(view1, R.id.tv_right, _27).setText(df.format(priceDetail.addDistancePrice));
                        ll_item.addView(view1);
                    }

                    if (priceDetail.addWeightPrice > 0) {
                        view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                        double baseWeight = intent.getDoubleExtra("baseWeight", 0D);
                        // Overweight is the total weight minus the base weight. For example, 7.5
                        // and 5 give a label reading "超重增价（2.5公斤）：".
                        double weight = intent.getDoubleExtra("weightDouble", 0D) - baseWeight;
                        Utils.getTextView(view1, R.id.tv_left, _28).setText(new DecimalFormat("超重增价（#.##公斤）：").format(weight));
                        Utils.getTextView(view1, R.id.tv_right, _27).setText(df.format(priceDetail.addWeightPrice));
                        ll_item.addView(view1);
                    }

                    // discount is shown as its value divided by 10 with one decimal, so 85 becomes
                    // "8.5折". A value of 0, or of 100 or more, adds no row.
                    if (priceDetail.discount > 0 && priceDetail.discount < 100) {
                        view1 = inflater.inflate(R.layout.layout_price_tip, ll_item, false);
                        Utils.getTextView(view1, R.id.tv_left, _28).setText("折扣：");
                        Utils.getTextView(view1, R.id.tv_right, _27).setText(new DecimalFormat("#.#折").format(priceDetail.discount / 10.0));
                        ll_item.addView(view1);
                    }
                }
                break;
            case R.id.tv_remark:
                Intent intent1 = new Intent(this, RemarkActivity.class);
                intent1.putExtra("remark", getIntent().getStringExtra("remark"));
                // Request code 8888 is matched in onActivityResult to pick up the edited remark.
                startActivityForResult(intent1, 8888);
                break;
            case R.id.tv_retract:
                // dealShowMore toggles the expanded area and returns the view and action to keep.
                // The action is stored because onDestroy removes it from fl_more's callbacks.
                Pair<OrderViewModel.RetractView, OrderViewModel.ExpandRetractAction> actionPair = OrderViewModel.dealShowMore(retractView, expandRetractAction, tv_retract, fl_more, scrollview);
                retractView = actionPair.first;
                expandRetractAction = actionPair.second;
                if (retractView != null) {
                    Intent i = getIntent();
                    String time = i.getStringExtra("appointServiceTime");
                    if (time != null) {
                        // A time stored as "yyyy-MM-dd HH:mm:ss" is shown in the shorter "MM-dd
                        // HH:mm" form. If it does not parse, the original string is shown
                        // unchanged.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        try {
                            time = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(format.parse(time));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    retractView.setMoreData(i.getStringExtra("orderType"),
                            time,
                            i.getStringExtra("itemTypeName"),
                            i.getStringExtra("goodsValue"),
                            i.getStringExtra("weight"),
                            i.getStringExtra("distributionModeName"),
                            i.getStringArrayExtra("teamNames"));
                }
                break;
            case R.id.tv_select_coupon:
                Intent intent2 = getIntent();
                CalPrice calPrice = intent2.getParcelableExtra("calPrice");
                // Coupons are offered against the computed price, so nothing opens before pricing.
                // onActivityResult treats request code 12345 as the coupon result.
                if (calPrice == null) {
                    showToast("尚未计价");
                    break;
                }
                CouponActivity.startActivity(this, calPrice.price);
                break;
            default:
                // Clicks from any unhandled view detach that view's listener.
                view.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled coupon or remark screen changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 12345) {
                if (data != null) {
                    int couponId = data.getIntExtra("couponId", 0);
                    // Only a positive coupon id is applied. Id 7 with money 3.0, for example,
                    // stores "7" and "3.0", shows "-3.0元" and lowers the total by 3. Missing data
                    // or a zero id falls through to refresh the count.
                    if (couponId > 0) {
                        double couponMoney = data.getDoubleExtra("money", 0);
                        getIntent().putExtra("couponId", String.valueOf(couponId));
                        getIntent().putExtra("couponMoney", String.valueOf(couponMoney));
                        tv_select_coupon.setText("-" + couponMoney + "元");
                        btn_coupon_balance_cancel.setVisibility(View.VISIBLE);
                        setPayMoney();
                        return;
                    }
                }
                getValidCashCouponCount();
            } else if (requestCode == 8888) {
                if (data != null) {
                    String remark = data.getStringExtra("remark");
                    if (remark != null) {
                        tv_remark.setText(remark);
                        // The remark is written both to the view and to the extra, so the next
                        // RemarkActivity launch and saveOrder both see the edited text.
                        getIntent().putExtra("remark", remark);
                    }
                }
            }
        }
    }

    /**
     * Can be called repeatedly. The field is cleared in finally, so later calls do nothing even if
     * unregisterReceiver throws.
     */
    private void unRegisterFinishReceiver() {
        if (wxpayOKReceiver != null) {
            try {
                unregisterReceiver(wxpayOKReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                wxpayOKReceiver = null;
            }
        }
    }

    private void wxPay() {
        if (mSaveOrder == null) {
            showToast("获取不到订单id");
        } else {
            // Only the order id of the saved order is sent; the server works out the amount.
            Map<String, String> params = new ArrayMap<>(2);
            params.put("orderId", String.valueOf(mSaveOrder.orderId()));
            HttpUtil.cancelCall(payCall);
            String payUrl = expressOrderType == 2 ? UrlConstant.payOrderByWxQuick : UrlConstant.payOrderByWx;
            payCall = new WXPay(payUrl, new WXPay.OnPayListener() {
                @Override
                public void onPay() {
                    if (!destroyed()) {
                        // Any earlier receiver is removed before a new one is registered, so
                        // repeated WeChat attempts leave at most one receiver active.
                        unRegisterFinishReceiver();
                        wxpayOKReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // On the payment broadcast, the receiver removes itself, reports
                                // RESULT_OK and closes the screen.
                                unRegisterFinishReceiver();
                                PayOrderActivity.this.setResult(RESULT_OK);
                                finish();
                            }
                        };
                        registerReceiver(wxpayOKReceiver, new IntentFilter("YOUR_WX_APP_ID"));
                    }
                }

                @Override
                public void onCancel(String msg) {
                    if (!destroyed()) {
                        showToast(msg);
                    }
                }
            }).pay(params, this);
        }
    }

    private void aliPay() {
        if (mSaveOrder == null) {
            showToast("获取不到订单id");
        } else {
            Map<String, String> params = new ArrayMap<>(2);
            params.put("orderId", String.valueOf(mSaveOrder.orderId()));
            HttpUtil.cancelCall(payCall);

            // Type-2 orders use the quick payment endpoint; all others use the normal one.
            String url = (expressOrderType == 2) ? UrlConstant.payOrderByAliQuick : UrlConstant.payOrderByAli;
            payCall = HttpUtil.sendPost(url, params, new HTTPCallback<BaseModel<String>>(false) {
                @Override
                protected void onSuccess(BaseModel<String> result) {
                    if (!destroyed()) {
                        PayTask alipay = new PayTask(PayOrderActivity.this);
                        // result.object is the order string from the server, handed to
                        // PayTask.payV2 with its loading indicator turned on; the returned map
                        // carries resultStatus and memo.
                        Map<String, String> resultMap = alipay.payV2(result.object, true);
                        if (resultMap != null && !resultMap.isEmpty()) {
                            String resultStatus = resultMap.get("resultStatus");
                            // Only status "9000" is treated as success and finishes the screen.
                            // Any other status shows the returned memo, and an empty map shows a
                            // generic failure.
                            if ("9000".equals(resultStatus)) {
                                if (!destroyed()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast("支付成功");
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }
                            } else {
                                String resultInfo = resultMap.get("memo");
                                showToastUI(resultInfo);
                            }
                        } else {
                            showToastUI("支付失败");
                        }
                    }
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String msg) {
                    if (!destroyed()) {
                        showToastUI(msg);
                    }
                }

                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    // Failures and errors go through showToastUI rather than showToast, which
                    // keeps the toast display on the UI thread.
                    YLog.e("payOrderByBalance", errorCode + ":" + msg);
                    if (!destroyed()) {
                        showToastUI("网络异常");
                    }
                }
            });
        }
    }

    private void setPayMoney() {
        // Total = price + increase − coupon, and nothing is written when no price exists. For
        // example, 20 + 5.5 − 3 = 22.5 shows as "¥22.5"; the "#.##" pattern drops trailing zeros,
        // so 20.0 shows as "¥20".
        Intent intent = getIntent();
        CalPrice calPrice = intent.getParcelableExtra("calPrice");
        if (calPrice != null) {
            String couponMoney = intent.getStringExtra("couponMoney");
            double couponM = 0;
            if (couponMoney != null) {
                couponM = Double.parseDouble(couponMoney);
            }
            double orderIncrease = 0;
            String plus = intent.getStringExtra("orderIncrease");
            if (plus != null) {
                orderIncrease = Double.parseDouble(plus);
            }
            double payMoney = calPrice.price + orderIncrease - couponM;
            payButtonView.tv_pay_money.setText(new DecimalFormat("¥#.##").format(payMoney));
        }
    }

    @Override
    protected void onDestroy() {
        // closeOss runs first so the upload worker and its OSS tasks stop before the dialogs and
        // request handles are released.
        closeOss();
        if (setPswDialog != null) {
            if (setPswDialog.isShowing()) {
                setPswDialog.cancel();
            }
            setPswDialog = null;
        }
        if (payDialog != null) {
            if (payDialog.isShowing()) {
                payDialog.cancel();
            }
            payDialog = null;
        }
        if (feeTipDialog != null) {
            if (feeTipDialog.isShowing()) {
                feeTipDialog.cancel();
            }
            feeTipDialog = null;
        }
        HttpUtil.destoryCall(getUnusedCashCouponCountCall);
        HttpUtil.destoryCall(getSubPayBewteenCall);
        HttpUtil.destoryCall(payCall);
        HttpUtil.destoryCall(checkAccountPasswordCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        HttpUtil.destoryCall(saveOrderCall);
        HttpUtil.destoryCall(addAddressCall);
        if (mPriceDialog != null) {
            if (mPriceDialog.isShowing()) {
                mPriceDialog.cancel();
            }
            mPriceDialog = null;
        }
        // The expand action is removed from fl_more so it cannot run on the view after the
        // activity is gone.
        if (fl_more != null && expandRetractAction != null) {
            fl_more.removeCallbacks(expandRetractAction);
        }
        super.onDestroy();
        // Unregistering the WeChat receiver here covers a payment that never sent its broadcast.
        unRegisterFinishReceiver();
    }

    /**
     * Balance payment runs as a chain: does a password exist? If so, ask for it; once it checks
     * out, call payByBalance. If not, offer to set one.
     */
    private void pay() {
        HttpUtil.cancelCall(checkAccountPasswordExistCall);
        checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null,
                new HTTPCallback<BaseModel<Boolean>>() {
                    @Override
                    protected void onSuccess(BaseModel<Boolean> result) {
                        if (!destroyed()) {
                            // result.object is a Boolean that is unboxed directly; true means a
                            // payment password already exists.
                            if (result.object) {
                                checkAccountPassword();
                            } else {
                                showSetPswDialog();
                            }
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast(msg);
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        // Network errors reuse the failure path with a generic message.
                        onFailure(errorCode, "网络异常");
                    }
                });
    }

    private void showSetPswDialog() {
        if (setPswDialog == null) {
            // Only the positive button opens password setup; either button closes the dialog.
            setPswDialog = BottomDialog.showSetPswDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        EditePayPswActivity.accountPasswordSetting(PayOrderActivity.this, false);
                    }
                    dialog.cancel();
                }
            });
        }
        setPswDialog.show();
    }

    private void checkAccountPassword() {
        if (payPasswordDialog == null) {
            // The input dialog is built once. Its listener runs on every text change but acts only
            // when the trimmed input reaches exactly 6 characters.
            payPasswordDialog = BottomDialog.inputDialog(this, new PayPsdInputView.OnTextChangedListener() {
                @Override
                public void onTextChanged(EditText editText) {
                    String psw = editText.getText().toString().trim();
                    if (psw.length() == 6) {
                        // Only the MD5 of the six characters is sent. The keyboard is hidden and
                        // the dialog closed right away, without waiting for the check result.
                        String password = MD5.encode(psw);
                        Map<String, String> params = new ArrayMap<>(2);
                        params.put("password", password);
                        HttpUtil.cancelCall(checkAccountPasswordCall);
                        checkAccountPasswordCall = HttpUtil.sendGet(UrlConstant.checkAccountPassword,
                                params, new HTTPCallback<BaseModel>() {
                                    @Override
                                    protected void onError(int errorCode, @NonNull String msg) {
                                        onFailure(errorCode, "网络异常");
                                    }

                                    @Override
                                    protected void onFailure(int errorCode, @NonNull String msg) {
                                        if (!destroyed()) {
                                            showToast(msg);
                                        }
                                    }

                                    @Override
                                    protected void onSuccess(BaseModel result) {
                                        if (!destroyed()) {
                                            // A passing password check leads straight to the
                                            // balance payment of the saved order.
                                            payByBalance();
                                        }
                                    }
                                });
                        Utils.hideSoftInput(editText);
                        if (payPasswordDialog != null && payPasswordDialog.isShowing()) {
                            payPasswordDialog.cancel();
                        }
                    }
                }
            });
        }
        payPasswordDialog.show();
        // The keyboard is opened for the password field on every show, since the dialog itself is
        // reused.
        Utils.showSoftInput(payPasswordDialog.findViewById(R.id.et_input_psw));
    }

    private void payByBalance() {
        // Beyond the saved result, its object must also be present, because the order id is read
        // from it.
        if (mSaveOrder == null || mSaveOrder.object == null) {
            showToast("获取不到订单id");
        } else {
            Map<String, String> params = new ArrayMap<>(2);
            params.put("orderId", String.valueOf(mSaveOrder.orderId()));
            HttpUtil.cancelCall(payCall);
            payCall = HttpUtil.sendPost(expressOrderType == 2 ? UrlConstant.payOrderByBalanceQuick : UrlConstant.payOrderByBalance, params, new HTTPCallback<BaseModel>() {
                @Override
                protected void onSuccess(BaseModel result) {
                    if (!destroyed()) {
                        // On success the payment dialog is closed, RESULT_OK is set and the screen
                        // finishes.
                        if (payDialog != null && payDialog.isShowing()) {
                            payDialog.cancel();
                        }
                        showToast("订单支付成功");
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String msg) {
                    if (!destroyed()) {
                        showToast(msg);
                    }
                }

                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    onFailure(errorCode, "网络异常");
                }
            });
        }
    }

    private void saveOrder(final View view) {
        Intent intent = getIntent();
        // The body is built from the extras that startActivity copied in, plus couponId,
        // orderIncrease and remark set on this screen. Extras that were never set go in as null
        // values.
        Map<String, String> body = new ArrayMap<>();
        body.put("couponId", intent.getStringExtra("couponId"));
        body.put("senderName", intent.getStringExtra("senderName"));//寄件人姓名
        body.put("senderMobile", intent.getStringExtra("senderMobile"));//寄件人号码
        body.put("senderAddress", intent.getStringExtra("senderAddress"));//寄件人地址
        body.put("senderLongitude", intent.getStringExtra("senderLongitude"));//寄件人地址的经度
        body.put("senderLatitude", intent.getStringExtra("senderLatitude"));//寄件人地址的纬度
        body.put("receiverMobile", intent.getStringExtra("receiverMobile"));//接件人号码
        body.put("weight", intent.getStringExtra("weight"));//重量
        body.put("thirdDistrictName", intent.getStringExtra("thirdDistrictName"));//第三方地址，省、市、区
        body.put("thirdCityName", intent.getStringExtra("thirdCityName"));
        body.put("thirdProvinceName", intent.getStringExtra("thirdProvinceName"));
        body.put("orderType", intent.getStringExtra("orderType"));//订单类型
        body.put("itemTypeId", intent.getStringExtra("itemTypeId"));//物品类型id
        body.put("goodsValue", intent.getStringExtra("goodsValue"));//代收款的值
        body.put("guaranteedPrice", intent.getStringExtra("guaranteedPrice"));//保价金额
        body.put("distributionMode", intent.getStringExtra("distributionMode"));//配送方式
        body.put("orderIncrease", intent.getStringExtra("orderIncrease"));//加价
        body.put("pickUpTime", intent.getStringExtra("pickUpTime"));//上门时间
        body.put("appointServiceTime", intent.getStringExtra("appointServiceTime"));//预约时间
        body.put("remark", intent.getStringExtra("remark"));//备注，描述
        String isAppointTeam = intent.getStringExtra("isAppointTeam");
        body.put("isAppointTeam", isAppointTeam);//是否有指定分组配送员
        // teamIds is sent only when isAppointTeam is "2", matching the team names passed by
        // startActivity.
        if ("2".equals(isAppointTeam)) {
            body.put("teamIds", intent.getStringExtra("teamIds"));//指定的分组id
        }
        // Type 2 replaces the receiver name, address, coordinates and distance with a receiver
        // remark and the slip photos, and follows the upload path.
        if (expressOrderType == 2) {
            body.put("receiveRemark", intent.getStringExtra("receiveRemark"));
            //拍照上传图片
            saveOrder(intent.getStringExtra("receiveInvoiceImage"), body);
        } else {
            body.put("receiverName", intent.getStringExtra("receiverName"));//接件人name
            body.put("receiverAddress", intent.getStringExtra("receiverAddress"));//接件人地址
            body.put("receiverLongitude", intent.getStringExtra("receiverLongitude"));//接件人地址的经度
            body.put("receiverLatitude", intent.getStringExtra("receiverLatitude"));//接件人地址的纬度
            body.put("distance", intent.getStringExtra("distance"));//寄件人与收件人的距离
            saveOrder(view, body);
        }
    }

    private void saveOrder(final View view, final Map<String, String> body) {
        HttpUtil.cancelCall(saveOrderCall);
        // The pay button stays disabled while the save request is in flight, which blocks double
        // submission. Both success and failure enable it again.
        view.setEnabled(false);
        saveOrderCall = HttpUtil.sendPost(UrlConstant.saveOrder, body, new HTTPCallback<SaveOrder>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                onFailure(errorCode, "网络异常");
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    view.setEnabled(true);
                }
            }

            @Override
            protected void onSuccess(SaveOrder result) {
                if (!destroyed()) {
                    view.setEnabled(true);
                    if (payDialog == null) {
                        payDialog = BottomDialog.createPayDialog(PayOrderActivity.this, PayOrderActivity.this);
                    }
                    payDialog.show();
                    // The order is stored before addAddress runs, and only this type-1 path saves
                    // the receiver to the address book.
                    mSaveOrder = result;
                    addAddress();
                }
            }
        });
    }

    private void closeOss() {
        // Closes the loading dialog and all OSS tasks. The Future and executor are released only
        // for type 2, the only type that creates them.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
        cancelUploadTask();
        if (expressOrderType == 2) {
            if (uploadTask != null) {
                if (!uploadTask.isCancelled()) {
                    uploadTask.cancel(true);
                }
                uploadTask = null;
            }

            if (mExe != null) {
                if (!mExe.isShutdown()) {
                    mExe.shutdown();
                }
                mExe = null;
            }
        }
    }

    private void saveOrder(final String images, final Map<String, String> body) {
        // images holds one or more local file paths separated by commas, for example "a.jpg,b.jpg"
        // gives two uploads.
        if (images == null) {
            showToast("没有地址小票的拍照");
        } else {
            String[] array = images.split(",");
            final List<String> pathList;
            // String.split drops trailing empty strings, so a string made only of commas gives an
            // empty array; in that case the whole string is used as the single path.
            if (array.length > 0) {
                pathList = Arrays.asList(array);
            } else {
                pathList = new ArrayList<>();
                pathList.add(images);
            }
            // The loading dialog is built once and stays up until the quick-order request finishes
            // or an upload fails.
            if (progressDialog == null) {
                progressDialog = LoadingDialog.with(this).
                        title("正在下单，请稍后...").
                        icon(R.drawable.push).
                        build();
            }
            progressDialog.show();

            if (mExe == null) {
                mExe = Executors.newSingleThreadExecutor();
            }
            // Starting a new batch interrupts the previous job, so two batches never post orders
            // for the same press.
            if (uploadTask != null && !uploadTask.isCancelled()) {
                uploadTask.cancel(true);
            }

            uploadTask = mExe.submit(new Runnable() {
                @Override
                public void run() {
                    List<File> files = new ArrayList<>();
                    int index = 0;
                    File file;
                    String imagePath;
                    String name;
                    for (String path : pathList) {
                        // Each upload gets a unique name of the form user id, current millis and a
                        // running index, joined by "-", plus the source file's extension, or
                        // ".jpg" if there is none. For example, user 42 and "IMG_1.png" give
                        // "42-<millis>-0.png".
                        name = UserInfo.getUserId() + "-" + System.currentTimeMillis() + "-" + index++;

                        file = new File(path);
                        imagePath = file.getName();
                        int pos = imagePath.lastIndexOf(".");
                        if (pos > 0) {
                            name += imagePath.substring(pos);
                        } else {
                            name += ".jpg";
                        }

                        // The compressed copy goes into the cache directory; if compression
                        // returns null, the original file is uploaded instead.
                        File compressFile = Compressor.file(path, new File(getCacheDir(), name).getAbsolutePath()).compress();
                        if (compressFile == null) {
                            files.add(file);
                        } else {
                            files.add(compressFile);
                        }
                    }

                    // Checked after the slow compression step so that a destroyed activity does
                    // not start any OSS uploads.
                    if (Utils.isDestroyed(PayOrderActivity.this)) return;

                    OSS oss = OSSManager.createOSSClient(getApplicationContext());

                    // Any tasks left from a previous batch are cancelled before a fresh list is
                    // created for this one.
                    cancelUploadTask();
                    uploadTasks = new ArrayList<>();

                    StringBuilder sb = new StringBuilder();
                    // Exactly one file is added per path, so the latch count equals the number of
                    // uploads; each success counts down once.
                    final CountDownLatch latch = new CountDownLatch(pathList.size());
                    // Stays true only if no upload reports a failure. The worker reads it after
                    // the latch opens to choose between submitting and showing an error.
                    final AtomicBoolean flag = new AtomicBoolean(true);
                    OSSAsyncTask task;
                    String key;
                    for (File f : files) {
                        // Each object key is the file name under "images/receiveInvoice/". The
                        // keys are joined with commas in sb and sent as receiveInvoiceImage.
                        key = "images/receiveInvoice/" + f.getName();
                        YLog.e("key", key);
                        sb.append(key).append(",");
                        task = OSSManager.upload(oss, "yuntao-orders-img", key, f.getAbsolutePath(),
                                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                    @Override
                                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                        if (clientException != null) {
                                            clientException.printStackTrace();
                                        }

                                        if (serviceException != null) {
                                            serviceException.printStackTrace();
                                        }
                                        // Any failing upload clears the flag and then drains the
                                        // latch under its own lock. This releases await at once,
                                        // so the worker stops waiting for the remaining uploads
                                        // and reports the failure.
                                        flag.getAndSet(false);
                                        // 任一上传失败：取消其余任务并释放等待
                                        synchronized (latch) {
                                            // Cancelling here sets uploadTasks to null, so tasks
                                            // the worker creates afterwards are cancelled as soon
                                            // as they are added.
                                            cancelUploadTask();
                                            while (latch.getCount() > 0) {
                                                latch.countDown();
                                                YLog.e("receiveInvoice", ">>>>未完成任务=|||");
                                            }
                                        }
                                        if (!destroyed()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.cancel();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                        // The add is guarded by the same monitor as the synchronized
                        // cancelUploadTask, so an add and a cancel never overlap.
                        synchronized (PayOrderActivity.this) {
                            // a failure or onDestroy may have cancelled the batch meanwhile
                            if (uploadTasks != null) uploadTasks.add(task);
                            else task.cancel();
                        }
                    }

                    try {
                        // Waits until every upload succeeds or a failure drains the count. An
                        // interrupt from closeOss or a newer batch ends the job without posting.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // sb holds at least one key with a trailing comma here, because pathList
                    // always has an entry; only that last comma is removed.
                    sb.deleteCharAt(sb.length() - 1);
                    body.put("receiveInvoiceImage", sb.toString());

                    if (!destroyed()) {
                        if (flag.get()) {
                            // The order is posted from this worker thread; failure uses
                            // showToastUI because this code does not run on the main thread.
                            submit(body);
                        } else {
                            showToastUI("图片上传失败");
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronized on the activity, the same lock the worker uses when adding tasks. Clearing the
     * list and then setting it to null marks the batch as cancelled.
     */
    private synchronized void cancelUploadTask() {
        if (uploadTasks != null) {
            for (OSSAsyncTask ossAsyncTask : uploadTasks) {
                ossAsyncTask.cancel();
            }
            uploadTasks.clear();
            uploadTasks = null;
        }
    }

    private void submit(Map<String, String> body) {
        HttpUtil.cancelCall(saveOrderCall);
        // Type-2 orders are posted to the quick-order endpoint with the photo keys already in the
        // body; no address-book entry is saved on this path.
        saveOrderCall = HttpUtil.sendPost(UrlConstant.orderQuick, body, new HTTPCallback<SaveOrder>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("saveOrder", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                }
            }

            @Override
            protected void onSuccess(SaveOrder result) {
                if (!destroyed()) {
                    // On success the loading dialog is swapped for the payment dialog, and the
                    // returned order is stored for the pay methods.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    if (payDialog == null) {
                        payDialog = BottomDialog.createPayDialog(PayOrderActivity.this, PayOrderActivity.this);
                    }
                    payDialog.show();
                    mSaveOrder = result;
                }
            }
        });
    }

    private void addAddress() {
        Intent intent = getIntent();
        // The receiver becomes an address-book entry with isDefault "3". address and detail come
        // from the extras startActivity built from the recipient's address, POI name and detail.
        Map<String, String> params = new ArrayMap<>();
        params.put("name", intent.getStringExtra("receiverName"));//收件人名字
        params.put("mobile", intent.getStringExtra("receiverMobile"));//收件人号码
        params.put("longitude", intent.getStringExtra("receiverLongitude"));//收件人地址的经度
        params.put("latitude", intent.getStringExtra("receiverLatitude"));//收件人地址的纬度
        params.put("detail", intent.getStringExtra("detail"));
        params.put("address", intent.getStringExtra("address"));
        params.put("isDefault", "3");
        HttpUtil.cancelCall(addAddressCall);
        // The callback overrides nothing, so the outcome of this request does not affect the
        // payment flow.
        addAddressCall = HttpUtil.sendPost(UrlConstant.addAddress, params, new HTTPCallback<BaseModel>() {
        });
    }

    private void initData() {
        Intent intent = getIntent();
        // Any launch without the extra is treated as type 1.
        expressOrderType = intent.getIntExtra("expressOrderType", 1);
        // Name and mobile are joined with a run of spaces into a single display line; a missing
        // value shows as "null".
        String sendUserInfo = intent.getStringExtra("senderName") + "       " + intent.getStringExtra("senderMobile");
        if (expressOrderType == 1) {

            String receiveUserInfo = intent.getStringExtra("receiverName") + "       " + intent.getStringExtra("receiverMobile");
            userInfoView.setUserInfo(intent.getStringExtra("senderAddress"),
                    intent.getStringExtra("receiverAddress"),
                    sendUserInfo,
                    receiveUserInfo);
        } else {
            // Type 2 has no receiver address, so the receiver's mobile, remark and photo paths are
            // shown instead.
            userInfoView.setUserInfo(
                    intent.getStringExtra("senderAddress"),
                    sendUserInfo,
                    intent.getStringExtra("receiverMobile"),
                    intent.getStringExtra("receiveRemark"),
                    intent.getStringExtra("receiveInvoiceImage"));
            userInfoView.siv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only String items open the photo viewer, since the item is passed on as a
                    // path.
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof String) {
                        PhotoActivity.startActivity(PayOrderActivity.this, item.toString());
                    }
                }
            });

        }

        final CalPrice calPrice = intent.getParcelableExtra("calPrice");
        if (calPrice != null) {
            final double price = calPrice.price;
            // The price is shown as a raw double, so 12 appears as "12.0元", unlike the
            // DecimalFormat totals elsewhere.
            tv_express_charges.setText(price + "元");
            ll_plus_price.setVisibility(View.VISIBLE);
            Utils.getTextView(ll_plus_price, R.id.fuck_caifan_1, _24);
            final TextView tv_plus_night = Utils.getTextView(ll_plus_price, R.id.tv_plus_night, _24);
            TextView tv_plus_weather = Utils.getTextView(ll_plus_price, R.id.tv_plus_weather, _24);

            tv_plus_night.setVisibility(View.VISIBLE);
            tv_plus_night.setText("夜间：" + calPrice.nightAddPrice + "元");
            if (calPrice.weatherAdd) {
                tv_plus_weather.setVisibility(View.VISIBLE);
                tv_plus_weather.setText("特殊天气：" + calPrice.weatherAddPrice + "元");
            } else {
                tv_plus_weather.setVisibility(View.GONE);
            }
            // setPrice sets the first total; later changes to coupon or increase go through
            // setPayMoney.
            payButtonView.setPrice(calPrice);
        }
        String distance = intent.getStringExtra("distance");
        if (distance == null) {
            tv_distance.setText("");
        } else {
            try {
                // A numeric distance is rounded to at most two decimals, so "3.14159" shows
                // "（3.14公里）"; any other text is shown unchanged inside the same brackets.
                double dou = Double.parseDouble(distance);
                tv_distance.setText("（" + new DecimalFormat("#.##").format(dou) + "公里）");
            } catch (NumberFormatException e) {
                tv_distance.setText("（" + distance + "公里）");
            }
        }

        // The coupon count is fetched last, after all local fields are shown.
        getValidCashCouponCount();
    }

    private void getValidCashCouponCount() {
        // The user-info endpoint is used to read unusedCouponCount. Earlier calls are cancelled,
        // since this runs at start-up, after a coupon is removed and after the coupon screen
        // returns without a choice.
        HttpUtil.cancelCall(getUnusedCashCouponCountCall);
        getUnusedCashCouponCountCall = HttpUtil.sendPost(UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
            @Override
            protected void onSuccess(BaseModel<UserInfoResult> result) {
                if (!destroyed()) {
                    tv_select_coupon.setText(result.object.unusedCouponCount + "张可用优惠券");
                    // The selected state is true after a successful count and false after any
                    // failure or error.
                    tv_select_coupon.setSelected(true);
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    tv_select_coupon.setSelected(false);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("getUserInfo", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    tv_select_coupon.setSelected(false);
                }
            }
        });
    }
}
