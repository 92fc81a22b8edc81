/*
 * Registers a new account by phone number. On open it fetches an image captcha into
 * auth_code_view. The user types that captcha, asks for an SMS code through tv_get_vcode, then
 * submits the phone, the SMS code, a password and an optional invitation code. Both the SMS
 * request and the submit check the agreement box and the phone format before any request is sent.
 * On success the phone and the password go back to the caller as the activity result and the
 * screen closes.
 */
package com.tortavan.yt_express.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.CaptchaComm;
import com.tortavan.yt_express.utils.MD5;
import com.tortavan.yt_express.utils.RegUtils;
import com.tortavan.yt_express.utils.SystemUtil;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.VerificationCode;

import java.util.Map;

import okhttp3.Call;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    private VerificationCode tv_get_vcode;
    private EditText et_user, et_v_img_code, et_vcode, et_psw, et_invitation_code;
    private ImageView auth_code_view;
    private CheckBox cb_agree;
    /**
     * One pending call per request type. Each is cancelled before it is replaced and released in
     * onDestroy.
     */
    private Call regPassportCall, getBase64ImgCaptchaCall, sendCaptchaCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findCommonToolbar("注册").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        et_user = Utils.getTextView(this, R.id.et_user, _28);
        et_v_img_code = Utils.getTextView(this, R.id.et_v_img_code, _28);
        et_vcode = Utils.getTextView(this, R.id.et_vcode, _28);
        et_psw = Utils.getTextView(this, R.id.et_psw, _28);
        et_invitation_code = Utils.getTextView(this, R.id.et_invitation_code, _28);
        auth_code_view = findView(R.id.auth_code_view);
        auth_code_view.setOnClickListener(this);
        ViewGroup.LayoutParams lp = auth_code_view.getLayoutParams();
        // Sets a fixed captcha image size of 216 by 90, converted through Utils.pixel before the
        // layout is requested again.
        lp.width = Utils.pixel(216);
        lp.height = Utils.pixel(90);
        auth_code_view.setLayoutParams(lp);
        auth_code_view.requestLayout();

        // A phone number passed in by the caller is prefilled only if it passes
        // RegUtils.isPhoneNo, with the cursor placed at its end.
        String phone = getIntent().getStringExtra("phone");
        if (RegUtils.isPhoneNo(phone)) {
            et_user.setText(phone);
            et_user.setSelection(phone.length());
        }
        tv_get_vcode = Utils.getTextView(this, R.id.tv_get_vcode, _28);
        tv_get_vcode.setOnClickListener(this);
        cb_agree = Utils.getTextView(this, R.id.cb_agree, _24);
        Utils.getTextView(this, R.id.register_item, _24).setOnClickListener(this);
        Utils.getTextView(this, R.id.btn_register, _32).setOnClickListener(this);
        getCaptcha();
    }

    private void getCaptcha() {
        // Cancels any earlier captcha fetch before starting a new one, so only the latest fetch
        // stays pending; tapping the image calls this again to refresh it.
        HttpUtil.cancelCall(getBase64ImgCaptchaCall);
        getBase64ImgCaptchaCall = CaptchaComm.getCaptcha(auth_code_view);
    }

    @Override
    public void onClick(final View mView) {
        switch (mView.getId()) {
            case R.id.auth_code_view:
                getCaptcha();
                break;
            case R.id.tv_get_vcode:
                if (!cb_agree.isChecked()) {
                    showToast("请同意注册协议");
                    return;
                }
                String tel = et_user.getText().toString().trim();
                if (!RegUtils.isPhoneNo(tel)) {
                    et_user.setError("请输入正确的手机号码");
                    et_user.requestFocus();
                    return;
                }
                // Copies the tag stored on the captcha image onto the image-code field, which
                // sendCaptcha then receives along with the typed text.
                et_v_img_code.setTag(auth_code_view.getTag());
                HttpUtil.cancelCall(sendCaptchaCall);
                // Type 3 here matches the captchaType "3" sent when registering.
                sendCaptchaCall = CaptchaComm.sendCaptcha(tel, 3, et_v_img_code, tv_get_vcode);
                break;
            case R.id.register_item:
                WebActivity.startActivity(this, UrlConstant.sender_reg_protocol, "注册协议");
                break;
            case R.id.btn_register:
                if (!cb_agree.isChecked()) {
                    showToast("请同意注册协议");
                    return;
                }
                final String user = et_user.getText().toString().trim();

                if (!RegUtils.isPhoneNo(user)) {
                    et_user.setError("请输入正确的手机号码");
                    et_user.requestFocus();
                    return;
                }
                String vcode = et_vcode.getText().toString().trim();
                // Only the phone is checked for format; the SMS code and the password need only be
                // non-empty after trimming.
                if (TextUtils.isEmpty(vcode)) {
                    et_vcode.setError("请输入验证码");
                    et_vcode.requestFocus();
                    return;
                }
                final String psw = et_psw.getText().toString().trim();
                if (TextUtils.isEmpty(psw)) {
                    et_psw.setError("请设置登录密码");
                    et_psw.requestFocus();
                    return;
                }
                Map<String, String> map = new ArrayMap<>(8);
                map.put("mobile", user);
                // The server receives MD5.encode of the trimmed password, while the trimmed plain
                // text is what returns to the caller on success.
                map.put("password", MD5.encode(psw));
                map.put("clientIp", SystemUtil.getClientIP());
                map.put("verificationCode", vcode);
                map.put("captchaType", "3");
                map.put("appId", String.valueOf(UserInfo.getAppId()));
                // The invitation code is not trimmed. If empty it is left out; otherwise it must
                // be at most 7 characters and parse as an int. For example, "1234567" is sent,
                // while "12a" or "12345678" stop the submit with an error on the field.
                String invitation_code = et_invitation_code.getText().toString();
                int len = invitation_code.length();
                if (len > 0) {
                    if (len > 7) {
                        et_invitation_code.setError("邀请码不超过7位");
                        et_invitation_code.requestFocus();
                        return;
                    } else {
                        try {
                            Integer.parseInt(invitation_code);
                            map.put("invitationCode", invitation_code);
                        } catch (NumberFormatException e) {
                            et_invitation_code.setError("邀请码为数字");
                            et_invitation_code.requestFocus();
                            return;
                        }
                    }
                }
                // The button stays disabled until a failure or error turns it back on; on success
                // the screen finishes instead.
                mView.setEnabled(false);
                HttpUtil.cancelCall(regPassportCall);
                regPassportCall = HttpUtil.sendPost(UrlConstant.regPassport, map, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onSuccess(BaseModel result) {
                        showToast("注册成功！");
                        Intent intent = new Intent();
                        // The caller reads the result under the extras "mobile" and "password".
                        intent.putExtra("mobile", user);
                        intent.putExtra("password", psw);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            // Server messages that mention the verification code are shown as an
                            // error on the SMS-code field; any other message is shown as a toast.
                            if (msg.contains("验证码")) {
                                et_vcode.setError(msg);
                                et_vcode.requestFocus();
                            } else
                                showToast(msg);
                            mView.setEnabled(true);
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        YLog.e("regPassport", errorCode + ":" + msg);
                        if (!destroyed()) {
                            showToast("网络异常");
                            mView.setEnabled(true);
                        }
                    }
                });
                break;
            default:
                // A click from any view id not handled above removes this listener from that view.
                mView.setOnClickListener(null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(sendCaptchaCall);
        HttpUtil.destoryCall(regPassportCall);
        HttpUtil.destoryCall(getBase64ImgCaptchaCall);
        // Stops the SMS-code countdown before the activity is torn down.
        tv_get_vcode.stopCountdown(null);
        super.onDestroy();
    }
}
