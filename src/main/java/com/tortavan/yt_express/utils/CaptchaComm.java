/*
 * Runs a two-step verification flow against the server. getCaptcha fetches a Base64 image captcha,
 * shows it in an ImageView and stores its key in that view's tag. sendCaptcha posts the phone,
 * captcha type, typed image code and a key read from the EditText's tag, then starts the countdown
 * view on success. Because the key is read from the EditText's tag, it is sent only if it is
 * present there. Both return the OkHttp Call so callers can cancel it, and callbacks reach views
 * only through weak references.
 */
package com.tortavan.yt_express.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.Base64ImgCaptcha;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.widget.VerificationCode;

import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.Call;

public class CaptchaComm {
    /**
     * 获取验证码
     */
    @Nullable
    public static Call sendCaptcha(String phone, int captchaType, final EditText img_code, @NonNull VerificationCode vcView) {
        // At most four entries are ever added, so the capacity of 6 avoids resizing.
        Map<String, String> params = new ArrayMap<>(6);
        params.put("phone", phone);
        params.put("captchaType", String.valueOf(captchaType));

        final String imgCaptcha = img_code.getText().toString();
        // An empty input is left out of the request rather than sent as an empty value.
        if (!TextUtils.isEmpty(imgCaptcha)) {
            params.put("imgCaptcha", imgCaptcha);
        }

        Object tag = img_code.getTag();
        // A null tag, or one of another type, leaves imgCaptchaKey out entirely.
        if (tag instanceof String) {
            params.put("imgCaptchaKey", tag.toString());
        }
        final WeakReference<EditText> imgCode = new WeakReference<>(img_code);
        final WeakReference<VerificationCode> vc = new WeakReference<>(vcView);
        return HttpUtil.sendPost(UrlConstant.sendCaptcha, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel result) {
                VerificationCode vcView = vc.get();
                if (vcView != null) {
                    Toast.makeText(vcView.getContext().getApplicationContext(), "验证码已下发", Toast.LENGTH_SHORT).show();
                    // The countdown starts only after the server accepts the request, not when the
                    // button is tapped.
                    vcView.startCountdown();
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                EditText img_code = imgCode.get();
                if (img_code != null) {
                    // Messages mentioning 验证码 (the verification code) are shown as an error on the
                    // input field with focus moved there; any other message becomes a toast.
                    if (msg.contains("验证码")) {
                        img_code.setError(msg);
                        img_code.requestFocus();
                    } else {
                        Toast.makeText(img_code.getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                // The replacement text 网络错误 contains no 验证码, so network errors always end as a
                // toast.
                onFailure(errorCode, "网络错误");
            }
        });
    }

    /**
     * 获取图形验证码
     */
    @Nullable
    public static Call getCaptcha(@NonNull ImageView auth_code_view) {
        // Clearing the old key and image and disabling the view before the request means a stale
        // key cannot be sent and the view cannot start a second load until a response arrives.
        auth_code_view.setTag(null);
        auth_code_view.setImageBitmap(null);
        auth_code_view.setEnabled(false);

        final WeakReference<ImageView> imgView = new WeakReference<>(auth_code_view);
        return HttpUtil.sendGet(UrlConstant.getBase64ImgCaptcha, null, new HTTPCallback<BaseModel<Base64ImgCaptcha>>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("getBase64ImgCaptcha", errorCode + ":" + msg);
                onFailure(errorCode, "网络错误");
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                ImageView auth_code_view = imgView.get();
                if (auth_code_view != null) {
                    Toast.makeText(auth_code_view.getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    auth_code_view.setTag(null);
                    auth_code_view.setImageBitmap(null);
                    // The view is re-enabled with no image or key so the user can tap to retry.
                    auth_code_view.setEnabled(true);
                }
            }

            @Override
            protected void onSuccess(BaseModel<Base64ImgCaptcha> result) {
                ImageView auth_code_view = imgView.get();
                if (auth_code_view != null) {
                    Bitmap bm = string2Bitmap(result.object.base64Captcha);
                    // If decoding fails, the tag stays null from the reset above while the view is
                    // still re-enabled, leaving an empty, clickable view.
                    if (bm != null) {
                        auth_code_view.setImageBitmap(bm);
                        auth_code_view.setTag(result.object.captchaKey);
                    }
                    auth_code_view.setEnabled(true);
                }
            }
        });
    }

    /**
     * Turns Base64 text into bytes and then a Bitmap; BitmapFactory returns null for bytes it
     * cannot decode, and an exception such as bad Base64 input is logged and also yields null.
     */
    @Nullable
    private static Bitmap string2Bitmap(String base64) {
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
