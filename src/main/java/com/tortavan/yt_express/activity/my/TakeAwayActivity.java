/*
 * Lists unpaid takeaway orders page by page, lets the user tick orders one by one or per order
 * type, and pays the ticked ones from the account balance, through WXPay or through Alipay. load()
 * fetches pages into the inner Adapter, which regroups the rows and keeps the pay bar's count and
 * total in step with the checkboxes. Tapping the pay button joins the ticked order ids into
 * orderIdStr, and payOrder reads that field later. Balance payment runs preBalancePay, then either
 * the set-password dialog or checkAccountPassword, and only then batchPayTake. Every network
 * callback checks destroyed() before touching views, and onDestroy cancels the dialogs, the
 * receiver and all four calls.
 */
package com.tortavan.yt_express.activity.my;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.activity.my.setting.EditePayPswActivity;
import com.tortavan.yt_express.activity.my_order.UnPayOrderActivity;
import com.tortavan.yt_express.adapter.CommAdapter;
import com.tortavan.yt_express.adapter.OnRecycleScrollListener;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.OrderViewModel;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.TakeAwayList;
import com.tortavan.yt_express.model.bean.TakeAwayModel;
import com.tortavan.yt_express.utils.BottomDialog;
import com.tortavan.yt_express.utils.MD5;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.WXPay;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.PayPsdInputView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The activity is its own click listener for both the pay button and the pay dialog's buttons, so
 * onClick dispatches on the view id.
 */
@SuppressWarnings("rawtypes")
public class TakeAwayActivity extends BaseActivity implements DpOrSpConstant, View.OnClickListener {
    /**
     * Set back to not refreshing at the end of every load outcome: success, failure and error.
     */
    private SwipeRefreshLayout refresh_layout;
    /**
     * Empty-state view, shown only when a load succeeds with no further page and no more than one
     * adapter item.
     */
    private View isEmpty;
    private Adapter adapter;
    /**
     * One-based page to request. It moves up on scroll-to-end and back down on a failed load, and
     * a successful load overwrites it with the server's currentPage.
     */
    private int pageNo;
    private final int pageSize = 10;
    /**
     * Each call field holds the latest in-flight request of its kind. Callers cancel it before
     * starting a new one, so an older response can't land after a newer one.
     */
    private Call queryTakeAwayOrderCall;
    /**
     * Shared by balance, WXPay and Alipay payments and by order cancellation, so starting any of
     * these cancels whichever of the others is still pending.
     */
    private Call payCall;
    private Dialog payPasswordDialog;
    /**
     * Bottom bar showing the ticked count, the total and the discount line. It stays hidden until
     * the adapter holds at least one order.
     */
    private OrderViewModel.PayButtonView payButtonView;
    /**
     * Comma-joined ids of the ticked orders, rebuilt on every pay-button tap and read later by
     * payOrder. It stays null if nothing is ticked.
     */
    private String orderIdStr;
    /**
     * The dialogs are built lazily and then reused. onDestroy cancels and clears all three.
     */
    private Dialog setPswDialog;
    private Call checkAccountPasswordExistCall;
    private Call checkAccountPasswordCall;
    private Dialog payDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_away);


        // The toolbar's back arrow behaves like the system back key.
        findCommonToolbar("外卖订单").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        Utils.getTextView(this, R.id.fuck_caifan, _24);
        isEmpty = findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan_1, _28);

        // The pay bar starts at zero orders and ¥0.00 and stays hidden until addItems receives
        // data.
        payButtonView = new OrderViewModel.PayButtonView(findViewById(R.id.ll_pay_button));
        payButtonView.tv_need_pay.setText("共0笔,需支付：");
        payButtonView.tv_pay_money.setText("¥0.00");
        payButtonView.itemView.setVisibility(View.GONE);

        Utils.getTextView(this, R.id.btn_pay, _32).setOnClickListener(this);
        refresh_layout = findView(R.id.swipe_refresh_widget);
        //刷新样式
        refresh_layout.setColorSchemeColors(0xffff00ff, 0xff00ffff, 0xff0000ff);
        //刷新的监听事件
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        RecyclerView recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        // Reaching the list end shows adapter state 0 and requests the next page. load's error
        // paths undo the increment.
        recycler_view.addOnScrollListener(new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                adapter.setState(CommAdapter.LOADING);
                pageNo++;
                load();
            }
        });
        adapter = new Adapter();
        recycler_view.setAdapter(adapter);

        // The first load resets to page 1 and adapter state 4, the same as a pull-to-refresh.
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();
    }


    @Override
    protected void onDestroy() {
        // Cancelling the dialogs before super.onDestroy keeps a dialog from outliving its window.
        if (setPswDialog != null) {
            setPswDialog.cancel();
            setPswDialog = null;
        }
        if (payPasswordDialog != null) {
            payPasswordDialog.cancel();
            payPasswordDialog = null;
        }
        if (payDialog != null) {
            payDialog.cancel();
            payDialog = null;
        }
        unRegisterFinishReceiver();
        super.onDestroy();
        // Calls are destroyed after super.onDestroy. Callbacks that still run are stopped by their
        // own destroyed() checks.
        HttpUtil.destoryCall(queryTakeAwayOrderCall);
        HttpUtil.destoryCall(payCall);
        HttpUtil.destoryCall(checkAccountPasswordExistCall);
        HttpUtil.destoryCall(checkAccountPasswordCall);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQ_ORDER_CODE with RESULT_OK is handled, and it closes this screen with
        // RESULT_OK as well.
        if (requestCode == REQ_ORDER_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay: {
                // Cleared first so a stale id list can't be paid when nothing is ticked now.
                orderIdStr = null;
                if (adapter != null) {
                    List<TakeAwayModel> data = adapter.getData();
                    if (!data.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        int count = 0;
                        // Collects ticked ids in list order. For example, ticked orders 11 and 15
                        // give "11,15" and count 2.
                        for (TakeAwayModel model : data) {
                            if (model.checked) {
                                if (sb.length() > 0) {
                                    sb.append(",").append(model.orderId);
                                } else {
                                    sb.append(model.orderId);
                                }
                                count++;
                            }
                        }
                        if (count == 0) {
                            showToast("请选择需支付的订单");
                            return;
                        }
                        orderIdStr = sb.toString();
                        YLog.e("orderIdStr", "orderIdStr=" + orderIdStr);
                        if (payDialog == null) {
                            payDialog = BottomDialog.createPayDialog(this, this);
                        }
                        // With more than one order, only balance payment stays offered, because
                        // the WXPay and Alipay paths send orderIdStr as a single orderId; the kept
                        // dialog shows them again for one order.
                        int single = count > 1 ? View.GONE : View.VISIBLE;
                        payDialog.findViewById(R.id.btn_pay_wechat).setVisibility(single);
                        payDialog.findViewById(R.id.btn_pay_alipay).setVisibility(single);
                        payDialog.show();
                        return;
                    }
                }
                // Reached when the adapter is null or holds no rows. A non-empty list with nothing
                // ticked returns earlier with its own toast.
                showToast("没有可选择的订单");
            }
            break;
            case R.id.btn_cancel: {
                if (payDialog != null) {
                    // Clearing the reference means the next pay tap builds a new dialog with all
                    // buttons visible again.
                    payDialog.cancel();
                    payDialog = null;
                }
            }
            break;
            case R.id.btn_pay_balance: {
                preBalancePay();
            }
            break;
            case R.id.btn_pay_wechat: {
                payOrder(R.id.btn_pay_wechat);
            }
            break;
            case R.id.btn_pay_alipay: {
                payOrder(R.id.btn_pay_alipay);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Restarts from page 1. load's success path clears the old rows when the server answers with
     * page 1.
     */
    private void refreshList() {
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();
    }

    /**
     * Asks the server whether a payment password exists. If it does, the password-entry dialog
     * opens; otherwise the set-password dialog does.
     */
    private void preBalancePay() {
        HttpUtil.cancelCall(checkAccountPasswordExistCall);
        checkAccountPasswordExistCall = HttpUtil.sendGet(UrlConstant.checkAccountPasswordExist, null,
                new HTTPCallback<BaseModel<Boolean>>() {
                    @Override
                    protected void onSuccess(BaseModel<Boolean> result) {
                        if (!destroyed()) {
                            if (result.object) {
                                checkAccountPassword();
                            } else {
                                showSetPswDialog();
                            }
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast(msg);
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        // Network errors are routed into onFailure with a generic message, so both
                        // paths share the destroyed() check.
                        onFailure(errorCode, "网络错误");
                    }
                });
    }

    private void showSetPswDialog() {
        if (setPswDialog == null) {
            // Built once. The positive button opens the password setting screen, and either button
            // then closes the dialog.
            setPswDialog = BottomDialog.showSetPswDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        EditePayPswActivity.accountPasswordSetting(TakeAwayActivity.this, false);
                    }
                    dialogInterface.cancel();
                }
            });
        }
        setPswDialog.show();
    }

    /**
     * Shows a reusable password dialog whose text listener sends a check as soon as the trimmed
     * input reaches six characters. Only a successful check goes on to payOrder for the balance.
     */
    private void checkAccountPassword() {
        if (payPasswordDialog == null) {
            payPasswordDialog = BottomDialog.inputDialog(this, new PayPsdInputView.OnTextChangedListener() {
                @Override
                public void onTextChanged(EditText text) {
                    String input = text.getText().toString().trim();
                    if (input.length() == 6) {
                        // Only the MD5 digest of the six characters is sent as the password
                        // parameter.
                        String password = MD5.encode(input);
                        Map<String, String> params = new ArrayMap<>(2);
                        params.put("password", password);
                        HttpUtil.cancelCall(checkAccountPasswordCall);
                        checkAccountPasswordCall = HttpUtil.sendGet(UrlConstant.checkAccountPassword,
                                params, new HTTPCallback<BaseModel>() {
                                    @Override
                                    protected void onError(int errorCode, @NonNull String msg) {
                                        onFailure(errorCode, "网络错误");
                                    }

                                    @Override
                                    protected void onFailure(int errorCode, @NonNull String msg) {
                                        if (!destroyed()) {
                                            showToast(msg);
                                        }
                                    }

                                    @Override
                                    protected void onSuccess(BaseModel result) {
                                        if (!destroyed()) {
                                            payOrder(R.id.btn_pay_balance);
                                        }
                                    }
                                });
                        // The dialog closes as soon as the request is sent, without waiting for
                        // the answer. A failure is reported by toast only.
                        if (payPasswordDialog != null && payPasswordDialog.isShowing()) {
                            payPasswordDialog.cancel();
                        }
                    }
                }
            });
        }
        payPasswordDialog.show();
        // Focuses the password field and raises the keyboard each time the dialog opens.
        Utils.showSoftInput(payPasswordDialog.findViewById(R.id.et_input_psw));
    }

    /**
     * Maps the chosen button to a request. Balance sends the whole id list under orderIdStr; WXPay
     * and Alipay send the same string under orderId.
     */
    private void payOrder(int idRes) {
        Map<String, String> payParams = new ArrayMap<>(2);
        switch (idRes) {
            case R.id.btn_pay_balance: {
                payParams.put("orderIdStr", orderIdStr);
                batchPayTake(payParams);
            }
            break;
            case R.id.btn_pay_wechat: {
                payParams.put("orderId", orderIdStr);
                payOrderByWx(payParams);
            }
            break;
            case R.id.btn_pay_alipay: {
                payParams.put("orderId", orderIdStr);
                payOrderByAli(payParams);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Pays every ticked order in one POST. On success it returns RESULT_OK and closes.
     */
    private void batchPayTake(Map<String, String> params) {
        HttpUtil.cancelCall(payCall);
        payCall = HttpUtil.sendPost(UrlConstant.batchPayTakeAwayOrder, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel result) {
                if (!destroyed()) {
                    showToast("订单支付成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("payOrderByBalance", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                }
            }
        });
    }

    /**
     * Registered only while a WXPay payment waits for its completion broadcast. It stays null
     * otherwise.
     */
    private BroadcastReceiver wxpayOKReceiver;

    /**
     * Unregistering can throw if the receiver isn't registered; the exception is only logged, and
     * the field is cleared either way.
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

    /**
     * WXPay hands back a Call stored in payCall. Completion arrives later as a broadcast, not
     * through this callback.
     */
    private void payOrderByWx(Map<String, String> params) {
        HttpUtil.cancelCall(payCall);
        payCall = new WXPay(UrlConstant.payOrderByWx, new WXPay.OnPayListener() {

            @Override
            public void onPay() {
                if (!destroyed()) {
                    // Drops any receiver from an earlier attempt before registering a new one, so
                    // repeated payments never leave two registered.
                    unRegisterFinishReceiver();
                    wxpayOKReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The receiver unregisters itself before closing, so one broadcast
                            // finishes this screen exactly once.
                            unRegisterFinishReceiver();
                            TakeAwayActivity.this.setResult(RESULT_OK);
                            finish();
                        }
                    };
                    // Listens for broadcasts with the action string "WX_APP_ID".
                    registerReceiver(wxpayOKReceiver, new IntentFilter("WX_APP_ID"));
                }
            }

            @Override
            public void onCancel(String msg) {
                if (!destroyed()) {
                    showToast(msg);
                }
            }
        }).pay(params, this);
    }

    /**
     * Fetches an order string from the server and hands it to the Alipay SDK. All UI work in these
     * callbacks goes through runOnUiThread or showToastUI.
     */
    private void payOrderByAli(Map<String, String> params) {
        HttpUtil.cancelCall(payCall);
        payCall = HttpUtil.sendPost(UrlConstant.payOrderByAli, params, new HTTPCallback<BaseModel<String>>(false) {
            @Override
            protected void onSuccess(BaseModel<String> result) {
                if (!destroyed()) {
                    PayTask alipay = new PayTask(TakeAwayActivity.this);
                    // payV2 blocks until the Alipay flow returns and yields a result map.
                    Map<String, String> payResult = alipay.payV2(result.object, true);
                    if (payResult != null && !payResult.isEmpty()) {
                        // Only the status string "9000" is treated as success. Any other status
                        // shows the map's memo text.
                        if ("9000".equals(payResult.get("resultStatus"))) {
                            // destroyed() is checked again because the user may have left while
                            // payV2 was blocking.
                            if (!destroyed()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast("支付成功");
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        } else {
                            showToastUI(payResult.get("memo"));
                        }
                    } else {
                        showToastUI("支付失败");
                    }
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToastUI(msg);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("payOrderByAli", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToastUI("网络异常");
                }
            }
        });
    }

    /**
     * Requests page pageNo of size 10. The callbacks update the discount line, the rows, the
     * footer state and the empty view.
     */
    private void load() {
        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        HttpUtil.cancelCall(queryTakeAwayOrderCall);
        queryTakeAwayOrderCall = HttpUtil.sendPost(UrlConstant.queryTakeAwayOrder, params,
                new HTTPCallback<TakeAwayList>() {
                    @Override
                    protected void onSuccess(TakeAwayList result) {
                        if (!destroyed()) {
                            // Status 0, 1 and 2 each toast a different authorisation message. Any
                            // other value shows nothing.
                            if (result.takeAwayTokenStatus == 0) {
                                showToast("美团和饿了么均未授权，请前往速达宝商家后台操作授权");
                            } else if (result.takeAwayTokenStatus == 1) {
                                showToast("饿了么未授权，请前往速达宝商家后台操作授权");
                            } else if (result.takeAwayTokenStatus == 2) {
                                showToast("美团未授权，请前往速达宝商家后台操作授权");
                            }
                            // The discount only counts when it lies strictly between 0 and 100,
                            // and it is shown divided by ten. For example, 85 gives 8.5, while 90
                            // gives 9.0, which "#.#" prints as 9.
                            if (result.discount > 0 && result.discount < 100) {
                                DecimalFormat df = new DecimalFormat("已享受协议价折扣：#.#折");
                                String discount = df.format(result.discount / 10.0);
                                payButtonView.tv_discount.setText(discount);
                            } else {
                                payButtonView.tv_discount.setText("未享受协议价折扣");
                            }
                            refresh_layout.setRefreshing(false);
                            // Trusts the page the server reports. Page 1 clears the old rows, so a
                            // refresh replaces rather than appends.
                            pageNo = result.currentPage;
                            if (pageNo == 1) {
                                adapter.clearData();
                            }
                            adapter.addItems(result.object);
                            adapter.notifyDataSetChanged();
                            int visibility = View.GONE;
                            // More pages give state 3. Otherwise more than one item gives state 1,
                            // and anything less gives state 4 with the empty view.
                            if (result.totalPage > pageNo) {
                                adapter.setState(CommAdapter.LOADMORE);
                            } else if (adapter.getItemCount() > 1) {
                                adapter.setState(CommAdapter.NOMORE);
                            } else {
                                adapter.setState(CommAdapter.HIDE);
                                visibility = View.VISIBLE;
                            }
                            isEmpty.setVisibility(visibility);
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast(msg);
                            refresh_layout.setRefreshing(false);
                            // Error code 20003 wipes the list and resets to page 1. Any other
                            // failure steps pageNo back so the same page is asked for again, never
                            // below 1.
                            if (errorCode == 20003) {
                                pageNo = 1;
                                adapter.clearData();
                                adapter.notifyDataSetChanged();
                            } else if (--pageNo < 1) {
                                pageNo = 1;
                            }
                            adapter.setState(CommAdapter.HIDE);
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast("网络异常");
                            // Network errors step the page back the same way and set state 2
                            // without touching the rows already shown.
                            if (--pageNo < 1) {
                                pageNo = 1;
                            }
                            adapter.setState(CommAdapter.ERRO);
                            refresh_layout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Holds the orders grouped by type and shows a header row with a select-all toggle at the
     * start of each group. The per-type toggle state lives in checkAllType.
     */
    private class Adapter extends CommAdapter<TakeAwayModel> implements View.OnClickListener {
        private DecimalFormat priceDecimalFormat;
        /**
         * Maps each takeAwayType to whether its select-all toggle is currently on. A missing key
         * reads as false.
         */
        private SparseBooleanArray checkAllType;

        Adapter() {
            checkAllType = new SparseBooleanArray(3);
        }

        private List<TakeAwayModel> getData() {
            return data;
        }

        /**
         * After appending, rebuilds the whole list as all type-1 orders followed by all type-2
         * orders, both in arrival order. Orders of any other type are logged and left out.
         */
        @Override
        public void addItems(List<TakeAwayModel> data) {
            super.addItems(data);
            List<TakeAwayModel> meituan = new ArrayList<>();
            List<TakeAwayModel> eleme = new ArrayList<>();
            for (TakeAwayModel model : this.data) {
                if (model.takeAwayType == 1) {
                    meituan.add(model);
                } else if (model.takeAwayType == 2) {
                    eleme.add(model);
                } else {
                    YLog.e("addItems", "非外卖订单：" + model.takeAwayType);
                }
            }
            this.data.clear();
            if (meituan.size() > 0) {
                this.data.addAll(meituan);
            }
            if (eleme.size() > 0) {
                this.data.addAll(eleme);
            }
            // The pay bar is shown only while at least one order remains.
            payButtonView.itemView.setVisibility(this.data.size() > 0 ? View.VISIBLE : View.GONE);
            // Every select-all toggle goes back to off after a new page, but the items' own
            // checked flags are kept.
            checkAllType.clear();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_take_away_item, parent, false));
            // Row position is read from the checkbox tag set in onBindViewHolder. The totals are
            // recomputed over all orders, not only those on screen.
            holder.cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Object tag = buttonView.getTag();
                    if (tag instanceof Integer) {
                        int position = (int) tag;
                        TakeAwayModel model = data.get(position);
                        model.checked = isChecked;
                        double price = 0f;
                        int paySum = 0;
                        for (TakeAwayModel item : data) {
                            if (item.checked) {
                                // For example, ticked prices 12.5 and 8 give "共2笔" and ¥20.5 under
                                // "¥#.##".
                                price += item.price;
                                paySum++;
                            }
                        }
                        payButtonView.tv_need_pay.setText("共" + paySum + "笔,需支付：");
                        if (priceDecimalFormat == null) {
                            priceDecimalFormat = new DecimalFormat("¥#.##");
                        }
                        payButtonView.tv_pay_money.setText(priceDecimalFormat.format(price));
                    }
                }
            });

            holder.itemView.setOnClickListener(this);
            holder.tv_cancel.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                // The header test relies on addItems having grouped the orders by type.
                int layoutPosition = holder.getLayoutPosition();
                ViewHolder vh = (ViewHolder) holder;
                TakeAwayModel model = data.get(layoutPosition);

                // The header is shown only on the first row of each type. Other rows clear the
                // toggle's tag and listener, so a recycled header view can't toggle a type it no
                // longer shows.
                if (layoutPosition > 0) {
                    TakeAwayModel preItem = data.get(layoutPosition - 1);
                    if (preItem.takeAwayType == model.takeAwayType) {
                        vh.ll_menu.setVisibility(View.GONE);
                        // 全选
                        vh.tv_check_all.setOnClickListener(null);
                        vh.tv_check_all.setTag(null);
                    } else {
                        setType(model, vh);
                    }
                } else {
                    setType(model, vh);
                }
                vh.tv_check_all.setText(
                        checkAllType.get(model.takeAwayType) ? "取消全选" : "全选");

                // The tag is set before setChecked because setChecked can fire the listener, which
                // reads the tag to find the order.
                vh.cb_selected.setTag(layoutPosition);
                vh.cb_selected.setChecked(model.checked);
                String orderId;
                if (model.takeAwayType == 1) {
                    orderId = "美团订单号：";
                } else if (model.takeAwayType == 2) {
                    orderId = "饿了么订单号：";
                } else {
                    orderId = "订单号：";
                }
                vh.tv_order_id.setText(orderId + model.takeAwayOrderId);
                vh.tv_recipient_name.setText(model.receiverName == null ? "" : model.receiverName);
                if (priceDecimalFormat == null) {
                    priceDecimalFormat = new DecimalFormat("¥#.##");
                }
                vh.tv_price.setText(priceDecimalFormat.format(model.price) + "元");
                // Both tags hold orderId, and onClick acts only if that value is an Integer.
                vh.itemView.setTag(model.orderId);
                vh.tv_cancel.setTag(model.orderId);
            }
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            switch (v.getId()) {
                case R.id.ll_item:
                    if (tag instanceof Integer) {
                        if (UserInfo.logged()) {
                            // Opens the order detail for this id, passing 1 as the second
                            // argument. Without a login it sends the user to the login screen and
                            // closes this one.
                            UnPayOrderActivity.startActivity(TakeAwayActivity.this, (int) tag, 1);
                        } else {
                            showToast("账号尚未登录，请先登录");
                            startActivity(new Intent(TakeAwayActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                    break;
                case R.id.tv_cancel:
                    if (tag instanceof Integer) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm dialog closes on either button. Only the positive
                                // one cancels the order.
                                dialog.cancel();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    cancelOrder((int) tag);
                                }
                            }
                        };
                        new AlertDialog.Builder(TakeAwayActivity.this)
                                .setMessage("确定取消订单？")
                                .setPositiveButton("确认", listener)
                                .setNegativeButton("取消", listener).show();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Cancels one unpaid order and reloads from page 1 on success. Errors share the failure
         * path, so both just toast the message.
         */
        private void cancelOrder(int orderId) {
            Map<String, String> params = new ArrayMap<>(2);
            params.put("orderId", String.valueOf(orderId));
            HttpUtil.cancelCall(payCall);
            payCall = HttpUtil.sendPost(UrlConstant.cancelNotPayOrder, params, new HTTPCallback<BaseModel>() {
                @Override
                protected void onSuccess(BaseModel result) {
                    if (!destroyed()) {
                        showToast("订单取消成功");
                        refreshList();
                    }
                }

                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    onFailure(errorCode, msg);
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String msg) {
                    if (!destroyed()) {
                        showToast(msg);
                    }
                }
            });
        }

        /**
         * Fills a group header with the type's label and icon, and arms its select-all toggle for
         * that type. Unknown types get a label but no icon.
         */
        private void setType(TakeAwayModel model, ViewHolder vh) {
            Drawable left;
            if (model.takeAwayType == 1) {
                vh.tv_take_away_type.setText("美团订单");
                left = ContextCompat.getDrawable(vh.tv_take_away_type.getContext(), R.mipmap.icon_meituan);
            } else if (model.takeAwayType == 2) {
                vh.tv_take_away_type.setText("饿了么订单");
                left = ContextCompat.getDrawable(vh.tv_take_away_type.getContext(), R.mipmap.icon_elm);
            } else {
                vh.tv_take_away_type.setText("非外卖订单");
                left = null;
            }
            vh.tv_take_away_type.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            vh.ll_menu.setVisibility(View.VISIBLE);
            // 全选
            vh.tv_check_all.setTag(model.takeAwayType);
            vh.tv_check_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof Integer) {
                        int takeAwayType = (int) tag;
                        // Flips the stored toggle for this type and applies it to every order of
                        // that type. For example, tapping twice on type 2 ticks and then unticks
                        // all type-2 orders.
                        boolean checkedNow = !checkAllType.get(takeAwayType);
                        checkAllType.put(takeAwayType, checkedNow);
                        for (TakeAwayModel item : data) {
                            if (item.takeAwayType == takeAwayType) {
                                item.checked = checkedNow;
                            }
                        }
                        // The full rebind updates the checkboxes, and their listeners recompute
                        // the pay bar's count and total.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View ll_menu;
            private TextView tv_take_away_type;
            private TextView tv_check_all;
            private CheckBox cb_selected;
            private TextView tv_order_id;
            private TextView tv_cancel;
            private TextView tv_recipient_name;
            private TextView tv_price;

            /**
             * Child views are found once per holder. The fuck_caifan text is sized here but never
             * changed afterwards.
             */
            private ViewHolder(View itemView) {
                super(itemView);
                ll_menu = itemView.findViewById(R.id.ll_menu);
                tv_take_away_type = Utils.getTextView(ll_menu, R.id.tv_take_away_type, _28);
                tv_check_all = Utils.getTextView(ll_menu, R.id.tv_check_all, _28);
                cb_selected = (CheckBox) itemView.findViewById(R.id.cb_selected);
                tv_order_id = Utils.getTextView(itemView, R.id.tv_order_id, _22);
                tv_cancel = Utils.getTextView(itemView, R.id.tv_cancel, _24);
                Utils.getTextView(itemView, R.id.fuck_caifan, _28);
                tv_recipient_name = Utils.getTextView(itemView, R.id.tv_recipient_name, _28);
                tv_price = Utils.getTextView(itemView, R.id.tv_price, _28);
            }
        }
    }
}
