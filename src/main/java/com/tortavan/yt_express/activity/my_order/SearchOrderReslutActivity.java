/*
 * Lists orders whose receiver mobile matches the number passed in the searchKey extra. onCreate
 * shows that number in a search field, which reopens SearchOrderActivity and closes this screen
 * when tapped, then sets up a RecyclerView with an OrderAdapter and calls initData. initData sends
 * the GET request and either fills the adapter or shows the empty view with a message. It runs
 * again when a result for REQ_ORDER_CODE comes back with RESULT_OK. The request call is
 * cancelled before each reload and handed to HttpUtil.destoryCall in onDestroy.
 */
package com.tortavan.yt_express.activity.my_order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.adapter.OrderAdapter;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.ListModel;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.utils.Utils;

import java.util.Map;

import okhttp3.Call;

public class SearchOrderReslutActivity extends BaseActivity implements DpOrSpConstant {
    private String searchKey;
    private View isEmpty;
    private OrderAdapter mOrderAdapter;
    private Call mCall;
    private TextView tv_tip;

    public static void startActivity(Activity activity, String searchKey) {
        Intent intent = new Intent(activity, SearchOrderReslutActivity.class);
        intent.putExtra("searchKey", searchKey);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order_reslut);
        isEmpty = findViewById(R.id.is_empty);
        // The tip text inside the empty view shows either the error or the no-results message.
        tv_tip = Utils.getTextView(isEmpty, R.id.fuck_caifan, _28);
        searchKey = getIntent().getStringExtra("searchKey");
        EditText et_search = Utils.getTextView(this, R.id.et_search, _24);
        // Tapping the field opens the search screen and finishes this one. A missing searchKey is
        // only flagged with an error, and initData still runs.
        if (et_search != null) {
            et_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideSoftInput(view);
                    startActivity(new Intent(SearchOrderReslutActivity.this, SearchOrderActivity.class));
                    finish();
                }
            });
            if (searchKey == null) {
                et_search.setError("请输入收件人手机号");
                et_search.requestFocus();
            } else {
                et_search.setText(searchKey);
                // Puts the cursor after the last digit.
                et_search.setSelection(searchKey.length());
            }
        }
        View btn_cancel = Utils.getTextView(this, R.id.btn_cancel, _28);
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        RecyclerView rc_history = findView(R.id.lv_history);
        rc_history.setLayoutManager(new LinearLayoutManager(this));
        mOrderAdapter = new OrderAdapter();
        rc_history.setAdapter(mOrderAdapter);
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the list only when the screen opened with REQ_ORDER_CODE reports RESULT_OK;
        // any other result leaves the list as it is.
        if (requestCode == REQ_ORDER_CODE && resultCode == RESULT_OK) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // The call is released before super.onDestroy, and the callbacks still check destroyed()
        // for replies that arrive anyway.
        HttpUtil.destoryCall(mCall);
        super.onDestroy();
    }

    private void initData() {
        // Any earlier query is cancelled before mCall is replaced by the new one.
        HttpUtil.cancelCall(mCall);
        Map<String, String> params = new ArrayMap<>(2);
        // searchKey is null if the extra was missing, and it is put into the params as it is.
        params.put("receiverMobile", searchKey);
        mCall = HttpUtil.sendGet(UrlConstant.queryOrderByRecevierMobile, params, new HTTPCallback<ListModel<Order>>() {
            @Override
            protected void onError(int e, @NonNull String errorInfo) {
                // Network errors reuse the failure path with a fixed message, so both cases show a
                // toast and the empty view with that text.
                onFailure(e, "网络异常");
            }

            @Override
            protected void onFailure(int e, @NonNull String errorInfo) {
                if (!destroyed()) {
                    showToast(errorInfo);
                    isEmpty.setVisibility(View.VISIBLE);
                    tv_tip.setText(errorInfo);
                }
            }

            @Override
            protected void onSuccess(ListModel<Order> response) {
                if (!destroyed()) {
                    // A null response, a null list and an empty list all count as no results.
                    if (response == null || response.object == null || response.object.isEmpty()) {
                        mOrderAdapter.clearData();
                        mOrderAdapter.notifyDataSetChanged();
                        isEmpty.setVisibility(View.VISIBLE);
                        tv_tip.setText("无搜索结果");
                    } else {
                        // Old rows are cleared before adding, so a reload replaces the list
                        // instead of appending to it, and the empty view of an earlier reply goes.
                        isEmpty.setVisibility(View.GONE);
                        mOrderAdapter.clearData();
                        mOrderAdapter.addItems(response.object);
                        mOrderAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
