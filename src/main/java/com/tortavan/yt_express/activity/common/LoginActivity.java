/*
 * Logs the user in with a phone number and password. It checks both fields, then sends the phone,
 * an MD5 hash of the password, and device and app details to the login endpoint. On success it
 * stores the session through UserInfo, opens MainActivity and closes. The password field's Go
 * action and the login button both lead to login(). The register button starts RegisterActivity
 * for a result and fills the fields from what it returns, and the forgot button opens the password
 * reset screen.
 */
package com.tortavan.yt_express.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.my.setting.ModifyPswByPhoneActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.LoginResult;
import com.tortavan.yt_express.utils.MD5;
import com.tortavan.yt_express.utils.RegUtils;
import com.tortavan.yt_express.utils.SystemUtil;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    /**
     * Disabled while a request is in flight so the same login is not sent twice; each non-success
     * path turns it back on.
     */
    private View btn_login;
    private EditText et_user, et_psw;
    /**
     * Kept so a repeated login cancels the earlier request and onDestroy can destroy it.
     */
    private Call commonLoginCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findCommonToolbar("登录").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View fl_logo = findViewById(R.id.fl_logo);
        ViewGroup.LayoutParams lp = fl_logo.getLayoutParams();
        // The logo area's height is set in code to Utils.pixel(336) before layout.
        lp.height = Utils.pixel(336);
        fl_logo.requestLayout();

        et_user = Utils.getTextView(this, R.id.et_user, _28);
        et_psw = Utils.getTextView(this, R.id.et_psw, _28);
        et_psw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The event is null for a soft-keyboard action; otherwise only ACTION_DOWN is
                // accepted, so a hardware key's down and up do not log in twice.
                if (actionId == EditorInfo.IME_ACTION_GO && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    login();
                    handled = true;
                }
                return handled;
            }
        });

        View tmp;
        if ((tmp = Utils.getTextView(this, R.id.btn_register, _28)) != null)
            tmp.setOnClickListener(this);

        if ((tmp = Utils.getTextView(this, R.id.btn_forgot, _28)) != null)
            tmp.setOnClickListener(this);

        if ((btn_login = Utils.getTextView(this, R.id.btn_login, _32)) != null)
            btn_login.setOnClickListener(this);

        // Prefills the last stored mobile number and puts the cursor at its end.
        String mobile = UserInfo.getMobile();
        if (mobile != null) {
            et_user.setText(mobile);
            et_user.setSelection(mobile.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forgot: {
                String phone = et_user.getText().toString().trim();
                // Only a valid phone number is passed on to the reset screen; otherwise it gets
                // null.
                if (!RegUtils.isPhoneNo(phone))
                    phone = null;
                ModifyPswByPhoneActivity.startActivity(this, phone, true);
            }
            break;
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_register: {
                String phone = et_user.getText().toString().trim();
                Intent intent = new Intent(this, RegisterActivity.class);
                // The typed phone is passed to registration only if it is a valid number.
                if (RegUtils.isPhoneNo(phone)) {
                    intent.putExtra("phone", phone);
                }
                // Request code 0 is the value onActivityResult checks.
                startActivityForResult(intent, 0);
            }

            break;
            default:
                // Any other view that reaches this method has its click listener removed.
                v.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the register screen is handled; the mobile and password extras
        // each fill their field only when present.
        if (resultCode == RESULT_OK && requestCode == 0) {
            if (data != null) {
                String tmp;
                if ((tmp = data.getStringExtra("mobile")) != null)
                    et_user.setText(tmp);
                if ((tmp = data.getStringExtra("password")) != null)
                    et_psw.setText(tmp);
            }
        }
    }

    /**
     * Checks that the password is not empty first, then that the login name is a phone number. The
     * first field that fails gets an error and focus, and only when both pass is the hashed
     * password sent.
     */
    private void login() {
        String password = et_psw.getText().toString();
        if (password.length() > 0) {
            String phone = et_user.getText().toString();
            if (RegUtils.isPhoneNo(phone))
                login(phone, MD5.encode(password));
            else {
                et_user.setError("登录名为手机号");
                et_user.requestFocus();
            }
        } else {
            et_psw.setError("请输入密码");
            et_psw.requestFocus();
        }
    }

    /**
     * 登录
     *
     * @param mobile   手机号
     * @param password 密码md5加密一次
     */
    private void login(final String mobile, String password) {
        // mobile is final because onSuccess stores it with the session.
        Utils.hideSoftInput(et_psw);
        Utils.hideSoftInput(et_user);
        Map<String, String> map = new ArrayMap<>();
        map.put("mobile", mobile);
        map.put("password", password);
        map.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
        map.put("deviceId", UserInfo.getClientId());
        map.put("appPlatform", String.valueOf(UserInfo.appPlatform));
        map.put("appVersion", String.valueOf(SystemUtil.getAppVersionCode(this)));
        // Disabled before sending; the failure and error paths and an empty success turn it back
        // on, while a full success closes the screen.
        btn_login.setEnabled(false);
        HttpUtil.cancelCall(commonLoginCall);
        commonLoginCall = HttpUtil.sendPost(UrlConstant.commonLogin, map, new HTTPCallback<BaseModel<LoginResult>>() {
            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    btn_login.setEnabled(true);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("commonLogin", errorCode + ":" + msg);
                if (!destroyed()) {
                    btn_login.setEnabled(true);
                    showToast("网络异常");
                }
            }

            @Override
            protected void onSuccess(BaseModel<LoginResult> result) {
                if (!destroyed()) {
                    // A success with no payload shows the server's code and message, and the user
                    // can try again.
                    if (result.object != null) {
                        // The session is stored before MainActivity is started and this screen
                        // finishes.
                        UserInfo.login(result.object.userId, result.object.accessToken, result.object.appId, result.object.passportId, mobile);
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        showToast("登录成功");
                        finish();
                    } else {
                        showToast(result.code + ":" + result.message);
                        btn_login.setEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(commonLoginCall);
        super.onDestroy();
    }

}
