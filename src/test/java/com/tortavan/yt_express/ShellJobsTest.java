/*
 * Drives the main screen through seven end-to-end jobs, each begun from a launch or a login
 * against the local Server replacement, and checks what the user would see: tab switching and the
 * back key, the drawer before and after login, location filling and reporting, dialing the service
 * number, banner rotation, the app update download and install, and push notifications. The
 * inherited helpers start the screens and advance device time, while the Server's reported values,
 * UserInfo and the Robolectric shadows act as shared state the assertions read. Started activities
 * and services sit in queues that each get-call consumes in order, so a test drains or reads them
 * in the order the app produced them. push and notifications are static so ShellRulesTest can
 * reuse them.
 */
package com.tortavan.yt_express;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RadioGroup;
import android.webkit.WebView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.DistributionTeamActivity;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.activity.common.WebActivity;
import com.tortavan.yt_express.activity.my.HelpAnFeedbackActivity;
import com.tortavan.yt_express.activity.my.MyBalanceActivity;
import com.tortavan.yt_express.activity.my.PersonalInformationActivity;
import com.tortavan.yt_express.activity.my.PrivilegeActivity;
import com.tortavan.yt_express.activity.my.RechargeActivity;
import com.tortavan.yt_express.activity.my.TakeAwayActivity;
import com.tortavan.yt_express.activity.my.address_records.AddressRecordsActivity;
import com.tortavan.yt_express.activity.my.agreement_price.AgreementPriceActivity;
import com.tortavan.yt_express.activity.my.coupon.CouponActivity;
import com.tortavan.yt_express.activity.my.message.MyMessageActivity;
import com.tortavan.yt_express.activity.my.setting.SettingActivity;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.oss.DownloadApkService;
import com.tortavan.yt_express.push.DemoIntentService;
import com.tortavan.yt_express.push.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs S1-S7 of the shell, each run from the launcher against the replacement. */
public class ShellJobsTest extends ShellBase {
    /**
     * Address text the drawer shows for the first device position set in s3.
     */
    static final String SHIMIN = "广东省深圳市福田区福中三路市民中心";

    /**
     * Runs logged out: the three bottom tabs switch the ViewPager to pages 1, 2 and 0 and change
     * the title, the search and city controls and the drawer lock, then the back key first closes
     * the drawer and then sends the task home.
     */
    @Test
    public void s1_startTabsAndBackKey() {
        MainActivity main = launch();
        ViewPager pages = main.findViewById(R.id.vp_content);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals("云淘闪递", text(main, R.id.tv_title));
        click(main, R.id.tv_order);
        assertEquals(1, pages.getCurrentItem());
        assertEquals("我的订单", text(main, R.id.tv_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_search).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_city).getVisibility());
        // On the orders tab the drawer is locked closed, so the drawer is only opened after
        // returning to the home tab.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        click(main, R.id.tv_convinience_order);
        assertEquals(2, pages.getCurrentItem());
        assertEquals("快捷下单", text(main, R.id.tv_title));
        click(main, R.id.tv_home);
        assertEquals(0, pages.getCurrentItem());
        assertEquals("云淘闪递", text(main, R.id.tv_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_city).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_search).getVisibility());

        openDrawer(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        while (shadowOf(main).getNextStartedActivity() != null) ; // the location permission request
        // With the drawer open, the first back press only closes it and starts no activity.
        back(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(shadowOf(main).getNextStartedActivity());
        // With the drawer closed, back starts a HOME-category intent instead of finishing, which
        // is why the activity is still not finishing afterwards.
        back(main);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    /**
     * Parallel to SCREENS: ENTRIES[i] opens SCREENS[i] for i below SCREENS.length (12); ENTRIES
     * has 13 items, and the last, tv_my_service, has no screen because it dials a number instead,
     * so it is only used in the logged-out loop.
     */
    static final int[] ENTRIES = {R.id.ll_balance, R.id.ll_coupon, R.id.ll_msg, R.id.ll_take_away, R.id.tv_address_records,
            R.id.tv_ask_help, R.id.tv_contract_price, R.id.tv_distribution, R.id.tv_modifyindividual, R.id.tv_privilege,
            R.id.tv_recharge, R.id.tv_setting, R.id.tv_my_service};
    static final Class<?>[] SCREENS = {MyBalanceActivity.class, CouponActivity.class, MyMessageActivity.class,
            TakeAwayActivity.class, AddressRecordsActivity.class, HelpAnFeedbackActivity.class, AgreementPriceActivity.class,
            DistributionTeamActivity.class, PersonalInformationActivity.class, PrivilegeActivity.class,
            RechargeActivity.class, SettingActivity.class};

    @Test
    public void s2_drawerAsksForLoginThenShowsProfile() {
        // Builds the main screen from the package's launch intent, as the launcher would, and
        // setup takes it through create, start and resume with no user logged in.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        MainActivity out = app.get();
        openDrawer(out);
        assertEquals(View.VISIBLE, menu(out, R.id.btn_go_login).getVisibility());
        assertEquals(View.GONE, menu(out, R.id.ll_info).getVisibility());
        // Logged out, each entry must show exactly one new login-required toast and start
        // LoginActivity; openDrawer reopens the drawer for the next entry only if it is no longer
        // open.
        for (int id : ENTRIES) {
            if (id == R.id.tv_modifyindividual) continue; // hidden with ll_info
            int toasts = ShadowToast.shownToastCount();
            menu(out, id).performClick();
            idle();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("账号尚未登录，请先登录", ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity consumes the intent, so each iteration checks only the start
            // caused by its own click.
            assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
            openDrawer(out);
        }
        // logs in from the drawer; the login screen brings this (singleTask) main screen back with a new intent
        menu(out, R.id.btn_go_login).performClick();
        LoginActivity login = next(out, LoginActivity.class);
        // Pausing and stopping the main screen lets the login screen run as the foreground screen,
        // as it would on the device.
        app.pause().stop();
        type(login, R.id.et_user, MOBILE);
        type(login, R.id.et_psw, PASSWORD);
        click(login, R.id.btn_login);
        waitUntil(login::isFinishing);
        // The login screen's last start is the intent back to MainActivity;
        // restart().newIntent(back) then delivers it to the same instance, as a singleTask
        // activity receives it.
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        app.restart().newIntent(back).resume();
        MainActivity main = app.get();
        openDrawer(main);
        // The profile summary arrives asynchronously after the drawer opens, so the test waits for
        // the balance before reading the other fields.
        waitUntil(() -> "500.0".equals(menuText(main, R.id.tv_balance)));
        assertEquals(View.VISIBLE, menu(main, R.id.ll_info).getVisibility());
        assertEquals(View.GONE, menu(main, R.id.btn_go_login).getVisibility());
        assertEquals("张记水果店", menuText(main, R.id.tv_name));
        assertEquals(MOBILE, menuText(main, R.id.tv_tel));
        assertEquals("3", menuText(main, R.id.tv_coupon));
        assertEquals("3", menuText(main, R.id.tv_count));
        assertEquals("3", menuText(main, R.id.tv_take_away_count));
        assertEquals("VIP商家", menuText(main, R.id.tv_member_type));
        // For this account the setting entry is selected; the ordinary merchant in ShellRulesTest
        // has it unselected.
        assertTrue(menu(main, R.id.tv_setting).isSelected());
        // Walks only the first 12 entries, pairing each with its screen, so tv_my_service is
        // skipped here and covered in s4.
        for (int i = 0; i < SCREENS.length; i++) {
            openDrawer(main);
            menu(main, ENTRIES[i]).performClick();
            idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), intent.getComponent().getClassName());
            // The personal-information screen gets the shown shop name through the "name" extra.
            if (SCREENS[i] == PersonalInformationActivity.class) assertEquals("张记水果店", intent.getStringExtra("name"));
        }
    }

    @Test
    public void s3_locationFillsCityAndAddressAndIsReportedOnce() throws Exception {
        // The position is set before login so the first location fix resolves to a province, city
        // and district that are reported under the logged-in mobile.
        devicePosition(22.5431, 114.0579);
        MainActivity main = login(MOBILE, PASSWORD);
        waitUntil(() -> "福田区".equals(Server.reported(MOBILE).get("district")));
        assertEquals("广东省", Server.reported(MOBILE).get("province"));
        assertEquals("深圳市", Server.reported(MOBILE).get("city"));
        assertEquals("深圳市", text(main, R.id.tv_city));
        assertEquals(SHIMIN, menuText(main, R.id.tv_address));
        // The sleep and idle let any further report from a background thread land, so the check
        // below sees every report made so far.
        Thread.sleep(300);
        idle();

        // frames advances 5100 ms of device time in 20 ms steps (255 drawn frames), enough here
        // for the next location update to move the drawer address; the reported district stays at
        // the first value, showing the position is reported once.
        devicePosition(22.5190, 113.9500);
        frames(main, 5100);
        assertEquals("广东省深圳市南山区滨海大道深圳湾公园", menuText(main, R.id.tv_address));
        Thread.sleep(300);
        idle();
        assertEquals("福田区", Server.reported(MOBILE).get("district"));
        openDrawer(main);
        // The city id is stored for the current user asynchronously, hence the wait after
        // reopening the drawer.
        waitUntil(() -> UserInfo.getCityId(UserInfo.getUserId()) == 440300);
    }

    @Test
    public void s4_myServiceAndPrivilegeDialTheLocalNumber() {
        devicePosition(22.5431, 114.0579);
        MainActivity main = login(MOBILE, PASSWORD);
        idle();
        openDrawer(main);
        menu(main, R.id.tv_my_service).performClick();
        // started waits for an ACTION_DIAL intent, discarding earlier starts with other actions;
        // the number depends on the position set at the start, since ShellRulesTest shows no
        // number is found without one.
        assertEquals("tel:075586001234", started(main, Intent.ACTION_DIAL).getDataString());
        frames(main, 600);
        // After dialing, the drawer has closed.
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        openDrawer(main);
        menu(main, R.id.tv_privilege).performClick();
        PrivilegeActivity vip = next(main, PrivilegeActivity.class);
        assertEquals("VIP特权", text(vip, R.id.tv_title));
        click(vip, R.id.tv_call_service);
        assertEquals("tel:075586001234", started(vip, Intent.ACTION_DIAL).getDataString());
    }

    @Test
    public void s5_bannerRotatesAndOpensTheAdPage() throws Exception {
        // The banner holds three ads and advances one page per 8000 ms of device time, with the
        // checked dot's id equal to the page index.
        MainActivity main = launch();
        ViewPager banner = main.findViewById(R.id.vp_carousel_figure);
        RadioGroup dots = main.findViewById(R.id.rg_indicate);
        waitUntil(() -> banner.getAdapter() != null);
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(0, dots.getCheckedRadioButtonId());
        // Starting at 0, three periods give pages 1, 2 and then 0 again, showing the rotation
        // wraps after the last ad.
        for (int expected : new int[]{1, 2, 0}) {
            frames(main, 8000);
            assertEquals(expected, banner.getCurrentItem());
            assertEquals(expected, dots.getCheckedRadioButtonId());
        }
        // One more period brings page 1 back; its ad opens the web page whose URL ends in
        // name=ad2.
        frames(main, 8000);
        assertEquals(1, banner.getCurrentItem());
        shown(banner).performClick();
        WebActivity web = next(main, WebActivity.class);
        assertEquals("示例快运", text(web, R.id.tv_title));
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/page?name=ad2"));
        // Fetches the URL the WebView loaded from the replacement server, checking it answers 200
        // with the expected page text.
        String page = get(url);
        assertTrue(page, page.startsWith("200 ") && page.contains("商家协议价"));
    }

    /** The banner page on screen. */
    static View shown(ViewPager banner) {
        // ViewPager lays pages side by side and scrolls to the current one, so the child whose
        // left edge equals scrollX is the page on screen; for example, with a 1080-pixel-wide
        // pager on item 1, scrollX is 1080 and so is that page's left edge.
        for (int i = 0; i < banner.getChildCount(); i++) {
            View child = banner.getChildAt(i);
            if (child.getLeft() == banner.getScrollX()) return child;
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void s6_newerVersionDownloadsAndInstalls() {
        // Offers version 1.1 with code 2; the downloaded file name yh_sender_v2.apk below follows
        // that code.
        Server.setAppVersion("1.1", 2, 0);
        // External storage must read as mounted for the download to target the public Downloads
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本：1.1", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Robolectric delivers no permission result by itself, so the test grants storage access
        // and calls onRequestPermissionsResult with the last request's code.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, storage,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals("开始下载安装包", ShadowToast.getTextOfLatestToast());

        // The device does not run services by itself here, so the recorded DownloadApkService
        // start is replayed into a service built and started by hand.
        Intent start = startedService(DownloadApkService.class);
        ServiceController<DownloadApkService> service = Robolectric.buildService(DownloadApkService.class, start).create().startCommand(0, 1);
        DownloadManager downloads = (DownloadManager) service.get().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download must have been enqueued, and the query reads its id for the lookups
        // below.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        android.database.Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://127.0.0.1:" + PORT + "/yt-app/yh_sender.apk", shadowOf(request).getUri().toString());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "yh_sender_v2.apk");
        assertEquals(apk.getAbsolutePath(), shadowOf(request).getDestination().getPath());

        // Marks the request successful and broadcasts completion with its id, as the system
        // downloader would; the app then starts a VIEW intent of the package-archive type on the
        // same file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());

        // Resetting to version 1.0, code 1, makes the manual check from settings report that the
        // app is current.
        Server.setAppVersion("1.0", 1, 0);
        MainActivity current = login(MOBILE, PASSWORD);
        openDrawer(current);
        menu(current, R.id.tv_setting).performClick();
        SettingActivity settings = next(current, SettingActivity.class);
        click(settings, R.id.check_apk_update);
        waitForToast("当前版本已是最新");
    }

    @Test
    public void s7_pushClientIdReachesServerAndMessagesNotify() {
        MainActivity main = login(MOBILE, PASSWORD);
        // PushService is built from its recorded start and only created; it is destroyed in
        // finally so it does not outlive the test.
        ServiceController<PushService> core = Robolectric.buildService(PushService.class, startedService(PushService.class)).create();
        try {
            // Running DemoIntentService's recorded start produces the 32-character client id,
            // which must then reach the server as deviceId for the logged-in mobile.
            Robolectric.buildService(DemoIntentService.class, startedService(DemoIntentService.class)).create().startCommand(0, 1);
            String cid = UserInfo.getClientId();
            assertEquals(32, cid.length());
            waitUntil(() -> cid.equals(Server.reported(MOBILE).get("deviceId")));

            List<ShadowMediaPlayer> players = new ArrayList<>();
            // The media provider gives every source a 1000 ms duration so players can prepare and
            // start, and the create listener collects every player the app makes.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            // The take-away message (type 22, orderId 0) is posted under id 22, while the
            // delivered-order message below is posted under its orderId 10001.
            push("{\"title\":\"外卖新订单\",\"content\":\"您有2个外卖订单待处理\",\"orderId\":0,\"type\":22}");
            Notification takeAway = notifications().getNotification(22);
            assertEquals("外卖新订单", takeAway.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("您有2个外卖订单待处理", takeAway.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(TakeAwayActivity.class.getName(),
                    shadowOf(takeAway.contentIntent).getSavedIntent().getComponent().getClassName());
            // The take-away message starts one player on the waimai sound.
            assertEquals(1, players.size());
            assertEquals(R.raw.waimai, players.get(0).getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            // Runs device time past the 1000 ms the provider gives the sound before the next
            // message.
            frames(main, 1500);

            push("{\"title\":\"订单已送达\",\"content\":\"订单10001已送达\",\"orderId\":10001,\"type\":5}");
            Notification order = notifications().getNotification(10001);
            assertEquals("订单已送达", order.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(order.contentIntent).getSavedIntent().getComponent().getClassName());
            // The delivered-order message creates no new player, so the count stays at one.
            assertEquals(1, players.size());
        } finally {
            core.destroy();
        }
    }

    /**
     * Delivers a push payload the way the push SDK would, as UTF-8 bytes under the "payload"
     * extra, and idles so the notification is posted before returning.
     */
    static void push(String json) {
        Robolectric.buildService(DemoIntentService.class, new Intent(RuntimeEnvironment.getApplication(), DemoIntentService.class)
                .putExtra("payload", json.getBytes(StandardCharsets.UTF_8))).create().startCommand(0, 1);
        idle();
    }

    /**
     * Shadow of the app's NotificationManager, used to read posted notifications by id or as a
     * list.
     */
    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
