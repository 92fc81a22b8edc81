/*
 * Asks the server for the newest app version, compares it with the installed versionCode, and
 * offers an update dialog on the current activity. checkUpdateApk returns before the reply
 * arrives. The reply goes to showUpdateDialog, which keeps the AppVersion only when it is newer.
 * downloadApk uses that stored version. It either opens the installer for a matching APK already
 * in Downloads, or starts DownloadApkService to fetch it. The isCheck flag controls whether a
 * check that does not lead to an update shows toasts.
 */
package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.YHAPP;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.AppVersion;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.oss.DownloadApkService;

import java.io.File;
import java.util.Map;

/**
 * 检测更新并下载最新的APk
 */
public class CheckUpdateApk {
    /**
     * This is set only when a newer version has been found. It is cleared once a download starts,
     * and downloadApk does nothing while it is null.
     */
    private AppVersion appVersion;

    public CheckUpdateApk() {
    }

    /**
     * Sends the version request and returns this at once, so appVersion is still unset when the
     * call returns. Pass isCheck as true when the user asked for the check, so that errors and
     * "already latest" are reported. With false, the check runs silently unless an update exists.
     * If a preDownloadListener is given, the positive button calls it instead of downloadApk, and
     * it can call downloadApk later.
     */
    public CheckUpdateApk checkUpdateApk(final boolean isCheck, @Nullable final OnPreDownloadListener preDownloadListener) {
        Map<String, String> map = new ArrayMap<>(3);

        map.put("appId", String.valueOf(UserInfo.getAppId()));
        map.put("appPlatform", String.valueOf(UserInfo.appPlatform));

        HttpUtil.sendGet(UrlConstant.getAppVersion, map, new HTTPCallback<BaseModel<AppVersion>>() {
            @Override
            protected void onSuccess(BaseModel<AppVersion> result) {
                if (result == null) {
                    if (isCheck)
                        Toast.makeText(YHAPP.getApp(), "获取apk最新版本失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A reply wrapper with a null object is handled in showUpdateDialog, which reports
                // that there is no version info.
                showUpdateDialog(result.object, isCheck, preDownloadListener);
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (isCheck) {
                    Toast.makeText(YHAPP.getApp(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                if (isCheck) {
                    Toast.makeText(YHAPP.getApp(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return this;
    }

    /**
     * Returns the shown dialog, or null when there is no update or it cannot be shown. The
     * server's version string must parse as an int, because it is compared with versionCode.
     */
    private AlertDialog showUpdateDialog(final AppVersion appVersion, boolean isCheck, @Nullable final OnPreDownloadListener preDownloadListener) {
        if (appVersion == null) {
            if (isCheck)
                Toast.makeText(YHAPP.getApp(), "无最新版本信息", Toast.LENGTH_SHORT).show();
            return null;
        }

        PackageInfo pi = getPackageInfo(YHAPP.getApp());
        if (pi == null) {
            if (isCheck)
                Toast.makeText(YHAPP.getApp(), "获取app版本号失败", Toast.LENGTH_SHORT).show();
            return null;
        }

        int version = -1;
        try {
            version = Integer.parseInt(appVersion.version);
        } catch (NullPointerException | NumberFormatException e) {
            if (isCheck)
                Toast.makeText(YHAPP.getApp(), "无法解析版本号", Toast.LENGTH_SHORT).show();
            return null;
        }
        // An update is offered only when the server's version is strictly greater. For example, if
        // the server says "12", versionCode 11 shows the dialog, while 12 or 13 reports that the
        // app is up to date.
        if (pi.versionCode >= version) {
            if (isCheck)
                Toast.makeText(YHAPP.getApp(), "当前版本已是最新", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The version is stored before the dialog is built, so that downloadApk, called from the
        // button or the listener, can find it.
        this.appVersion = appVersion;
        // Both buttons share this listener. For a forced update (forced == 1), choosing "later"
        // exits the whole app. For a non-forced update it only closes the dialog.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.cancel();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (preDownloadListener == null)
                        downloadApk();
                    else preDownloadListener.onPreDownload();
                } else if (appVersion.forced == 1) {
                    YHAPP.getApp().exit();
                }
            }
        };
        // dialog参数设置
        Activity activity = YHAPP.getApp().getCurrentActivity();
        if (Utils.isDestroyed(activity))
            return null;
        // A forced update makes the dialog non-cancelable, so back or an outside touch cannot
        // dismiss it without a choice.
        return new AlertDialog.Builder(activity)
                .setTitle("发现新版本：" + appVersion.name)
                .setMessage(appVersion.versionLog)
                .setIcon(R.drawable.push)
                .setCancelable(appVersion.forced != 1)
                .setPositiveButton("马上更新", l)
                .setNegativeButton("下次再说", l)
                .show();
    }

    /**
     * Must be called after showUpdateDialog has stored a newer version. The APK is named after the
     * version code. If a file with that name already exists, it is installed when its package and
     * versionCode match, and deleted otherwise before downloading. A failed install launch deletes
     * the file and stops.
     */
    public void downloadApk() {
        if (appVersion == null)
            return;

        // External storage must be mounted, because the APK goes in the public Downloads folder.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(YHAPP.getApp(), "sdcard空间不足", Toast.LENGTH_SHORT).show();
            return;
        }
        int version = -1;
        try {
            version = Integer.parseInt(appVersion.version);
        } catch (NullPointerException | NumberFormatException e) {
            Toast.makeText(YHAPP.getApp(), "版本号错误：" + appVersion.version, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, version 12 gives yh_sender_v12.apk in Downloads.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "yh_sender_v" + version + ".apk");
        if (file.exists() && file.isFile()) {// 存在即安装
            PackageInfo info = YHAPP.getApp().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            // A file that fails to parse as an APK, or has another package name or versionCode, is
            // deleted. Control then falls through to a fresh download.
            if (info == null || info.packageName == null || !info.packageName.equals(YHAPP.getApp().getPackageName()) || info.versionCode != version) {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                try {
                    YHAPP.getApp().startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The call to file.delete() inside the message runs as the text is built. Its
                    // true or false result is added to the toast.
                    Toast.makeText(YHAPP.getApp(), "安装失败" + "." + file.delete(), Toast.LENGTH_SHORT).show();
                    try {
                        file.delete();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    return;
                }
            }
        } else {
            // The Downloads folder is created if needed. This happens only when no file existed,
            // since an existing file means the folder is there.
            File pFile = file.getParentFile();
            if (!pFile.exists()) {
                try {
                    if (!pFile.mkdirs()) {
                        Toast.makeText(YHAPP.getApp(), "无法创建文件夹，请检查权限配置", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(YHAPP.getApp(), "没有文件读写权限", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        if (appVersion.downloadUrl == null) {
            // Here too, building the message deletes the file and adds the result of that delete.
            Toast.makeText(YHAPP.getApp(), "下载路径不存在" + "." + file.delete(), Toast.LENGTH_SHORT).show();
        } else {
            // 启动 下载服务
            Intent intent = new Intent(YHAPP.getApp(), DownloadApkService.class);

            intent.putExtra("downloadUrl", appVersion.downloadUrl);
            intent.putExtra("name", file.getName());

            YHAPP.getApp().startService(intent);
            Toast.makeText(YHAPP.getApp(), "开始下载安装包", Toast.LENGTH_SHORT).show();
            // Clearing the version means further calls do nothing until a new check finds an
            // update again.
            appVersion = null;
        }
    }

    /**
     * Returns the installed package's info, or null if the lookup throws.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * When this is given, it replaces the direct download on "update now". The implementer decides
     * when to call downloadApk.
     */
    public interface OnPreDownloadListener {
        void onPreDownload();
    }
}
