package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限。每个方法返回该权限自己的请求码（非 0，各不相同）：已有权限时立即回调
 * {@link OnGrantedListener#onGranted}，否则向系统申请，结果由调用者在 onRequestPermissionsResult 中按请求码处理。
 */
public class MPermission {
    private static final int CODE_ACCESS_FINE_LOCATION = 101;
    private static final int CODE_WRITE_EXTERNAL_STORAGE = 102;
    private static final int CODE_CAMERA = 103;

    public interface OnGrantedListener {
        void onGranted(int requestCode, String[] permissions);
    }

    /**
     * 定位权限
     */
    public static int ACCESS_FINE_LOCATION(Activity activity, OnGrantedListener listener) {
        return request(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, CODE_ACCESS_FINE_LOCATION, listener);
    }

    /**
     * 存储读写权限
     */
    public static int WRITE_EXTERNAL_STORAGE(Activity activity, OnGrantedListener listener) {
        return request(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_WRITE_EXTERNAL_STORAGE, listener);
    }

    /**
     * 相机权限
     */
    public static int CAMERA(Activity activity, OnGrantedListener listener) {
        return request(activity, android.Manifest.permission.CAMERA, CODE_CAMERA, listener);
    }

    private static int request(Activity activity, String permission, int requestCode, OnGrantedListener listener) {
        String[] permissions = {permission};
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            if (listener != null)
                listener.onGranted(requestCode, permissions);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return requestCode;
    }

    /**
     * 打开本应用的系统设置页（用户在那里手动授予权限）
     */
    public static void startSeetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
