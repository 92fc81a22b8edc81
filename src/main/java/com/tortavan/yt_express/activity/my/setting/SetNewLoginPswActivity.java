/*
 * Sets a new login password for a phone number, then logs out. The two entries must match once
 * trimmed. The MD5 hash is posted to forgetPwd together with the mobile number and app details.
 * When that succeeds, a second POST to commonLoginOut ends the session for the current user.
 * SetNewLoginPswSuccessActivity then opens with a flag telling whether the logout was accepted.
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
import android.widget.EditText;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.MD5;
import com.tortavan.yt_express.utils.SystemUtil;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/** 设置新的登录密码
 */
public class SetNewLoginPswActivity extends BaseActivity implements DpOrSpConstant{

    /**
     * Number the password is reset for, taken from the intent; the starter replaces null with
     * UserInfo.getMobile().
     */
    private String mobile;
    /**
     * The two requests run one after the other; both are canceled in onDestroy.
     */
    private Call commonLoginOutCall;
    private Call forgetPwdCall;

    private EditText new_psw, et_confirm_psw;

    public static void startActivity(Activity activity, String mobile){
        Intent intent = new Intent(activity, SetNewLoginPswActivity.class);
        //根据手机号码
        intent.putExtra("mobile", mobile == null ? UserInfo.getMobile() : mobile);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_login_psw);
        mobile = getIntent().getStringExtra("mobile");
        findCommonToolbar("修改登录密码").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.fuck_caifan, _26);
        new_psw = Utils.getTextView(this, R.id.new_psw, _28);
        Utils.getTextView(this, R.id.fuck_caifan_1, _26);
        et_confirm_psw = Utils.getTextView(this, R.id.et_confirm_psw, _28);
        Utils.getTextView(this, R.id.btn_apply_confirm, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button is passed along so forgetPwd can disable and re-enable it.
                forgetPwd(v);
            }
        });
    }

    @Override
    protected void onDestroy() {
        HttpUtil.cancelCall(forgetPwdCall);
        HttpUtil.cancelCall(commonLoginOutCall);
        super.onDestroy();
    }

    /**
     * Whitespace is trimmed from both fields before checking, so "abc " and "abc" count as equal;
     * an empty result is rejected.
     */
    private void forgetPwd(final View v){
        String psw = new_psw.getText().toString().trim();
        if(TextUtils.isEmpty(psw)){
            new_psw.setError("请输入密码");
            new_psw.requestLayout();
            return;
        }
        if(!et_confirm_psw.getText().toString().trim().equals(psw)){
            et_confirm_psw.setError("2次密码不同");
            et_confirm_psw.requestLayout();
            return;
        }
        Map<String, String> params = new ArrayMap<>(3);
        params.put("mobile", mobile);
        // Only the MD5 hash of the password is sent.
        params.put("newPassword", MD5.encode(psw));
        params.put("appId", String.valueOf(UserInfo.getAppId()));
        params.put("appVersion", String.valueOf(SystemUtil.getAppVersionCode(this)));
        params.put("appPlatform", String.valueOf(UserInfo.appPlatform));
        // The button stays disabled while the request runs. Failure shows the server message, and
        // a network error only logs; both enable the button again.
        v.setEnabled(false);
        HttpUtil.cancelCall(forgetPwdCall);
        forgetPwdCall = HttpUtil.sendPost(UrlConstant.forgetPwd, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if(!destroyed()){
                    v.setEnabled(true);
                    showToast(msg);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("forgetPwd", errorCode + ":" + msg);
                if(!destroyed()){
                    v.setEnabled(true);
                }
            }

            @Override
            protected void onSuccess(BaseModel result) {
                // Logout runs only after the reset succeeded and uses the user id from UserInfo,
                // not the mobile number.
                Map<String, String> params = new ArrayMap<>(4);
                params.put("userId", String.valueOf(UserInfo.getUserId()));
                params.put("appPlatform", String.valueOf(UserInfo.appPlatform));
                params.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
                HttpUtil.cancelCall(commonLoginOutCall);
                commonLoginOutCall = HttpUtil.sendPost(UrlConstant.commonLoginOut, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onResponse(BaseModel result) {
                        if(!destroyed()){
                            // A logout counts as done when success is set or the code is 20003.
                            // Either way the success screen opens, with that flag.
                            startActivity(result.success || result.code == 20003);
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        if(!destroyed()){
                            // A network error on logout still opens the success screen, with
                            // logout false.
                            startActivity(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Finishes this screen so Back from the success screen does not return to the password form.
     */
    private void startActivity(boolean logout){
        SetNewLoginPswSuccessActivity.startActivity(this, logout);
        finish();
    }

}
