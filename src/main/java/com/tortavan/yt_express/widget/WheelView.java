/*
 * A vertical picker that draws a list of strings with the chosen row centred between two divider
 * lines, all driven by one pixel scroll position. Dragging changes scrollPos directly. On release
 * it either flings with the OverScroller or snaps to the nearest row, and computeScroll copies the
 * scroller's position back into scrollPos on each frame. Dragging, flinging, snapping and
 * setSeletion all pass through updateSelected, which rounds scrollPos to a row and calls the
 * listener only when that row changes. setItems resets to the first row without calling the
 * listener.
 */
package com.tortavan.yt_express.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直滚动的一列文字，中间一行为选中项。
 * 选中项变化时回调 {@link OnWheelViewListener#onSelected(int, String)}。
 */
public class WheelView extends View {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final List<String> items = new ArrayList<>();
    /**
     * With one row above and one below the chosen row, onMeasure makes the view three rows tall.
     */
    private static final int offset = 1;// 选中项上下各显示的行数
    private int selectedIndex;
    private OnWheelViewListener onWheelViewListener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    /**
     * Rows are 2.5 times the text size. For example, 16 sp at density 2 gives 32 px text and 80 px
     * rows.
     */
    private final int itemHeight;

    // 滚动位置（像素）：第 i 项正好在中间时为 i * itemHeight
    private int scrollPos;
    private final OverScroller scroller;
    /**
     * Obtained on the first handled touch and recycled on up or cancel.
     */
    private VelocityTracker velocityTracker;
    private float lastY;
    /**
     * True while a finger is down, so computeScroll does not snap under the finger.
     */
    private boolean dragging;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        itemHeight = Math.round(textSize * 2.5f);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.parseColor("#DDDDDD"));
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setItems(List<String> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // Stops any running fling so computeScroll cannot overwrite the reset position. The index
        // is reset without notifying the listener, and requestLayout is needed because the width
        // depends on the longest item.
        scroller.forceFinished(true);
        selectedIndex = 0;
        scrollPos = 0;
        requestLayout();
        invalidate();
    }

    public void setSeletion(int position) {
        if (items.isEmpty()) {
            return;
        }
        // Out-of-range positions are clamped. For example, 10 with five items becomes 4 and -3
        // becomes 0. The jump is immediate, with no animation.
        position = Math.max(0, Math.min(items.size() - 1, position));
        scroller.forceFinished(true);
        scrollPos = position * itemHeight;
        updateSelected();
        invalidate();
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    /**
     * Returns an empty string when there are no items.
     */
    public String getSeletedItem() {
        if (items.isEmpty()) {
            return "";
        }
        return items.get(selectedIndex);
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    private int maxScroll() {
        // The scroll position of the last row, which is 0 for an empty or one-item list.
        return Math.max(0, items.size() - 1) * itemHeight;
    }

    private void updateSelected() {
        if (items.isEmpty()) {
            return;
        }
        // With 80 px rows, a scrollPos of 119 gives 1.49, which rounds to 1, and 120 gives 1.5,
        // which rounds to 2.
        int index = Math.round((float) scrollPos / itemHeight);
        // The clamp matters because dragging can overshoot by half a row. With five 80 px rows,
        // 360 gives 4.5, which rounds to 5 and is clamped to 4.
        index = Math.max(0, Math.min(items.size() - 1, index));
        if (index != selectedIndex) {
            selectedIndex = index;
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the longest text plus one row height, so the text has some margin on each
        // side.
        int desiredHeight = itemHeight * (offset * 2 + 1) + getPaddingTop() + getPaddingBottom();
        float maxText = 0;
        for (String item : items) {
            maxText = Math.max(maxText, textPaint.measureText(item));
        }
        int desiredWidth = (int) Math.ceil(maxText) + itemHeight + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int top = getPaddingTop();
        int contentHeight = getHeight() - top - getPaddingBottom();
        // The middle of the content area, where the chosen row's centre lies.
        float centerY = top + contentHeight / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float half = itemHeight / 2f;
        // The two dividers sit half a row above and below the centre and frame the chosen row.
        canvas.drawLine(getPaddingLeft(), centerY - half, getWidth() - getPaddingRight(), centerY - half, linePaint);
        canvas.drawLine(getPaddingLeft(), centerY + half, getWidth() - getPaddingRight(), centerY + half, linePaint);

        canvas.save();
        canvas.clipRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + contentHeight);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The ascent is negative, so this lowers the baseline enough to centre the glyphs on
        // itemCenter.
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < items.size(); i++) {
            // Item i reaches centerY exactly when scrollPos equals i * itemHeight.
            float itemCenter = centerY + i * itemHeight - scrollPos;
            // Skips rows lying more than a row outside the content; the clip trims rows that are
            // only partly visible.
            if (itemCenter < top - itemHeight || itemCenter > top + contentHeight + itemHeight) {
                continue;
            }
            float distance = Math.abs(itemCenter - centerY) / itemHeight;
            // A row within half a row of the centre is highlighted and drawn 1.1 times larger.
            if (distance < 0.5f) {
                textPaint.setColor(Color.parseColor("#2870FF"));
                textPaint.setTextSize(textSize * 1.1f);
            } else {
                textPaint.setColor(Color.parseColor("#A1A1A1"));
                textPaint.setTextSize(textSize);
            }
            canvas.drawText(items.get(i), centerX, itemCenter + baselineShift, textPaint);
        }
        // Restores the base size, because onMeasure measures text with this same paint.
        textPaint.setTextSize(textSize);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view is disabled or empty, the plain View handling applies.
        if (!isEnabled() || items.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                dragging = true;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                // Moving the finger up gives a positive dy, which raises scrollPos and brings
                // later items into view.
                int dy = Math.round(lastY - y);
                lastY = y;
                // Allows half a row of overscroll at each end; the snap on release pulls it back.
                scrollPos = Math.max(-itemHeight / 2, Math.min(maxScroll() + itemHeight / 2, scrollPos + dy));
                updateSelected();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                // Velocity in pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Only a real UP faster than the minimum fling velocity flings; a cancel or a slow
                // release snaps instead. The velocity is negated because a downward finger should
                // lower scrollPos, and the fling is bounded to 0..maxScroll().
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling(0, scrollPos, 0, -velocity, 0, 0, 0, maxScroll());
                    postInvalidateOnAnimation();
                } else {
                    snapToNearest();
                }
                return true;
            }
        }
        return true;
    }

    private void snapToNearest() {
        // Targets the nearest row, clamped to the list. For example, a scrollPos of -30 snaps to 0
        // by scrolling +30 over 200 ms.
        int target = Math.max(0, Math.min(items.size() - 1, Math.round((float) scrollPos / itemHeight))) * itemHeight;
        if (target != scrollPos) {
            scroller.startScroll(0, scrollPos, 0, target - scrollPos, 200);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        // A fling seldom stops on a row boundary, so the snap runs once it ends. When the snap's
        // own scroll finishes, target equals scrollPos and the chain stops. Invalidating again
        // keeps frames coming while the scroller runs.
        if (scroller.computeScrollOffset()) {
            scrollPos = scroller.getCurrY();
            updateSelected();
            if (scroller.isFinished()) {
                if (!dragging) {
                    snapToNearest();
                }
            }
            postInvalidateOnAnimation();
        }
    }
}
