/*
 * Detail screen for an order that already has an evaluation: it shows the stored rating in the
 * retract view and lets the user delete the order after confirming. Every click from the head
 * view's listener opens the delete confirmation, whose positive button calls deleteOrder, and a
 * successful delete returns RESULT_OK and finishes. setRetractView copies the courier name and the
 * evaluation record from mOrder into the evaluate view. The delete request is cancelled before
 * each resend and handed to HttpUtil.destoryCall on exit.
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
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class EvaluatedOrderActivity extends BaseOrderDetailActivity {

    public static void startActivity(Activity activity, int orderId, int expressOrderType) {
        startActivity(activity, EvaluatedOrderActivity.class, orderId, expressOrderType);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_evaluated_order;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress04)
                .setEvaluated(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every click from setEvaluated leads here, so there is no view check.
                        // Only the positive button deletes, and the non-cancelable dialog can only
                        // be left through its buttons.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    deleteOrder();
                                }
                                dialogInterface.cancel();
                            }
                        };
                        new AlertDialog.Builder(EvaluatedOrderActivity.this)
                                .setTitle("删除")
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage("确认删除该订单吗？")
                                .setNegativeButton("取消", onClickListener)
                                .setPositiveButton("确认", onClickListener)
                                .setCancelable(false)
                                .show();

                    }
                });
        goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
        findViewById(R.id.ib_customer_service).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
    }

    @Override
    protected void setRetractView() {
        // Does nothing until both the order and the retract view exist. With no evaluationRecord,
        // only the order data and the courier name are filled and the content, labels and stars
        // are left untouched.
        if (mOrder != null && retractView != null) {
            retractView.setData(mOrder);
            retractView.mEvaluateView.setCourierName(mOrder.deliverUserName);
            if (mOrder.evaluationRecord != null) {
                retractView.mEvaluateView.setEvaluateContent(mOrder.evaluationRecord.content);
                retractView.mEvaluateView.setLabels(mOrder.evaluationRecord.labels);
                retractView.mEvaluateView.setStarRate(mOrder.evaluationRecord.score);
            }
        }
    }

    private Call deleteOrderCall;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the pending delete call to HttpUtil.destoryCall when the screen goes away.
        HttpUtil.destoryCall(deleteOrderCall);
    }

    /**
     * Sends orderId to deleteOrderQuick when expressOrderType is 2 and to deleteOrder otherwise;
     * if no order is loaded yet, a toast replaces the request.
     */
    private void deleteOrder() {
        if (mOrder == null) {
            showToast("还没有获取到订单id");
            return;
        }
        Map<String, String> params = new ArrayMap<>(2);
        params.put("orderId", String.valueOf(mOrder.orderId));
        // Cancels any earlier delete call before the field is overwritten.
        HttpUtil.cancelCall(deleteOrderCall);
        deleteOrderCall = HttpUtil.sendPost(
                mOrder.expressOrderType == 2 ? UrlConstant.deleteOrderQuick : UrlConstant.deleteOrder, params, new HTTPCallback<BaseModel>() {
                    @Override
                    protected void onError(int e, @NonNull String errorInfo) {
                        // Network errors are logged with their code and shown as a fixed message,
                        // server failures show errorInfo, and every branch skips UI once
                        // destroyed() is true.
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
                        if (!destroyed()) {
                            showToast("订单删除成功");
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
    }

}
