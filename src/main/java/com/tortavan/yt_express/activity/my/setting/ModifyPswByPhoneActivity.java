/*
 * Verifies the user by phone before a password change. isLogin true leads to the new login
 * password screen; false (the default) leads to the pay-password reset. An image captcha loads on
 * create and reloads when tapped. The send-code button asks CaptchaComm to text a code using the
 * typed phone and the image-code field. Next validates that code with a GET carrying captchaType 4
 * or 2; on success it opens the next screen, returns RESULT_OK to the caller and finishes. Each
 * request keeps its own Call field, is canceled before it is reissued, and is released in
 * onDestroy.
 */
package com.tortavan.yt_express.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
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
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.CaptchaComm;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.VerificationCode;

import java.util.Map;

import okhttp3.Call;

/**
 * 修改登录密码
 * 忘记支付密码
 * <p/>
 * isLogin标记用户是修改密码，还是忘记密码。默认是忘记密码
 */
public class ModifyPswByPhoneActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant{

    /**
     * EditePayPswActivity compares against this code in onActivityResult to close its check
     * screen.
     */
    public final static int requestCode = 0;

    /**
     * Selects the login-password path (true) or the pay-password path (false), including the
     * toolbar title and the captcha type.
     */
    private boolean isLogin;

    private EditText et_phone, et_v_img_code, et_vcode;

    private VerificationCode verification_code;

    private ImageView auth_code_view;

    public static void startActivity(Activity activity, String phone, boolean isLogin){
        Intent intent = new Intent(activity, ModifyPswByPhoneActivity.class);
        intent.putExtra("isLogin", isLogin);
        // A null phone falls back to UserInfo.getMobile(), so the field is usually prefilled.
        intent.putExtra("phone", phone == null ? UserInfo.getMobile() : phone);
        activity.startActivityForResult(intent, requestCode);
    }
    public static void startActivity(Activity activity){
        startActivity(activity, null, false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_login_psw);
        isLogin = getIntent().getBooleanExtra("isLogin", false);
        findCommonToolbar(isLogin ? "修改登录密码" : "忘记支付密码").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.fuck_caifan, _26);
        et_phone = Utils.getTextView(this, R.id.et_phone, _28);
        String phone = getIntent().getStringExtra("phone");
        if(phone != null){
            et_phone.setText(phone);
            // Puts the cursor after the prefilled number.
            et_phone.setSelection(phone.length());
        }
        Utils.getTextView(this, R.id.fuck_caifan_1, _26);
        et_v_img_code = Utils.getTextView(this, R.id.et_v_img_code, _28);
        et_vcode = Utils.getTextView(this, R.id.et_vcode, _28);
        verification_code = Utils.getTextView(this, R.id.verification_code, _28);
        verification_code.setOnClickListener(this);
        Utils.getTextView(this, R.id.btn_next, _32).setOnClickListener(this);
        auth_code_view = findView(R.id.auth_code_view);
        // The captcha image is sized to 216 by 90 through Utils.pixel before the first captcha is
        // fetched into it.
        ViewGroup.LayoutParams params = auth_code_view.getLayoutParams();
        params.width = Utils.pixel(216);
        params.height = Utils.pixel(90);
        auth_code_view.setLayoutParams(params);
        auth_code_view.requestLayout();
        auth_code_view.setOnClickListener(this);
        getCaptcha();
    }


    private Call getBase64ImgCaptchaCall;
    /**
     * Cancels any unfinished captcha load, so a quick second tap cannot let an older image
     * overwrite a newer one.
     */
    private void getCaptcha(){
        HttpUtil.cancelCall(getBase64ImgCaptchaCall);
        getBase64ImgCaptchaCall = CaptchaComm.getCaptcha(auth_code_view);
    }

    /**
     * Separate Call fields let sending and validating a code run on their own, and each one only
     * cancels its own earlier request.
     */
    private Call sendCaptchaCall, validateCaptchaCall;

    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            case R.id.auth_code_view:
                getCaptcha();
                break;
            case R.id.btn_next:
                // Blank phone and codes shorter than 4 characters are rejected before any request;
                // for example "123" fails.
                final String mobile = et_phone.getText().toString().trim();
                if(TextUtils.isEmpty(mobile)){
                    et_phone.setError("请输入手机号码");
                    et_phone.requestFocus();
                    break;
                }
                final String captcha = et_vcode.getText().toString().trim();
                if(captcha.length() < 4){
                    et_vcode.setError("请输入验证码");
                    et_vcode.requestFocus();
                    break;
                }
                Map<String, String> params = new ArrayMap<>(4);
                params.put("phone", mobile);
                //4-登录APP。2-修改密码 目前修改登录密码启用4，忘记支付密码启用2.
                params.put("captchaType", isLogin ? "4" : "2");
                params.put("captcha", captcha);
                // The button is disabled to block duplicate submits. Failure and error enable it
                // again; success does not, because the activity finishes.
                v.setEnabled(false);
                HttpUtil.cancelCall(validateCaptchaCall);
                validateCaptchaCall = HttpUtil.sendGet(UrlConstant.validateCaptcha, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onSuccess(BaseModel result) {
                        if(!destroyed()){
                            // Calls the private no-argument startActivity below, not the static
                            // starters.
                            startActivity();
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if(!destroyed()){
                            et_vcode.setError(msg);
                            et_vcode.requestLayout();
                            v.setEnabled(true);
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        YLog.e("sendCaptcha", errorCode + ":" + msg);
                        if(!destroyed()){
                            showToast("网络异常");
                            v.setEnabled(true);
                        }
                    }
                });
                break;
            case R.id.verification_code:
                String phone = et_phone.getText().toString().trim();
                if(TextUtils.isEmpty(phone)){
                    et_phone.setError("请输入手机号码");
                    et_phone.requestLayout();
                    break;
                }
                // Copies the tag held by the captcha image onto the image-code field that is
                // passed to CaptchaComm.sendCaptcha, so the two travel together.
                et_v_img_code.setTag(auth_code_view.getTag());
                HttpUtil.cancelCall(sendCaptchaCall);
                //修改登录密码 —— 4 ，找回支付密码，修改支付密码 2
                sendCaptchaCall = CaptchaComm.sendCaptcha(phone, isLogin ? 4 : 2, et_v_img_code, verification_code);
                break;
            default:
                // Any other view that reaches this listener has it removed.
                v.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(sendCaptchaCall);
        HttpUtil.destoryCall(validateCaptchaCall);
        HttpUtil.destoryCall(getBase64ImgCaptchaCall);
        // Stops the send-code countdown so it does not keep running after the screen is gone.
        verification_code.stopCountdown(null);
        super.onDestroy();
    }

    /**
     * Login path passes the typed phone to SetNewLoginPswActivity. Pay path calls resetPassword,
     * which starts the SMS-based pay reset.
     */
    private void startActivity(){
        if(isLogin){
            SetNewLoginPswActivity.startActivity(this, et_phone.getText().toString().trim());
        }else{
            EditePayPswActivity.resetPassword(this);
        }
        // The result is set before finish() so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

}
