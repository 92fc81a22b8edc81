/*
 * Shows the user's balance and a paged list of bills, with pull-to-refresh and loading of further
 * pages on scroll. Each call to load sends two GET requests: one for the balance text and one for
 * the current page of bills, and each replaces any pending call of its kind. The refresh,
 * load-more and recharge-result paths set the shared pageNo counter before calling load. The list
 * callbacks then roll pageNo back on failure or overwrite it with the server's current page on
 * success. The adapter groups bills by month by comparing each row with the one above it.
 */
package com.tortavan.yt_express.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.adapter.CommAdapter;
import com.tortavan.yt_express.adapter.OnRecycleScrollListener;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.CommonBill;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.tortavan.yt_express.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

public class MyBalanceActivity extends BaseActivity implements DpOrSpConstant {

    private TextView tv_balance;
    private RecyclerView recycler_view;
    private RefreshLayout refresh_layout;
    /**
     * Sent to the server as the page size and also passed to isEndPage to decide whether the
     * returned page is the last.
     */
    private final int pageSize = 10;
    /**
     * The 1-based page that load requests, so every caller must set it before calling load.
     */
    private int pageNo = 1;
    private Adapter mAdapter;
    private OnRecycleScrollListener mOnScrollListener;
    /**
     * Kept so that a new load can cancel a pending request and onDestroy can release both
     * requests.
     */
    private Call getCommonBalanceCall;
    private Call listCommonBillCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_balance);
        findCommonToolbar("我的余额").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.fuck_caifan, _32);
        tv_balance = Utils.getTextView(this, R.id.tv_balance, _62);
        Utils.getTextView(this, R.id.btn_recharge, _32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult matches request code 1024 to reload after a successful
                // recharge.
                MyBalanceActivity.this.startActivityForResult(new Intent(MyBalanceActivity.this, RechargeActivity.class), 1024);
            }
        });

        refresh_layout = findView(R.id.refresh_layout);
        NormalSelfHeaderViewManager headView = new NormalSelfHeaderViewManager(this, refresh_layout);
        refresh_layout.setSelfHeaderViewManager(headView);
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1, and onSuccess clears the old rows when the
                // server reports page 1.
                pageNo = 1;
                mAdapter.setState(CommAdapter.HIDE);
                load();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                mAdapter.setState(CommAdapter.LOADING);
                // The counter is incremented before load so the request asks for the next page;
                // the failure callbacks decrement it again, so a failed page 3 returns the counter
                // to 2.
                pageNo++;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);
        mAdapter = new Adapter();
        recycler_view.setAdapter(mAdapter);
        // The first load follows the same steps as a refresh: page 1 with adapter state 4.
        pageNo = 1;
        mAdapter.setState(CommAdapter.HIDE);
        load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the recharge screen reloads, which fetches the balance and
        // the first bill page again.
        if (RESULT_OK == resultCode && requestCode == 1024) {
            pageNo = 1;
            mAdapter.setState(CommAdapter.HIDE);
            load();
        }
    }

    @Override
    protected void onDestroy() {
        // Both calls are released here, and the callbacks also check destroyed() before they touch
        // any views.
        HttpUtil.destoryCall(listCommonBillCall);
        HttpUtil.destoryCall(getCommonBalanceCall);
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroy();
    }

    private void load() {
        // Cancelling first means repeated loads leave only the latest balance request pending.
        HttpUtil.cancelCall(getCommonBalanceCall);
        getCommonBalanceCall = HttpUtil.sendGet(UrlConstant.getCommonBalance
                , null, new HTTPCallback<BaseModel<String>>() {
                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        // Transport errors go through onFailure with a fixed message in place of
                        // the raw one.
                        onFailure(errorCode, "网络错误");
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast(msg);
                        }
                    }

                    @Override
                    protected void onSuccess(BaseModel<String> result) {
                        // A null object leaves the balance already on screen unchanged.
                        if (!destroyed() && result.object != null) {
                            tv_balance.setText(result.object);
                        }
                    }
                });

        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));

        // Cancelling the earlier list request stops a stale page response from being applied after
        // a newer load starts.
        HttpUtil.cancelCall(listCommonBillCall);
        listCommonBillCall = HttpUtil.sendGet(UrlConstant.listCommonBill
                , params, new HTTPCallback<CommonBill>() {
                    @Override
                    protected void onError(int errorCode, @NonNull String msg) {
                        YLog.e("listCommonBill", errorCode + ":" + msg);
                        if (!destroyed()) {
                            showToast("网络异常");
                            // Undoes the load-more increment, clamped so that a failed page-1
                            // request keeps pageNo at 1.
                            if (--pageNo < 1) {
                                pageNo = 1;
                            }
                            // The error path sets adapter state 2, while onFailure sets state 4;
                            // both stop the refresh indicator.
                            mAdapter.setState(CommAdapter.ERRO);
                            refresh_layout.endRefreshing();
                        }
                    }

                    @Override
                    protected void onFailure(int errorCode, @NonNull String msg) {
                        if (!destroyed()) {
                            showToast(msg);
                            if (--pageNo < 1) {
                                pageNo = 1;
                            }
                            refresh_layout.endRefreshing();
                            mAdapter.setState(CommAdapter.HIDE);
                        }
                    }

                    @Override
                    protected void onSuccess(CommonBill result) {
                        if (!destroyed()) {
                            refresh_layout.endRefreshing();
                            // The server's page number replaces the local counter, so the page-1
                            // clear and the next increment both follow it.
                            pageNo = result.currentPage;
                            if (pageNo == 1) {
                                mAdapter.clearData();
                            }
                            mAdapter.addItems(result.object);
                            mAdapter.notifyDataSetChanged();
                            // On the last page, state 1 is used when getItemCount exceeds 1 and
                            // state 4 otherwise; any page that is not the last sets state 3.
                            if (result.isEndPage(pageSize)) {
                                if (mAdapter.getItemCount() > 1) {
                                    mAdapter.setState(CommAdapter.NOMORE);
                                } else {
                                    mAdapter.setState(CommAdapter.HIDE);
                                }
                            } else {
                                mAdapter.setState(CommAdapter.LOADMORE);
                            }
                        }
                    }
                });
    }


    /**
     * Holds the four text views of one bill row, each styled by Utils.getTextView when the holder
     * is created.
     */
    private static class VH extends RecyclerView.ViewHolder {

        private TextView tv_month;
        private TextView tv_title;
        private TextView tv_money;
        private TextView tv_datatime;

        private VH(View itemView) {
            super(itemView);
            tv_month = Utils.getTextView(itemView, R.id.tv_month, _24);
            tv_title = Utils.getTextView(itemView, R.id.tv_title, _28);
            tv_money = Utils.getTextView(itemView, R.id.tv_money, _28);
            tv_datatime = Utils.getTextView(itemView, R.id.tv_datatime, _24);
        }

    }

    /**
     * Inflates one row layout per bill and fills it from the data list that CommAdapter provides.
     */
    private static class Adapter extends CommAdapter<CommonBill.Bill> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_my_balance_item, parent, false);
            return new VH(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH) {
                // The layout position indexes data and is also used to find the previous row for
                // month grouping.
                int layoutPosition = holder.getLayoutPosition();
                CommonBill.Bill model = data.get(layoutPosition);
                VH vh = (VH) holder;
                int month = model.month();
                vh.tv_month.setText(month + "月");
                // Show the month header only on the first bill of each month
                if (layoutPosition > 0) {
                    CommonBill.Bill preModel = data.get(layoutPosition - 1);
                    // For bills in months 5, 5 and 4, the header shows on rows 0 and 2 and is
                    // hidden on row 1.
                    if (preModel.month() == month) {
                        vh.tv_month.setVisibility(View.GONE);
                    } else {
                        // Visibility is set in both branches because a recycled holder keeps
                        // whatever its last bind left.
                        vh.tv_month.setVisibility(View.VISIBLE);
                    }
                } else {
                    vh.tv_month.setVisibility(View.VISIBLE);
                }
                vh.tv_title.setText(model.subjectName);
                // A tradeType of 1 is shown with a plus sign, and any other value with a minus
                // sign.
                vh.tv_money.setText((model.tradeType == 1 ? "+" : "-") + model.amountStr + "元");
                vh.tv_datatime.setText(model.createTime);
            }
        }
    }
}
