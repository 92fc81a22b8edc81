/*
 * Builds a centred header row in code, holding a small indeterminate spinner and a status label
 * and at least 60 dp tall. Its package-private methods change the spinner's visibility and the
 * label for each pull-to-refresh stage. The constructor does not attach the row; RefreshLayout
 * takes it through getHeaderView.
 */
package com.tortavan.yt_express.widget.pull2refresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新的头部：一个转圈的进度条加一行状态文字（下拉刷新 / 释放立即刷新 / 正在刷新...）。
 * {@link RefreshLayout} 在拉动和刷新的各个阶段调用它切换显示。
 */
public class NormalSelfHeaderViewManager {

    private final LinearLayout headerView;
    private final ProgressBar progressBar;
    private final TextView statusView;

    /**
     * @param refreshLayout the layout this header is made for; the caller hands the manager to it
     *                      with {@link RefreshLayout#setSelfHeaderViewManager}.
     */
    public NormalSelfHeaderViewManager(Context context, RefreshLayout refreshLayout) {
        float density = context.getResources().getDisplayMetrics().density;
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.HORIZONTAL);
        headerView.setGravity(Gravity.CENTER);
        // RefreshLayout uses the header's measured height as the pull threshold, so this minimum
        // sets how far a pull must go.
        headerView.setMinimumHeight(Math.round(60 * density));

        // A small spinner sized 20 dp, with an 8 dp gap before the label.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                Math.round(20 * density), Math.round(20 * density));
        progressParams.rightMargin = Math.round(8 * density);
        headerView.addView(progressBar, progressParams);

        statusView = new TextView(context);
        statusView.setTextColor(Color.parseColor("#666666"));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerView.addView(statusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The header shows idle text before the first pull.
        changeToIdle();
    }

    View getHeaderView() {
        return headerView;
    }

    void changeToIdle() {
        // GONE rather than INVISIBLE takes the spinner out of the layout, so the label centres on
        // its own.
        progressBar.setVisibility(View.GONE);
        statusView.setText("下拉刷新");
    }

    void changeToPullDown() {
        // Looks the same as idle.
        progressBar.setVisibility(View.GONE);
        statusView.setText("下拉刷新");
    }

    void changeToReleaseRefresh() {
        progressBar.setVisibility(View.GONE);
        statusView.setText("释放立即刷新");
    }

    void changeToRefreshing() {
        // Only the refreshing stage shows the spinner.
        progressBar.setVisibility(View.VISIBLE);
        statusView.setText("正在刷新...");
    }
}
