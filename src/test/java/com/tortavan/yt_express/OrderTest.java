package com.tortavan.yt_express;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.home_page.LocationInformationActivity;
import com.tortavan.yt_express.activity.home_page.PayOrderActivity;
import com.tortavan.yt_express.fragment.home_page.HomePageFragment;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.ListModel;
import com.tortavan.yt_express.model.bean.ListOften;
import com.tortavan.yt_express.model.bean.Order;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the ordering tests (O1-O3): the screens of an order, and app calls that read the result back. */
public abstract class OrderTest extends AppTest {

    /** Logs in with the device at 市民中心 and waits until MainActivity holds the user's info (getUserInfo). */
    protected MainActivity loggedIn(String mobile) {
        devicePosition(22.5431, 114.0579);
        MainActivity main = login(mobile, PASSWORD);
        waitUntil(() -> main.getIntent().getParcelableExtra(main.getString(R.string.app_name)) != null);
        return main;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    protected static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    protected static void tap(Fragment f, int id) {
        view(f, id).performClick();
        idle();
    }

    /** A screen `from` started, with the intent it was started with (for its result). */
    protected static final class Started<T extends Activity> {
        final Intent intent;
        final T activity;

        Started(Intent intent, T activity) {
            this.intent = intent;
            this.activity = activity;
        }

        /** Hands the finished screen's result back to the one that started it. */
        void returnTo(Activity caller) {
            assertTrue(activity.isFinishing());
            handBack(caller, activity);
        }
    }

    /** Builds the screen `from` started last (AppTest.next), with the intent it was started with. */
    protected static <T extends Activity> Started<T> started(Activity from, Class<T> type) {
        T activity = next(from, type);
        return new Started<>(activity.getIntent(), activity);
    }

    /**
     * The back key. On a device a screen that goes back ends in its own finish(); Robolectric's Activity.onBackPressed
     * only marks it finished, so finish() is called here once the screen has gone back.
     */
    protected static void back(Activity a) {
        a.onBackPressed();
        waitUntil(a::isFinishing);
        a.finish();
    }

    /** The dialog shown last, once it holds a view with this id. */
    protected static Dialog dialogWith(int id) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the sender's or recipient's screen from the home tab and confirms it. */
    protected void party(MainActivity main, HomePageFragment home, int row, String name, String tel, String address) {
        tap(home, row);
        Started<LocationInformationActivity> s = started(main, LocationInformationActivity.class);
        type(s.activity, R.id.et_name, name);
        type(s.activity, R.id.et_tel, tel);
        type(s.activity, R.id.et_address, address);
        type(s.activity, R.id.et_detail, "1号门");
        click(s.activity, R.id.btn_confirm);
        waitUntil(s.activity::isFinishing);
        s.returnTo(main);
    }

    /** Sender 张老板 at 市民中心, recipient 王先生 at 深圳湾公园, place order: the payment screen of a standard order. */
    protected Started<PayOrderActivity> standardOrder(MainActivity main) {
        HomePageFragment home = fragment(main, HomePageFragment.class);
        party(main, home, R.id.ll_sender_info, "张老板", "13800000000", "福田区福中三路");
        party(main, home, R.id.ll_recipient_info, "王先生", "13900001111", "南山区滨海大道");
        tap(home, R.id.tv_place_order);
        return started(main, PayOrderActivity.class);
    }

    /** A RecyclerView of the screen, laid out so that its rows exist. */
    protected static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    // ------------------------------------------------------------------ app calls that read the result back

    /** The user's orders, newest first (queryAllOrder, as the order list asks). */
    protected static List<Order> orders() {
        AtomicReference<ListModel<Order>> box = new AtomicReference<>();
        HttpUtil.sendPost(UrlConstant.queryAllOrder, params("pageNo", "1", "pageSize", "10"), new HTTPCallback<ListModel<Order>>() {
            @Override
            protected void onResponse(ListModel<Order> result) {
                box.set(result);
            }
        });
        waitUntil(() -> box.get() != null);
        return box.get().object;
    }

    /** The address book (listOften). */
    protected static List<ListOften.OftenAddress> addresses() {
        AtomicReference<ListOften> box = new AtomicReference<>();
        HttpUtil.sendPost(UrlConstant.listOften, params("pageNo", "1", "pageSize", "50"), new HTTPCallback<ListOften>() {
            @Override
            protected void onResponse(ListOften result) {
                box.set(result);
            }
        });
        waitUntil(() -> box.get() != null);
        return box.get().object;
    }

    // ------------------------------------------------------------------ the device's camera and album

    /** Takes a photo of a receipt as the camera app does: a JPEG where the capture intent asked for it. */
    protected static void photo(Activity a, Intent capture) throws Exception {
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor where = a.getContentResolver().query(out, null, null, null, null)) {
            where.moveToFirst();
            jpeg(new File(where.getString(0)));
        }
    }

    /** A receipt photo in the device's album, with storage granted; returns its file. */
    protected static File albumReceipt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceGallery.install();
        File receipt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album/receipt.jpg");
        jpeg(receipt);
        return receipt;
    }

    /** Adds the file to the photo grid through its last cell and the sheet's album entry. */
    protected static void pickFromAlbum(MainActivity main, GridView grid, File file) {
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        dialogWith(R.id.btn_album).findViewById(R.id.btn_album).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DeviceGallery.add(file.getPath())));
    }

    protected static void jpeg(File file) throws Exception {
        java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(im, "jpg", file);
    }
}
