package com.tortavan.yt_express;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.utils.MD5;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the backend replacement runs on 127.0.0.1 (fresh data for each test), and the app is
 * started from its launcher intent and driven through its screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class AppTest {
    /** The merchant account of the replacement's starting data. */
    protected static final String MOBILE = "13800000000";
    protected static final String PASSWORD = "123456";

    /** The replacement's port; the app finds it through yt.base.url and yt.oss.endpoint. */
    static final int PORT = Integer.getInteger("backend.port", 18080);

    @Before
    public void startBackend() throws Exception {
        System.setProperty("yt.base.url", "http://127.0.0.1:" + PORT);
        System.setProperty("yt.oss.endpoint", "http://127.0.0.1:" + PORT);
        backend.Server.start(PORT);
    }

    /** Starts the app as the launcher does. */
    protected MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(intent);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Grants the location permission and gives the device a fix at that position. */
    protected static void devicePosition(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Opens the activity that {@code from} started last (waiting for it, past the location-permission requests, which
     * name no screen), checking its class.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        waitUntil(() -> startedScreen(from) != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen {@code from} started last, dropping the permission requests (no component) started after it. */
    private static Intent startedScreen(Activity from) {
        Intent i;
        while ((i = shadowOf(from).peekNextStartedActivity()) != null && i.getComponent() == null)
            shadowOf(from).getNextStartedActivity();
        return i;
    }

    /** Logs in through the login screen and returns the MainActivity it starts. */
    protected MainActivity login(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_user, mobile);
        type(login, R.id.et_psw, password);
        click(login, R.id.btn_login);
        waitUntil(() -> login.isFinishing());
        return next(login, MainActivity.class);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive from OkHttp's threads). */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the given toast is shown. */
    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------------ app calls through HttpUtil (the app's session)

    /** One app call through HttpUtil, answered on the main looper; returns the model (or fails on an error). */
    protected static <T> T call(boolean get, String url, Map<String, String> params, HTTPCallback<T> cb, Object[] out) {
        if (get) HttpUtil.sendGet(url, params, cb);
        else HttpUtil.sendPost(url, params, cb);
        waitUntil(() -> out[0] != null);
        if (out[0] instanceof String) throw new AssertionError(out[0]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** One app call's answer, successful or not. */
    protected static BaseModel<Object> ask(boolean get, String url, Map<String, String> params) {
        AtomicReference<BaseModel<Object>> box = new AtomicReference<>();
        HTTPCallback<BaseModel<Object>> cb = new HTTPCallback<BaseModel<Object>>() {
            @Override
            protected void onResponse(BaseModel<Object> result) {
                box.set(result);
            }
        };
        if (get) HttpUtil.sendGet(url, params, cb);
        else HttpUtil.sendPost(url, params, cb);
        waitUntil(() -> box.get() != null);
        return box.get();
    }

    /** One app call that must succeed; its answer. */
    protected static BaseModel<Object> call(boolean get, String url, Map<String, String> params) {
        BaseModel<Object> answer = ask(get, url, params);
        assertTrue(url + ": " + answer.message, answer.success);
        return answer;
    }

    protected static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The logged-in user's profile as the server has it (getUserInfo). */
    protected static UserInfoResult userInfo() {
        final Object[] out = {null};
        return call(false, UrlConstant.getUserInfo, null, new HTTPCallback<BaseModel<UserInfoResult>>() {
            @Override
            protected void onSuccess(BaseModel<UserInfoResult> result) {
                out[0] = result;
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                out[0] = msg;
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                out[0] = msg;
            }
        }, out).object;
    }

    /** Registers a new (ordinary, not VIP) merchant the way the register screen does: image captcha, SMS code, regPassport. */
    protected static void register(String mobile, String password) {
        String key = (String) ((Map<?, ?>) call(true, UrlConstant.getBase64ImgCaptcha, null).object).get("captchaKey");
        call(false, UrlConstant.sendCaptcha, params("phone", mobile, "captchaType", "3",
                "imgCaptchaKey", key, "imgCaptcha", backend.Server.captchaCode(key)));
        call(false, UrlConstant.regPassport, params("mobile", mobile, "password", MD5.encode(password),
                "verificationCode", backend.Server.lastSmsCode(mobile), "captchaType", "3", "appId", "1"));
    }

    // ------------------------------------------------------------------ screens, dialogs

    /** The error shown on a text field, or null. */
    protected static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The text of the image captcha shown on this screen. */
    protected static String captcha(Activity screen) {
        View image = screen.findViewById(R.id.auth_code_view);
        waitUntil(() -> image.getTag() != null);
        return backend.Server.captchaCode(image.getTag().toString());
    }

    /** Hands the result of {@code started} back to {@code caller}, as the system does when it closes. */
    protected static void handBack(Activity caller, Activity started) {
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /** Taps a view of the latest dialog. */
    protected static void clickDialog(int id) {
        View v = dialog().findViewById(id);
        assertNotNull(v);
        v.performClick();
        idle();
    }
}
