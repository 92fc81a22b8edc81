/*
 * Runs the pay-password screen in one of three modes chosen by the int extra under key: check the
 * current password, enter a new one, or confirm it. Each step starts a fresh instance of this
 * activity with the next mode and finishes itself. Data passed forward in extras (the hashed new
 * password, the hashed old password, the SMS flag) decides which endpoint the confirm step posts
 * to. Check and confirm submit by themselves when the sixth character is typed; set mode waits for
 * the next button. Both network calls share mCall, so a newer request cancels an older one.
 */
package com.tortavan.yt_express.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.MD5;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.PayPsdInputView;

import java.util.Map;

import okhttp3.Call;

/** 设置交易密码
 * <item>0 | 设置新密码</item>
 * <item>1 | 确认新密码</item>
 * <item>2 | 输入交易密码</item>
 *
 */
public class EditePayPswActivity extends BaseActivity implements DpOrSpConstant{


    private Call mCall;
    /**
     * Mode values stored under key: 0 enters a new password, 1 confirms it and submits, 2 verifies
     * the current password first.
     */
    public static final int setAccountPassword = 0, updateAccountPassword = 1, checkAccountPassword = 2;
    /**
     * Intent extra name that carries the mode; a missing extra reads as 0, which is set mode.
     */
    public static final String key = "Password";

    private PayPsdInputView et_input_psw;
    private View btn_next;
    private TextView tv_err;

    /**重置密码*/
    public static void resetPassword(Activity activity){
        // No oldPassword is passed and the SMS flag is true, so after the user confirms, the
        // confirm step posts newPassword to updateAccountPasswordBySms.
        Intent intent = new Intent(activity, EditePayPswActivity.class);
        intent.putExtra(key, setAccountPassword);
        intent.putExtra("updateAccountPasswordBySms", true);
        activity.startActivity(intent);
    }

    public static void accountPasswordSetting(Activity activity, boolean setPayPassword){
        // When a pay password already exists (true), the user must pass check mode first;
        // otherwise set mode starts directly, and with neither oldPassword nor the SMS flag the
        // confirm step posts to setAccountPassword.
        Intent intent = new Intent(activity, EditePayPswActivity.class);
        intent.putExtra(key, setPayPassword ? checkAccountPassword : setAccountPassword);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edite_pay_psw);
        TextView fuck_caifan = Utils.getTextView(this, R.id.fuck_caifan, _28);
        et_input_psw = findView(R.id.et_input_psw);
        // Height is scaled through Utils.pixel, and requestLayout makes the changed LayoutParams
        // take effect.
        et_input_psw.getLayoutParams().height = Utils.pixel(113);
        et_input_psw.requestLayout();
        tv_err = findView(R.id.tv_err);
        btn_next = Utils.getTextView(this, R.id.btn_next, _32);
        TextView tv_forgot_psw = Utils.getTextView(this, R.id.tv_forgot_psw, _28);
        int state = getIntent().getIntExtra(key, 0);
        String title;
        switch (state){
            case setAccountPassword:
                tv_forgot_psw.setVisibility(View.GONE);
                title = "支付密码";
                fuck_caifan.setText("请输入6位支付密码");
                btn_next.setVisibility(View.VISIBLE);
                btn_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//设置或修改密码
                        // Only the length is checked here; a 5-character entry shows the error and
                        // nothing is started.
                        String psw = et_input_psw.getText().toString();
                        if(psw.length() == 6){
                            Utils.hideSoftInput(et_input_psw);
                            Intent intent = new Intent(EditePayPswActivity.this, EditePayPswActivity.class);
                            // Only the MD5 hash is forwarded, so the confirm step compares hash
                            // with hash. oldPassword and the SMS flag are copied on so the confirm
                            // step can choose its endpoint.
                            intent.putExtra("psw", MD5.encode(psw));
                            intent.putExtra(key, updateAccountPassword);
                            intent.putExtra("oldPassword", getIntent().getStringExtra("oldPassword"));
                            intent.putExtra("updateAccountPasswordBySms", getIntent().getBooleanExtra("updateAccountPasswordBySms", false));
                            startActivity(intent);
                            // Finishing means Back from the confirm screen skips this entry
                            // screen.
                            finish();
                        }else{
                            tv_err.setText("请输入6位数字密码");
                        }
                    }
                });
                break;
            case updateAccountPassword:
                tv_forgot_psw.setVisibility(View.GONE);
                title = "新交易密码";
                fuck_caifan.setText("确认新的交易密码");
                // Confirm mode has no button; the watcher submits as soon as six characters are
                // typed.
                btn_next.setVisibility(View.GONE);
                break;
            case checkAccountPassword:
                tv_forgot_psw.setVisibility(View.VISIBLE);
                title = "修改支付密码";
                fuck_caifan.setText("输入支付密码，完成身份验证");
                btn_next.setVisibility(View.GONE);
                // Forgot-password opens ModifyPswByPhoneActivity for a result; its RESULT_OK is
                // handled in onActivityResult.
                tv_forgot_psw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModifyPswByPhoneActivity.startActivity(EditePayPswActivity.this);
                    }
                });
                break;
            default:
                // An unknown mode returns before the watcher and toolbar are set up, so the screen
                // does nothing.
                return;
        }
        // The watcher is added in every valid mode, but in set mode it only clears the error,
        // because the visible next button blocks auto-submit.
        et_input_psw.addTextChangedListener(new TV(state));
        findCommonToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ModifyPswByPhoneActivity sets RESULT_OK after it starts the reset flow, so this check
        // screen closes and does not stay behind it.
        if (requestCode == ModifyPswByPhoneActivity.requestCode && resultCode == RESULT_OK){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases any request still pending so its callback does not reach a dead activity.
        HttpUtil.destoryCall(mCall);
        super.onDestroy();
    }

    private void setUpdatePassword(String url, Map<String, String> params){
        Utils.hideSoftInput(et_input_psw);
        // Cancels the previous request held in mCall, so only the newest one updates the UI.
        HttpUtil.cancelCall(mCall);
        mCall = HttpUtil.sendPost(url, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("setUpdatePassword", errorCode + ":" + msg);
                // Each callback checks destroyed() before touching views or showing toasts.
                if(!destroyed()){
                    showToast("网络异常");
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if(!destroyed()){
                    tv_err.setText(msg);
                }
            }

            @Override
            protected void onSuccess(BaseModel result) {
                if(!destroyed()){
                    showToast("交易密码已更新");
                    finish();
                }
            }
        });
    }

    /**
     * psw is already the MD5 hash from the watcher, so the server receives a hash, not the typed
     * digits.
     */
    private void checkAccountPassword(final String psw){
        Utils.hideSoftInput(et_input_psw);
        Map<String, String> params = new ArrayMap<>(2);
        params.put("password", psw);
        HttpUtil.cancelCall(mCall);
        mCall = HttpUtil.sendPost(UrlConstant.checkAccountPassword, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("checkAccountPassword", errorCode + ":" + msg);
                if(!destroyed()){
                    showToast("网络异常");
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if(!destroyed()){
                    tv_err.setText(msg);
                }
            }

            @Override
            protected void onSuccess(BaseModel result) {
                if(!destroyed()){
                    Intent intent = new Intent(EditePayPswActivity.this, EditePayPswActivity.class);
                    intent.putExtra(key, setAccountPassword);
                    // The verified hash becomes oldPassword. Set mode forwards it to the confirm
                    // step, which then posts to updateAccountPassword with both old and new.
                    intent.putExtra("oldPassword", psw);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
    /**
     * Clears the error on every edit. At exactly six characters it hashes the input and either
     * compares and submits (confirm mode) or verifies the input (check mode).
     */
    private class TV implements TextWatcher{

        private int state;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit removes the previous error, so a message never outlives the input that
            // caused it.
            tv_err.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button's visibility is the gate: it is visible only in set mode, so set mode
            // never auto-submits.
            if(btn_next.getVisibility() != View.VISIBLE
                    && s.length() == 6){
                String psw = MD5.encode(s.toString());
                // A null hash stops here with an error, before any comparison or request.
                if(psw == null){
                    tv_err.setText("密码加密失败");
                    return;
                }
                if(state == updateAccountPassword){
                    String psw_old = getIntent().getStringExtra("psw");
                    // For example, if the first entry was 123456 and the second is 123465, the
                    // hashes differ, the mismatch error is shown and no request is sent.
                    if(!psw.equals(psw_old)){
                        tv_err.setText("2次密码不一致");
                        return;
                    }
                    String url;
                    Map<String, String> params = new ArrayMap<>(3);
                    String oldPassword = getIntent().getStringExtra("oldPassword");
                    // Endpoint choice: oldPassword present means an update with old and new.
                    // Otherwise the SMS flag picks the SMS reset, and without the flag the
                    // password is first set.
                    if(oldPassword == null){
                        if(getIntent().getBooleanExtra("updateAccountPasswordBySms", false)){
                            url = UrlConstant.updateAccountPasswordBySms;
                            params.put("newPassword", psw);
                        }else{
                            url = UrlConstant.setAccountPassword;
                            params.put("password", psw);
                        }
                    }else{
                        url = UrlConstant.updateAccountPassword;
                        params.put("oldPassword", oldPassword);
                        params.put("newPassword", psw);
                    }
                    setUpdatePassword(url, params);
                }else if(state == checkAccountPassword){
                    checkAccountPassword(psw);
                }
            }
        }

        private TV(int state) {
            this.state = state;
        }
    }
}
