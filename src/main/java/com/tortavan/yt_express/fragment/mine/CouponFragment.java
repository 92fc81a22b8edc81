/*
 * Shows one page-by-page list of coupons from the server in a pull-to-refresh RecyclerView. The
 * arguments pick the list URL. When an order amount above zero is given, rows become clickable,
 * and choosing a coupon sends its amount and id back to the host activity as the result. The first
 * load in onActivityCreated, pull-to-refresh and scroll-to-end all reset or advance pageNo and
 * then call load. Its callbacks correct pageNo, the adapter state and the empty view, and the
 * destory flag stops them from touching views after onDestroyView.
 */
package com.tortavan.yt_express.fragment.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.adapter.CommAdapter;
import com.tortavan.yt_express.adapter.OnRecycleScrollListener;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.Coupon;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;
import com.tortavan.yt_express.widget.pull2refresh.NormalSelfHeaderViewManager;
import com.tortavan.yt_express.widget.pull2refresh.RefreshLayout;

import java.util.Map;

import okhttp3.Call;

public class CouponFragment extends Fragment {
	/**
	 * Rows requested per page, sent as pageSize on every request.
	 */
	private final int pageSize = 10;
	/**
	 * Page to request next, counted from 1. It is set to 1 on refresh, raised by one on load more,
	 * replaced by the server's currentPage on success and lowered again on failure.
	 */
	private int pageNo = 1;
	/**
	 * Stays 0 unless the fragment is built through newInstance(double); only a value above 0 lets
	 * the user pick coupons.
	 */
	private double orderMoney;
	/**
	 * Stays null for an unknown state, which makes load return at once.
	 */
	private String url;
	private RefreshLayout refresh_layout;
	private RecyclerView recycler_view;
	private OnRecycleScrollListener mOnScrollListener;
	private Call mCall;
	private View isEmpty;
	private Toast mToast;
	private Adapter adapter;
	/**
	 * Set true in onDestroyView so that late HTTP callbacks skip every view update.
	 */
	private boolean destory;

	/**
	 * Used when a coupon is picked for an order: it always lists state 0 and passes the amount
	 * that makes rows clickable.
	 */
	public static CouponFragment newInstance(double orderMoney) {
		CouponFragment fragment = new CouponFragment();
		Bundle args = new Bundle();
		args.putInt("state", 0);
		args.putDouble("orderMoney", orderMoney);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @param state 0：未失效；1：已经使用；2：失效
	 */
	public static CouponFragment newInstance(int state) {
		CouponFragment fragment = new CouponFragment();
		Bundle args = new Bundle();
		args.putInt("state", state);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		destory = false;
		return inflater.inflate(R.layout.fragment_coupon, container, false);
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
				// Refresh starts again from the first page; the success handler clears the old
				// rows when pageNo is 1.
				pageNo = 1;
				adapter.setState(CommAdapter.HIDE);
				load();
			}
		});
		recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
		recycler_view.setLayoutManager(new LinearLayoutManager(view.getContext()));
		mOnScrollListener = new OnRecycleScrollListener() {
			@Override
			protected void onLoadMore(RecyclerView recyclerView) {
				adapter.setState(CommAdapter.LOADING);
				// Raised before the request; onFailure and onError lower it again, so the same
				// page is tried on the next scroll.
				pageNo = pageNo + 1;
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
		// A missing state defaults to 0.
		int state = getArguments().getInt("state", 0);
		switch (state) {
			case 0:
				url = UrlConstant.listUnusedCoupon;
				break;
			case 1:
				url = UrlConstant.listUsedCoupon;
				break;
			case 2:
				url = UrlConstant.listUselessCoupon;
				break;
			// Any other state returns before the adapter is made, so url stays null and nothing is
			// loaded.
			default:
				return;
		}
		try {
			// Bundle.getDouble gives 0.0 when the key is absent, as with newInstance(int), so such
			// lists get no click listener.
			orderMoney = getArguments().getDouble("orderMoney");
		} catch (Exception e) {
			e.printStackTrace();
		}
		View.OnClickListener listener = null;
		if (orderMoney > 0) {
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Activity activity = getActivity();
					if (!Utils.isDestroyed(activity)) {
						// The tag is the bound CouponItem, which onBindViewHolder sets only when
						// this listener exists.
						Object tag = view.getTag();
						if (tag instanceof Coupon.CouponItem) {
							Coupon.CouponItem data = (Coupon.CouponItem) tag;
							if (data.quotaFlag == 1) {//金额合适,参加计算
								// Only coupons with quotaFlag 1 are chosen: their money and
								// couponId go back through setResult before the activity finishes.
								Intent result = new Intent();
								result.putExtra("money", data.money);
								result.putExtra("couponId", data.couponId);
								activity.setResult(Activity.RESULT_OK, result);
								activity.finish();
								YLog.e("couponId", "couponId=" + data.couponId);
							} else {
								showToast("优惠券金额过大,不可用");
							}
						}
					}
				}
			};
		}
		adapter = new Adapter(state, listener);
		recycler_view.setAdapter(adapter);
		// The first load of page 1 runs only after the adapter is attached, because load's
		// callbacks use it.
		pageNo = 1;
		adapter.setState(CommAdapter.HIDE);
		load();
	}

	@Override
	public void onDestroyView() {
		// Set before the call is dropped, so a callback already on its way does nothing.
		destory = true;
		recycler_view.removeOnScrollListener(mOnScrollListener);
		HttpUtil.destoryCall(mCall);
		super.onDestroyView();
	}

	/**
	 * Reuses a single Toast made from the application context, so a repeated message replaces the
	 * text rather than stacking. If the activity is already gone on the first call, nothing is
	 * shown.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			Activity activity = getActivity();
			if (Utils.isDestroyed(activity)) {
				return;
			}
			mToast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	private void load() {
		if (url == null) return;
		Map<String, String> params = new ArrayMap<>(4);
		params.put("pageNo", String.valueOf(pageNo));
		params.put("pageSize", String.valueOf(pageSize));
		// Sent for every list; plain lists send 0.0.
		params.put("orderMoney", String.valueOf(orderMoney));
		// Any earlier request is handed to HttpUtil.cancelCall before mCall is replaced, so mCall
		// holds the newest call for onDestroyView.
		HttpUtil.cancelCall(mCall);
		mCall = HttpUtil.sendPost(url, params, new HTTPCallback<Coupon>() {
			@Override
			protected void onSuccess(Coupon result) {
				if (!destory) {
					refresh_layout.endRefreshing();
					// The server's page number becomes pageNo, so the checks below use the page
					// actually returned.
					CouponFragment.this.pageNo = result.currentPage;
					// With totalPage 3, currentPage 3 gives NOMORE (or HIDE when the adapter has
					// at most one row at this point), and currentPage 2 gives LOADMORE so that
					// scrolling fetches page 3.
					if (result.totalPage <= pageNo) {
						if (adapter.getItemCount() > 1) {
							adapter.setState(CommAdapter.NOMORE);
						} else {
							adapter.setState(CommAdapter.HIDE);
						}
					} else {
						adapter.setState(CommAdapter.LOADMORE);
					}
					// Page 1 replaces the list; later pages are appended.
					if (pageNo == 1) {
						adapter.clearData();
					}
					adapter.addItems(result.object);
					adapter.notifyDataSetChanged();
					// A count of one or less is treated as empty and shows the empty view.
					if (adapter.getItemCount() > 1) {
						isEmpty.setVisibility(View.GONE);
					} else {
						isEmpty.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			protected void onFailure(int errorCode, @NonNull String msg) {
				if (!destory) {
					showToast(msg);
					// Undoes the page step taken by load more, never going below 1; for example, a
					// failed page 2 leaves pageNo at 1. The adapter state is HIDE here but ERRO in
					// onError.
					if (--pageNo < 1) {
						pageNo = 1;
					}
					refresh_layout.endRefreshing();
					adapter.setState(CommAdapter.HIDE);
				}
			}

			@Override
			protected void onError(int errorCode, @NonNull String msg) {
				YLog.e("Coupon", errorCode + ":" + msg);
				if (!destory) {
					showToast("网络异常");
					if (--pageNo < 1) {
						pageNo = 1;
					}
					adapter.setState(CommAdapter.ERRO);
					refresh_layout.endRefreshing();
				}
			}
		});
	}

	/**
	 * Rows for one coupon state: type fixes the look of every holder, and returnListener is null
	 * when coupons can't be chosen.
	 */
	private static class Adapter extends CommAdapter<Coupon.CouponItem> {
		private final int type;
		private final View.OnClickListener returnListener;

		private Adapter(int type, View.OnClickListener returnListener) {
			this.type = type;
			this.returnListener = returnListener;
		}

		@Override
		protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
			// Styling happens once per holder here rather than on each bind, since all rows in one
			// adapter share the same type.
			VH holder = new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agreement_price_item, parent, false));
			int color = Color.WHITE;
			RelativeLayout.LayoutParams params;
			switch (type) {
				case 0: {
					holder.itemView.setBackgroundResource(R.mipmap.img_coupon);
					// Only state 0 gets the extra left margin on the date and the right margin on
					// the amount.
					params = (RelativeLayout.LayoutParams) holder.tv_active_time.getLayoutParams();
					params.leftMargin = Utils.pixel(43);
					holder.tv_active_time.requestLayout();
					params = (RelativeLayout.LayoutParams) holder.tv_discount.getLayoutParams();
					params.rightMargin = Utils.pixel(31);
					holder.tv_discount.requestLayout();
					break;
				}
				case 1: {
					holder.itemView.setBackgroundResource(R.mipmap.img_coupon03);
					holder.iv_use_icon.setBackgroundResource(R.mipmap.img_already_in_use);
					color = Color.parseColor("#A1A1A1");
					break;
				}
				case 2:
					holder.itemView.setBackgroundResource(R.mipmap.img_coupon02);
					holder.iv_use_icon.setBackgroundResource(R.mipmap.icon_beoverdue);
					color = Color.parseColor("#F9FAEA");
					break;
			}
			holder.tv_active_time.setTextColor(color);
			holder.fuck_caifan.setTextColor(color);
			holder.fuck_caifan.setText("优惠券");
			holder.tv_discount.setTextColor(color);
			// A null listener leaves rows with no click handling.
			holder.itemView.setOnClickListener(returnListener);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof VH) {
				VH vh = (VH) holder;
				// Reads the item by getLayoutPosition rather than the position argument; holders
				// that aren't VH are left unbound.
				Coupon.CouponItem item = data.get(holder.getLayoutPosition());
				vh.tv_discount.setText("¥" + item.money + "元");
				vh.tv_active_time.setText("有效期:" + item.startTimeStr + "至" + item.endTimeStr);
				// The tag is set only when picking is enabled, and the click listener reads it
				// back.
				if (returnListener != null) {
					holder.itemView.setTag(item);
				}
			}
		}
	}

	/**
	 * Looks up the row views once; the text sizes are DpOrSpConstant values passed to
	 * Utils.getTextView.
	 */
	private static class VH extends RecyclerView.ViewHolder implements DpOrSpConstant {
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
}
