/*
 * Shows a paged list of orders fetched by POST from the URL given to newInstance, with
 * pull-to-refresh and load-more on scroll. The first load in onActivityCreated and both gestures
 * set pageNo and call load, which posts pageNo and pageSize. The HTTPCallback handlers run on the
 * main thread. They take pageNo from the server reply or roll it back on error, then set the
 * adapter footer state and the empty view. The destroyed flag, set in onDestroyView, keeps late
 * callbacks from touching views that are gone.
 */
package com.tortavan.yt_express.fragment.my_orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.adapter.CommAdapter;
import com.tortavan.yt_express.adapter.OnRecycleScrollListener;
import com.tortavan.yt_express.adapter.OrderAdapter;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.bean.ListModel;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.tortavan.yt_express.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

/**
 * 订单之用户订单
 */

public class OrderListFragment extends Fragment {
    private RefreshLayout refresh_layout;
    private RecyclerView recycler_view;
    private View isEmpty;
    /**
     * Request in flight; each load replaces it, and onDestroyView hands it to
     * HttpUtil.destoryCall.
     */
    private Call mCall;
    /**
     * Endpoint from the "url" argument; while it is null, load only shows a toast.
     */
    private String ulr;
    /**
     * Page being requested, starting at 1: load-more raises it before sending, a failure steps it
     * back, and success takes the page the server reports.
     */
    private int pageNo;
    private final int pageSize = 10;
    private OnRecycleScrollListener mOnScrollListener;
    private OrderAdapter mOrderAdapter;
    private Toast mToast;
    /**
     * Lets callbacks that arrive after onDestroyView skip all view and adapter work.
     */
    private boolean destroyed;
    /**
     * Skips the toast for the first 20003 failure only; later ones show it.
     */
    private boolean firstIn = true;

    /**
     * @param url 链接
     * @return OrderListFragment
     */
    public static OrderListFragment newInstance(String url) {
        OrderListFragment fragment = new OrderListFragment();
        if (url != null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && ulr == null) {
            ulr = bundle.getString("url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        destroyed = false;
        return inflater.inflate(R.layout.fragment_order_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh_layout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
        NormalSelfHeaderViewManager headView = new NormalSelfHeaderViewManager(view.getContext(), refresh_layout);
        refresh_layout.setSelfHeaderViewManager(headView);
        refresh_layout.setOnRefreshingListener(new RefreshLayout.OnRefreshingListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1, and onSuccess clears the old items when page 1
                // comes back.
                pageNo = 1;
                mOrderAdapter.setState(CommAdapter.HIDE);
                load();
            }
        });

        recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mOnScrollListener = new OnRecycleScrollListener() {
            @Override
            protected void onLoadMore(RecyclerView recyclerView) {
                mOrderAdapter.setState(CommAdapter.LOADING);
                pageNo += 1;
                load();
            }
        };
        recycler_view.addOnScrollListener(mOnScrollListener);
        isEmpty = view.findViewById(R.id.is_empty);
        Utils.getTextView(isEmpty, R.id.fuck_caifan, DpOrSpConstant._28);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Made here, after onViewCreated has registered the refresh and scroll listeners that use
        // it, so those listeners rely on this running first.
        mOrderAdapter = new OrderAdapter();
        recycler_view.setAdapter(mOrderAdapter);
        pageNo = 1;
        mOrderAdapter.setState(CommAdapter.HIDE);
        load();
    }

    @Override
    public void onDestroyView() {
        // Callbacks already posted to the main thread may still run after this, which is why
        // destroyed is set here.
        HttpUtil.destoryCall(mCall);
        destroyed = true;
        recycler_view.removeOnScrollListener(mOnScrollListener);
        super.onDestroyView();
    }

    private void load() {
        if (ulr == null) {
            showToast("url 为空...");
            return;
        }
        Map<String, String> params = new ArrayMap<>(3);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(pageSize));
        // The previous request goes to HttpUtil.cancelCall before mCall is replaced.
        HttpUtil.cancelCall(mCall);
        mCall = HttpUtil.sendPost(ulr, params, new HTTPCallback<ListModel<Order>>() {
            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e(ulr, errorCode + ":" + msg);
                if (!destroyed) {
                    showToast("网络异常");
                    // Steps back the page of the failed request but never below 1: pageNo 3
                    // becomes 2, while 1 drops to 0 and is reset to 1.
                    pageNo = --pageNo < 1 ? 1 : pageNo;
                    mOrderAdapter.setState(CommAdapter.ERRO);
                    refresh_layout.endRefreshing();
                }
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (!destroyed) {
                    pageNo = --pageNo < 1 ? 1 : pageNo;
                    refresh_layout.endRefreshing();
                    mOrderAdapter.setState(CommAdapter.HIDE);
                    // For 20003, HTTPCallback has already called UserInfo.logout; the logout
                    // broadcast is sent only while the activity is alive.
                    if (20003 == errorCode) {
                        Activity activity = getActivity();
                        if (!Utils.isDestroyed(activity))
                            activity.sendBroadcast(new Intent(MainActivity.ACTION_LOGOUT));
                        if (!firstIn)
                            showToast(msg);
                        firstIn = false;
                    } else
                        showToast(msg);
                }
            }

            @Override
            protected void onSuccess(ListModel<Order> result) {
                if (!destroyed) {
                    int vis = View.GONE;
                    refresh_layout.endRefreshing();
                    // Page 1 means a fresh list, so the old items are cleared before the new ones
                    // are added.
                    pageNo = result.currentPage;
                    if (pageNo == 1)
                        mOrderAdapter.clearData();
                    mOrderAdapter.addItems(result.object);
                    mOrderAdapter.notifyDataSetChanged();
                    // Pages left show the load-more footer; otherwise more than one adapter item
                    // shows the no-more footer, and anything less hides the footer and shows the
                    // empty view.
                    if (result.totalPage > pageNo)
                        mOrderAdapter.setState(CommAdapter.LOADMORE);
                    else if (mOrderAdapter.getItemCount() > 1)
                        mOrderAdapter.setState(CommAdapter.NOMORE);
                    else {
                        mOrderAdapter.setState(CommAdapter.HIDE);
                        vis = View.VISIBLE;
                    }
                    isEmpty.setVisibility(vis);
                }
            }
        });
    }

    /**
     * One Toast on the application context is reused, so a new message replaces the shown text; if
     * the activity is gone before the first message, nothing is shown.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity))
                return;
            mToast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else
            mToast.setText(msg);
        mToast.show();
    }
}
