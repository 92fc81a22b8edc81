/*
 * Checks the rules and error paths behind the same seven shell jobs by breaking one condition at a
 * time: restarting or stopping the replacement Server, refusing permissions, leaving out the
 * device position, dragging the banner, and feeding a stale file, a failed download or a malformed
 * push payload. Each test first reaches a working state through the inherited launch, login and
 * drawer helpers, then changes the condition and checks the toast, dialog, drawer text or absent
 * start that results. Because the Server's state is static, a test that stops it calls
 * Server.start again before any step that needs a live server. The push helpers are borrowed from
 * ShellJobsTest.
 */
package com.tortavan.yt_express;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.my.PrivilegeActivity;
import com.tortavan.yt_express.activity.my.setting.SettingActivity;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.oss.DownloadApkService;
import com.tortavan.yt_express.push.DemoIntentService;
import com.tortavan.yt_express.push.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the shell's jobs rest on. */
public class ShellRulesTest extends ShellBase {

    /** S2: a session the server forgot resets the drawer; an ordinary merchant's summary has no badges. */
    @Test
    public void s2_expiredSessionAndOrdinaryMerchant() throws Exception {
        // Loads a full profile first so the reset below is a visible change.
        MainActivity main = login(MOBILE, PASSWORD);
        openDrawer(main);
        waitUntil(() -> "500.0".equals(menuText(main, R.id.tv_balance)));
        back(main);
        // Restarting the server drops every session, so the next profile fetch fails, logs the
        // user out and resets the drawer to its logged-out texts.
        Server.start(PORT); // a restarted server knows no session
        openDrawer(main);
        waitUntil(() -> menu(main, R.id.btn_go_login).getVisibility() == View.VISIBLE);
        assertFalse(UserInfo.logged());
        assertEquals(View.GONE, menu(main, R.id.ll_info).getVisibility());
        // The reset shows "0", while a loaded zero balance shows "0.0", as the ordinary merchant
        // below does.
        assertEquals("0", menuText(main, R.id.tv_balance));
        assertEquals("", menuText(main, R.id.tv_name));

        // A freshly registered account has no badges: the count views are hidden and the setting
        // entry is not selected.
        String mobile = "13912345678";
        register(mobile, PASSWORD);
        MainActivity plain = login(mobile, PASSWORD);
        openDrawer(plain);
        waitUntil(() -> "普通商家".equals(menuText(plain, R.id.tv_member_type)));
        assertEquals(mobile, menuText(plain, R.id.tv_tel));
        assertEquals("0.0", menuText(plain, R.id.tv_balance));
        assertEquals("0", menuText(plain, R.id.tv_coupon));
        assertEquals(View.GONE, menu(plain, R.id.tv_count).getVisibility());
        assertEquals(View.GONE, menu(plain, R.id.tv_take_away_count).getVisibility());
        assertFalse(menu(plain, R.id.tv_setting).isSelected());
    }

    /** S3: a refused location permission offers the app's settings; a logged-out user's position is not reported. */
    @Test
    public void s3_permissionRefusedAndLoggedOutPosition() throws Exception {
        MainActivity refused = launch();
        String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        // Launching asks for fine location first; denying it through onRequestPermissionsResult
        // shows a support AlertDialog.
        assertEquals(location[0], shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode, location,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button opens the app details settings for this package.
        Intent settings = started(refused, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + refused.getPackageName(), settings.getDataString());

        // A second, logged-out launch still fills the city and address from the position.
        devicePosition(22.5460, 114.0850);
        MainActivity main = launch();
        idle();
        assertEquals("深圳市", text(main, R.id.tv_city));
        assertEquals("广东省深圳市福田区华强北路华强北", menuText(main, R.id.tv_address));
        // The sleep and idle give any report time to arrive, so the null province proves nothing
        // was reported for the account.
        Thread.sleep(300);
        idle();
        assertNull(Server.reported(MOBILE).get("province"));
    }

    /** S4: without a position there is no local number; a server that can't be reached says so. */
    @Test
    public void s4_noNumberWithoutPositionAndNetworkError() {
        // No device position is set, so no local service number can be found for either entry.
        MainActivity main = login(MOBILE, PASSWORD);
        openDrawer(main);
        menu(main, R.id.tv_my_service).performClick();
        waitForToast("获取不到客服电话");
        openDrawer(main);
        menu(main, R.id.tv_privilege).performClick();
        PrivilegeActivity vip = next(main, PrivilegeActivity.class);
        // The same toast was already shown from the drawer, so the count taken before the click
        // tells this toast from the earlier one.
        int toasts = ShadowToast.shownToastCount();
        click(vip, R.id.tv_call_service);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("获取不到客服电话", ShadowToast.getTextOfLatestToast());
        Server.stop();
        click(vip, R.id.tv_call_service);
        // With the server stopped, the lookup reports a network error instead.
        waitForToast("网络异常");
        // Drains every started activity, none of which may be a dial.
        for (Intent i; (i = shadowOf(vip).getNextStartedActivity()) != null; ) assertFalse(Intent.ACTION_DIAL.equals(i.getAction()));
    }

    /** S5: a failed ad list is asked again on a touch of the banner; a finger dragging it holds the rotation. */
    @Test
    public void s5_retryOnTouchAndHoldWhileDragged() throws Exception {
        // With the server down at launch the ad list fails, a connection toast appears and the
        // banner gets no adapter.
        Server.stop();
        MainActivity main = launch();
        ViewPager banner = main.findViewById(R.id.vp_carousel_figure);
        waitUntil(() -> ShadowToast.showedToast("Failed to connect to /127.0.0.1:" + PORT));
        assertNull(banner.getAdapter());
        Server.start(PORT);
        // Once the server is back, a touch on the banner asks for the ads again.
        touch(main, banner, MotionEvent.ACTION_DOWN, 200, 0);
        waitUntil(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
        long down = SystemClock.uptimeMillis();
        // All three events share one down time, so they form one gesture that drags 40 pixels to
        // the left.
        touch(main, banner, MotionEvent.ACTION_DOWN, 200, down);
        touch(main, banner, MotionEvent.ACTION_MOVE, 170, down);
        touch(main, banner, MotionEvent.ACTION_MOVE, 160, down);
        // Two full 8000 ms rotation periods pass with the finger down, and the page stays at 0.
        frames(main, 16000);
        assertEquals(0, banner.getCurrentItem());
        // After the finger lifts, one period advances the banner to page 1.
        touch(main, banner, MotionEvent.ACTION_UP, 160, down);
        frames(main, 8000);
        assertEquals(1, banner.getCurrentItem());
    }

    /** One finger event on the view at (x, 20), part of a gesture that began at down (0: its own). */
    static void touch(MainActivity main, View view, int action, float x, long down) {
        // A down of 0 starts a new gesture at the current time; y is fixed at 20, the event is
        // recycled after dispatch, and 100 ms of frames let the view react.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down == 0 ? now : down, now, action, x, 20, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        frames(main, 100);
    }

    /** S6: "later" downloads nothing, a forced update can't be dismissed, a refused storage permission says why,
     * a stale file is replaced, a failed download installs nothing, and the manual check reports a network error. */
    @Test
    public void s6_updateRules() throws Exception {
        Server.setAppVersion("1.1", 2, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        // An optional update dialog can be cancelled, and its negative button dismisses it without
        // starting DownloadApkService.
        assertTrue(shadowOf(later).isCancelable());
        later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(later.isShowing());
        assertNull(lastStart(DownloadApkService.class));

        // Offers version 1.2 with code 3 and 1 as the third argument; the update dialog this
        // produces cannot be cancelled.
        Server.setAppVersion("1.2", 3, 1);
        MainActivity main = login(MOBILE, PASSWORD);
        openDrawer(main);
        menu(main, R.id.tv_setting).performClick();
        SettingActivity settings = next(main, SettingActivity.class);
        waitUntil(() -> "发现新版本：1.2".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The main screen runs its own check and shows a dialog first, so the test waits for a
        // dialog other than that one to confirm the settings check opened its own.
        AlertDialog onMain = ShadowAlertDialog.getLatestAlertDialog(); // the main screen's own check
        click(settings, R.id.check_apk_update);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != onMain);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本：1.2", shadowOf(forced).getTitle().toString());
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The same request code carries both the refusal and the later grant.
        int code = shadowOf(settings).getLastRequestedPermission().requestCode;
        settings.onRequestPermissionsResult(code, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("下载apk需要磁盘读写权限来存放安装包，请前往系统设置权限", ShadowToast.getTextOfLatestToast());

        // Plants a file at the target name for code 3 that is not a package; granting storage must
        // delete it before DownloadApkService is started with that name.
        File stale = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "yh_sender_v3.apk");
        stale.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stale)) {
            out.write("not an apk".getBytes());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        settings.onRequestPermissionsResult(code, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(stale.exists());
        Intent start = startedService(DownloadApkService.class);
        assertEquals(stale.getName(), start.getStringExtra("name"));
        ServiceController<DownloadApkService> service = Robolectric.buildService(DownloadApkService.class, start).create().startCommand(0, 1);
        DownloadManager downloads = (DownloadManager) service.get().getSystemService(Context.DOWNLOAD_SERVICE);
        android.database.Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // Marks the download failed and broadcasts completion; no VIEW intent may follow, so no
        // install starts.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse("a failed download installs nothing", Intent.ACTION_VIEW.equals(next.getAction()));
        }

        // With the server stopped, the manual check reports a network error.
        Server.stop();
        click(settings, R.id.check_apk_update);
        waitForToast("网络错误");
    }

    /** S7: a client id that arrives logged out reaches the server with the login; a payload that isn't the
     * expected JSON still shows, titled with the error. */
    @Test
    public void s7_clientIdBeforeLoginAndBadPayload() {
        // The app starts logged out, so the client id exists before login and is sent with it,
        // which lets the report be checked with no wait.
        launch();
        ServiceController<PushService> core = Robolectric.buildService(PushService.class, startedService(PushService.class)).create();
        try {
            Robolectric.buildService(DemoIntentService.class, startedService(DemoIntentService.class)).create().startCommand(0, 1);
            String cid = UserInfo.getClientId();
            assertEquals(32, cid.length());
            login(MOBILE, PASSWORD);
            assertEquals(cid, Server.reported(MOBILE).get("deviceId"));

            // A payload without a type still posts exactly one notification, titled with an error
            // mentioning type and showing the raw payload as its text.
            ShellJobsTest.push("{\"title\":\"缺少类型\",\"content\":\"x\",\"orderId\":3}");
            List<Notification> all = ShellJobsTest.notifications().getAllNotifications();
            assertEquals(1, all.size());
            assertTrue(all.get(0).extras.getString(Notification.EXTRA_TITLE).contains("type"));
            assertEquals("{\"title\":\"缺少类型\",\"content\":\"x\",\"orderId\":3}", all.get(0).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            core.destroy();
        }
    }
}
