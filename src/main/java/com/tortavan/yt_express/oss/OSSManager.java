/*
 * Creates Alibaba OSS clients and starts uploads. Each client gets a credential provider that
 * fetches short-lived STS credentials over OkHttp, using the app's common headers, and retries
 * when a fetch fails. upload writes the bucket's Host value into the static CONF, which every
 * client built here shares, and then starts an asynchronous put. cancelOSSAsyncTask cancels a
 * returned task and reports its state.
 */
package com.tortavan.yt_express.oss;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.http.OkHttp;
import com.tortavan.yt_express.model.UrlConstant;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OSSManager implements BucketConstants {
    /** With an IP endpoint (yt.oss.endpoint set to this machine) the client names the bucket only in its Host header (ipWithHeader), set per upload. */
    private static final ClientConfiguration CONF = new ClientConfiguration();

    /**
     * The application context is used so the client does not hold on to the caller's context.
     */
    public static OSS createOSSClient(Context context) {
        Context applicationContext = context.getApplicationContext();
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                // The first fetch plus up to five retries, with no delay between them: six calls
                // in all. Null is returned if every one fails.
                int retryCount = 5;
                OSSFederationToken ossFederationToken = getOSSFederationToken();
                while (ossFederationToken == null && retryCount-- > 0) {
                    ossFederationToken = getOSSFederationToken();
                }
                return ossFederationToken;
            }
        };
        return new OSSClient(applicationContext, END_POINT, credentialProvider, CONF);
    }

    private static OSSFederationToken getOSSFederationToken() {
        String expand;
        // The common headers are copied onto the STS request one by one.
        Map<String, String> commonParamHeaders = HttpUtil.commHeader();

        Request.Builder builder = new Request.Builder().get().url(UrlConstant.getAppSTSCredential);
        for (Map.Entry<String, String> entry : commonParamHeaders.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }

        Request request = builder.build();

        Response response = null;
        try {
            // A synchronous call, so it blocks the calling thread and cannot run on Android's main
            // thread.
            response = OkHttp.httpClient().newCall(request).execute();
            // A non-2xx status or a missing body is thrown into the catch below, logged, and
            // turned into a null token.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            ResponseBody body = response.body();
            if (null == body) {
                throw new NullPointerException("Unexpected code " + response);
            }
            expand = body.string();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GetSTSTokenFail", e.toString());
            return null;
        } finally {
            // The response is closed on every path, including after body.string() has read it.
            if (null != response) {
                response.close();
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(expand);
            // Only code 1 is accepted. Any other code, or a missing or mistyped field under
            // "object", gives null, so the provider retries.
            if (jsonObject.getInt("code") == 1) {
                JSONObject object = jsonObject.getJSONObject("object");
                String ak = object.getString("accessKeyId");
                String sk = object.getString("accessKeySecret");
                String token = object.getString("securityToken");
                long expiration = object.getLong("expiration");
                return new OSSFederationToken(ak, sk, token, expiration);
            } else {
                return null;
            }
        } catch (JSONException e) {
            Log.e("GetSTSTokenFail", e.toString());
            return null;
        }
    }

    /**
     * Returns false for a null task and true if the task was already cancelled. Otherwise it
     * cancels the task and returns isCompleted, which is true only if the task reports itself
     * completed afterwards.
     */
    public static boolean cancelOSSAsyncTask(OSSAsyncTask task) {
        boolean cancel = false;
        if (task == null) {
            return false;
        } else if (task.isCanceled()) {
            return true;
        } else {
            task.cancel();
            cancel = task.isCompleted();
        }
        return cancel;
    }

    /**
     * Same as the overload below, but without progress reporting.
     */
    public static OSSAsyncTask upload(OSS oss, String bucketName, String objectKey, String uploadFilePath, OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        return upload(oss, bucketName, objectKey, uploadFilePath, completedCallback, null);
    }

    public static OSSAsyncTask upload(OSS oss, String bucketName, String objectKey, String uploadFilePath, OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback, OSSProgressCallback<PutObjectRequest> progressCallback) {
        OSSAsyncTask putObjectTask = null;
        // With no client there is no task, and callers receive null.
        if (oss == null) {
            Log.e("OSSManager", "OSS 未完成初始化");
            return null;
        }
        // The Host value is the bucket name plus the endpoint's authority, port included: bucket
        // "b" and authority "h:80" give "b.h:80". CONF is one static object shared by all clients,
        // so the most recent upload's bucket is the one it holds.
        CONF.setIpWithHeader(bucketName + "." + Uri.parse(END_POINT).getAuthority());
        // Create the upload request
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);
        //进度回调
        if (progressCallback != null) {
            put.setProgressCallback(progressCallback);
        }
        // Asynchronously execute the upload file task
        putObjectTask = oss.asyncPutObject(put, completedCallback);
        return putObjectTask;
    }
}
