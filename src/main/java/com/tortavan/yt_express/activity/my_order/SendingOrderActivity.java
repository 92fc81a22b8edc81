/*
 * Shows the detail screen for an order at the sending stage on top of the shared order-detail
 * flow. onCreate builds a header with the third progress image in sending state, a goods view with
 * no click handler and a courier-contact bar. Each later setData call refreshes the base views and
 * then that bar.
 */
package com.tortavan.yt_express.activity.my_order;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseOrderDetailActivity;
import com.tortavan.yt_express.model.OrderViewModel;
import com.tortavan.yt_express.model.bean.Order;

public class SendingOrderActivity extends BaseOrderDetailActivity{

    private OrderViewModel.ContactCourierView contactCourierView;

    public static void startActivity(Activity activity, int id, int type){
        startActivity(activity, SendingOrderActivity.class, id, type);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_taking_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as TakingOrderActivity, so only this image and setSending mark the
        // stage; no cancel or modify listeners are wired here.
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress03).setSending(this);
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
        View llCallButton = findViewById(R.id.ll_call_button);
        contactCourierView = new OrderViewModel.ContactCourierView(llCallButton, this);
        OrderViewModel.setMarginBottom(scrollview, llCallButton);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
    }

    @Override
    protected void setData(Order order){
        // Base views are filled first, then the courier bar gets the same order object.
        super.setData(order);
        contactCourierView.setData(order);
    }
}
