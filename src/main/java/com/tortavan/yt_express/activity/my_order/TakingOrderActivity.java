/*
 * Shows the detail screen for an order that is waiting to be picked up. onCreate builds a header
 * with the second progress image, a goods view with no click handler and a courier-contact bar. It
 * sends customer service, feedback, cancel and modify clicks to this activity. Cancelling uses the
 * paid-order path, and setData fills the base views before the courier bar.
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

public class TakingOrderActivity extends BaseOrderDetailActivity {

    private OrderViewModel.ContactCourierView contactCourierView;

    public static void startActivity(Activity activity, int id, int type){
        startActivity(activity, TakingOrderActivity.class, id, type);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_taking_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress02);
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
        View llCallButton = findViewById(R.id.ll_call_button);
        contactCourierView = new OrderViewModel.ContactCourierView(llCallButton, this);
        OrderViewModel.setMarginBottom(scrollview, llCallButton);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
        // tv_cancel and tv_modify are read from orderViewModel, so these listeners can only be set
        // after the header view is assigned a few lines above.
        orderViewModel.tv_cancel.setOnClickListener(this);
        orderViewModel.tv_modify.setOnClickListener(this);
    }

    @Override
    protected void cancelOrder(){
        cancelHavePayOrder();
    }

    @Override
    protected void setData(Order order){
        super.setData(order);
        contactCourierView.setData(order);
    }
}
