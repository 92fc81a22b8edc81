/*
 * Detail screen for a delivered order, where the user can rate the courier or delete the order.
 * onCreate wires one listener into the head view: a click on tv_modify toggles a RateDialog, and
 * any other click it receives asks for delete confirmation and then runs deleteOrder. setData
 * passes each order to the contact-courier bar as well as to the base views. A finished rating and
 * a successful delete both set RESULT_OK and finish. The one delete request is cancelled before a
 * new one is sent and handed to HttpUtil.destoryCall in onDestroy.
 */
package com.tortavan.yt_express.activity.my_order;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseOrderDetailActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.OrderViewModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.RateDialog;

import java.util.Map;

import okhttp3.Call;

public class DeliveredOrderActivity extends BaseOrderDetailActivity {
    /**
     * Created on the first rating click and then reused, so later clicks toggle this same dialog.
     */
    private RateDialog evaluateDialog;
    private OrderViewModel.ContactCourierView contactCourierView;

    public static void startActivity(Activity activity, int orderId, int expressOrderType) {
        startActivity(activity, DeliveredOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_taking_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress04)
                .setDelivered(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // setDelivered sends every clickable head view to this one listener; only
                        // tv_modify means rate, and every other view leads to the delete
                        // confirmation.
                        if (view == orderViewModel.tv_modify) {
                            // The dialog is built from mOrder, so while no order has been set the
                            // user only gets a toast.
                            if (mOrder == null) {
                                showToast("获取不到闪递员id和订单号");
                            } else {
                                if (evaluateDialog == null)
                                    evaluateDialog = new RateDialog(DeliveredOrderActivity.this, mOrder, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.cancel();
                                            showToast("评价成功");
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                // A second click while the dialog is open closes it, so another
                                // show is never stacked on top.
                                if (evaluateDialog.isShowing()) {
                                    evaluateDialog.cancel();
                                } else {
                                    evaluateDialog.show();
                                }
                            }
                        } else {
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Both buttons share this listener: only the positive one
                                    // deletes, and either way the dialog is dismissed. Because of
                                    // setCancelable(false) below, the buttons are the only way to
                                    // leave it.
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        deleteOrder();
                                    }
                                    dialogInterface.cancel();
                                }
                            };
                            new AlertDialog.Builder(DeliveredOrderActivity.this)
                                    .setTitle("删除")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setMessage("确认删除该订单吗？")
                                    .setNegativeButton("取消", onClickListener)
                                    .setPositiveButton("确认", onClickListener)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
        View ll_call_button = findViewById(R.id.ll_call_button);
        contactCourierView = new OrderViewModel.ContactCourierView(ll_call_button,this);
        OrderViewModel.setMarginBottom(scrollview, ll_call_button);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
    }

    @Override
    protected void setData(Order order) {
        // The base views get the order first, then the contact bar, which exists only in this
        // screen's layout.
        super.setData(order);
        contactCourierView.setData(order);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the pending delete call to HttpUtil.destoryCall on exit; the callbacks below still
        // check destroyed() before touching the UI.
        HttpUtil.destoryCall(deleteOrderCall);
    }

    private Call deleteOrderCall;

    /**
     * Posts the order id to the delete endpoint. expressOrderType 2 selects deleteOrderQuick and
     * any other value selects deleteOrder; with no order loaded, only a toast is shown.
     */
    private void deleteOrder() {
        if (mOrder == null) {
            showToast("还没有获取到订单id");
            return;
        }
        Map<String, String> params = new ArrayMap<>(2);
        params.put("orderId", String.valueOf(mOrder.orderId));
        // Any earlier delete call is cancelled before the field is overwritten, so a repeated
        // confirmation does not leave an older request attached.
        HttpUtil.cancelCall(deleteOrderCall);
        deleteOrderCall = HttpUtil.sendPost(
                mOrder.expressOrderType == 2 ? UrlConstant.deleteOrderQuick : UrlConstant.deleteOrder, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onError(int e, @NonNull String errorInfo) {
                        YLog.e("deleteOrder", e + ":" + errorInfo);
                        if (!destroyed())
                            showToast("网络错误");
                    }

                    @Override
                    protected void onFailure(int e, @NonNull String errorInfo) {
                        if (!destroyed())
                            showToast(errorInfo);
                    }

                    @Override
                    protected void onSuccess(BaseModel response) {
                        // Every callback skips UI work once the activity is destroyed, because the
                        // response can arrive after the user has left.
                        if (!destroyed()) {
                            showToast("订单删除成功");
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
    }
}
