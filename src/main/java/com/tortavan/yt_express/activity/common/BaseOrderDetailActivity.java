/*
 * Abstract base for the express order detail screen: it loads one order by id from the server,
 * fills the header, user, goods and retract views, and handles the page's actions (cancel
 * confirmation, price increase, payment, contact, navigation). Data flows from initData's request
 * into setData, which stores mOrder, and most click handlers read that field. Network requests are
 * kept in Call fields, cancelled before being replaced and destroyed in onDestroy, and every
 * callback checks destroyed() before touching the UI. orderViewModel and goodsInfoView are read
 * without null checks but never assigned here, so they must be set before onResume and before the
 * order arrives.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.my.HelpAnFeedbackActivity;
import com.tortavan.yt_express.activity.my.setting.EditePayPswActivity;
import com.tortavan.yt_express.activity.my_order.UpdateOrderActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.OrderViewModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.model.bean.OrderDetail;
import com.tortavan.yt_express.utils.BottomDialog;
import com.tortavan.yt_express.utils.MD5;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.widget.PayPsdInputView;

import java.text.DecimalFormat;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves both the page views and the buttons of the pay dialog, because the dialog is
 * built with this activity as its listener, so the handler dispatches on the view id.
 */
public abstract class BaseOrderDetailActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    protected OrderViewModel.UserInfoView userInfoView;
    /**
     * Order currently shown. It stays null until setData receives a non-null order or
     * onActivityResult creates one, so handlers that need it check for null and show a toast
     * instead.
     */
    protected Order mOrder;
    /**
     * Built lazily on the first pay tap and set to null on btn_cancel or in onDestroy, so the next
     * pay tap builds a fresh dialog.
     */
    private Dialog payDialog;
    private Dialog setPswDialog;
    private Dialog payPasswordDialog;

    protected TextView tv_retract;

    /**
     * Dereferenced in onResume, onPause and setData without a null check.
     */
    protected OrderViewModel.OrderHeadView orderViewModel;

    /**
     * Read by setData and by the price dialog callback; its individual text views may be null and
     * are checked one by one.
     */
    protected OrderViewModel.GoodsInfoView goodsInfoView;
    /**
     * May be null; it is replaced by the value that dealShowMore returns, and setRetractView skips
     * it when null.
     */
    protected OrderViewModel.RetractView retractView;

    protected ScrollView scrollview;

    protected ViewGroup fl_more;

    /**
     * A Runnable posted on fl_more; onDestroy removes it from fl_more's queue so it cannot run
     * after the page is gone.
     */
    protected OrderViewModel.ExpandRetractAction expandRetractAction;

    protected OrderViewModel.PayButtonView payButtonView;

    /**
     * Each Call field holds the latest request of one kind so it can be cancelled before a new one
     * is sent and destroyed in onDestroy.
     */
    private Call getUserOrderDetail;
    private Call cancelNotPayOrderCall;
    private Call cancelHavePayOrderCall;
    private Call checkAccountPasswordExistCall;
    private Call checkAccountPasswordCall;
    private Call getManagerPhoneByOrderCall;


    /**
     * Extra amount picked in the latest price dialog, 0 until one is picked; it is shown on top of
     * the order's existing mOrder.orderIncrease.
     */
    protected double orderIncrease;
    private Call getSubPayBeteenCall;

    private Dialog mPriceDialog;

    /**
     * The id is put as a String because initData reads it with getStringExtra. The activity is
     * started for result, so the caller gets RESULT_OK after a cancel request succeeds.
     */
    protected static void startActivity(Activity con, Class<?> startClazz, int orderId, int orderType) {
        Intent intent = new Intent(con, startClazz);
        intent.putExtra("orderId", String.valueOf(orderId));
        intent.putExtra("expressOrderType", orderType);
        con.startActivityForResult(intent, REQ_ORDER_CODE);
    }

    /**
     * Layout set in onCreate before any view lookup; it must hold ll_user_info and scrollview,
     * while tv_retract and fl_more are checked for null.
     */
    protected abstract int getContentViewId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());

        findCommonToolbar("订单详情").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        userInfoView = new OrderViewModel.UserInfoView(findViewById(R.id.ll_user_info));

        scrollview = findView(R.id.scrollview);

        fl_more = (ViewGroup) findViewById(R.id.fl_more);

        tv_retract = Utils.getTextView(this, R.id.tv_retract, _24);
        if (tv_retract != null) {
            tv_retract.setOnClickListener(this);
        }

        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wave animation only runs while the page is in the foreground; onPause stops it
        // again.
        orderViewModel.wave_view.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        orderViewModel.wave_view.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ORDER_CODE && resultCode == RESULT_OK && data != null) {
            // 更新订单信息
            if (mOrder == null) {
                mOrder = new Order();
            }
            mOrder.senderName = data.getStringExtra("senderName");
            mOrder.senderMobile = data.getStringExtra("senderMobile");

            mOrder.receiverName = data.getStringExtra("receiverName");
            mOrder.receiverMobile = data.getStringExtra("receiverMobile");

            mOrder.remark = data.getStringExtra("remark");

            mOrder.receiveRemark = data.getStringExtra("receiveRemark");

            userInfoView.setUserInfo(mOrder);

            // A null remark leaves the old text on screen even though mOrder.remark is now null.
            if (mOrder.remark != null && goodsInfoView.tv_remark != null) {
                goodsInfoView.tv_remark.setText(mOrder.remark);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (payDialog != null) {
            if (payDialog.isShowing()) {
                payDialog.cancel();
            }
            payDialog = null;
        }

        if (setPswDialog != null) {
            if (setPswDialog.isShowing()) {
                setPswDialog.cancel();
            }
            setPswDialog = null;
        }

        if (payPasswordDialog != null) {
            if (payPasswordDialog.isShowing()) {
                payPasswordDialog.cancel();
            }
            payPasswordDialog = null;
        }

        if (mPriceDialog != null) {
            if (mPriceDialog.isShowing()) {
                mPriceDialog.cancel();
            }
            mPriceDialog = null;
        }

        HttpUtil.destoryCall(getManagerPhoneByOrderCall);
        HttpUtil.destoryCall(getUserOrderDetail);
        HttpUtil.destoryCall(cancelNotPayOrderCall);
        HttpUtil.destoryCall(cancelHavePayOrderCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        HttpUtil.destoryCall(checkAccountPasswordCall);
        HttpUtil.destoryCall(getSubPayBeteenCall);

        if (fl_more != null && expandRetractAction != null) {
            fl_more.removeCallbacks(expandRetractAction);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:

                // The listener is shared by both buttons, and only the positive one triggers
                // cancelOrder. The dialog cannot be dismissed by tapping outside, so one of the
                // two buttons must be pressed.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            cancelOrder();
                        }
                        dialog.cancel();
                    }
                };
                // 取消订单
                new AlertDialog.Builder(this)
                        .setTitle("取消")
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage("确认取消该订单吗？")
                        .setNegativeButton("取消", onClickListener)
                        .setPositiveButton("确认", onClickListener)
                        .setCancelable(false)
                        .show();
                break;

            case R.id.ll_plus_price:
            case R.id.tv_plus:
                // 加价
                addPrice(true);
                break;

            case R.id.btn_pay:
                // An existing dialog is reused until btn_cancel clears it.
                if (payDialog == null) {
                    payDialog = BottomDialog.createPayDialog(this, this);
                }
                payDialog.show();
                break;

            case R.id.btn_pay_wechat:
                // The clicked button's id is passed on as the payment way; balance payment reaches
                // payOrder only after the password check.
                payOrder(R.id.btn_pay_wechat);
                break;

            case R.id.btn_pay_alipay:
                payOrder(R.id.btn_pay_alipay);
                break;

            case R.id.btn_pay_balance:
                // Checks whether a payment password exists before asking for it.
                preBalancePay();
                break;

            case R.id.btn_cancel:
                if (payDialog != null) {
                    payDialog.cancel();
                    payDialog = null;
                }
                break;

            case R.id.ib_feedback:
                if (mOrder == null) {
                    showToast("获取不到订单状态和订单号");
                    return;
                }
                // Needs both status and orderId of the loaded order, hence the null guard above.
                HelpAnFeedbackActivity.startActivity(this, mOrder.status, mOrder.orderId);
                break;

            case R.id.ib_customer_service:
                // 客服
                getManagerPhoneByOrder();
                break;

            case R.id.tv_modify:
                if (mOrder == null) {
                    showToast("获取不到订单状态和订单号");
                    return;
                }

                // 修改订单
                UpdateOrderActivity.startActivity(this, mOrder);
                break;

            case R.id.tv_goods_position:
                // 收发位置
                // 收发位置  使用导航得方式
                if (mOrder == null) {
                    showToast("获取不到收发位置信息");
                    return;
                }

                // Passes the whole order, whose sender and receiver data the guide screen uses.
                AMapGuideActivity.startActivity(this, mOrder);
                break;
            case R.id.ib_send_msg:
                // 联系快递小哥
                if (mOrder != null && mOrder.deliverUserMobile != null) {
                    // The smsto URI opens a message composer addressed to the courier's number
                    // without sending anything.
                    Uri uri = Uri.parse("smsto:" + mOrder.deliverUserMobile);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(intent);
                } else {
                    showToast("获取不到闪递员联系方式");
                }
                break;

            case R.id.ib_call:
                // 联系快递小哥
                if (mOrder != null && mOrder.deliverUserMobile != null) {
                    // ACTION_DIAL only fills in the dialer, so the user still confirms the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + mOrder.deliverUserMobile));
                    startActivity(intent);
                } else {
                    showToast("获取不到闪递员联系方式");
                }
                break;

            case R.id.tv_retract:
                // dealShowMore returns the updated retract view and action; both are stored back
                // so that the next tap and onDestroy work on the current objects, and the retract
                // view is then refreshed with the order.
                Pair<OrderViewModel.RetractView, OrderViewModel.ExpandRetractAction> pair = OrderViewModel.dealShowMore(retractView, expandRetractAction, tv_retract, fl_more, scrollview);
                retractView = pair.first;
                expandRetractAction = pair.second;
                setRetractView();
                break;

            default:
                // Any other id that reaches here loses its listener, so further taps on it do
                // nothing.
                v.setOnClickListener(null);
                break;
        }
    }

    /**
     * A negative minPrice or maxPrice (initially -1) means the allowed range has not been loaded
     * yet. For example, initData calls this with false, which fetches and caches a range such as 1
     * to 20 without a dialog; a later tap finds both values at 0 or above and shows the dialog
     * with no request.
     */
    private void addPrice(boolean showDialog) {
        if (minPrice < 0 || maxPrice < 0) {
            HttpUtil.cancelCall(getSubPayBeteenCall);
            getSubPayBeteenCall = HttpUtil.sendGet(UrlConstant.getSubPayBewteen, null, new HTTPCallback<BaseModel<String>>() {
                @Override
                protected void onSuccess(BaseModel<String> result) {
                    if (destroyed()) {
                        return;
                    }

                    try {
                        // result.object is a JSON string; a missing minPrice or maxPrice key
                        // throws JSONException, which leaves the cached range at -1, so the next
                        // call fetches again.
                        JSONObject jsonObject = new JSONObject(result.object);
                        double minPrice = jsonObject.getDouble("minPrice");
                        double maxPrice = jsonObject.getDouble("maxPrice");
                        // The locals shadow the fields, so the outer instance is named explicitly
                        // to update the cache.
                        BaseOrderDetailActivity.this.minPrice = minPrice;
                        BaseOrderDetailActivity.this.maxPrice = maxPrice;

                        if (showDialog) {
                            showPlusPriceDialog(minPrice, maxPrice);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("解析加价配置范围错误");
                    }
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String msg) {
                    if (destroyed()) {
                        return;
                    }
                    showToast(msg);
                }

                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    onFailure(errorCode, "网络异常");
                }
            });

        } else {
            if (showDialog) {
                showPlusPriceDialog(minPrice, maxPrice);
            }
        }
    }

    /**
     * Sentinel -1 marks the range as not loaded; addPrice fills both values together.
     */
    protected double minPrice = -1;
    private double maxPrice = -1;

    /**
     * The range is fixed when the dialog is built. Because onSelected cancels the dialog and sets
     * it to null, the next call builds a new one with the current range.
     */
    private void showPlusPriceDialog(double minPrice, double maxPrice) {
        if (mPriceDialog == null) {
            mPriceDialog = OrderViewModel.showPlusPriceDialog(this, minPrice, maxPrice, new OrderViewModel.OnPlusPriceListener() {
                @Override
                public void onSelected(double price) {
                    // Without an order, only the picked amount is shown, e.g. 3.5 gives "3.5元".
                    // With an order whose orderIncrease is 2, picking 3 shows "5元（追加加价3.0元）",
                    // because "#.##" drops the trailing zero while plain concatenation keeps it.
                    // The pay amount is the pick plus mOrder.price, e.g. 3 + 15 shows "¥18".
                    orderIncrease = price;

                    if (mOrder == null) {
                        if (goodsInfoView.tv_plused != null) {
                            goodsInfoView.tv_plused.setText(new DecimalFormat("#.#元").format(orderIncrease));
                        }
                    } else {
                        if (goodsInfoView.tv_plused != null) {
                            goodsInfoView.tv_plused.setText(new DecimalFormat("#.##").format(orderIncrease + mOrder.orderIncrease) + "元（追加加价" + orderIncrease + "元）");
                        }

                        if (payButtonView != null && payButtonView.tv_pay_money != null) {
                            double totalPrice = orderIncrease + mOrder.price;
                            payButtonView.tv_pay_money.setText(new DecimalFormat("¥#.##").format(totalPrice));
                        }
                    }

                    // 移除dialog
                    if (mPriceDialog != null) {
                        if (mPriceDialog.isShowing()) {
                            mPriceDialog.cancel();
                        }
                        mPriceDialog = null;
                    }

                    // Once an amount is picked, tv_plus is hidden and its listener removed, so it
                    // cannot reopen the dialog.
                    if (goodsInfoView.tv_plus != null) {
                        goodsInfoView.tv_plus.setVisibility(View.INVISIBLE);
                        goodsInfoView.tv_plus.setOnClickListener(null);
                    }
                }


            });
        }
        mPriceDialog.show();
    }

    /**
     * The order type defaults to 1 when the extra is missing; type 2 selects the quick endpoints
     * here and in both cancel methods.
     */
    protected void initData() {

        Intent intent = getIntent();

        final int orderType = intent.getIntExtra("expressOrderType", 1);

        Map<String, String> params = new ArrayMap<>(2);
        params.put("orderId", intent.getStringExtra("orderId"));

        // Any earlier detail request is destroyed first, so a repeated initData cannot have two
        // responses race into setData.
        HttpUtil.destoryCall(getUserOrderDetail);
        getUserOrderDetail = HttpUtil.sendGet(orderType == 2 ? UrlConstant.getUserOrderDetailQuick : UrlConstant.getUserOrderDetail,
                params,
                new HTTPCallback<OrderDetail>() {
                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        onFailure(errorCode, "网络异常");
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (destroyed()) {
                            return;
                        }
                        showToast(msg);
                    }

                    @Override
                    protected void onSuccess(OrderDetail result) {
                        if (destroyed()) {
                            return;
                        }
                        if (result != null && result.object != null) {


                            // 保存订单类型
                            result.object.expressOrderType = orderType;

                            setData(result.object);
                        }
                    }
                });

        // Prefetches the price range alongside the detail request so a later tap can open the
        // dialog at once.
        addPrice(false);

    }

    /**
     * A null order is ignored, leaving the current views and mOrder unchanged. For quick orders
     * (type 2), tapping an item in the user info image list opens PhotoActivity, but only when the
     * adapter item is a String.
     */
    protected void setData(Order order) {
        if (order != null) {
            mOrder = order;
            orderViewModel.setData(order);

            userInfoView.setUserInfo(order);

            goodsInfoView.setData(order);

            setRetractView();

            if (order.expressOrderType == 2) {
                userInfoView.siv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Object object = parent.getAdapter().getItem(position);

                        if (object instanceof String) {
                            PhotoActivity.startActivity(BaseOrderDetailActivity.this, object.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs both a loaded order and a retract view; it is called after data loads and after each
     * retract toggle.
     */
    protected void setRetractView() {
        if (mOrder != null && retractView != null) {
            retractView.setData(mOrder);
        }
    }

    //------------------ pay ----------------------//

    /**
     * 1、先检查是否设置过密码  checkAccountPasswordExist
     * 2、如果没有设置，提示，跳转到设置密码页面
     * 3、如果设置过。执行输入密码的操作  -- checkAccountPassword
     *
     */
    private void preBalancePay() {
        // 检查是否 设置过 密码  checkAccountPasswordExist
        HttpUtil.cancelCall(checkAccountPasswordExistCall);
        // Cancels any earlier check first; a true result goes on to the password dialog, and false
        // offers to set a password.
        checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null, new HTTPCallback<BaseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseModel<Boolean> result) {
                if (destroyed()) {
                    return;
                }
                // 设置过密码
                if (result.object) {
                    // 输入密码
                    checkAccountPassword();
                } else {
                    // 设置密码
                    showSetPswDialog();
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (destroyed()) {
                    return;
                }
                showToast(msg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                onFailure(errorCode, "网络异常");
            }
        });

    }

    /**
     * Built once and reused. Either button closes it, and only the positive one opens the password
     * setting screen.
     */
    private void showSetPswDialog() {
        if (setPswDialog == null) {
            setPswDialog = BottomDialog.showSetPswDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // 跳去设置密码界面
                        EditePayPswActivity.accountPasswordSetting(BaseOrderDetailActivity.this, false);
                    }

                    dialog.cancel();
                }
            });
        }
        setPswDialog.show();
    }

    /**
     * Runs on every text change but acts only when the trimmed input has exactly 6 characters. The
     * input is MD5-hashed before being sent, and the dialog closes right after the request starts,
     * whatever the reply. Only a successful check leads to payOrder with the balance button id; a
     * failure shows the server message, and the user must reopen the dialog to retry.
     */
    private void checkAccountPassword() {
        if (payPasswordDialog == null) {
            payPasswordDialog = BottomDialog.inputDialog(this, new PayPsdInputView.OnTextChangedListener() {
                // 监听输入密码
                @Override
                public void onTextChanged(EditText et) {
                    String s = et.getText().toString().trim();
                    if (s.length() == 6) {
                        String psw = MD5.encode(s);

                        // 调用输入密码接口
                        Map<String, String> param = new ArrayMap<>(2);
                        param.put("password", psw);

                        HttpUtil.cancelCall(checkAccountPasswordCall);
                        checkAccountPasswordCall = HttpUtil.sendGet(UrlConstant.checkAccountPassword, param, new HTTPCallback<BaseModel>() {
                            @Override
                            protected void onSuccess(BaseModel result) {
                                // The keyboard is hidden before the destroyed check, so it is
                                // dismissed even when the page has gone.
                                Utils.hideSoftInput(BaseOrderDetailActivity.this);
                                if (destroyed()) {
                                    return;
                                }
                                payOrder(R.id.btn_pay_balance);
                            }

                            @Override
                            protected void onFailure(int errorCode, @NonNull String msg) {
                                Utils.hideSoftInput(BaseOrderDetailActivity.this);
                                if (destroyed()) {
                                    return;
                                }
                                showToast(msg);
                            }

                            @Override
                            protected void onError(int errorCode, @NonNull String msg) {
                                onFailure(errorCode, "网络异常");
                            }
                        });

                        Utils.hideSoftInput(et);

                        if (payPasswordDialog != null && payPasswordDialog.isShowing()) {
                            payPasswordDialog.cancel();
                        }
                    }
                }
            });
        }

        payPasswordDialog.show();

        // The input view can only be found after show(), so the keyboard is requested after the
        // dialog appears.
        Utils.showSoftInput(payPasswordDialog.findViewById(R.id.et_input_psw));
    }

    /**
     * Called from the cancel confirmation's positive button; in this class it only shows a toast.
     */
    protected void cancelOrder() {
        showToast("空操作....");
    }

    /**
     * payWay is the id of btn_pay_wechat, btn_pay_alipay or btn_pay_balance; here it only shows a
     * toast.
     */
    protected void payOrder(int payWay) {
        showToast("空操作...");
    }

    private void getManagerPhoneByOrder() {
        if (mOrder == null) {
            showToast("获取不到订单号");
        } else {
            Map<String, String> params = new ArrayMap<>(2);
            params.put("orderId", String.valueOf(mOrder.orderId));

            HttpUtil.cancelCall(getManagerPhoneByOrderCall);
            // On success a non-null phone string opens the dialer; a null object shows a toast
            // instead.
            getManagerPhoneByOrderCall = HttpUtil.sendGet(UrlConstant.getManagerPhoneByOrder,
                    params,
                    new HTTPCallback<BaseModel<String>>() {
                        @Override
                        protected void onError(int errorCode, @NonNull String msg) {
                            onFailure(errorCode, "网络异常");
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (destroyed()) {
                                return;
                            }
                            showToast(msg);
                        }

                        @Override
                        protected void onSuccess(BaseModel<String> result) {
                            if (destroyed()) {
                                return;
                            }

                            if (result.object == null) {
                                showToast("获取不到客服电话");
                            } else {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + result.object));
                                startActivity(intent);
                            }
                        }
                    });
        }
    }

    protected void cancelNotPayOrder() {
        if (mOrder == null) {
            showToast("获取不到订单id");
        } else {
            Map<String, String> param = new ArrayMap<>(2);
            param.put("orderId", String.valueOf(mOrder.orderId));

            HttpUtil.cancelCall(cancelNotPayOrderCall);
            // The POST goes to the quick endpoint for type 2 orders. On success the result is set
            // to RESULT_OK and the page finishes, so the activity that started it for result can
            // react.
            cancelNotPayOrderCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.cancelNotPayOrderQuick : UrlConstant.cancelNotPayOrder,
                    param,
                    new HTTPCallback<BaseModel>() {
                        @Override
                        protected void onSuccess(BaseModel result) {
                            if (destroyed()) {
                                return;
                            }
                            showToast("订单已取消");

                            setResult(RESULT_OK);

                            finish();
                        }

                        @Override
                        protected void onError(int errorCode, @NonNull String msg) {
                            onFailure(errorCode, "网络异常");
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (destroyed()) {
                                return;
                            }
                            showToast(msg);
                        }
                    });

        }
    }

    protected void cancelHavePayOrder() {
        if (mOrder == null) {
            showToast("获取不到订单id");
        } else {
            // Besides the order id, a fixed refundReason value is sent; the endpoint again depends
            // on the order type.
            Map<String, String> param = new ArrayMap<>(3);
            param.put("orderId", String.valueOf(mOrder.orderId));
            param.put("refundReason", "1");

            HttpUtil.cancelCall(cancelHavePayOrderCall);
            cancelHavePayOrderCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.cancelHavePayOrderQuick : UrlConstant.cancelHavePayOrder,
                    param,
                    new HTTPCallback<BaseModel>() {
                        @Override
                        protected void onSuccess(BaseModel result) {
                            if (destroyed()) {
                                return;
                            }

                            showToast("订单已取消");

                            setResult(RESULT_OK);

                            finish();
                        }

                        @Override
                        protected void onError(int errorCode, @NonNull String msg) {
                            // Shows the network message directly instead of going through
                            // onFailure, with the same outcome as the other callbacks.
                            if (destroyed()) {
                                return;
                            }

                            showToast("网络异常");
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (destroyed()) {
                                return;
                            }
                            showToast(msg);
                        }
                    });
        }
    }
}
