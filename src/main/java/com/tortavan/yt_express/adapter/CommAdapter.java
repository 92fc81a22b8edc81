/*
 * Backs a RecyclerView whose rows come from a list of T held in `data`, plus one footer row always
 * placed after the last item. Subclasses supply the item holder through the one-argument
 * onCreateViewHolder and bind rows themselves. The footer holder is built once and kept in
 * mFooter. setState drives its spinner and text, so a caller loads items with addItems or
 * clearData and then reports the paging state through setState.
 */
package com.tortavan.yt_express.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortavan.yt_express.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CommAdapter<T> extends RecyclerView.Adapter {

    /**
     * Codes for setState: LOADING shows and runs the spinner; NOMORE, ERRO and LOADMORE stop and
     * hide it but keep the text; HIDE hides both.
     */
    public static final int LOADING = 0;
    public static final int NOMORE = 1;
    public static final int ERRO = 2;
    public static final int LOADMORE = 3;
    public static final int HIDE = 4;

    /**
     * Item rows are indexed 0..size-1 in this list, and the footer takes index data.size().
     */
    protected final List<T> data;
    private Footer mFooter;

    public CommAdapter() {
        data = new ArrayList<>();
    }

    public void addItems(List<T> items) {
        if (items != null)
            data.addAll(items);
    }

    public void clearData() {
        data.clear();
    }

    /**
     * Until RecyclerView has asked for a type-1 holder, mFooter is null and the call is dropped;
     * the state is not stored for later.
     */
    public void setState(int state) {
        if (mFooter != null) mFooter.setState(state);
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still has a count of 1, with the footer at
        // position 0.
        return data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 items, positions 0 to 2 are type 0 (items) and position 3 is type 1 (footer).
        return position < data.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            // Only one footer holder is ever inflated and it is handed back on every type-1
            // request, so setState always has a single target.
            if (mFooter == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recycleview_foot, parent, false);
                mFooter = new Footer(view);
            }
            holder = mFooter;
        } else
            holder = onCreateViewHolder(parent);
        return holder;
    }

    protected abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    private static class Footer extends RecyclerView.ViewHolder {

        private ImageView iv;
        private AnimationDrawable ad;
        private TextView tv;

        private Footer(View itemView) {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.iv_normal_refresh_header_chrysanthemum);
            // The cast needs the layout's image drawable to be an AnimationDrawable, or the
            // constructor throws.
            ad = (AnimationDrawable) iv.getDrawable();
            tv = (TextView) itemView.findViewById(R.id.tv_normal_refresh_header_status);
        }

        private void setState(int state) {
            switch (state) {
                case LOADING:
                    iv.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    if (!ad.isRunning()) ad.start();
                    tv.setText("加载中...");
                    break;
                case NOMORE:
                    tv.setVisibility(View.VISIBLE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    tv.setText("没有更多了");
                    break;
                case ERRO:
                    tv.setVisibility(View.VISIBLE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    tv.setText("网络错误");
                    break;
                case LOADMORE:
                    tv.setVisibility(View.VISIBLE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    tv.setText("上拉加载更多");
                    break;
                case HIDE:
                    tv.setVisibility(View.GONE);
                    if (ad.isRunning()) ad.stop();
                    iv.setVisibility(View.GONE);
                    break;
                // Unknown codes only reset the text and leave the visibility and animation as they
                // were.
                default:
                    tv.setText("上拉加载更多");
                    break;
            }
        }
    }
}
