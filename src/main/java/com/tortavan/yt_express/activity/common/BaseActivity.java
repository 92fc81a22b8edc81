/*
 * Base class for the app's activities. Each creation initializes the push SDK with its service
 * classes, and resume and pause are reported to analytics. A destroyed flag and one reused Toast
 * let subclasses show messages and check whether asynchronous results still have a live screen. It
 * also finds the shared toolbar and installs it as the action bar with an up button and a custom
 * title view.
 */
package com.tortavan.yt_express.activity.common;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.push.DemoIntentService;
import com.tortavan.yt_express.push.PushService;
import com.tortavan.yt_express.utils.Utils;

public class BaseActivity extends AppCompatActivity {

    private Toast mToast;
    /**
     * Own flag for platforms before API 17, where Activity.isDestroyed does not exist; reset in
     * onCreate and set in onDestroy.
     */
    private boolean isDestroyed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;

        //推送相关
        PushManager.getInstance().initialize(getApplicationContext(), PushService.class);
        //注册
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so anything checking destroyed during teardown already sees
        // true.
        isDestroyed = true;
        super.onDestroy();
    }

    public boolean destroyed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed;
        }
        return isDestroyed();
    }

    protected <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    protected void showToast(String msg) {
        if (msg != null) {
            // One Toast is reused, so a new message replaces the current text instead of queueing;
            // none is created after destruction, but an existing one is still shown.
            if (mToast == null) {
                if (!destroyed()) {
                    mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                } else {
                    return;
                }
            } else {
                mToast.setText(msg);
            }
            mToast.show();
        }
    }

    /**
     * Posts to the UI thread so background callers can use it; the destroyed check runs at call
     * time, not when the runnable executes.
     */
    protected void showToastUI(final String msg) {
        if (!destroyed() && msg != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    } else {
                        mToast.setText(msg);
                    }
                    mToast.show();
                }
            });
        }
    }

    protected Toolbar findCommonToolbar(String title) {
        View view = findViewById(R.id.toolbar);
        Toolbar toolbar = null;
        if (view instanceof Toolbar) {
            toolbar = (Toolbar) view;

            setSupportActionBar(toolbar);
            // The toolbar height is forced to Utils.pixel(89) whatever the layout declares.
            toolbar.getLayoutParams().height = Utils.pixel(89);
            toolbar.requestLayout();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The default title is hidden, and the text goes into the tv_title view sized with
                // DpOrSpConstant._32.
                actionBar.setDisplayShowTitleEnabled(false);
            }

            if (title != null) {
                TextView tv = Utils.getTextView(toolbar, R.id.tv_title, DpOrSpConstant._32);
                if (tv != null) {
                    tv.setText(title);
                }
            }
        }
        // Returns null when the layout has no Toolbar with id toolbar, so callers that chain a
        // call on the result need a layout that contains one.
        return toolbar;
    }
}
