/*
 * Shows the user's agreement-price discounts as a paged, pull-to-refresh list and drives a single
 * apply/view button. onCreate wires up the list, its refresh header and its load-more scroll
 * listener. It then fires the first page load and a lookup of the user's existing application.
 * load() and selectDiscountApplyCall() each keep their in-flight okhttp Call in a field and cancel
 * the previous one before sending. Every callback checks destroyed() so a late reply never touches
 * a finished screen. pageNo is shared by the refresh trigger, the load-more trigger and load(),
 * which rolls it back on failure and replaces it with the server's page on success.
 */
package com.tortavan.yt_express.activity.my.agreement_price;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.tortavan.yt_express.model.bean.Discount;
import com.tortavan.yt_express.model.bean.DiscountApply;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.tortavan.yt_express.widget.pull2refresh.RefreshLayout;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class AgreementPriceActivity extends BaseActivity implements DpOrSpConstant {

    /**
     * Pending request handles, kept so a new request can cancel the old one and onDestroy can drop
     * both.
     */
    private Call listDiscountCall;
    private Call selectDiscountApplyCall;

    private RefreshLayout refresh_layout;
    private RecyclerView recycler_view;
    private TextView btn_apply_agreetment_price;
    private View isEmpty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_price);
        findCommonToolbar("协议价").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        refresh_layout = findView(R.id.refresh_layout);
        NormalSelfHeaderViewManager headView = new NormalSelfHeaderViewManager(this, refresh_layout);
        refresh_layout.setSelfHeaderViewManager(headView);
        // Pull-down restarts from page 1; load() clears the old rows only when the reply reports
        // page 1.
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                load();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        // Load-more advances pageNo before sending; if the request fails, load() steps it back so
        // the same page is asked for next time.
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView view) {
                adapter.setState(CommAdapter.LOADING);
                pageNo++;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);
        isEmpty = findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan, _28);
        adapter = new Adapter();
        recycler_view.setAdapter(adapter);
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        load();
        btn_apply_agreetment_price = Utils.getTextView(this, R.id.btn_apply_agreetment_price, _28);
        btn_apply_agreetment_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDiscountApplyCall(v);
            }
        });
        // A null view means label-only mode: the reply just sets the button text and no screen is
        // opened.
        selectDiscountApplyCall(null);
    }

    /**
     * Looks up the user's current agreement-price application; a result whose object has id > 0
     * counts as an existing application. After a button tap the button stays disabled until the
     * reply arrives. Then either the success screen opens for the existing application or the
     * apply form opens with request code 12345. With a null view only the label switches between
     * its view-result and apply texts.
     */
    private void selectDiscountApplyCall(final View view) {
        if (view != null) view.setEnabled(false);
        // Only one lookup is kept in flight, so a repeated tap or a result-driven refresh cancels
        // the earlier one.
        HttpUtil.cancelCall(selectDiscountApplyCall);
        selectDiscountApplyCall = HttpUtil.sendPost(UrlConstant.selectDiscountApply, null, new HTTPCallback<BaseModel<DiscountApply>>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("selectDiscountApply", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    if (view != null) view.setEnabled(true);
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    if (view != null) view.setEnabled(true);
                }
            }

            @Override
            protected void onSuccess(BaseModel<DiscountApply> result) {
                if (!destroyed()) {
                    if (view == null) {
                        if (result.object!=null && result.object.id > 0) {
                            btn_apply_agreetment_price.setText("查看申请结果");
                        } else {
                            btn_apply_agreetment_price.setText("申请协议价");
                        }
                    }else{
                        view.setEnabled(true);
                        if (result.object!=null && result.object.id > 0) {
                            AgreementPriceApplySuccessActivity.startActivity(AgreementPriceActivity.this,result.object);
                        }else{
                            // Request code 12345 is matched in onActivityResult; the success
                            // screen is also started with 12345 by its own startActivity helper.
                            startActivityForResult(new Intent(AgreementPriceActivity.this,ApplyAgreetPriceActivity.class),12345);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the apply form and the success screen return here with 12345. RESULT_OK, e.g. after
        // a withdraw on the success screen, triggers a reload of the button label.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            //有数据变化
            selectDiscountApplyCall(null);
        }
    }

    /**
     * Looks up a row's views once at creation so binding only has to set content and colours.
     */
    private static class VH extends RecyclerView.ViewHolder {

        private TextView tv_discount;
        private ImageView iv_use_icon;
        private TextView fuck_caifan;
        private TextView tv_active_time;

        private VH(View itemView) {
            super(itemView);
            tv_discount = Utils.getTextView(itemView, R.id.tv_discount, _38);
            iv_use_icon = (ImageView) itemView.findViewById(R.id.iv_use_icon);
            fuck_caifan = Utils.getTextView(itemView, R.id.fuck_caifan, _40);
            tv_active_time = Utils.getTextView(itemView, R.id.tv_active_time, _26);
        }

    }


    private int pageNo;
    private final int pageSize = 10;

    private OnRecycleScrollListener mOnScrollListener;


    /**
     * Renders each Discount.DiscountItem as a card. Status 1 gets the active background, the
     * in-use icon and white text. Any other status gets the inactive background and grey #A1A1A1
     * text.
     */
    private static class Adapter extends CommAdapter<Discount.DiscountItem> {

        private DecimalFormat df;
        private int color = Color.parseColor("#A1A1A1");

        @Override
        protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agreement_price_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH) {
                VH vh = (VH) holder;
                // Reads by layout position, so the row index must match the data as last notified.
                Discount.DiscountItem item = data.get(holder.getLayoutPosition());
                if (item.status == 1) {
                    vh.itemView.setBackgroundResource(R.mipmap.img_agreement01);
                    vh.iv_use_icon.setBackgroundResource(R.mipmap.img_in_use);
                    vh.tv_active_time.setTextColor(Color.WHITE);
                    vh.fuck_caifan.setTextColor(Color.WHITE);
                    vh.tv_discount.setTextColor(Color.WHITE);
                } else {
                    vh.itemView.setBackgroundResource(R.mipmap.img_agreement02);
                    vh.iv_use_icon.setBackgroundResource(R.mipmap.img_already_in_use);
                    vh.tv_active_time.setTextColor(color);
                    vh.fuck_caifan.setTextColor(color);
                    vh.tv_discount.setTextColor(color);
                }
                // Created lazily and reused for every row. The discount value is divided by 10 and
                // printed with at most one decimal plus the 折 suffix: 85 gives 8.5折, 80 gives 8折.
                if (df == null) df = new DecimalFormat("#.#折");
                vh.tv_discount.setText(df.format(item.discount / 10F));
                // Only the date part of each time is shown; see tiem.
                vh.tv_active_time.setText("有效期:" + tiem(item.startTime) + "至" + tiem(item.endTime));
            }
        }

        /**
         * Returns the text before the first run of whitespace, so a date-time string keeps just
         * its date. If the split yields no parts, as with an all-whitespace value, the whole
         * string is returned.
         */
        private String tiem(String time) {
            String[] dt = time.split("\\s+");
            return dt.length > 0 ? dt[0] : time;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops both pending requests and the scroll listener before the activity goes away.
        HttpUtil.destoryCall(listDiscountCall);
        HttpUtil.destoryCall(selectDiscountApplyCall);
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroy();
    }

    private Adapter adapter;

    /**
     * Posts pageNo and pageSize (10) to listDiscount. On error or failure pageNo steps back by one
     * but never below 1, and the refresh spinner stops. On success pageNo takes the server's
     * currentPage. When totalPage <= currentPage (e.g. 3 of 3), the adapter goes to NOMORE if it
     * already holds more than one item, otherwise to HIDE. While more pages remain it goes to
     * LOADMORE.
     */
    private void load() {
        final Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        HttpUtil.cancelCall(listDiscountCall);
        listDiscountCall = HttpUtil.sendPost(UrlConstant.listDiscount, params, new HTTPCallback<Discount>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("listDiscount", errorCode + ":" + msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    if (--pageNo < 1) pageNo = 1;
                    adapter.setState(CommAdapter.ERRO);
                    refresh_layout.endRefreshing();
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg);
                    if (--pageNo < 1) pageNo = 1;
                    refresh_layout.endRefreshing();
                    adapter.setState(CommAdapter.HIDE);
                }
            }

            @Override
            protected void onSuccess(Discount result) {
                if (!destroyed()) {
                    refresh_layout.endRefreshing();
                    // Taking the server's page keeps pageNo in step even if the reply is for a
                    // different page than the one asked for.
                    pageNo = result.currentPage;
                    if (result.totalPage <= pageNo) {
                        // Counted before this page's items are added below.
                        if (adapter.getItemCount() > 1) {
                            adapter.setState(CommAdapter.NOMORE);
                        } else {
                            adapter.setState(CommAdapter.HIDE);
                        }
                    } else {
                        adapter.setState(CommAdapter.LOADMORE);
                    }
                    // Page 1 replaces the list; later pages append to it.
                    if (pageNo == 1) {
                        adapter.clearData();
                    }
                    adapter.addItems(result.object);
                    adapter.notifyDataSetChanged();
                    // The empty view shows whenever the adapter counts one item or fewer after the
                    // update.
                    if (adapter.getItemCount() > 1) {
                        isEmpty.setVisibility(View.GONE);
                    } else {
                        isEmpty.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

}
