/*
 * Shows a confirmation screen after the password change, counts down once per second and then
 * sends the user either to the login screen or back to the main screen. If the caller did not pass
 * exited as true, onCreate also posts a logout request. Its answer sets exited, and watting makes
 * close() do nothing until that answer or an error arrives. The activity is its own Runnable, so
 * run() is the countdown tick: it is posted on tv_cut_down and removed again in onDestroy. Every
 * way out (toolbar, button, back key, end of the countdown) goes through close().
 */
package com.tortavan.yt_express.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.YHAPP;
import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.Utils;

import java.util.Map;

import okhttp3.Call;

public class SetNewLoginPswSuccessActivity extends BaseActivity implements DpOrSpConstant, Runnable {
    private Call commonLoginOutCall;
    private TextView tv_cut_down;
    /**
     * Both flags are volatile so that writes made in the HTTP callbacks are visible wherever
     * close() reads them. While watting is true, close() returns without doing anything.
     */
    private volatile boolean watting, exited; // 防止点击主页的时候后一次网络请求未完成

    /**
     * With exited true, no logout request is sent and close() goes straight to the login screen.
     */
    public static void startActivity(Activity activity, boolean exited) {
        Intent intent = new Intent(activity, SetNewLoginPswSuccessActivity.class);
        intent.putExtra("exited", exited);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_login_psw_success);
        exited = getIntent().getBooleanExtra("exited", false);

        findCommonToolbar("修改成功")
                .setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
        Utils.getTextView(this,R.id.fuck_caifan,_32);
        tv_cut_down = Utils.getTextView(this, R.id.tv_cut_down, _24);
        Utils.getTextView(this,R.id.fuck_caifan_1,_24);
        Utils.getTextView(this, R.id.btn_come_back, _32)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
        // The first tick comes after one second; the starting number is whatever text the layout
        // gives tv_cut_down.
        tv_cut_down.postDelayed(this, 1000);
        if (!exited) {
            Map<String, String> params = new ArrayMap<>(4);
            params.put("userId", String.valueOf(UserInfo.getUserId()));
            params.put("appPlatform", String.valueOf(UserInfo.appPlatform));
            params.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
            watting = true;
            // Cancels any earlier logout call held in the field before replacing it.
            HttpUtil.cancelCall(commonLoginOutCall);
            commonLoginOutCall = HttpUtil.sendPost(UrlConstant.commonLoginOut, params, new HTTPCallback<BaseModel>() {
                @Override
                protected void onResponse(BaseModel response) {
                    watting = false;
                    if (!destroyed()) {
                        // Code 20003 is treated like success, so the next close() logs out locally
                        // and opens the login screen. Any other answer, or an error, leaves exited
                        // false, and close() then returns to the main screen.
                        exited = response.success || response.code == 20003;
                    }
                }

                @Override
                protected void onError(int errorCode, @NonNull String error) {
                    watting = false;
                }
            });
        }
    }


    @Override
    public void run() {

        // The text must be digits followed by one trailing character. For example "5s" loses its
        // last char, 5 becomes 4, "4s" is shown and another tick is posted; from "1s" the count
        // reaches 0 and close() runs instead.
        String cut_down = tv_cut_down.getText().toString();
        cut_down = cut_down.substring(0, cut_down.length() - 1);
        int i = Integer.parseInt(cut_down);
        if (--i > 0) {
            tv_cut_down.setText(i + "s");
            tv_cut_down.postDelayed(this, 1000);
        } else if (watting) {
            // the logout is still being answered: the last tick comes again a second later
            tv_cut_down.postDelayed(this, 1000);
        } else {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(commonLoginOutCall);
        // Removing the pending tick keeps run() from touching the view or calling close() after
        // destruction.
        tv_cut_down.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (!watting) {
            if (exited) {
                UserInfo.logout();
                startActivity(new Intent(this, LoginActivity.class));
                YHAPP.getApp().logout();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }
}
