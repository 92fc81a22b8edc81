/*
 * Shows an order that no courier has taken yet, counts up the time since it was placed, and lets
 * the user pay a price increase by Alipay, account balance or WeChat. Once the order arrives,
 * setData turns its createTime into orderTime and setTime writes an h:m:s label. run() then adds
 * one second to that label every 1000 ms; onResume restarts the count and onPause stops it.
 * payOrder checks the order and the increase, then sends the payment to one of three methods. Each
 * method replaces the shared payCall and picks a quick endpoint when expressOrderType is 2. A
 * successful payment sets RESULT_OK and finishes; onDestroy releases payCall and the WeChat
 * receiver.
 */
package com.tortavan.yt_express.activity.my_order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseOrderDetailActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.OrderViewModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.WXPay;
import com.tortavan.yt_express.utils.YLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * 未接单
 */
public class UnTakeOrderActivity extends BaseOrderDetailActivity implements Runnable {

  /**
   * Holds text in the form "距下单时间：h:m:s". run() reads this text back to compute the next second,
   * so setTime must write the same shape: one full-width colon, then three ASCII-colon numbers.
   */
  private TextView tv_ordered_time;
  /**
   * Epoch millis of order creation. It starts at onCreate time and is replaced once setData parses
   * the order's createTime.
   */
  private long orderTime;

  public static void startActivity(Activity activity, int orderId, int expressOrderType) {
    startActivity(activity, UnTakeOrderActivity.class, orderId, expressOrderType);
  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_un_take_order;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fallback until setData runs. onResume calls setTime right after onCreate, and with orderTime
    // equal to now, diff is 0 and the label reads "0:0:0".
    orderTime = System.currentTimeMillis();

    orderViewModel = new OrderViewModel.OrderHeadView(this, R.mipmap.img_progress02);
    userInfoView = new OrderViewModel.UserInfoView(findViewById(R.id.ll_user_info));
    goodsInfoView = new OrderViewModel.GoodsInfoView(this, null);
    View btn_pay = Utils.getTextView(this, R.id.btn_pay, _32);
    if (btn_pay != null) {
      btn_pay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // This button only requires an increase above zero before handing the click to the
          // activity's own onClick. payOrder then enforces the minPrice lower bound.
          if (orderIncrease <= 0) {
            showToast("请选择加价");
          } else {
            UnTakeOrderActivity.this.onClick(v);
          }
        }
      });
    }

    View ll_plus_price = findViewById(R.id.ll_plus_price);
    ll_plus_price.setOnClickListener(UnTakeOrderActivity.this);
    Utils.getTextView(ll_plus_price, R.id.fuck_caifan, _28);
    tv_ordered_time = Utils.getTextView(ll_plus_price, R.id.tv_ordered_time, _22);

    OrderViewModel.setMarginBottom(scrollview, ll_plus_price);
    orderViewModel.tv_cancel.setOnClickListener(UnTakeOrderActivity.this);
    orderViewModel.tv_modify.setOnClickListener(UnTakeOrderActivity.this);
  }

  @Override
  protected void setData(Order order) {
    super.setData(order);
    // createTime has minute precision, so seconds are counted from the start of that minute. On a
    // ParseException the earlier orderTime and any running tick chain stay as they were.
    try {
      orderTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(order.createTime)
          .getTime();
      // Pending ticks are removed before setTime posts a new one, so one callback chain runs. Two
      // chains would each add a second per tick, and the label would advance twice as fast.
      tv_ordered_time.removeCallbacks(this);
      setTime();
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  private void setTime() {
    // Elapsed seconds split into hours, minutes and seconds without zero padding. For example,
    // diff 3725 gives hour 3725/3600 = 1, minute 125/60 = 2 and second 5, so the label reads
    // "1:2:5".
    long diff = (System.currentTimeMillis() - orderTime) / 1000;
    long hour = diff / 3600;
    long minute = diff % 3600 / 60;
    long second = diff % 60;
    tv_ordered_time.setText("距下单时间：" + hour + ":" + minute + ":" + second);
    // post queues run() at once; from then on run() reschedules itself every 1000 ms.
    tv_ordered_time.post(UnTakeOrderActivity.this);
  }

  /**
   * Advances the label by parsing its own text, not by recomputing from orderTime. Seconds carry
   * into minutes and minutes into hours. For example, "…：0:59:59" becomes second 0, minute 0, hour
   * 1, giving "…：1:0:0". Text that doesn't split into exactly two parts on the full-width colon is
   * written back unchanged and still rescheduled.
   */
  @Override
  public void run() {
    String txt = tv_ordered_time.getText().toString();
    String[] times = txt.split("：");
    if (times.length == 2) {
      String[] times_num = times[1].split(":");
      int second = Integer.parseInt(times_num[2]);
      second++;
      if (second >= 60) {
        second = 0;
        int minute = Integer.parseInt(times_num[1]);
        minute++;
        if (minute >= 60) {
          minute = 0;
          int hour = Integer.parseInt(times_num[0]);
          hour++;
          times_num[0] = String.valueOf(hour);
        }
        times_num[1] = String.valueOf(minute);
      }
      txt = times[0] + "：" + times_num[0] + ":" + times_num[1] + ":" + second;
    }
    tv_ordered_time.setText(txt);
    tv_ordered_time.postDelayed(UnTakeOrderActivity.this, 1000);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Recomputes from orderTime, so time that passed while the screen was paused shows up at once.
    setTime();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the self-posting tick chain while the screen is not in the foreground; onResume starts
    // a fresh one.
    tv_ordered_time.removeCallbacks(UnTakeOrderActivity.this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases any pending payment request and the WeChat receiver so neither outlives the
    // activity.
    HttpUtil.destoryCall(payCall);
    unRegisterFinishReceiver();
  }

  @Override
  protected void cancelOrder() {
    // An order in this state is cancelled through the inherited paid-order cancel path.
    cancelHavePayOrder();
  }

  @Override
  protected void payOrder(int resId) {
    // All three payment methods read mOrder.orderId and mOrder.expressOrderType, so nothing is
    // sent without an order.
    if (mOrder == null) {
      showToast("获取不到订单id");
      return;
    }
    // The minPrice bound applies on every payOrder call, whatever the pay button's own check
    // allowed.
    if (orderIncrease < minPrice) {
      showToast("请选择加价");
      return;
    }
    switch (resId) {
      case R.id.btn_pay_alipay:
        addOrderPriceByAli();
        break;
      case R.id.btn_pay_balance:
        payByBalance();
        break;
      case R.id.btn_pay_wechat:
        subPayOrderByWx();
        break;
      // Ids other than the three payment buttons go to the base class handling.
      default:
        super.payOrder(resId);
        break;
    }
  }

  /**
   * The single payment request the three methods share. Each method cancels the previous one
   * before storing its own.
   */
  private Call payCall;

  /**
   * Posts orderId and the increase as fee, using the quick endpoint for type 2. Every callback
   * checks destroyed() before touching the UI.
   */
  private void payByBalance() {
    Map<String, String> args = new ArrayMap<>(2);
    args.put("orderId", String.valueOf(mOrder.orderId));
    args.put("fee", String.valueOf(orderIncrease));
    HttpUtil.cancelCall(payCall);
    payCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.subPayOrderByBalanceQuick
            : UrlConstant.subPayOrderByBalance, args,
        new HTTPCallback<BaseModel>() {
          @Override
          protected void onSuccess(BaseModel baseModel) {
            if (destroyed()) {
              return;
            }
            showToast("订单支付成功");
            setResult(RESULT_OK);
            finish();
          }

          @Override
          protected void onFailure(int code, @NonNull String msg) {
            if (destroyed()) {
              return;
            }
            showToast(msg);
          }

          @Override
          protected void onError(int code, @NonNull String msg) {
            YLog.e("subPayOrderByBalance", code + ":" + msg);
            if (destroyed()) {
              return;
            }
            showToast("网络异常");
          }
        });
  }

  /**
   * Set only after a WeChat payment has started. It waits for the payment-result broadcast and is
   * cleared by unRegisterFinishReceiver.
   */
  private BroadcastReceiver wxpayOKReceiver;

  /**
   * Unregistering is wrapped in try/catch because it throws for a receiver that isn't registered.
   * Nulling the field in finally makes repeat calls do nothing.
   */
  private void unRegisterFinishReceiver() {
    if (wxpayOKReceiver != null) {
      try {
        unregisterReceiver(wxpayOKReceiver);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        wxpayOKReceiver = null;
      }
    }
  }

  private void subPayOrderByWx() {
    Map<String, String> args = new ArrayMap<>(2);
    args.put("orderId", String.valueOf(mOrder.orderId));
    args.put("fee", String.valueOf(orderIncrease));
    HttpUtil.cancelCall(payCall);
    // Endpoint choice: type 2 uses subPayOrderByWx and any other type uses addOrderPriceByWechat.
    String baseUrl = mOrder.expressOrderType == 2 ? UrlConstant.subPayOrderByWx : UrlConstant.addOrderPriceByWechat;
    WXPay wxPay = new WXPay(baseUrl, new WXPay.OnPayListener() {
      @Override
      public void onPay() {
        if (destroyed()) {
          return;
        }
        // Any earlier receiver is dropped first, so repeated payment attempts don't stack
        // registrations.
        unRegisterFinishReceiver();
        wxpayOKReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // Unregistering inside onReceive makes the receiver one-shot before the activity
            // returns RESULT_OK and finishes.
            unRegisterFinishReceiver();
            UnTakeOrderActivity.this.setResult(RESULT_OK);
            finish();
          }
        };
        registerReceiver(wxpayOKReceiver, new IntentFilter(
            "WX_APP_ID_PLACEHOLDER"));
      }

      @Override
      public void onCancel(String err) {
        if (destroyed()) {
          return;
        }
        showToast(err);
      }
    });
    // WXPay returns the request Call, which is stored so a later payment or onDestroy can cancel
    // or release it.
    payCall = wxPay.payStr(args, UnTakeOrderActivity.this);
  }

  /**
   * The server returns an Alipay order string in result.object, which PayTask.payV2 hands to the
   * Alipay SDK. UI work goes back through runOnUiThread and showToastUI.
   */
  private void addOrderPriceByAli() {
    Map<String, String> args = new ArrayMap<>(2);
    args.put("orderId", String.valueOf(mOrder.orderId));
    args.put("fee", String.valueOf(orderIncrease));
    HttpUtil.cancelCall(payCall);
    payCall = HttpUtil.sendPost(mOrder.expressOrderType == 2 ? UrlConstant.subPayOrderByAliQuick : UrlConstant.addOrderPriceByAli, args,
        new HTTPCallback<BaseModel<String>>(false) {
          @Override
          protected void onSuccess(BaseModel<String> result) {
            if (destroyed()) {
              return;
            }
            PayTask alipay = new PayTask(UnTakeOrderActivity.this);
            // An empty or null result map is treated as failure. A resultStatus of "9000" is the
            // Alipay SDK's success code, and any other status shows the SDK's memo text.
            Map<String, String> resMap = alipay.payV2(result.object, true);
            if (resMap == null || resMap.isEmpty()) {
              showToastUI("支付失败");
            } else if ("9000".equals(resMap.get("resultStatus"))) {
              // Checked again because payV2 waits for the user to finish in Alipay, and the
              // activity may be destroyed in the meantime.
              if (destroyed()) {
                return;
              }
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showToast("订单支付成功");
                  setResult(RESULT_OK);
                  finish();
                }
              });
            } else {
              showToastUI(resMap.get("memo"));
            }
          }

          @Override
          protected void onFailure(int code, @NonNull String msg) {
            if (destroyed()) {
              return;
            }
            showToastUI(msg);
          }

          @Override
          protected void onError(int code, @NonNull String msg) {
            YLog.e("subPayOrderByBalance", code + ":" + msg);
            if (destroyed()) {
              return;
            }
            showToastUI("网络异常");
          }
        });
  }
}
