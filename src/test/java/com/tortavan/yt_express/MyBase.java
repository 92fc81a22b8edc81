package com.tortavan.yt_express;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.tortavan.yt_express.activity.MainActivity;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the drawer's area tests (My*): the drawer entries, lists, dialogs, the device's photo album. */
public abstract class MyBase extends AppTest {

    @Before
    public void album() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGallery.install();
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
        return new Intent().setData(DeviceGallery.add(file.getAbsolutePath()));
    }

    /** The camera's answer to the last ACTION_IMAGE_CAPTURE of {@code from}: a w×h photo where it asked, RESULT_OK. */
    protected static void shoot(Activity from, int w, int h) throws Exception {
        Intent shot = shadowOf(from).getNextStartedActivity();
        assertNotNull(shot);
        org.junit.Assert.assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(DeviceGallery.path(out));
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
}
