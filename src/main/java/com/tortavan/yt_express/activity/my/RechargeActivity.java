/*
 * Tops up the user's wallet with an entered amount paid through Alipay or WeChat, chosen by a
 * radio group. Both paths share the single rechargeCall field, which is cancelled before each new
 * request so only the latest one can deliver, and every callback first checks destroyed() so a
 * closed screen is never touched. A WeChat success comes back as a broadcast to a receiver
 * registered at runtime, which sets RESULT_OK and unregisters itself. An Alipay success opens
 * PayAfterActivity, whose OK result onActivityResult passes on as this screen's result.
 */
package com.tortavan.yt_express.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.PayAfterActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.WXPay;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class RechargeActivity extends BaseActivity implements DpOrSpConstant {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        findCommonToolbar("充值").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Return values are not kept here; only et_money is used again, by the confirm button.
        Utils.getTextView(this, R.id.fuck_caifan, _28);
        Utils.getTextView(this, R.id.fuck_caifan_1, _28);
        et_money = Utils.getTextView(this, R.id.et_money, _28);
        Utils.getTextView(this, R.id.btn_wechat, _28);
        Utils.getTextView(this, R.id.btn_alipay, _28);

        View btn_sure = Utils.getTextView(this, R.id.btn_sure, _32);
        // Null check keeps a missing button from throwing, at the cost of the screen having no way
        // to pay.
        if (btn_sure != null) {
            btn_sure.setOnClickListener(new View.OnClickListener() {
                // Looked up once, when the listener is built during onCreate, after setContentView
                // has inflated the layout.
                private RadioGroup rg_pay_way = findView(R.id.rg_pay_way);

                @Override
                public void onClick(View v) {
                    // The text is sent to the server exactly as typed, so "1.50" goes as "1.50";
                    // parsing only validates it.
                    String feeStr = et_money.getText().toString();
                    try {
                        // Example: "0.5" parses to 0.5, which is below 1, so the field shows an
                        // error and gets focus; "abc" or an empty field throws
                        // NumberFormatException and lands in the catch.
                        if (Double.parseDouble(feeStr) < 1) {
                            et_money.setError("充值金额大于1元");
                            et_money.requestFocus();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        et_money.setError("请输入有效数值");
                        et_money.requestFocus();
                        return;
                    }
                    // Anything other than the Alipay button, including no selection (-1), goes to
                    // WeChat.
                    if (rg_pay_way.getCheckedRadioButtonId() == R.id.btn_alipay) {
                        alipay(feeStr);
                    } else {
                        wxpay(feeStr);
                    }
                }
            });
        }
    }

    private EditText et_money;

    /**
     * Can be called any number of times: the null check skips it when nothing is registered, and
     * the finally clears the field even if unregistering throws. It runs from the receiver itself,
     * before registering a new one, and from onDestroy.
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

    private BroadcastReceiver wxpayOKReceiver;

    private void wxpay(final String fee) {
        Map<String, String> params = new ArrayMap<>(2);
        params.put("fee", fee);
        params.put("remark", "发件端微信充值");
        // Cancels any earlier recharge request, WeChat or Alipay, so a double tap leaves one live
        // request.
        HttpUtil.cancelCall(rechargeCall);
        rechargeCall = new WXPay(UrlConstant.toBeWalletRecharge, new WXPay.OnPayListener() {
            @Override
            public void onPay() {
                if (destroyed()) {
                    return;
                }
                // Drops a receiver from an earlier attempt so at most one is ever registered.
                unRegisterFinishReceiver();
                wxpayOKReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only marks the result; the screen stays open until the user leaves it.
                        RechargeActivity.this.setResult(RESULT_OK);
                        unRegisterFinishReceiver();
                    }
                };
                // the WeChat payment result is broadcast under the WeChat app id
                registerReceiver(wxpayOKReceiver, new IntentFilter("WECHAT_APP_ID_PLACEHOLDER"));
            }

            @Override
            public void onCancel(String error) {
                if (destroyed()) {
                    return;
                }
                showToast(error);
            }
        }).pay(params, this);

    }

    private Call rechargeCall;

    private void alipay(final String fee) {
        Map<String, String> params = new ArrayMap<>(2);
        params.put("fee", fee);
        params.put("remark", "发件端支付宝充值");
        HttpUtil.cancelCall(rechargeCall);
        // On success the server's object field holds the order string handed to the Alipay SDK.
        rechargeCall = HttpUtil.sendPost(UrlConstant.toBeWalletRechargeAli, params, new HTTPCallback<BaseModel<String>>(false) {
            @Override
            protected void onSuccess(BaseModel<String> result) {
                if (destroyed()) {
                    return;
                }
                PayTask alipay = new PayTask(RechargeActivity.this);
                // payV2 blocks until the user finishes or leaves the Alipay flow; true asks the
                // SDK to show its loading view.
                Map<String, String> payResult = alipay.payV2(result.object, true);
                if (payResult != null && !payResult.isEmpty()) {
                    // "9000" is the Alipay SDK's success status; any other status shows the SDK's
                    // memo text.
                    if ("9000".equals(payResult.get("resultStatus"))) {
                        // Checked again because the activity may have been closed while payV2 was
                        // blocking.
                        if (destroyed()) {
                            return;
                        }
                        // Starting the next screen is posted to the UI thread, as the showToastUI
                        // calls in this callback also are.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: fee "20" gives the text "充值金额：20元".
                                PayAfterActivity.startActivity(RechargeActivity.this, "充值金额：" + fee + "元", true);
                            }
                        });
                    } else {
                        showToastUI(payResult.get("memo"));
                    }
                } else {
                    showToastUI("支付失败");
                }
            }

            @Override
            protected void onError(int responseCode, @NonNull String errorMsg) {
                YLog.d("toBeWalletRechargeAli", responseCode + ":" + errorMsg);
                if (destroyed()) {
                    return;
                }
                showToastUI("网络异常");
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String message) {
                if (destroyed()) {
                    return;
                }
                showToastUI(message);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result screen's OK back to whoever opened this one.
        if (resultCode == RESULT_OK && requestCode == PayAfterActivity.REQ_CODE) {
            setResult(RESULT_OK);
        }
    }

    @Override
    protected void onDestroy() {
        // The call is torn down before super.onDestroy and the receiver after; the receiver also
        // clears itself if the broadcast already came.
        HttpUtil.destoryCall(rechargeCall);
        super.onDestroy();
        unRegisterFinishReceiver();
    }

}
