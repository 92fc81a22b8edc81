/*
 * Subclasses implement only onLoadMore; one flag, reachedEnd, ties the calls together: it is set
 * when a load fires and cleared on any scroll event while more content lies below, so reaching the
 * end again re-arms the callback.
 */
package com.tortavan.yt_express.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * 上拉加载：列表向下滚动到底（不能再向下滚）时回调一次 {@link #onLoadMore(RecyclerView)}；
 * 离开底部后再次滚到底才会再回调。
 */
public abstract class OnRecycleScrollListener extends RecyclerView.OnScrollListener {
    private boolean reachedEnd;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (recyclerView.canScrollVertically(1)) {
            reachedEnd = false;
            return;
        }
        // dy > 0 lets only a real downward move trigger a load, so a list too short to scroll,
        // whose layout passes report onScrolled with dy 0, never loads on its own.
        if (dy > 0 && !reachedEnd) {
            reachedEnd = true;
            onLoadMore(recyclerView);
        }
    }

    protected abstract void onLoadMore(RecyclerView recyclerView);
}
