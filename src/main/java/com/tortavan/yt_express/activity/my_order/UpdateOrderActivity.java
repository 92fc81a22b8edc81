/*
 * Edits an existing order's sender, receiver and remark fields and returns the edited values to
 * the launching screen. startActivity packs the order's fields into the intent, and onCreate fills
 * the inputs from those extras. For order type 2 the receiver-name input edits receiveRemark
 * instead of receiverName. Confirm posts the form to the normal or quick update endpoint, and on
 * success returns the submitted values as result extras and finishes. Two other buttons fetch a
 * manager phone number to open the dialer, or open feedback with the order's id and status.
 */
package com.tortavan.yt_express.activity.my_order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.my.HelpAnFeedbackActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

public class UpdateOrderActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant{
  /**
   * Read once in onCreate. The value 2 switches the receiver input to the receiveRemark key and
   * the "补充信息" label.
   */
  private int expressOrderType;
  private EditText et_sender_name, et_sender_tel, et_receiver_name, et_receiver_mobile, et_remark;
  /**
   * Kept so a repeat tap can cancel the earlier request and onDestroy can release both.
   */
  private Call updateOrderCall, getManagerPhoneByOrderCall;

  /**
   * The screen gets the order only through these extras. It is launched for a result with
   * REQ_ORDER_CODE so the caller receives the edited values, and it is skipped when the calling
   * activity is already destroyed.
   */
  public static void startActivity(Activity activity, Order order) {
    if (!Utils.isDestroyed(activity)) {
      Intent intent = new Intent(activity, UpdateOrderActivity.class);
      intent.putExtra("expressOrderType", order.expressOrderType);
      intent.putExtra("orderId", order.orderId);
      intent.putExtra("orderStatus", order.status);
      intent.putExtra("senderName", order.senderName);
      intent.putExtra("senderMobile", order.senderMobile);
      intent.putExtra("receiverName", order.receiverName);
      intent.putExtra("receiveRemark", order.receiveRemark);
      intent.putExtra("receiverMobile", order.receiverMobile);
      intent.putExtra("remark", order.remark);
      activity.startActivityForResult(intent, REQ_ORDER_CODE);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update_order);
    findCommonToolbar("修改订单").setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    // The field's own initial value, 0, is the default, so a missing extra selects receiverName
    // mode.
    expressOrderType = getIntent().getIntExtra("expressOrderType", expressOrderType);
    Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan, _22);
    Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan_1, _24);
    et_sender_name = Utils.getTextView(UpdateOrderActivity.this, R.id.et_sender_name, _28);
    Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan_2, _24);
    et_sender_tel = Utils.getTextView(UpdateOrderActivity.this, R.id.et_sender_tel, _28);
    Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan_3, _22);
    TextView tv = Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan_4, _24);
    if (tv != null) {
      tv.setText(expressOrderType == 2 ? "补充信息" : "姓名");
    }
    et_receiver_name = Utils.getTextView(UpdateOrderActivity.this, R.id.et_receiver_name, _28);
    Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan_5, _24);
    et_receiver_mobile = (EditText)
        Utils.getTextView(UpdateOrderActivity.this, R.id.et_receiver_mobile, _28);
    Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan_6, _22);
    et_remark = Utils.getTextView(UpdateOrderActivity.this, R.id.et_remark, _28);
    Utils.getTextView(UpdateOrderActivity.this, R.id.fuck_caifan_7, _24);

    Utils.getTextView(UpdateOrderActivity.this, R.id.btn_confirm, _32).setOnClickListener(UpdateOrderActivity.this);
    findViewById(R.id.ib_customer_service).setOnClickListener(UpdateOrderActivity.this);
    findViewById(R.id.ib_feedback).setOnClickListener(UpdateOrderActivity.this);

    Intent intent = getIntent();
    String senderName = intent.getStringExtra("senderName");
    String senderMobile = intent.getStringExtra("senderMobile");
    // The same input edits either receiveRemark or receiverName, matching the key that onClick
    // later sends.
    String receiverName = intent.getStringExtra(expressOrderType == 2 ? "receiveRemark" : "receiverName");
    String receiverMobile = intent.getStringExtra("receiverMobile");
    String remark = intent.getStringExtra("remark");
    // A null extra shows as empty. Otherwise setSelection puts the cursor after the prefilled
    // text.
    if (senderName == null) {
      et_sender_name.setText("");
    } else {
      et_sender_name.setText(senderName);
      et_sender_name.setSelection(senderName.length());
    }
    if (senderMobile == null) {
      et_sender_tel.setText("");
    } else {
      et_sender_tel.setText(senderMobile);
      et_sender_tel.setSelection(senderMobile.length());
    }
    if (receiverName == null) {
      et_receiver_name.setText("");
    } else {
      et_receiver_name.setText(receiverName);
      et_receiver_name.setSelection(receiverName.length());
    }
    if (receiverMobile == null) {
      et_receiver_mobile.setText("");
    } else {
      et_receiver_mobile.setText(receiverMobile);
      et_receiver_mobile.setSelection(receiverMobile.length());
    }
    if (remark == null) {
      et_remark.setText("");
    } else {
      et_remark.setText(remark);
      et_remark.setSelection(remark.length());
    }
  }

  @Override
  protected void onDestroy() {
    // Releases pending requests before the base class destroys the screen, so their callbacks find
    // the activity destroyed.
    HttpUtil.destoryCall(updateOrderCall);
    HttpUtil.destoryCall(getManagerPhoneByOrderCall);
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_confirm:
        // A missing id gives -1, which stops the request before it is built.
        int orderId = getIntent().getIntExtra("orderId", -1);
        if (orderId < 0) {
          showToast("获取不到订单id");
          return;
        }
        final Map<String, String> args = new ArrayMap<>(8);
        args.put("orderId", String.valueOf(orderId));
        args.put("senderName", et_sender_name.getText().toString());
        args.put("senderMobile", et_sender_tel.getText().toString());
        // Uses the same key rule as the prefill, so type 2 sends receiveRemark and any other type
        // sends receiverName.
        args.put(expressOrderType == 2 ? "receiveRemark" : "receiverName", et_receiver_name.getText().toString());
        args.put("receiverMobile", et_receiver_mobile.getText().toString());
        args.put("remark", et_remark.getText().toString());
        HttpUtil.cancelCall(updateOrderCall);
        // Both this value and expressOrderType treat only 2 as the quick type, so a missing extra
        // selects the normal endpoint.
        int type = getIntent().getIntExtra("expressOrderType", 1);

        updateOrderCall = HttpUtil.sendPost(type == 2 ? UrlConstant.updateOrderQuick : UrlConstant.updateOrder, args,
            new HTTPCallback<BaseModel>() {
              @Override
              protected void onError(int code, @NonNull String msg) {
                YLog.e("updateOrder", code + ":" + msg);
                if (destroyed()) {
                  return;
                }
                showToast("网络异常");
              }

              @Override
              protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) {
                  return;
                }
                showToast(msg);
              }

              @Override
              protected void onSuccess(BaseModel o) {
                if (destroyed()) {
                  return;
                }
                showToast("订单更新成功");
                Intent intent = new Intent();
                intent.putExtra("senderName", args.get("senderName"));
                intent.putExtra("senderMobile", args.get("senderMobile"));
                // The result uses the same receiver key that was posted, so the caller can read it
                // back by order type.
                String receiverStr = expressOrderType == 2 ? "receiveRemark" : "receiverName";
                intent.putExtra(receiverStr, args.get(receiverStr));
                intent.putExtra("receiverMobile", args.get("receiverMobile"));
                intent.putExtra("remark", args.get("remark"));
                setResult(RESULT_OK, intent);
                finish();
              }
            });
        break;
      case R.id.ib_customer_service:
        int serviceOrderId = getIntent().getIntExtra("orderId", -1);
        if (serviceOrderId < 0) {
          showToast("获取不到订单id");
          return;
        }
        Map<String, String> params = new ArrayMap<>(2);
        params.put("orderId", String.valueOf(serviceOrderId));
        HttpUtil.cancelCall(getManagerPhoneByOrderCall);
        // Asks for the phone number of the order's manager.
        getManagerPhoneByOrderCall = HttpUtil.sendGet(UrlConstant.getManagerPhoneByOrder, params,
            new HTTPCallback<BaseModel<String>>() {
              @Override
              protected void onError(int code, @NonNull String msg) {
                YLog.e("getManagerPhoneByOrder", code + ":" + msg);
                if (destroyed()) {
                  return;
                }
                showToast("网络异常");
              }

              @Override
              protected void onFailure(int code, @NonNull String msg) {
                if (destroyed()) {
                  return;
                }
                showToast(msg);
              }

              @Override
              protected void onSuccess(BaseModel<String> stringBaseModel) {
                if (destroyed()) {
                  return;
                }
                // A null number shows a message. Otherwise ACTION_DIAL opens the dialer with the
                // number filled in and places no call.
                if (stringBaseModel.object == null) {
                  showToast("获取不到客服电话");
                } else {
                  Intent intent = new Intent(Intent.ACTION_DIAL);
                  intent.setData(Uri.parse("tel:" + stringBaseModel.object));
                  startActivity(intent);
                }
              }
            });
        break;
      case R.id.ib_feedback:
        // Feedback needs both the order id and its status from the launch extras. A missing value
        // (-1) stops it, while any non-negative status, including 0, passes.
        Intent intent = getIntent();
        int feedbackOrderId = intent.getIntExtra("orderId", -1);
        if (feedbackOrderId < 0) {
          showToast("订单id必须大于0");
          return;
        }

        int orderStatus = intent.getIntExtra("orderStatus", -1);
        if (orderStatus < 0) {
          showToast("订单状态必须大于0");
          return;
        }

        HelpAnFeedbackActivity.startActivity(this, orderStatus, feedbackOrderId);
        break;
    }
  }
}
