/*
 * Shows the VIP privilege screen; tapping the call-service text looks up the local manager's phone
 * number for the region passed in the launch intent and opens the dialer with it. startActivity
 * stores the province, city and district names as extras, and the click handler reads them at tap
 * time for a GET request. The call is kept so a repeated tap and onDestroy can cancel it.
 */
package com.tortavan.yt_express.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.LinearLayout;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * VIP特权
 *
 */
public class PrivilegeActivity extends BaseActivity {


    /**
     * Pending phone lookup; each tap cancels the previous one before replacing it.
     */
    private Call getLocalManagerPhoneCall;

    /**
     * String.valueOf turns a null name into the text "null", so the three extras are never null.
     */
    public static void startActivity(Activity activity, String provinceName, String cityName, String districtName) {
        Intent intent = new Intent(activity, PrivilegeActivity.class);
        intent.putExtra("provinceName", String.valueOf(provinceName));
        intent.putExtra("cityName", String.valueOf(cityName));
        intent.putExtra("districtName", String.valueOf(districtName));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privilege);
        findCommonToolbar("VIP特权").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View fuck_caifan = findViewById(R.id.fuck_caifan);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fuck_caifan.getLayoutParams();
        lp.topMargin = Utils.pixel(110);
        fuck_caifan.requestLayout();

        Utils.getTextView(this, R.id.tv_call_service, DpOrSpConstant._24).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new ArrayMap<>(4);
                Intent intent = getIntent();
                params.put("provinceName", intent.getStringExtra("provinceName"));
                params.put("cityName", intent.getStringExtra("cityName"));
                params.put("districtName", intent.getStringExtra("districtName"));
                HttpUtil.cancelCall(getLocalManagerPhoneCall);
                getLocalManagerPhoneCall = HttpUtil.sendGet(UrlConstant.getLocalManagerPhone, params, new HTTPCallback<BaseModel<String>>() {

                    @Override
                    protected void onSuccess(BaseModel<String> response) {
                        if (!destroyed()) {
                            // A null number only shows a toast. ACTION_DIAL just fills in the
                            // dialer, so the user still places the call themselves.
                            if (response.object == null) {
                                showToast("获取不到客服电话");
                            } else {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + response.object));
                                startActivity(intent);
                            }
                        }
                    }

                    @Override
                    protected void onFailure(int code, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast(msg);
                        }
                    }

                    @Override
                    protected void onError(int error, @NonNull String msg) {
                        YLog.e("getLocalManagerPhone", error + ":" + msg);
                        if (!destroyed()) {
                            showToast("网络异常");
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup when the screen closes; the callbacks also check destroyed() before
        // touching the UI.
        HttpUtil.destoryCall(getLocalManagerPhoneCall);
        super.onDestroy();
    }
}
