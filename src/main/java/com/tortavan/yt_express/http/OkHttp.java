/*
 * Holds two process-wide objects made on first use: one OkHttpClient shared by all callers, and a
 * Handler on the main looper that HTTPCallback posts its callbacks through.
 */
package com.tortavan.yt_express.http;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import okhttp3.OkHttpClient;

public class OkHttp {
    private static volatile OkHttpClient client;
    private static volatile Handler uiHandler;

    @NonNull
    public static OkHttpClient httpClient() {
        // Double-checked locking; the volatile fields make the new object visible to other threads
        // once assigned, and the lock stops two being made.
        if (client == null) {
            synchronized (OkHttp.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }

    @NonNull
    static Handler uiHandler() {
        if (uiHandler == null) {
            synchronized (OkHttp.class) {
                if (uiHandler == null) {
                    uiHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return uiHandler;
    }
}
