package com.tortavan.yt_express.widget.photoview;

import android.view.View;

/**
 * 单击 {@link PhotoView} 时回调，x、y 为点击处在该 View 中的坐标。
 */
public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);
}
