/*
 * Shows one web page (the registration agreement, an ad's link) under the shared toolbar. The
 * starter passes the address and the title; links inside the page open in the same WebView, and
 * back steps through the page history before it closes the screen.
 */
package com.tortavan.yt_express.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.utils.Utils;

public class WebActivity extends BaseActivity {

    private WebView web_view;

    public static void startActivity(Activity activity, String url, String title) {
        if (!Utils.isDestroyed(activity)) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        findCommonToolbar(intent.getStringExtra("title")).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        web_view = findView(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new WebViewClient());
        String url = intent.getStringExtra("url");
        if (url != null) {
            web_view.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (web_view != null && web_view.canGoBack()) {
            web_view.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (web_view != null) {
            web_view.destroy();
        }
        super.onDestroy();
    }
}
