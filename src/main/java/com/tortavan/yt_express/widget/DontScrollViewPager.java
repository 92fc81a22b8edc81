/*
 * ViewPager that ignores swipe gestures unless setScroll(true) is called; pages can still change
 * through code.
 */
package com.tortavan.yt_express.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DontScrollViewPager extends ViewPager {
    /**
     * Defaults to false, so a new pager does not respond to swipes.
     */
    private boolean isScroll;

    public DontScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DontScrollViewPager(Context context) {
        super(context);
    }

    public void setScroll(boolean isScroll) {
        this.isScroll = isScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false without consuming lets the events go to other views.
        return isScroll ? super.onTouchEvent(motionEvent) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isScroll ? super.onInterceptTouchEvent(ev) : false;
    }
}
