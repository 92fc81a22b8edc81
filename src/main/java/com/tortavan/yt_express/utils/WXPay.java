/*
 * Requests a payment signature from a server and hands it to the WeChat SDK to open the payment
 * screen, reporting the outcome through one OnPayListener. pay and payStr differ only in the
 * response shape they parse. Both hold the Activity weakly during the HTTP call and end in
 * sendReq, which rechecks the Activity, verifies the SDK and client, and builds and sends a
 * PayReq. Failures end in onCancel with a message, and onPay means only that the request was
 * handed over, not that payment completed.
 */
package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.WXSign;

import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPay {
    private OnPayListener listener;
    private String url;

    public WXPay(@NonNull String url, @NonNull OnPayListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Posts params to url and expects the signature fields directly as the response object.
     * Returns the OkHttp Call so the caller can cancel it. When the Activity is already destroyed
     * it returns null, and onCancel has already fired with no request made.
     */
    public Call pay(Map<String, String> params, Activity activity) {
        if (Utils.isDestroyed(activity)) {
            listener.onCancel("界面已销毁，支付无法进行");
            return null;
        }
        // Held weakly so the pending request does not keep a finished Activity alive. The referent
        // may be gone by the time the response arrives, which sendReq checks.
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        return HttpUtil.sendPost(url, params, new HTTPCallback<BaseModel<WXSign>>() {
            @Override
            protected void onSuccess(BaseModel<WXSign> result) {
                if (result == null || result.object == null) {
                    listener.onCancel("获取签名失败");
                    return;
                }

                sendReq(result.object, weakReference.get());
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                listener.onCancel(msg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("wxPay", errorCode + ":" + msg);
                listener.onCancel("网络异常");
            }
        });
    }

    /**
     * Same flow as pay, but the response object is a JSON string whose "url" field holds a second
     * JSON string, and that inner string is what maps to WXSign.
     */
    public Call payStr(Map<String, String> params, Activity activity) {
        if (Utils.isDestroyed(activity)) {
            listener.onCancel("界面已销毁，支付无法进行");
            return null;
        }
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        return HttpUtil.sendPost(url, params, new HTTPCallback<BaseModel<String>>() {
            @Override
            protected void onSuccess(BaseModel<String> result) {
                if (result == null || result.object == null) {
                    listener.onCancel("获取签名失败");
                    return;
                }

                WXSign object;
                try {
                    JSONObject jsonObject = new JSONObject(result.object);
                    String url = jsonObject.getString("url");
                    object = new Gson().fromJson(url, WXSign.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCancel("获取签名失败");
                    return;
                }
                // Gson returns null for an empty inner string, which this check reports as a
                // signature failure.
                if (object == null) {
                    listener.onCancel("获取签名失败");
                    return;
                }

                sendReq(object, weakReference.get());
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                listener.onCancel(msg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("wxPay", errorCode + ":" + msg);
                listener.onCancel("网络异常");
            }
        });
    }

    /**
     * Every path here ends in exactly one listener call. The checks run in order (Activity alive,
     * registration, client installed, API supported, arguments valid), and each stops with its own
     * message.
     */
    private void sendReq(WXSign result, Activity activity) {
        if (Utils.isDestroyed(activity)) {
            listener.onCancel("界面已销毁，支付取消");
            return;
        }

        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null);

// 将该app注册到微信
        boolean registerApp = msgApi.registerApp("YOUR_WX_APP_ID");//微信appid
        if (!registerApp) {
            listener.onCancel("初始化微信接口失败");
            return;
        }

        boolean wxAppInstalled = msgApi.isWXAppInstalled();
        if (!wxAppInstalled) {
            listener.onCancel("微信未安装，无法完成支付");
            return;
        }

        boolean wxAppSupportAPI = msgApi.isWXAppSupportAPI();
        if (!wxAppSupportAPI) {
            listener.onCancel("微信版本过低");
            return;
        }

        PayReq req = new PayReq();
        req.appId = result.appid;
        req.partnerId = result.partnerid;
        req.prepayId = result.prepayid;

        // Falls back to the fixed package value when the server leaves it empty, so the request is
        // still filled.
        if (TextUtils.isEmpty(result.packageValue)) {
            req.packageValue = "Sign=WXPay";
        } else {
            req.packageValue = result.packageValue;
        }

        req.nonceStr = result.noncestr;
        req.timeStamp = result.timestamp;
        req.sign = result.sign;

        YLog.e("PayReq", req.appId + "==>" + req.packageValue);

        boolean validated = req.checkArgs();
        if (!validated) {
            listener.onCancel("微信支付参数有误");
            return;
        }

        // 拉起微信支付
        boolean resultReq = msgApi.sendReq(req);
        // True means the SDK accepted the request for launch; the payment's final result is not
        // reported through this listener.
        if (resultReq) {
            listener.onPay();
        } else {
            listener.onCancel("微信支付失败");
        }
    }

    public interface OnPayListener {
        void onCancel(String msg);

        void onPay();
    }
}
