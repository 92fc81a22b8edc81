/*
 * Settings screen whose rows share one click handler: change login password, set or change pay
 * password, log out, and check for an app update; it also shows the installed version name. The
 * pay-password and logout rows each start an HTTP call kept in a field. Each disables the tapped
 * row while the call runs and re-enables it when the call ends, unless the activity has been
 * destroyed. onDestroy drops both calls. The update row keeps the CheckUpdateApk instance and the
 * permission request code in fields, so the download can start either from the immediate grant
 * callback or later from onRequestPermissionsResult.
 */
package com.tortavan.yt_express.activity.my.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.YHAPP;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.CheckUpdateApk;
import com.tortavan.yt_express.utils.MPermission;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class SettingActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    private TextView tv_app_version;
    private Call commonLoginOutCall, checkAccountPasswordExistCall;
    private CheckUpdateApk mApkUpdateChecker;
    /**
     * Request code returned by MPermission.WRITE_EXTERNAL_STORAGE, which
     * onRequestPermissionsResult compares against to recognise the answer to that request. It
     * stays 0 until the update flow has reached onPreDownload.
     */
    private int WRITE_EXTERNAL_STORAGE;

    /**
     * setPayPassword true tells the pay-password row that a pay password is known to exist, so no
     * server check is made.
     */
    public static void startActivity(Activity activity, boolean setPayPassword) {
        Intent intent = new Intent(activity, SettingActivity.class);
        intent.putExtra("setPayPassword", setPayPassword);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findCommonToolbar("设置").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.modify_login_psw, _28).setOnClickListener(this);
        Utils.getTextView(this, R.id.modify_pay_psw, _28).setOnClickListener(this);
        Utils.getTextView(this, R.id.exit_app, _28).setOnClickListener(this);
        View check_apk_update = findViewById(R.id.check_apk_update);
        check_apk_update.setOnClickListener(this);
        Utils.getTextView(check_apk_update, R.id.fuck_caifan, _28);
        tv_app_version = Utils.getTextView(check_apk_update, R.id.tv_app_version, _28);

        // Runs after tv_app_version has been found, because it writes into that view.
        setVersionName();
    }

    private void setVersionName() {
        PackageInfo packInfo;
        try {
            //获取packagemanager的实例
            PackageManager packageManager = getPackageManager();
            // getPackageInfo返回一个package的整体信息
            packInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // The version is shown as "V " followed by versionName; any failure is only printed,
            // leaving the view's layout text in place.
            String version = packInfo.versionName;
            tv_app_version.setText("V " + version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.modify_login_psw:
                ModifyPswByPhoneActivity.startActivity(this, null, true);
                break;
            case R.id.modify_pay_psw:
                // Without the extra, the server is asked whether an account password exists, and
                // its answer decides how EditePayPswActivity is opened.
                if (!getIntent().getBooleanExtra("setPayPassword", false)) {
                    // Disabling the row stops repeated taps from sending parallel checks; every
                    // callback path re-enables it while the activity is alive.
                    view.setEnabled(false);
                    HttpUtil.cancelCall(checkAccountPasswordExistCall);
                    checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null, new HTTPCallback<BaseModel<Boolean>>() {
                        @Override
                        protected void onError(int errorCode, @NonNull String error) {
                            YLog.e("checkAccountPasswordExist", errorCode + ":" + error);
                            if (!destroyed()) {
                                view.setEnabled(true);
                            }
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String message) {
                            if (!destroyed()) {
                                view.setEnabled(true);
                                showToast(message);
                            }
                        }

                        @Override
                        protected void onSuccess(BaseModel<Boolean> response) {
                            if (!destroyed()) {
                                view.setEnabled(true);
                                // response.object is the server's Boolean, passed on unchanged.
                                EditePayPswActivity.accountPasswordSetting(SettingActivity.this, response.object);
                            }
                        }
                    });

                } else {
                    EditePayPswActivity.accountPasswordSetting(this, true);
                }

                break;
            case R.id.exit_app:
                // Any earlier logout call is cancelled first, so only the latest request's answer
                // reaches the callbacks.
                HttpUtil.cancelCall(commonLoginOutCall);
                // The row stays disabled until an error or a non-success answer; on success the
                // screen finishes instead.
                view.setEnabled(false);
                Map<String, String> params = new ArrayMap<>(4);
                params.put("userId", String.valueOf(UserInfo.getUserId()));
                params.put("appPlatform", String.valueOf(UserInfo.appPlatform));
                params.put("deviceType", String.valueOf(UserInfo.getUserAgent()));
                commonLoginOutCall = HttpUtil.sendPost(UrlConstant.commonLoginOut, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onError(int errorCode, @NonNull String error) {
                        YLog.e("commonLoginOut", errorCode + ":" + error);
                        if (!destroyed()) {
                            view.setEnabled(true);
                        }
                    }

                    @Override
                    protected void onResponse(BaseModel response) {
                        if (!destroyed()) {
                            // Code 20003 is handled like success: local user data is cleared, the
                            // login screen opens, this screen finishes and the app-wide logout
                            // runs. Other codes show the code and message, and the user can tap
                            // again.
                            if (response.success || response.code == 20003) {
                                UserInfo.logout();
                                startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                                finish();
                                YHAPP.getApp().logout();
                            } else {
                                showToast(response.code + ":" + response.message);
                                view.setEnabled(true);
                            }
                        }
                    }
                });

                break;
            case R.id.check_apk_update:
                // The returned checker is stored so that the permission callbacks below can start
                // its download.
                mApkUpdateChecker = new CheckUpdateApk().checkUpdateApk(true, new CheckUpdateApk.OnPreDownloadListener() {
                    @Override
                    public void onPreDownload() {
                        WRITE_EXTERNAL_STORAGE = MPermission.WRITE_EXTERNAL_STORAGE(SettingActivity.this, new MPermission.OnGrantedListener() {
                            @Override
                            public void onGranted(int requestCode, String[] permissions) {
                                // Nulling the checker after the download starts means that
                                // whichever of this callback and onRequestPermissionsResult runs
                                // second finds null and does not download twice.
                                if (mApkUpdateChecker != null) {
                                    mApkUpdateChecker.downloadApk();
                                    mApkUpdateChecker = null;
                                }
                            }
                        });
                    }
                });
                break;
            default:
                // Any other view reaching this handler has its listener removed, so later taps on
                // it are ignored.
                view.setOnClickListener(null);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are ignored here and only passed to super above.
        if (requestCode == WRITE_EXTERNAL_STORAGE) {

            // Only the first result is checked, since a single permission is requested. An empty
            // array, as on an interrupted request, counts as a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mApkUpdateChecker != null) {
                    mApkUpdateChecker.downloadApk();
                    mApkUpdateChecker = null;
                }
            } else {
                showToast("下载apk需要磁盘读写权限来存放安装包，请前往系统设置权限");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both calls are dropped when the screen closes; the destroyed() checks in the callbacks
        // keep any late answer away from the views.
        HttpUtil.destoryCall(commonLoginOutCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        super.onDestroy();
    }

}
