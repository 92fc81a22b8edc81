/*
 * A ViewGroup that places a header view above its content children and shifts all of them down
 * together by offset as the user pulls. Interception and onTouchEvent share one rule: a downward
 * move of more than half the touch slop starts a drag, but only while the content cannot scroll up
 * and no refresh is running. During the drag, half the finger travel becomes the offset, and the
 * state switches between pull-down and release-refresh at the header's height. Releasing past that
 * height enters refreshing, holds the header fully shown and calls the listener. endRefreshing, or
 * a release short of the threshold, animates the offset back to zero.
 */
package com.tortavan.yt_express.widget.pull2refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 下拉刷新布局：包着一个内容 View（如 RecyclerView），顶部是头部管理器给的头部 View。
 * 内容在顶部时下拉超过头部高度并松手，回调 {@link OnRefreshingListener#onRefresh()}；
 * {@link #endRefreshing()} 收起头部。
 */
public class RefreshLayout extends ViewGroup {

    public interface OnRefreshingListener {
        void onRefresh();
    }

    /**
     * The pull states, switched by touch handling and reset by endRefreshing.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_DOWN = 1;
    private static final int STATE_RELEASE_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private NormalSelfHeaderViewManager headerViewManager;
    private View headerView;
    private OnRefreshingListener onRefreshingListener;
    private int state = STATE_IDLE;
    private int offset;// 内容向下移动的距离（像素）
    /**
     * The single running offset animation; it is cancelled when another starts or a drag begins.
     */
    private ValueAnimator animator;

    private final int touchSlop;
    /**
     * 60 dp, used until the header has a measured height.
     */
    private final int defaultThreshold;
    private float downY;
    /**
     * The finger Y that maps to an offset of zero.
     */
    private float dragStartY;
    private boolean beingDragged;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultThreshold = Math.round(60 * getResources().getDisplayMetrics().density);
    }

    public void setSelfHeaderViewManager(NormalSelfHeaderViewManager manager) {
        if (headerView != null) {
            // The previous header is removed before the new one is added.
            removeView(headerView);
        }
        headerViewManager = manager;
        headerView = manager == null ? null : manager.getHeaderView();
        if (headerView != null) {
            // addView throws if the child still has a parent, so the header is first detached from
            // any old one.
            if (headerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            // Index 0 keeps the header as the first child, laid out above the content.
            addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Makes the new header's text match the current state.
            if (state == STATE_REFRESHING) {
                headerViewManager.changeToRefreshing();
            } else {
                headerViewManager.changeToIdle();
            }
        }
    }

    public void setOnRefreshingListener(OnRefreshingListener onRefreshingListener) {
        this.onRefreshingListener = onRefreshingListener;
    }

    /** Ends a refresh: the header slides back out of sight. */
    public void endRefreshing() {
        // Nothing needs doing when the view is already idle and collapsed.
        if (beingDragged || (state == STATE_IDLE && offset == 0)) {
            // A pull in progress ends by itself when the finger lifts.
            return;
        }
        state = STATE_IDLE;
        if (headerViewManager != null) {
            headerViewManager.changeToIdle();
        }
        animateOffsetTo(0);
    }

    private int threshold() {
        // For example, a 60 dp header at density 3 measures 180 px. The offset must reach 180,
        // which is 360 px of finger travel.
        if (headerView != null && headerView.getMeasuredHeight() > 0) {
            return headerView.getMeasuredHeight();
        }
        return defaultThreshold;
    }

    private boolean canContentScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Any visible content child that can still scroll toward its top blocks the pull.
            if (child != headerView && child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child == headerView) {
                // Measured with an unspecified height, the header keeps its natural height and
                // adds nothing to this layout's height.
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
        }
        int width = resolveSize(Math.max(maxWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()),
                widthMeasureSpec);
        int height = resolveSize(Math.max(maxHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Content children fill the layout, as match_parent would.
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();
        // A second pass gives each content child an exact size, either the full content area or
        // its first-pass size.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == headerView || child.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width == LayoutParams.MATCH_PARENT
                    ? MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY);
            int childHeightSpec = lp.height == LayoutParams.MATCH_PARENT
                    ? MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // Adding offset keeps the current pull position across a relayout.
        int top = getPaddingTop() + offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int h = child.getMeasuredHeight();
            if (child == headerView) {
                // The header's bottom meets the content's top, so at offset 0 it sits just above
                // the content.
                child.layout(left, top - h, left + child.getMeasuredWidth(), top);
            } else {
                child.layout(left, top, left + child.getMeasuredWidth(), top + h);
            }
        }
    }

    /**
     * Shifts the children by the change alone rather than doing a relayout on every move.
     */
    private void setOffset(int newOffset) {
        int delta = newOffset - offset;
        if (delta == 0) {
            return;
        }
        offset = newOffset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(delta);
        }
        invalidate();
    }

    private void animateOffsetTo(int target) {
        // Cancelling first stops two animators from driving the offset at once.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (offset == target) {
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private boolean canStartPull() {
        return isEnabled() && headerView != null && state != STATE_REFRESHING && !canContentScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward moves count. With a 24 px slop, the drag starts after 12 px.
                // Returning true then takes the rest of the gesture away from the child.
                if (!beingDragged && ev.getY() - downY > touchSlop / 2f && canStartPull()) {
                    startDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                beingDragged = false;
                // Reached when no child used the down. The layout keeps receiving the gesture only
                // if a pull can start.
                return canStartPull();
            case MotionEvent.ACTION_MOVE: {
                if (!beingDragged) {
                    if (ev.getY() - downY > touchSlop / 2f && canStartPull()) {
                        startDrag(ev.getY());
                    } else {
                        // The event is taken while waiting for the move to pass the slop.
                        return true;
                    }
                }
                // Half the finger travel becomes the offset. For example, 300 px below dragStartY
                // gives 150, and a finger above the start gives 0.
                int pull = Math.max(0, Math.round((ev.getY() - dragStartY) / 2f));
                setOffset(pull);
                if (pull >= threshold()) {
                    // The manager is called only when the state changes, not on every move. It is
                    // non-null here because canStartPull requires headerView, which is set only
                    // together with a manager.
                    if (state != STATE_RELEASE_REFRESH) {
                        state = STATE_RELEASE_REFRESH;
                        headerViewManager.changeToReleaseRefresh();
                    }
                } else if (state != STATE_PULL_DOWN) {
                    state = STATE_PULL_DOWN;
                    headerViewManager.changeToPullDown();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    // Only a real UP past the threshold starts a refresh; a cancel collapses the
                    // header.
                    if (state == STATE_RELEASE_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        state = STATE_REFRESHING;
                        headerViewManager.changeToRefreshing();
                        // Parking at the threshold keeps the whole header visible while
                        // refreshing.
                        animateOffsetTo(threshold());
                        if (onRefreshingListener != null) {
                            onRefreshingListener.onRefresh();
                        }
                    } else {
                        state = STATE_IDLE;
                        headerViewManager.changeToIdle();
                        animateOffsetTo(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(float y) {
        beingDragged = true;
        dragStartY = y;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // A header still sliding back keeps its place under the finger.
        dragStartY -= offset * 2;
        if (getParent() != null) {
            // Keeps ancestors from intercepting the rest of this pull.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
