/*
 * Robolectric tests that walk the app's account screens (log in, register, change or reset the
 * login password, log out, set or change the pay password) against the local backend that AppTest
 * starts before each test. Each test either launches the app or logs in through login(), then
 * moves screen by screen: it types into fields, clicks, and opens each started activity with
 * next(), which takes the last intent the previous screen started and checks its class. Server
 * answers come back on other threads, so the tests wait on the main looper with waitUntil or
 * waitForToast before asserting. SMS and image codes are read back from backend.Server, and the
 * final server state is checked with ask(), which goes through HttpUtil and so carries the app's
 * current session.
 */
package com.tortavan.yt_express;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.activity.common.RegisterActivity;
import com.tortavan.yt_express.activity.common.WebActivity;
import com.tortavan.yt_express.activity.my.setting.EditePayPswActivity;
import com.tortavan.yt_express.activity.my.setting.ModifyPswByPhoneActivity;
import com.tortavan.yt_express.activity.my.setting.SetNewLoginPswActivity;
import com.tortavan.yt_express.activity.my.setting.SetNewLoginPswSuccessActivity;
import com.tortavan.yt_express.activity.my.setting.SettingActivity;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.utils.MD5;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import backend.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs A1-A5: log in, register, login password, log out, pay password.
 */
public class AccountJobsTest extends AppTest {
    /**
     * Each of a2_register, a2_registerChecks and a5_setFirstPayPassword needs this number to be
     * unregistered when it starts; the first and last register it themselves.
     */
    private static final String NEW_MOBILE = "13912345678";

    @Test
    public void a1_logIn() {
        // The three-argument next() clicks the main screen's login button first, so the started
        // intent already exists when next looks for it.
        LoginActivity login = next(launch(), LoginActivity.class, R.id.btn_go_login);
        type(login, R.id.et_user, MOBILE);
        type(login, R.id.et_psw, PASSWORD);
        click(login, R.id.btn_login);
        // The login answer arrives from an HTTP thread, so the looper is run until the screen
        // finishes; only then is the latest toast the login result.
        waitUntil(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        next(login, MainActivity.class);
        assertTrue(UserInfo.logged());
        assertEquals(MOBILE, UserInfo.getMobile());
        // An empty parameter map is enough here, because HttpUtil adds the session the login
        // stored; success shows that the server accepts that session.
        assertTrue(ask(false, UrlConstant.getUserInfo, params()).success);
    }

    @Test
    public void a1_loginRefusals() {
        LoginActivity login = next(launch(), LoginActivity.class, R.id.btn_go_login);
        type(login, R.id.et_user, MOBILE);
        // An empty password is refused on the device, so the field error is already set after
        // click() has idled the looper, and no waiting is needed.
        type(login, R.id.et_psw, "");
        click(login, R.id.btn_login);
        assertEquals("请输入密码", error(login, R.id.et_psw));
        type(login, R.id.et_user, "12345");
        type(login, R.id.et_psw, PASSWORD);
        click(login, R.id.btn_login);
        assertEquals("登录名为手机号", error(login, R.id.et_user));
        type(login, R.id.et_user, MOBILE);
        type(login, R.id.et_psw, "654321");
        ((EditText) login.findViewById(R.id.et_psw)).onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForToast("密码错误");
        // The password field still holds the wrong value from before; this number is expected to
        // be unknown to the server, so that check runs first.
        type(login, R.id.et_user, "13900000001");
        click(login, R.id.btn_login);
        waitForToast("该手机号未注册");
        // After two server refusals the button must be usable again and the screen must stay open
        // with no user logged in.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertFalse(login.isFinishing());
        assertFalse(UserInfo.logged());
    }

    @Test
    public void a2_register() {
        LoginActivity login = next(launch(), LoginActivity.class, R.id.btn_go_login);
        type(login, R.id.et_user, NEW_MOBILE);
        click(login, R.id.btn_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        // The register screen takes the number typed on the login screen.
        assertEquals(NEW_MOBILE, text(reg, R.id.et_user));
        click(reg, R.id.register_item);
        WebActivity web = next(reg, WebActivity.class);
        // The agreement link opens WebActivity on the protocol URL; the fetch below checks that
        // the backend actually serves that page.
        assertEquals(UrlConstant.sender_reg_protocol, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("注册协议", text(web, R.id.tv_title));
        assertTrue(fetch(UrlConstant.sender_reg_protocol).contains("用户注册协议"));
        // Without this tick, the SMS button only shows the agreement toast, as a2_registerChecks
        // shows.
        click(reg, R.id.cb_agree);
        imageCaptcha(reg);
        String sms = sms(reg, R.id.tv_get_vcode, NEW_MOBILE);
        type(reg, R.id.et_vcode, sms);
        // The surrounding spaces are expected to be stripped: the login screen later receives
        // "abc123".
        type(reg, R.id.et_psw, " abc123 ");
        click(reg, R.id.btn_register);
        waitUntil(reg::isFinishing);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        // Robolectric does not deliver activity results by itself, so the register screen's result
        // is handed to the login screen here, which then fills in both fields.
        shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertEquals(NEW_MOBILE, text(login, R.id.et_user));
        assertEquals("abc123", text(login, R.id.et_psw));
        // The login uses only the fields the result filled in.
        click(login, R.id.btn_login);
        waitUntil(login::isFinishing);
        assertEquals(NEW_MOBILE, UserInfo.getMobile());
    }

    @Test
    public void a2_registerChecks() {
        LoginActivity login = next(launch(), LoginActivity.class, R.id.btn_go_login);
        click(login, R.id.btn_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        // Nothing was typed on the login screen, so the number field starts empty.
        assertEquals("", text(reg, R.id.et_user));
        click(reg, R.id.tv_get_vcode);
        assertEquals("请同意注册协议", ShadowToast.getTextOfLatestToast());
        // The toast is reset so that the next assertion sees a toast raised by the register button
        // and not the one left over from the SMS button.
        ShadowToast.reset();
        click(reg, R.id.btn_register);
        assertEquals("请同意注册协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) reg.findViewById(R.id.cb_agree)).setChecked(true);
        // Seven digits fail the device's phone-number check before any request is sent.
        type(reg, R.id.et_user, "1381234");
        click(reg, R.id.tv_get_vcode);
        assertEquals("请输入正确的手机号码", error(reg, R.id.et_user));
        // a registered number and a wrong image code are refused by the server
        type(reg, R.id.et_user, MOBILE);
        // A correct image code is typed so that the request reaches the server, which refuses the
        // already-registered number.
        imageCaptcha(reg);
        click(reg, R.id.tv_get_vcode);
        waitForToast("该手机号已注册");
        type(reg, R.id.et_user, NEW_MOBILE);
        type(reg, R.id.et_v_img_code, "0000");
        click(reg, R.id.tv_get_vcode);
        waitUntil(() -> "图形验证码错误".equals(error(reg, R.id.et_v_img_code)));
        // No SMS code was recorded for NEW_MOBILE, which proves that the wrong image code stopped
        // the send.
        assertNull(Server.lastSmsCode(NEW_MOBILE));
        // the submit's own checks, then a wrong SMS code
        click(reg, R.id.btn_register);
        // The submit checks its fields in a fixed order: SMS code, password, invitation code
        // length (eight digits is more than seven), then invitation code digits.
        assertEquals("请输入验证码", error(reg, R.id.et_vcode));
        // No SMS was ever sent to NEW_MOBILE, so any code, including this one, must be refused by
        // the server.
        type(reg, R.id.et_vcode, "123456");
        click(reg, R.id.btn_register);
        assertEquals("请设置登录密码", error(reg, R.id.et_psw));
        type(reg, R.id.et_psw, "abc123");
        type(reg, R.id.et_invitation_code, "12345678");
        click(reg, R.id.btn_register);
        assertEquals("邀请码不超过7位", error(reg, R.id.et_invitation_code));
        type(reg, R.id.et_invitation_code, "12a");
        click(reg, R.id.btn_register);
        assertEquals("邀请码为数字", error(reg, R.id.et_invitation_code));
        type(reg, R.id.et_invitation_code, "");
        ((EditText) reg.findViewById(R.id.et_vcode)).setError(null);
        click(reg, R.id.btn_register);
        waitUntil(() -> "短信验证码错误或已失效".equals(error(reg, R.id.et_vcode)));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void a3_changeLoginPassword() {
        // Logged in as MOBILE, so the modify screen can prefill that number.
        MainActivity main = login(MOBILE, PASSWORD);
        click(main, R.id.tv_setting);
        SettingActivity setting = next(main, SettingActivity.class);
        click(setting, R.id.modify_login_psw);
        ModifyPswByPhoneActivity modify = next(setting, ModifyPswByPhoneActivity.class);
        assertEquals("修改登录密码", text(modify, R.id.tv_title));
        assertEquals(MOBILE, text(modify, R.id.et_phone));
        imageCaptcha(modify);
        type(modify, R.id.et_vcode, sms(modify, R.id.verification_code, MOBILE));
        click(modify, R.id.btn_next);
        // The code screen closes itself and starts the new-password screen, which next() picks up
        // from it.
        waitUntil(modify::isFinishing);
        SetNewLoginPswActivity set = next(modify, SetNewLoginPswActivity.class);
        type(set, R.id.new_psw, "newpass1");
        type(set, R.id.et_confirm_psw, "newpass1");
        click(set, R.id.btn_apply_confirm);
        waitUntil(set::isFinishing);
        SetNewLoginPswSuccessActivity done = next(set, SetNewLoginPswSuccessActivity.class);
        assertEquals("修改成功", text(done, R.id.tv_title));
        click(done, R.id.btn_come_back);
        next(done, LoginActivity.class);
        assertFalse(UserInfo.logged());
        // Going back from the success screen leaves the user logged out, with the earlier main and
        // settings screens finishing too.
        assertTrue(main.isFinishing() && setting.isFinishing() && done.isFinishing());
        login(MOBILE, "newpass1");
        assertTrue(UserInfo.logged());
    }

    @Test
    public void a3_forgottenPasswordChecks() {
        MainActivity main = launch();
        LoginActivity login = next(main, LoginActivity.class, R.id.btn_go_login);
        type(login, R.id.et_user, MOBILE);
        // The forgot link passes the typed number to the modify screen.
        click(login, R.id.btn_forgot);
        ModifyPswByPhoneActivity modify = next(login, ModifyPswByPhoneActivity.class);
        assertEquals(MOBILE, text(modify, R.id.et_phone));
        type(modify, R.id.et_phone, "");
        click(modify, R.id.btn_next);
        assertEquals("请输入手机号码", error(modify, R.id.et_phone));
        type(modify, R.id.et_phone, MOBILE);
        // A three-digit code gets the same error as an empty one, before any SMS is requested.
        type(modify, R.id.et_vcode, "123");
        click(modify, R.id.btn_next);
        assertEquals("请输入验证码", error(modify, R.id.et_vcode));
        imageCaptcha(modify);
        String sms = sms(modify, R.id.verification_code, MOBILE);
        // The resend label starts its countdown at 60 right after a send.
        assertEquals("重新发送（60）", text(modify, R.id.verification_code));
        // A code guaranteed to differ from the sent one: "111111" if the server sent "000000",
        // otherwise "000000".
        type(modify, R.id.et_vcode, "000000".equals(sms) ? "111111" : "000000");
        click(modify, R.id.btn_next);
        waitUntil(() -> "短信验证码错误或已失效".equals(error(modify, R.id.et_vcode)));
        type(modify, R.id.et_vcode, sms);
        click(modify, R.id.btn_next);
        waitUntil(modify::isFinishing);
        SetNewLoginPswActivity set = next(modify, SetNewLoginPswActivity.class);
        click(set, R.id.btn_apply_confirm);
        assertEquals("请输入密码", error(set, R.id.new_psw));
        type(set, R.id.new_psw, "newpass2");
        type(set, R.id.et_confirm_psw, "newpass3");
        click(set, R.id.btn_apply_confirm);
        assertEquals("2次密码不同", error(set, R.id.et_confirm_psw));
        type(set, R.id.et_confirm_psw, "newpass2");
        click(set, R.id.btn_apply_confirm);
        waitUntil(set::isFinishing);
        SetNewLoginPswSuccessActivity done = next(set, SetNewLoginPswSuccessActivity.class);
        // the countdown closes the screen by itself
        assertEquals("5s", text(done, R.id.tv_cut_down));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(done.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        LoginActivity again = next(done, LoginActivity.class);
        assertTrue(main.isFinishing());
        type(again, R.id.et_user, MOBILE);
        type(again, R.id.et_psw, PASSWORD);
        click(again, R.id.btn_login);
        // After the reset the old password is refused, and only the new one logs in.
        waitForToast("密码错误");
        login(MOBILE, "newpass2");
        assertTrue(UserInfo.logged());
    }

    @Test
    public void a4_logOut() {
        MainActivity main = login(MOBILE, PASSWORD);
        // The session headers are captured before logging out so they can be replayed afterwards.
        Map<String, String> session = UserInfo.getPostHeaders();
        click(main, R.id.tv_setting);
        SettingActivity setting = next(main, SettingActivity.class);
        click(setting, R.id.exit_app);
        waitUntil(setting::isFinishing);
        next(setting, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(UserInfo.logged());
        // The mobile number is kept after logout while the logged-in flag is cleared.
        assertEquals(MOBILE, UserInfo.getMobile());
        // A plain GET with the old headers must now get an answer that contains 20003.
        assertTrue(fetch(UrlConstant.getUserInfo, session).contains("20003"));
    }

    @Test
    public void a5_payPassword() {
        MainActivity main = login(MOBILE, PASSWORD);
        // the opened drawer learns from getUserInfo that a pay password is set; Settings then asks no server
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        waitUntil(() -> main.findViewById(R.id.tv_setting).isSelected());
        click(main, R.id.tv_setting);
        SettingActivity setting = next(main, SettingActivity.class);
        click(setting, R.id.modify_pay_psw);
        // change: the old password, then the new one twice
        EditePayPswActivity check = payScreen(setting, "修改支付密码");
        // Six typed digits are checked without a click; this test treats "111111" as MOBILE's pay
        // password at the start, so "222222" is refused.
        type(check, R.id.et_input_psw, "222222");
        waitUntil(() -> "支付密码错误".equals(text(check, R.id.tv_err)));
        type(check, R.id.et_input_psw, "111111");
        waitUntil(check::isFinishing);
        EditePayPswActivity first = payScreen(check, "支付密码");
        // Fewer than six digits are refused on the device when Next is pressed.
        type(first, R.id.et_input_psw, "123");
        click(first, R.id.btn_next);
        assertEquals("请输入6位数字密码", text(first, R.id.tv_err));
        type(first, R.id.et_input_psw, "333333");
        click(first, R.id.btn_next);
        EditePayPswActivity confirm = payScreen(first, "新交易密码");
        // The confirm screen compares as soon as six digits are typed, so no click is needed for
        // the mismatch.
        type(confirm, R.id.et_input_psw, "333334");
        assertEquals("2次密码不一致", text(confirm, R.id.tv_err));
        type(confirm, R.id.et_input_psw, "333333");
        waitUntil(confirm::isFinishing);
        assertEquals("交易密码已更新", ShadowToast.getTextOfLatestToast());
        // The server is asked directly with the MD5 of each password: the new one passes and the
        // old one fails.
        assertTrue(ask(false, UrlConstant.checkAccountPassword, params("password", MD5.encode("333333"))).success);
        assertFalse(ask(false, UrlConstant.checkAccountPassword, params("password", MD5.encode("111111"))).success);
        // reset by SMS from the forgot link
        click(setting, R.id.modify_pay_psw);
        EditePayPswActivity again = payScreen(setting, "修改支付密码");
        click(again, R.id.tv_forgot_psw);
        ModifyPswByPhoneActivity modify = next(again, ModifyPswByPhoneActivity.class);
        assertEquals("忘记支付密码", text(modify, R.id.tv_title));
        imageCaptcha(modify);
        type(modify, R.id.et_vcode, sms(modify, R.id.verification_code, MOBILE));
        click(modify, R.id.btn_next);
        waitUntil(modify::isFinishing);
        // The modify screen's result, with no data, is handed back, after which the change screen
        // finishes. The new pay screen is started by the modify screen, not by the change screen.
        shadowOf(again).receiveResult(modify.getIntent(), shadowOf(modify).getResultCode(), null);
        assertTrue(again.isFinishing());
        setPayPassword(payScreen(modify, "支付密码"), "444444");
        assertTrue(ask(false, UrlConstant.checkAccountPassword, params("password", MD5.encode("444444"))).success);
    }

    @Test
    public void a5_setFirstPayPassword() {
        register(NEW_MOBILE, "abc123");
        MainActivity main = login(NEW_MOBILE, "abc123");
        // The object is a Boolean; a freshly registered account has no pay password.
        assertFalse((Boolean) ask(false, UrlConstant.checkAccountPasswordExist, params()).object);
        click(main, R.id.tv_setting);
        SettingActivity setting = next(main, SettingActivity.class);
        click(setting, R.id.modify_pay_psw);
        // With no pay password set, the entry opens the set screen titled "支付密码" directly, with no
        // old-password step.
        setPayPassword(payScreen(setting, "支付密码"), "555555");
        click(setting, R.id.modify_pay_psw);
        // Once a pay password is set, the same entry opens the change screen.
        payScreen(setting, "修改支付密码");
        assertTrue((Boolean) ask(false, UrlConstant.checkAccountPasswordExist, params()).object);
        assertTrue(ask(false, UrlConstant.checkAccountPassword, params("password", MD5.encode("555555"))).success);
    }

    // ------------------------------------------------------------------ helpers

    /** Types the new pay password on the state-0 screen, then confirms it on the next. */
    private void setPayPassword(EditePayPswActivity first, String password) {
        type(first, R.id.et_input_psw, password);
        click(first, R.id.btn_next);
        // The confirm screen only finishes when the second entry matches the first.
        EditePayPswActivity confirm = payScreen(first, "新交易密码");
        type(confirm, R.id.et_input_psw, password);
        waitUntil(confirm::isFinishing);
        assertEquals("交易密码已更新", ShadowToast.getTextOfLatestToast());
    }

    /** The pay-password screen {@code from} started last (waiting for it), checking its title. */
    private EditePayPswActivity payScreen(Activity from, String title) {
        // next() waits for the started intent and checks the class before the title is compared.
        EditePayPswActivity a = next(from, EditePayPswActivity.class);
        assertEquals(title, text(a, R.id.tv_title));
        return a;
    }

    /** Clicks the view and opens the activity the click (or the answer it waits for) starts. */
    private <T extends Activity> T next(Activity from, Class<T> type, int clickId) {
        // The click comes first, because next() reads an intent the click has already started.
        click(from, clickId);
        return next(from, type);
    }

    /** Waits for the image captcha and types the code drawn in it. */
    private void imageCaptcha(Activity a) {
        // captcha() waits until the image view carries its key, then asks the backend for that
        // key's code.
        type(a, R.id.et_v_img_code, captcha(a));
    }

    /** Asks for the SMS code with the given button and returns the code the server sent. */
    private String sms(Activity a, int button, String mobile) {
        click(a, button);
        // The toast is awaited so that the backend has recorded the code before lastSmsCode reads
        // it.
        waitForToast("验证码已下发");
        return Server.lastSmsCode(mobile);
    }

    /** The body of a plain GET with the given headers. */
    private static String fetch(String url, Map<String, String> headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Used by a4_logOut to replay the captured session headers.
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter makes the whole body a single token; an empty body makes
                // next() throw, which the catch below turns into a failure.
                return s.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            // Any failure, including the IOException that getInputStream throws for an HTTP error
            // status, fails the test.
            throw new AssertionError(e);
        }
    }

    private static String fetch(String url) {
        // Used for pages such as the registration agreement, which need no session.
        return fetch(url, new HashMap<String, String>());
    }
}
