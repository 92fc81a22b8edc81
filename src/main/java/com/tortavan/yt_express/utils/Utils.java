package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.tortavan.yt_express.model.DpOrSpConstant;

/**
 * 界面常用方法：按设计稿尺寸取 TextView 并设字号、设计稿像素换算、软键盘、界面是否已销毁。
 */
public class Utils {

    /**
     * 在 activity 中找到 id 对应的 TextView（或其子类），把字号设为 sp（单位 SP，取 DpOrSpConstant 的值）。
     *
     * @return 该 TextView，没有此 id 时为 null
     */
    @SuppressWarnings("unchecked")
    public static <T extends TextView> T getTextView(Activity activity, @IdRes int id, float sp) {
        return (T) setSize(activity.findViewById(id), sp);
    }

    /**
     * 在 parent 之下（含 parent 自身）找到 id 对应的 TextView（或其子类），把字号设为 sp（单位 SP）。
     *
     * @return 该 TextView，没有此 id 时为 null
     */
    @SuppressWarnings("unchecked")
    public static <T extends TextView> T getTextView(View parent, @IdRes int id, float sp) {
        return (T) setSize(parent.findViewById(id), sp);
    }

    private static TextView setSize(View view, float sp) {
        if (view == null)
            return null;
        TextView textView = (TextView) view;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return textView;
    }

    /**
     * 设计稿像素（750*1334、4.7 英寸为基准，见 DpOrSpConstant）换算为本机像素，与字号的换算一致。
     */
    public static int pixel(float designPx) {
        return Math.round(designPx * DpOrSpConstant.densityDpi / DpOrSpConstant.ppi);
    }

    /**
     * activity 为 null、正在结束或已销毁时为 true
     */
    public static boolean isDestroyed(@Nullable Activity activity) {
        if (activity == null || activity.isFinishing())
            return true;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    /**
     * 收起 view 所在窗口的软键盘
     */
    public static void hideSoftInput(View view) {
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 收起 activity 的软键盘（当前焦点所在，没有焦点时按窗口）
     */
    public static void hideSoftInput(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        hideSoftInput(view != null ? view : activity.getWindow().getDecorView());
    }

    /**
     * 让 view 获得焦点并弹出软键盘；在 view 所在窗口（如刚显示的对话框）就绪后再弹出。
     */
    public static void showSoftInput(final View view) {
        if (view == null)
            return;
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
