/*
 * Shows the coupon explanation page, with a toolbar back button and a phone entry that opens the
 * dialer when tapped.
 */
package com.tortavan.yt_express.activity.my.coupon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;

public class CouponIllustrateActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illustrate_coupon);

        Toolbar toolbar = findCommonToolbar("优惠券");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.tv_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills the number into the dialer and needs no call permission;
                // the user still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                String tel = "tel:555-0100";
                intent.setData(Uri.parse(tel));
                startActivity(intent);
            }
        });
    }
}
