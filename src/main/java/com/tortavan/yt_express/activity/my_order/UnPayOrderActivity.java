/*
 * Shows an unpaid order and carries out its payment by balance, Alipay or WeChat Pay. A pay click
 * reaches payOrder, which may first post a price increase and then sends the order id to the
 * payment endpoint for the chosen button. Every request shares the one payCall field, so a new
 * request cancels the one before it and onDestroy ends whichever is left. The WeChat path also
 * owns a broadcast receiver that finishes the activity with RESULT_OK. On every path,
 * expressOrderType 2 selects the alternative set of URLs.
 */
package com.tortavan.yt_express.activity.my_order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.alipay.sdk.app.PayTask;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseOrderDetailActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.OrderViewModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.utils.WXPay;

import java.util.Map;

import okhttp3.Call;

/**
 * 未支付的订单详情
 */
public class UnPayOrderActivity extends BaseOrderDetailActivity{

    /**
     * The single outstanding network call for the increase or payment step. It is replaced on each
     * request and passed to destoryCall in onDestroy.
     */
    private Call payCall;

    public static void startActivity(Activity activity, int id, int type){
        startActivity(activity, UnPayOrderActivity.class, id, type);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_un_pay_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress01);
        // Unlike the other order stages, the goods view gets this activity as its second argument.
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, this);
        payButtonView = new OrderViewModel.PayButtonView( findViewById(R.id.ll_pay_button));
        // The pay button may be absent from the layout, so the listener is only set when it
        // exists.
        if(payButtonView.btn_pay != null)
            payButtonView.btn_pay.setOnClickListener(this);
        orderViewModel.tv_cancel.setOnClickListener(this);
        orderViewModel.tv_modify.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HttpUtil.destoryCall(payCall);
        unRegisterFinishReceiver();
    }

    @Override
    protected void cancelOrder(){
        cancelNotPayOrder();
    }


    @Override
    protected void setData(Order order) {
        super.setData(order);
        payButtonView.setData(order);
    }

    /**
     * 支付订单
     */
    @Override
    protected void payOrder(final int id){
        if(mOrder == null){
            showToast("获取不到订单id");
            return;
        }
        // The map starts with orderId. "fee" is added only for the increase request and removed
        // before payment, so the payment endpoint receives only orderId.
        final Map<String, String> payParams = new ArrayMap<>(2);
        payParams.put("orderId", String.valueOf(mOrder.orderId));

        // Adds the local orderIncrease to the order's stored increase. For example, 2 + 3 = 5.0
        // against a minPrice of 5 posts fee "5.0" before paying, while a minPrice of 10 skips
        // straight to pay.
        double plused = orderIncrease + mOrder.orderIncrease;
        if(plused >= minPrice) {
            payParams.put("fee", String.valueOf(plused));
            // Cancelling the earlier call first keeps a stale reply from starting a second
            // payment.
            HttpUtil.cancelCall(payCall);
            payCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.addOrderIncreaseSecond : UrlConstant.addOrderIncrease,  payParams, new HTTPCallback<BaseModel>() {
                @Override
                protected void onSuccess(BaseModel result) {
                    if(destroyed())
                        return;
                    if(orderIncrease > 0)
                        showToast("订单加价成功，正在支付...");
                    // The displayed total is recomputed from both increases, and it only changes
                    // once the server has accepted them.
                    if(goodsInfoView.tv_plused != null)
                        goodsInfoView.tv_plused.setText((orderIncrease + mOrder.orderIncrease) + "元");
                    payParams.remove("fee");
                    // Payment starts only after the increase succeeds; on failure the user sees
                    // the error and nothing is charged.
                    pay(payParams, id);
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String errorInfo) {
                    if(destroyed())
                        return;
                    showToast(errorInfo);
                }

                @Override
                protected void onError(int errorCode, @NonNull String result) {
                    // Network errors go through onFailure with a fixed message, so the destroyed
                    // check still applies.
                    onFailure(errorCode, "网络异常");
                }
            });
        }else{
            pay(payParams, id);
        }
    }

    private void pay(Map<String, String> payParams, int id){
        // The clicked button id picks the payment channel; any other id makes this method do
        // nothing.
        switch (id) {
            case R.id.btn_pay_alipay:
                payOrderByAli(payParams);
                break;
            case R.id.btn_pay_wechat:
                payOrderByWx(payParams);
                break;
            case R.id.btn_pay_balance:
                payOrderByBalance(payParams);
                break;
        }
    }

    /**
     * 支付订单（余额支付）
     */
    private void payOrderByBalance(final Map<String, String> payParams) {
        if(mOrder == null){
            showToast("暂未获取订单信息，请稍后...");
            return;
        }
        HttpUtil.cancelCall(payCall);
        payCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.payOrderByBalanceQuick : UrlConstant.payOrderByBalance, payParams, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel result) {
                if(destroyed())
                    return;
                showToast("订单支付成功");
                // RESULT_OK tells the calling screen that the order is now paid.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String errorInfo) {
                if(destroyed())
                    return;
                showToast(errorInfo);
            }

            @Override
            protected void onError(int errorCode, @NonNull String result) {
                onFailure(errorCode, "网络异常");
            }
        });
    }

    private BroadcastReceiver wxpayOKReceiver;
    /**
     * Stops listening for the WeChat result broadcast. Android throws if the receiver is not
     * registered, so the exception is caught, and the finally block clears the field so repeated
     * calls do nothing.
     */
    private void unRegisterFinishReceiver(){
        if(wxpayOKReceiver != null){
            try{
                unregisterReceiver(wxpayOKReceiver);
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                wxpayOKReceiver = null;
            }
        }
    }

    /**
     * 支付订单（微信支付）
     */
    private void payOrderByWx(Map<String, String> payParams) {
        if(mOrder == null){
            showToast("暂未获取订单信息，请稍后...");
            return;
        }
        HttpUtil.cancelCall(payCall);
        String url = mOrder.expressOrderType == 2 ? UrlConstant.payOrderByWxQuick : UrlConstant.payOrderByWx;
        // WXPay is assigned to payCall, so the same cancel and destroy handling covers WeChat
        // requests.
        payCall = new WXPay(url, new WXPay.OnPayListener() {
            @Override
            public void onPay() {
                if(destroyed())
                    return;
                // Any earlier receiver is removed first, so at most one is registered for this
                // activity.
                unRegisterFinishReceiver();
                wxpayOKReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // One broadcast is enough: the receiver removes itself, then reports
                        // success and closes.
                        unRegisterFinishReceiver();
                        UnPayOrderActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                };
                registerReceiver(wxpayOKReceiver,new IntentFilter("WX_APP_ID_PLACEHOLDER"));
            }

            @Override
            public void onCancel(String info) {
                if(destroyed())
                    return;
                showToast(info);
            }
        }).pay(payParams, this);
    }

    /**
     * 支付订单（支付宝支付）
     */
    private void payOrderByAli(Map<String, String> payParams) {
        if(mOrder == null){
            showToast("暂未获取订单信息，请稍后...");
            return;
        }
        HttpUtil.cancelCall(payCall);
        // The reply's object field holds the string passed to the Alipay SDK.
        payCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.payOrderByAliQuick : UrlConstant.payOrderByAli, payParams, new HTTPCallback<BaseModel<String>>(false) {
            @Override
            protected void onSuccess(BaseModel<String> result) {
                if(destroyed())
                    return;
                PayTask task = new PayTask(UnPayOrderActivity.this);
                // payV2 blocks until the Alipay flow ends. Its callbacks use showToastUI and
                // runOnUiThread, so this callback does not touch views directly.
                Map<String, String> resultMap = task.payV2(result.object, true);
                if(resultMap == null || resultMap.isEmpty()){
                    showToastUI("支付失败");
                    return;
                }
                // Only the resultStatus "9000" is taken as success. An empty or null map is
                // reported as failure, and any other status shows the SDK's memo.
                if ("9000".equals(resultMap.get("resultStatus"))) {
                    // The activity may have been destroyed while payV2 was blocking, so it is
                    // checked again before finishing.
                    if(destroyed())
                        return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("支付成功");
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }else {
                    showToastUI(resultMap.get("memo"));
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String errorInfo) {
                if(destroyed())
                    return;
                showToastUI(errorInfo);
            }

            @Override
            protected void onError(int errorCode, @NonNull String result) {
                onFailure(errorCode, "网络异常");
            }
        });
    }

}
