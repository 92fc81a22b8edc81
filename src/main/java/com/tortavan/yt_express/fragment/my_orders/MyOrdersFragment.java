/*
 * Shows a bar of four menus over a ViewPager of four order lists, each an OrderListFragment built
 * from a different query URL. Tapping a menu and swiping a page both end in setMenuUI. It gives
 * the chosen menu the white text and the visible marker view, and greys the other three. The
 * adapter is attached in onActivityCreated with the child fragment manager, and refreshUI swaps in
 * a new adapter to rebuild the lists while keeping the current page.
 */
package com.tortavan.yt_express.fragment.my_orders;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.utils.Utils;

public class MyOrdersFragment extends Fragment implements View.OnClickListener, DpOrSpConstant {

	/**
	 * Text color of the chosen menu; unCheckColor is used for the other three.
	 */
	private final int selectColor = Color.parseColor("#FFFFFF");
	private final int unCheckColor = Color.parseColor("#A0A8BD");
	private View v_all;
	private TextView tv_all;
	private TextView tv_sending;
	private View v_sending;

	private TextView tv_finished;
	private View v_finished;

	private TextView tv_canceled;
	private View v_canceled;

	private ViewPager viewpager;
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_orders, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View ll_all_menu = view.findViewById(R.id.ll_all);
		tv_all = Utils.getTextView(ll_all_menu, R.id.tv_all, _26);
		v_all = ll_all_menu.findViewById(R.id.v_all);
		ll_all_menu.setOnClickListener(this);

		View ll_sending_menu = view.findViewById(R.id.ll_sending);
		tv_sending = Utils.getTextView(ll_sending_menu, R.id.tv_sending, _26);
		v_sending = ll_sending_menu.findViewById(R.id.v_sending);
		ll_sending_menu.setOnClickListener(this);

		View ll_finished = view.findViewById(R.id.ll_finished);
		tv_finished = Utils.getTextView(ll_finished, R.id.tv_finished, _26);
		v_finished = ll_finished.findViewById(R.id.v_finished);
		ll_finished.setOnClickListener(this);

		View ll_canceled = view.findViewById(R.id.ll_canceled);
		tv_canceled = Utils.getTextView(ll_canceled, R.id.tv_canceled, _26);
		v_canceled = ll_canceled.findViewById(R.id.v_canceled);
		ll_canceled.setOnClickListener(this);

		viewpager = (ViewPager) view.findViewById(R.id.viewpager);
		// A limit of 4 covers all three other pages, so every list is kept while switching menus.
		viewpager.setOffscreenPageLimit(4);
		mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the menu in step when the user swipes instead of tapping.
				setMenuUI(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};
		viewpager.addOnPageChangeListener(mOnPageChangeListener);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The pages are nested fragments, so the child fragment manager owns them.
		viewpager.setAdapter(new OrdersAdapter(getChildFragmentManager()));
	}

	@Override
	public void onDestroyView() {
		viewpager.removeOnPageChangeListener(mOnPageChangeListener);
		// Cleared so that refreshUI does nothing once the view is gone.
		viewpager = null;
		super.onDestroyView();
	}

	/**
	 * A new adapter makes the pager build its pages again through getItem, and the index read
	 * first is restored afterwards; for example, it stays on position 2.
	 */
	public void refreshUI() {
		if (viewpager != null) {
			int index = viewpager.getCurrentItem();
			viewpager.setAdapter(new OrdersAdapter(getChildFragmentManager()));
			viewpager.setCurrentItem(index);
		}
	}

	@Override
	public void onClick(View view) {
		// setMenuUI is also called directly, so the menu updates even when the pager is already on
		// that page and reports no selection.
		switch (view.getId()) {
			case R.id.ll_all:
				setMenuUI(0);
				viewpager.setCurrentItem(0);
				break;
			case R.id.ll_sending:
				setMenuUI(1);
				viewpager.setCurrentItem(1);
				break;
			case R.id.ll_finished:
				setMenuUI(2);
				viewpager.setCurrentItem(2);
				break;
			case R.id.ll_canceled:
				setMenuUI(3);
				viewpager.setCurrentItem(3);
				break;
			default:
				// A view that isn't one of the four menus loses this listener, so it won't call
				// back again.
				view.setOnClickListener(null);
				break;
		}
	}

	private void setMenuUI(int position) {
		// Positions outside 0 to 3 change nothing.
		switch (position) {
			case 0:
				tv_all.setTextColor(selectColor);
				tv_sending.setTextColor(unCheckColor);
				tv_finished.setTextColor(unCheckColor);
				tv_canceled.setTextColor(unCheckColor);

				v_all.setVisibility(View.VISIBLE);
				v_sending.setVisibility(View.INVISIBLE);
				v_finished.setVisibility(View.INVISIBLE);
				v_canceled.setVisibility(View.INVISIBLE);
				break;
			case 1:
				tv_all.setTextColor(unCheckColor);
				tv_sending.setTextColor(selectColor);
				tv_finished.setTextColor(unCheckColor);
				tv_canceled.setTextColor(unCheckColor);

				v_all.setVisibility(View.INVISIBLE);
				v_sending.setVisibility(View.VISIBLE);
				v_finished.setVisibility(View.INVISIBLE);
				v_canceled.setVisibility(View.INVISIBLE);
				break;
			case 2:
				tv_all.setTextColor(unCheckColor);
				tv_sending.setTextColor(unCheckColor);
				tv_finished.setTextColor(selectColor);
				tv_canceled.setTextColor(unCheckColor);

				v_all.setVisibility(View.INVISIBLE);
				v_sending.setVisibility(View.INVISIBLE);
				v_finished.setVisibility(View.VISIBLE);
				v_canceled.setVisibility(View.INVISIBLE);
				break;
			case 3:
				tv_all.setTextColor(unCheckColor);
				tv_sending.setTextColor(unCheckColor);
				tv_finished.setTextColor(unCheckColor);
				tv_canceled.setTextColor(selectColor);

				v_all.setVisibility(View.INVISIBLE);
				v_sending.setVisibility(View.INVISIBLE);
				v_finished.setVisibility(View.INVISIBLE);
				v_canceled.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * FragmentStatePagerAdapter calls getItem whenever a page must be made, so each call builds a
	 * new list fragment. getCount fixes the count at 4 to match the four menus.
	 */
	private static class OrdersAdapter extends FragmentStatePagerAdapter {
		private OrdersAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case 0:
					fragment = OrderListFragment.newInstance(UrlConstant.queryAllOrder);
					break;
				case 1:
					fragment = OrderListFragment.newInstance(UrlConstant.queryHaveInHandOrder);
					break;
				case 2:
					fragment = OrderListFragment.newInstance(UrlConstant.queryFinishOrder);
					break;
				case 3:
					fragment = OrderListFragment.newInstance(UrlConstant.queryCanceledOrder);
					break;
				default:
					// Not reached for positions 0 to 3; returns an empty Fragment rather than
					// null.
					fragment = new Fragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
}
