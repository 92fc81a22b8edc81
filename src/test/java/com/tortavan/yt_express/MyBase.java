package com.tortavan.yt_express;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the drawer's area tests (My*): the drawer entries, lists, dialogs, the device's photo album. */
public abstract class MyBase extends AppTest {

    @Before
    public void album() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
    }

    /** The app's main screen after open(...). */
    protected MainActivity main;

    /** Logs in and taps the drawer entry with this id; returns the screen it started. */
    protected <T extends Activity> T open(int entry, Class<T> type) {
        main = login(MOBILE, PASSWORD);
        click(main, entry);
        return next(main, type);
    }

    /** The row view at this adapter position of the activity's (or view's) recycler_view, laid out. */
    protected static View row(View root, int position) {
        RecyclerView rv = root.findViewById(R.id.recycler_view);
        rv.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    protected static View row(Activity a, int position) {
        return row(a.getWindow().getDecorView(), position);
    }

    protected static int count(View root) {
        return ((RecyclerView) root.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    protected static int count(Activity a) {
        return count(a.getWindow().getDecorView());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The footer's status text (CommAdapter) of the list. */
    protected static String footer(View root) {
        return text(row(root, count(root) - 1), R.id.tv_normal_refresh_header_status);
    }

    /** Scrolls the list to its end as a finger would (the load-more listener fires). */
    protected static void scrollDown(View root) {
        RecyclerView rv = root.findViewById(R.id.recycler_view);
        rv.scrollToPosition(0);
        idle();
        rv.scrollBy(0, 100000);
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

    /** A JPEG photo of w×h pixels written where the device keeps its pictures. */
    protected static File photo(String name, int w, int h) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
        File f = new File(dir, name);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** The album's answer to an ACTION_PICK: the content Uri of the picked file. */
    protected static Intent picked(File file) {
        Album.files.add(file.getAbsolutePath());
        return new Intent().setData(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + (Album.files.size() - 1)));
    }

    /** The camera's answer to the last ACTION_IMAGE_CAPTURE of {@code from}: a w×h photo where it asked, RESULT_OK. */
    protected static void shoot(Activity from, int w, int h) throws Exception {
        Intent shot = shadowOf(from).getNextStartedActivity();
        assertNotNull(shot);
        org.junit.Assert.assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Album.files.get(Integer.parseInt(out.getLastPathSegment())));
        file.getParentFile().mkdirs();
        org.junit.Assert.assertTrue(photo("shot.jpg", w, h).renameTo(file));
        shadowOf(from).receiveResult(shot, Activity.RESULT_OK, null);
        idle();
    }

    /** The square crop screen {@code from} started: "done" once its frame is up (it sets up off the main thread), result handed back. */
    protected void crop(Activity from) {
        CropImageActivity crop = next(from, CropImageActivity.class);
        waitUntil(() -> {
            crop.findViewById(R.id.btn_done).performClick();
            return crop.isFinishing();
        });
        org.junit.Assert.assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(from).receiveResult(crop.getIntent(), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        idle();
    }

    /** Answers the last activity request of {@code from} (checking its action) with RESULT_OK and data. */
    protected static Intent answer(Activity from, String action, Intent data) {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), request);
        org.junit.Assert.assertEquals(action, request.getAction());
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, data);
        idle();
        return request;
    }

    /** One app call through HttpUtil, answered on the main looper; returns the model (or fails on an error). */
    protected static <T> T call(boolean get, String url, Map<String, String> params, HTTPCallback<T> cb, Object[] out) {
        if (get) HttpUtil.sendGet(url, params, cb);
        else HttpUtil.sendPost(url, params, cb);
        waitUntil(() -> out[0] != null);
        if (out[0] instanceof String) throw new AssertionError(out[0]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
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

    /** The device's media store as the album answers it: _data of each picked file. */
    public static class Album extends ContentProvider {
        static final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            files.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment()))});
            return c;
        }

        /** MediaStore.scanFile (a file Uri handed to the camera): the content Uri of that file. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, picked(new File(arg)).getData());
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
