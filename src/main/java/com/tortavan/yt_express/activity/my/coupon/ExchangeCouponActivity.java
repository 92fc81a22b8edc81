/*
 * Lets the user redeem an exchange code after passing an image captcha. onCreate sizes the captcha
 * image and loads the first captcha, and clicking the image loads another. Pressing exchange
 * checks both fields, verifies the captcha with a GET and, only if that succeeds, posts the code
 * with a POST. A successful redemption sets RESULT_OK and closes the screen, which CouponActivity
 * uses to reload its pages. The three request calls are kept in fields so each can be cancelled
 * before it is replaced and destroyed in onDestroy.
 */
package com.tortavan.yt_express.activity.my.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.CaptchaComm;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class ExchangeCouponActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {

    private ImageView auth_code_view;
    private EditText et_exchange_code;
    private EditText et_vcode;
    /**
     * At most one request of each kind is tracked at a time; each field is cancelled before it is
     * reassigned.
     */
    private Call getBase64ImgCaptchaCall;
    private Call verifyImgCaptchaCall;
    private Call exchangeCoupon;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_exchange);

        Toolbar toolbar = findCommonToolbar("兑换优惠券");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.findViewById(R.id.ib_preferential).setOnClickListener(this);

        et_exchange_code = Utils.getTextView(this, R.id.et_exchange_code, _28);
        et_vcode = Utils.getTextView(this, R.id.et_vcode, _28);
        auth_code_view = findView(R.id.auth_code_view);

        // Fixes the captcha image at Utils.pixel(216) by Utils.pixel(90), whatever size the layout
        // gives it.
        ViewGroup.LayoutParams params = auth_code_view.getLayoutParams();
        params.width = Utils.pixel(216);
        params.height = Utils.pixel(90);
        auth_code_view.setLayoutParams(params);
        auth_code_view.requestLayout();
        auth_code_view.setOnClickListener(this);

        Utils.getTextView(this, R.id.btn_exchange, _32).setOnClickListener(this);

        getCaptcha();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.auth_code_view:
                getCaptcha();
                break;
            case R.id.btn_exchange:
                String exchange_code = et_exchange_code.getText().toString();
                // The exchange code is checked first, so with both fields empty only the exchange
                // code field shows an error and gets focus.
                if (TextUtils.isEmpty(exchange_code)) {
                    et_exchange_code.setError("请输入兑换码");
                    et_exchange_code.requestFocus();
                    return;
                }
                String captcha = et_vcode.getText().toString();
                if (TextUtils.isEmpty(captcha)) {
                    et_vcode.setError("请输入验证码");
                    et_vcode.requestFocus();
                    return;
                }
                // The captcha key comes from the image view's tag, so a tag must be present when
                // the button is pressed; a null tag throws here.
                verifyImgCaptcha(view, captcha, auth_code_view.getTag().toString(), exchange_code);
                break;
            case R.id.ib_preferential:
                startActivity(new Intent(this, CouponIllustrateActivity.class));
                break;
            default:
                view.setOnClickListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down all three calls, whether or not they have finished.
        HttpUtil.destoryCall(exchangeCoupon);
        HttpUtil.destoryCall(getBase64ImgCaptchaCall);
        HttpUtil.destoryCall(verifyImgCaptchaCall);
        super.onDestroy();
    }

    /**
     * Cancels any pending image request before starting another, so only the latest one is tracked
     * and cleaned up in onDestroy.
     */
    private void getCaptcha() {
        HttpUtil.cancelCall(getBase64ImgCaptchaCall);
        getBase64ImgCaptchaCall = CaptchaComm.getCaptcha(auth_code_view);
    }

    private void verifyImgCaptcha(final View view, final String captcha, String captchaKey, final String code) {
        // The button stays disabled through both requests. Every error and failure path re-enables
        // it, as does success just before finish.
        view.setEnabled(false);
        Map<String, String> params = new ArrayMap<>(3);
        params.put("captcha", captcha);
        params.put("captchaKey", captchaKey);

        HttpUtil.cancelCall(verifyImgCaptchaCall);
        verifyImgCaptchaCall = HttpUtil.sendGet(UrlConstant.verifyImgCaptcha, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("verifyImgCaptcha", errorCode + ":" + msg);
                // destroyed() guards every UI update because the response can arrive after the
                // activity is gone.
                if (!destroyed()) {
                    showToast("网络异常");
                    view.setEnabled(true);
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                // A rejected captcha puts the server message on the captcha field and loads a new
                // image for the next attempt.
                if (!destroyed()) {
                    view.setEnabled(true);
                    et_vcode.setError(msg);
                    et_vcode.requestFocus();
                    getCaptcha();
                }
            }

            @Override
            protected void onSuccess(BaseModel result) {
                if (!destroyed()) {
                    Map<String, String> params = new ArrayMap<>(3);
                    // Only the exchange code is sent in the second step, because the captcha was
                    // already checked by the first request.
                    params.put("code", code);
                    HttpUtil.cancelCall(exchangeCoupon);
                    exchangeCoupon = HttpUtil.sendPost(UrlConstant.exchangeCoupon, params, new HTTPCallback<BaseModel>() {
                        @Override
                        protected void onError(int errorCode, @NonNull String msg) {
                            YLog.e("exchangeCoupon", errorCode + ":" + msg);
                            if (!destroyed()) {
                                showToast("网络异常");
                                view.setEnabled(true);
                            }
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (!destroyed()) {
                                showToast(msg);
                                // A rejected code shows the server message both as a toast and as
                                // an error on the exchange code field.
                                et_exchange_code.setError(msg);
                                et_exchange_code.requestFocus();
                                view.setEnabled(true);
                            }
                        }

                        @Override
                        protected void onSuccess(BaseModel result) {
                            // The result is set before the destroyed() check, so it is recorded
                            // even when the views can no longer be updated.
                            setResult(Activity.RESULT_OK);
                            if (!destroyed()) {
                                Utils.hideSoftInput(et_vcode);
                                Utils.hideSoftInput(et_exchange_code);
                                showToast("兑换成功");
                                et_exchange_code.setText("");
                                view.setEnabled(true);
                                finish();
                            }
                        }
                    });
                    // Runs as soon as the exchange request is sent, not after it returns, so a
                    // fresh captcha is ready for any retry.
                    getCaptcha();
                }
            }
        });
    }
}
