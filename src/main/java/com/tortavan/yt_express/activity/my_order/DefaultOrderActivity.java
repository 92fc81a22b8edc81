/*
 * Order detail screen in its default state: it reuses the evaluated-order layout, fills the
 * base-class head and goods views, offers customer service and hides the feedback button.
 */
package com.tortavan.yt_express.activity.my_order;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseOrderDetailActivity;
import com.tortavan.yt_express.model.OrderViewModel;

public class DefaultOrderActivity extends BaseOrderDetailActivity {
    public static void startActivity(Activity activity, int orderId, int expressOrderType) {
        startActivity(activity, DefaultOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_evaluated_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both views are built after super.onCreate, which must already have set the layout for
        // the findViewById calls here to find their targets.
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress04)
                .setDefault();
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setVisibility(View.GONE);
    }
}
