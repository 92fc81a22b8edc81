/*
 * Launches MainActivity through AppTest's launch helper and calls idle before checking the screen.
 * The test requires the drawer layout and both order text views to exist, and the content pager to
 * hold three pages with page 0 current. It then walks the window's decor view depth-first and
 * prints the texts it finds.
 */
package com.tortavan.yt_express;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The start: the app comes up from its launcher on the home tab. Run alone (README), it prints what the screen shows.
 */
public class StartTest extends AppTest {

    @Test
    public void startsOnHomeTab() {
        MainActivity main = launch();
        idle();
        assertNotNull(main.findViewById(R.id.drawer_layout));
        // The pager is looked up again on the next line; index 0 is the home tab named in the
        // class comment.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.vp_content)).getAdapter().getCount());
        assertNotNull(main.findViewById(R.id.tv_order));
        assertNotNull(main.findViewById(R.id.tv_convinience_order));
        StringBuilder screen = new StringBuilder();
        print(main.getWindow().getDecorView(), screen);
        System.out.println("Screen of " + main.getClass().getSimpleName() + ":\n" + screen);
    }

    /**
     * Skipping a view that is not VISIBLE also skips its whole subtree. A TextView is printed,
     * indented two spaces, only if its text is non-empty and getGlobalVisibleRect reports some
     * part on screen. Children are walked in index order.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
