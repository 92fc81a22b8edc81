/*
 * An Android Service whose every lifecycle callback is handed to the singleton GTServiceManager,
 * so the push SDK runs its core work inside a service declared by this app. This class keeps no
 * state of its own.
 */
package com.tortavan.yt_express.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.igexin.sdk.GTServiceManager;

/**
 * 个推核心服务，BaseActivity 通过 PushManager.initialize 启动，生命周期交给推送SDK
 */
public class PushService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        GTServiceManager.getInstance().onCreate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The value from super is dropped; the SDK's value decides how the system restarts the
        // service.
        super.onStartCommand(intent, flags, startId);
        return GTServiceManager.getInstance().onStartCommand(this, intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is left to the SDK, which may return null.
        return GTServiceManager.getInstance().onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The SDK is told last, after the platform teardown in super.
        GTServiceManager.getInstance().onDestroy();
    }
}
