/*
 * Shows a paged list of the user's messages with pull-to-refresh and loading of further pages on
 * scroll. onCreate wires the refresh layout, the recycler view's scroll listener and the adapter,
 * then loads page 1. Both refresh and load-more set pageNo and the adapter state before calling
 * load. load sends one tracked GET and, on success, replaces or appends items and picks the footer
 * state and the empty view's visibility. The adapter turns each message's createTime into a date
 * label and a relative time label, and tapping an item's url view opens MyMsgDetailActivity with
 * that message's id.
 */
package com.tortavan.yt_express.activity.my.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.tortavan.yt_express.model.bean.MyMessage;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class MyMessageActivity extends BaseActivity implements DpOrSpConstant {

    private View isEmpty;
    /**
     * The 1-based page to request; onSuccess overwrites it with the server's currentPage, and the
     * error callbacks step it back after a failed load-more.
     */
    private int pageNo;
    private final int pageSize = 10;
    private Adapter adapter;
    private SwipeRefreshLayout refresh_layout;
    private RecyclerView recycler_view;
    private OnRecycleScrollListener mOnScrollListener;
    /**
     * The list request in flight, if any; load cancels it before replacing it, and onDestroy
     * releases it.
     */
    private Call listUserNewsCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        findCommonToolbar("我的消息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        isEmpty = findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty,R.id.fuck_caifan,_28);
        refresh_layout = findView(R.id.swipe_refresh_widget);
        refresh_layout.setColorSchemeColors(0xFFFF00FF, 0xFF00FFFF, 0xFF0000FF);
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1, so onSuccess, seeing currentPage 1, clears the old
                // items before adding the new ones.
                pageNo = 1;
                adapter.setState(CommAdapter.HIDE);
                load();
            }
        });
        recycler_view = findView(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                adapter.setState(CommAdapter.LOADING);
                // Advances the page before load reads pageNo into the request parameters; a failed
                // load undoes this increment.
                pageNo++;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);
        adapter = new Adapter();
        recycler_view.setAdapter(adapter);
        pageNo = 1;
        adapter.setState(CommAdapter.HIDE);
        // Initial load of page 1; the adapter is attached first because every callback writes into
        // it.
        load();
    }

    @Override
    protected void onDestroy() {
        // Detaches the scroll listener and hands the pending request to HttpUtil.destoryCall
        // before the base class tears the activity down.
        recycler_view.removeOnScrollListener(mOnScrollListener);
        HttpUtil.destoryCall(listUserNewsCall);
        super.onDestroy();
    }

    private void load() {
        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("userType", "1");
        // Only one list request is tracked at a time: any earlier one is cancelled, so
        // listUserNewsCall always refers to the request started here.
        HttpUtil.cancelCall(listUserNewsCall);
        listUserNewsCall = HttpUtil.sendGet(UrlConstant.listUserNews, params, new HTTPCallback<MyMessage>() {
            @Override
            protected void onSuccess(MyMessage result) {
                // Responses can arrive after the activity is gone, so every callback checks
                // destroyed() before touching views.
                if (!destroyed()) {
                    refresh_layout.setRefreshing(false);
                    // Trusts the server's page number over the local one; page 1 means a fresh
                    // list, so existing items are dropped before appending.
                    pageNo = result.currentPage;
                    if (pageNo == 1) adapter.clearData();
                    adapter.addItems(result.object);
                    adapter.notifyDataSetChanged();
                    int v;
                    // Three outcomes: pages remain (for example totalPage 5 with currentPage 2),
                    // so more can be loaded; no pages remain but the adapter counts more than one
                    // item; or there is nothing to show, so the empty view appears.
                    if (result.totalPage > pageNo) {
                        adapter.setState(CommAdapter.LOADMORE);
                        v = View.GONE;
                    } else if (adapter.getItemCount() > 1) {
                        adapter.setState(CommAdapter.NOMORE);
                        v = View.GONE;
                    } else {
                        adapter.setState(CommAdapter.HIDE);
                        v = View.VISIBLE;
                    }
                    isEmpty.setVisibility(v);
                }
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("listUserNews",errorCode+":"+msg);
                if (!destroyed()) {
                    showToast("网络异常");
                    // Undoes the load-more increment so the same page is requested again next
                    // time: a failed request for page 4 leaves pageNo at 3, and a failed page 1
                    // would give 0 and is clamped back to 1.
                    if (--pageNo < 1) pageNo = 1;
                    adapter.setState(CommAdapter.ERRO);
                    refresh_layout.setRefreshing(false);
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed()) {
                    showToast(msg );
                    // Same rollback as onError, but the adapter goes to state 4 instead of 2 and
                    // the toast shows the message from the callback.
                    if (--pageNo < 1) pageNo = 1;
                    refresh_layout.setRefreshing(false);
                    adapter.setState(CommAdapter.HIDE);
                }
            }
        });
    }

    private static class Adapter extends CommAdapter<MyMessage.Message>{

        /**
         * The formatter and calendar are created lazily on first bind and reused for every row;
         * each bind sets the calendar again before reading from it.
         */
        private SimpleDateFormat df;
        private Calendar mCalendar;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_message, parent, false);
            return new VH(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VH){
                VH vh = (VH) holder;
                MyMessage.Message item = data.get(vh.getLayoutPosition());
                vh.tv_title.setText(item.title);
                vh.tv_content.setText(item.content);
                // The message id is kept as the tag of tv_url, so the click listener in VH opens
                // the detail screen for whichever message the recycled holder currently shows.
                vh.tv_url.setTag(item.id);
                // createTime is split on whitespace into its date part and its time part; the date
                // part goes to tv_date, while tv_time gets a label built from the time part.
                String[] datetime = item.createTime.split("\\s+");
                if (datetime.length > 0) {
                    vh.tv_date.setText(datetime[0]);
                    try {
                        if (df == null) df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        if (mCalendar == null) mCalendar = Calendar.getInstance();
                        // Parses the full createTime with the yyyy-MM-dd HH:mm:ss pattern; a parse
                        // failure falls into the catch block.
                        mCalendar.setTime(df.parse(item.createTime));
                        long time = mCalendar.getTimeInMillis();
                        long today = System.currentTimeMillis();
                        mCalendar.setTimeInMillis(today);
                        // Captures the current year and month before the calendar is moved back to
                        // midnight, for use in the older-message branch.
                        int thisYear = mCalendar.get(Calendar.YEAR), thisMonth = mCalendar.get(Calendar.MONTH);
                        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        mCalendar.set(Calendar.MINUTE, 0);
                        mCalendar.set(Calendar.SECOND, 0);
                        mCalendar.set(Calendar.MILLISECOND, 0);
                        // Midnight today, then one and two days earlier by stepping DAY_OF_MONTH
                        // back, which also crosses month and year boundaries.
                        today = mCalendar.getTimeInMillis(); // today
                        mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        long yesterday = mCalendar.getTimeInMillis();
                        mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                        long theDayBeforeYesterday = mCalendar.getTimeInMillis();
                        mCalendar.setTimeInMillis(time);
                        int year = mCalendar.get(Calendar.YEAR), month = mCalendar.get(Calendar.MONTH);
                        // Buckets by those midnights: a message created at 09:15:00 after
                        // yesterday's midnight but before today's shows the yesterday prefix
                        // followed by 09:15:00. Anything before the day-before-yesterday's
                        // midnight shows the day of month, adds the month if it differs, or shows
                        // the full createTime if the year differs.
                        if (time < theDayBeforeYesterday) {
                            if (year == thisYear) {
                                int day = mCalendar.get(Calendar.DATE);
                                if (month == thisMonth) {
                                    vh.tv_time.setText(day + "日 " + datetime[1]);
                                } else {
                                    vh.tv_time.setText((month + 1) + "月" + day + "日 " + datetime[1]);
                                }
                            } else {
                                vh.tv_time.setText(item.createTime);
                            }
                        } else if (time < yesterday) {
                            vh.tv_time.setText("前天" + datetime[1]);
                        } else if (time < today) {
                            vh.tv_time.setText("昨天" + datetime[1]);
                        } else {
                            vh.tv_time.setText("今天" + datetime[1]);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // On a parse failure, tv_date shows the exception message and tv_time
                        // shows the raw time part, or nothing when createTime has no time part.
                        vh.tv_date.setText(e.getMessage());
                        vh.tv_time.setText(datetime.length > 1 ? datetime[1] : "");
                    }
                }else {
                    // Reached only when createTime is made up solely of whitespace, since split
                    // then drops every empty piece and returns no elements.
                    vh.tv_time.setText(item.createTime);
                    vh.tv_date.setText(item.createTime);
                }
            }
        }

        private static class VH extends RecyclerView.ViewHolder{

            private TextView tv_time,tv_title,tv_content,tv_date,tv_url;
            private VH(View itemView) {
                super(itemView);
                tv_time = Utils.getTextView(itemView,R.id.tv_time,_28);
                tv_title = Utils.getTextView(itemView,R.id.tv_title,_30);
                tv_date = Utils.getTextView(itemView,R.id.tv_date,_24);
                tv_content = Utils.getTextView(itemView,R.id.tv_content,_28);
                tv_url = Utils.getTextView(itemView,R.id.tv_url,_28);
                tv_url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object o = v.getTag();
                        Context context = itemView.getContext();
                        // Only an Integer tag from an Activity context opens the detail screen,
                        // since startSelft needs an Activity to launch from.
                        if (o instanceof Integer && context instanceof Activity){
                            MyMsgDetailActivity.startSelft((Activity) context, (int) o);
                        }
                    }
                });
            }
        }
    }
}
