package com.tortavan.yt_express.http;

import android.support.annotation.Nullable;

import com.tortavan.yt_express.model.UserInfo;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * 网络请求工具：所有请求都在 {@link OkHttp#httpClient()} 上异步执行（enqueue），回调即 {@link HTTPCallback}。
 * POST 以表单提交参数，GET 把参数拼进查询串；值为 null 的参数不发送。每个请求都带上
 * {@link UserInfo#getPostHeaders()} 的公共头。返回的 Call 由调用者保存，用于取消。
 */
public class HttpUtil {

    /**
     * 表单 POST
     *
     * @param url      绝对地址（UrlConstant）
     * @param params   参数，可为 null
     * @param callback 回调
     * @return 已入队的 Call
     */
    public static Call sendPost(String url, @Nullable Map<String, String> params, HTTPCallback<?> callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null)
                    form.add(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(url).post(form.build());
        return enqueue(builder, callback);
    }

    /**
     * GET，参数放在查询串里
     *
     * @param url      绝对地址（UrlConstant）
     * @param params   参数，可为 null
     * @param callback 回调
     * @return 已入队的 Call
     */
    public static Call sendGet(String url, @Nullable Map<String, String> params, HTTPCallback<?> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null)
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        return enqueue(builder, callback);
    }

    private static Call enqueue(Request.Builder builder, HTTPCallback<?> callback) {
        for (Map.Entry<String, String> entry : commHeader().entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        Call call = OkHttp.httpClient().newCall(builder.build());
        call.enqueue(callback);
        return call;
    }

    /**
     * 取消请求；call 可为 null。取消后 HTTPCallback 不再回调。
     */
    public static void cancelCall(@Nullable Call call) {
        if (call != null && !call.isCanceled())
            call.cancel();
    }

    /**
     * 界面销毁时取消请求；返回 null，调用者可以用它清空字段：call = destoryCall(call)。
     */
    public static Call destoryCall(@Nullable Call call) {
        cancelCall(call);
        return null;
    }

    /**
     * 公共请求头（{@link UserInfo#getPostHeaders()}），也给 OSSManager 的 STS 请求用。
     */
    public static Map<String, String> commHeader() {
        return UserInfo.getPostHeaders();
    }
}
