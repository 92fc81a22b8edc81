/*
 * Text button that counts down 60 seconds after a code request. It stays disabled while counting
 * and gets its saved label back at zero or when stopCountdown is called.
 */
package com.tortavan.yt_express.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.TintContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * 获取验证码视图类
 */

public class VerificationCode extends AppCompatTextView {
    /**
     * Decremented before each display, so the first tick shows 59.
     */
    private int mCountdownTimes;//剩余倒计时（秒）
    /**
     * Label to restore: captured from the current text on the first start, or set by
     * stopCountdown.
     */
    private String text;
    /**
     * One task reused across restarts and posted through View.postDelayed once per second.
     */
    private Runnable mCountdownTask;

    public VerificationCode(Context context) {
        this(context, null);
    }

    public VerificationCode(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public VerificationCode(Context context, AttributeSet attrs, int defStyleAttr) {
        super(TintContextWrapper.wrap(context), attrs, defStyleAttr);
    }

    public void startCountdown() {// 开始
        if (TextUtils.isEmpty(text)) {// 记录按钮显示文字
            text = getText().toString();
        }

        if (mCountdownTask == null) {
            mCountdownTask = new Runnable() {
                @Override
                public void run() {// 每秒执行一次
                    mCountdownTimes--;

                    if (mCountdownTimes > 0) {
                        setText("重新发送（" + mCountdownTimes + "）");
                        postDelayed(this, 1000);
                    } else {
                        setEnabled(true);
                        setText("重新发送（0）");
                        removeCallbacks(this);
                        if (TextUtils.isEmpty(text)) {
                            setText("获取验证码");
                        } else {
                            setText(text);
                        }
                    }
                }
            };
        } else {
            // Removing the pending run before reposting keeps a restart from ticking twice per
            // second.
            removeCallbacks(mCountdownTask);
        }

        mCountdownTimes = 60;
        setText("重新发送（60）");
        postDelayed(mCountdownTask, 1000);
        setEnabled(false);
    }

    public void stopCountdown(String text) {// 取消
        mCountdownTimes = 0;

        this.text = text;// 记录按钮显示文字
        if (mCountdownTask != null) {
            // Cleared so the next start builds a fresh task.
            removeCallbacks(mCountdownTask);
            mCountdownTask = null;
        }

        // An empty or null label falls back to the default text.
        String tempText = TextUtils.isEmpty(text) ? "获取验证码" : text;
        setEnabled(true);
        setText(tempText);
    }
}
