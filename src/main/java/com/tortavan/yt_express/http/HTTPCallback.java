/*
 * Adapts OkHttp's Callback into typed callbacks. A successful body is parsed with Gson into the
 * type argument the subclass gives, while HTTP errors, thrown exceptions and network failures all
 * go to onError. Parsed results go to onResponse, which sends a BaseModel with success false to
 * onFailure and anything else to onSuccess. By default each callback is posted to the main thread
 * through OkHttp.uiHandler; with false, it runs on the OkHttp thread.
 */
package com.tortavan.yt_express.http;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.YLog;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class HTTPCallback<T> implements Callback {
    private static final int defult_error_code = 0;
    private final boolean isCallbackFromUI;

    public HTTPCallback(boolean isCallbackFromUI) {
        this.isCallbackFromUI = isCallbackFromUI;
    }

    public HTTPCallback() {
        this(true);
    }

    @Override
    public final void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
        // A canceled call yields no callback; the response is only closed.
        if (call.isCanceled()) {
            response.close();
            return;
        }
        try {
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    error(response.code(), "ResponseBody is Null");
                } else {
                    final String json = responseBody.string();
                    YLog.e("onResponse", json);
                    // The type comes from the subclass's generic superclass, so the callback must
                    // directly extend this class with a concrete argument. For example, new
                    // HTTPCallback<ListModel<Order>>() {} yields ListModel<Order>; otherwise the
                    // cast throws and the catch reports onError with code 0.
                    Type mySuperClass = getClass().getGenericSuperclass();
                    final Type model = ((ParameterizedType) mySuperClass).getActualTypeArguments()[0];
                    final T calssModle = new Gson().fromJson(json, model);
                    // Checked again because the call may have been canceled while the body was
                    // read and parsed.
                    if (!call.isCanceled()) {
                        if (isCallbackFromUI) {
                            OkHttp.uiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    onResponse(calssModle);
                                }
                            });
                        } else
                            onResponse(calssModle);
                    }
                }
            } else {
                error(response.code(), response.message());
            }
        } catch (Exception e) {
            // Also catches exceptions thrown by onSuccess or onFailure when they run on this
            // thread, reporting them as errors with code 0.
            error(defult_error_code, e.getMessage());
        } finally {
            // Marks the call canceled whatever the outcome, so a later onFailure for it returns
            // early.
            call.cancel();
            response.close();
        }
    }

    @Override
    public final void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (call.isCanceled())
            return;
        call.cancel();
        String message = e.getMessage();
        error(defult_error_code, message);
    }

    private void error(final int errorCode, String msg) {
        YLog.e("error",errorCode +"==="+msg);
        // Null messages become empty so subclasses can rely on the @NonNull msg.
        if (msg == null)
            msg = "";
        final String finalMsg = msg;
        if (isCallbackFromUI) {
            OkHttp.uiHandler().post(new Runnable() {
                @Override
                public void run() {
                    onError(errorCode, finalMsg);
                }
            });
        } else
            onError(errorCode, finalMsg);
    }

    protected void onResponse(T result) {
        //判断是否是自己定义的请求Model
        if (result instanceof BaseModel) {
            BaseModel m = (BaseModel) result;
            if (m.success)
                onSuccess(result);
            else {
                // Code 20003 clears the stored login before the subclass sees the failure.
                if (m.code == 20003)
                    UserInfo.logout();
                onFailure(m.code, m.message);
            }

        } else
            onSuccess(result);
    }


    protected void onSuccess(T result) {
    }

    protected void onFailure(int errorCode, @NonNull String msg) {
    }

    protected void onError(int errorCode, @NonNull String msg) {
    }
}
