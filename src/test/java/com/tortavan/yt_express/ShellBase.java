package com.tortavan.yt_express;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the shell tests (the main screen, its drawer, time on the device). */
abstract class ShellBase extends AppTest {

    /** Lets device time pass, drawing the screen every frame as the device does (animations settle in draw). */
    static void frames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = null;
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (bitmap == null && decor.getWidth() > 0)
                bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            if (bitmap != null) decor.draw(new Canvas(bitmap));
        }
    }

    /** Opens the drawer, if it is not open, with the toolbar's navigation button. */
    static void openDrawer(Activity main) {
        frames(main, 400);
        if (((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) return;
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        frames(main, 600);
    }

    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(activity, 600);
    }

    static View menu(Activity main, int id) {
        return main.findViewById(R.id.slide_menu).findViewById(id);
    }

    static String menuText(Activity main, int id) {
        return ((TextView) menu(main, id)).getText().toString();
    }

    /** Waits for the activity to start an intent with this action and returns it. */
    static Intent started(Activity activity, String action) {
        waitUntil(() -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            if (i != null && !action.equals(i.getAction())) shadowOf(activity).getNextStartedActivity();
            return i != null && action.equals(i.getAction());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The last start of this service since the previous call (services are not run by the test device by themselves). */
    static Intent startedService(Class<?> type) {
        Intent found = lastStart(type);
        assertNotNull("not started: " + type.getSimpleName(), found);
        return found;
    }

    static Intent lastStart(Class<?> type) {
        Intent found = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /** GET on the replacement (what a browser or the system downloader does). */
    static String get(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.code() + " " + r.body().string();
        }
    }
}
