/*
 * Shows the user's coupons in three swipeable pages, each a CouponFragment, with a tab row whose
 * labels and marker views follow the current page. Tab clicks move the ViewPager, and page changes
 * call setMenuState, so both routes end in the same highlight logic. When opened with a positive
 * order amount, the caller waits for a result. A successful exchange in ExchangeCouponActivity
 * rebuilds the pages and passes RESULT_OK back up. A toolbar button opens
 * CouponIllustrateActivity.
 */
package com.tortavan.yt_express.activity.my.coupon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.fragment.mine.CouponFragment;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.utils.Utils;

public class CouponActivity extends BaseActivity implements View.OnClickListener, DpOrSpConstant {
    /**
     * Highlight colour for the selected tab label; unselected labels are set to black.
     */
    private final int colorSelected = Color.parseColor("#2870FF");

    /**
     * Stores the amount under the "orderMoney" extra. A positive amount starts this screen for a
     * result with request code 12345, so the caller can learn that a coupon was exchanged. Zero or
     * a negative amount, for example 0.0, uses plain startActivity and expects no result.
     */
    public static void startActivity(Activity activity, double orderMoney) {
        Intent intent = new Intent(activity, CouponActivity.class);
        intent.putExtra("orderMoney", orderMoney);
        if (orderMoney > 0)
            activity.startActivityForResult(intent, 12345);
        else
            activity.startActivity(intent);
    }

    /**
     * Kept in a field so onDestroy can remove the same instance that was registered.
     */
    private ViewPager.OnPageChangeListener listener;
    private TextView tv_un_use;
    private TextView tv_expired;
    private TextView tv_had_use;
    private View v_un_use;
    private View v_had_use;
    private View v_expired;
    private ViewPager view_pager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        Toolbar toolbar = findCommonToolbar("我的优惠券");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.findViewById(R.id.ib_preferential).setOnClickListener(this);

        int px = Utils.pixel(84);
        View fuck_caifan = findViewById(R.id.fuck_caifan);
        // Applies equal left and right padding of Utils.pixel(84) to the view that holds the three
        // tab entries.
        fuck_caifan.setPadding(
                px, 0, px, 0
        );
        fuck_caifan.requestLayout();

        tv_un_use = Utils.getTextView(fuck_caifan, R.id.tv_un_use, _28);
        tv_had_use = Utils.getTextView(fuck_caifan, R.id.tv_had_use, _28);
        tv_expired = Utils.getTextView(fuck_caifan, R.id.tv_expired, _28);
        v_un_use = fuck_caifan.findViewById(R.id.v_un_use);
        v_had_use = fuck_caifan.findViewById(R.id.v_had_use);
        v_expired = fuck_caifan.findViewById(R.id.v_expired);

        // Each tab's clickable container is routed to onClick, which maps it to page 0, 1 or 2.
        fuck_caifan.findViewById(R.id.ll_un_use).setOnClickListener(this);
        fuck_caifan.findViewById(R.id.ll_had_use).setOnClickListener(this);
        fuck_caifan.findViewById(R.id.ll_expired).setOnClickListener(this);

        view_pager = findView(R.id.view_pager);
        // With only three pages, a limit of 3 keeps every page alive, so switching tabs does not
        // rebuild fragments.
        view_pager.setOffscreenPageLimit(3);
        // The amount extra is read again here; a missing extra gives 0, which the adapter treats
        // the same as no order.
        view_pager.setAdapter(new Adapter(getSupportFragmentManager(), getIntent().getDoubleExtra("orderMoney", 0)));
        listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setMenuState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        view_pager.addOnPageChangeListener(listener);

        // onPageSelected is not delivered for the page shown first, so the first tab is
        // highlighted by hand.
        setMenuState(0);

        Utils.getTextView(this, R.id.btn_get_coupon, _28).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 123 matches the exchange launch in onClick, and only a successful exchange
        // triggers a refresh.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            // Replacing the adapter makes the pager fetch its pages again from a new Adapter.
            view_pager.setAdapter(new Adapter(getSupportFragmentManager(), getIntent().getDoubleExtra("orderMoney", 0)));
            // Forwards the success to whatever started this screen for a result.
            setResult(Activity.RESULT_OK);
            // Re-syncs the tab highlight with the page the pager shows after the adapter swap.
            setMenuState(view_pager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        view_pager.removeOnPageChangeListener(listener);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_preferential:
                startActivity(new Intent(this, CouponIllustrateActivity.class));
                break;
            case R.id.ll_un_use:
                view_pager.setCurrentItem(0);
                break;
            case R.id.ll_had_use:
                view_pager.setCurrentItem(1);
                break;
            case R.id.ll_expired:
                view_pager.setCurrentItem(2);
                break;
            case R.id.btn_get_coupon:
                startActivityForResult(new Intent(CouponActivity.this, ExchangeCouponActivity.class), 123);
                break;
            default:
                view.setOnClickListener(null);
        }
    }

    /**
     * Colours the label at position with colorSelected and shows its marker view. The other two
     * labels turn black and their markers become INVISIBLE, which keeps their space so the row
     * does not shift. Positions other than 0 to 2 change nothing.
     */
    private void setMenuState(int position) {
        switch (position) {
            case 0:
                tv_un_use.setTextColor(colorSelected);
                v_un_use.setVisibility(View.VISIBLE);
                tv_had_use.setTextColor(Color.BLACK);
                v_had_use.setVisibility(View.INVISIBLE);
                tv_expired.setTextColor(Color.BLACK);
                v_expired.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tv_un_use.setTextColor(Color.BLACK);
                v_un_use.setVisibility(View.INVISIBLE);
                tv_had_use.setTextColor(colorSelected);
                v_had_use.setVisibility(View.VISIBLE);
                tv_expired.setTextColor(Color.BLACK);
                v_expired.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tv_un_use.setTextColor(Color.BLACK);
                v_un_use.setVisibility(View.INVISIBLE);
                tv_had_use.setTextColor(Color.BLACK);
                v_had_use.setVisibility(View.INVISIBLE);
                tv_expired.setTextColor(colorSelected);
                v_expired.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds the three pages on demand. FragmentStatePagerAdapter may destroy and recreate them,
     * so getItem must return a new fragment each time.
     */
    private static class Adapter extends FragmentStatePagerAdapter {

        private double orderMoney;

        private Adapter(FragmentManager fm, double orderMoney) {
            super(fm);
            this.orderMoney = orderMoney;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    // Only the first page receives the order amount, and only when it is positive.
                    // For example, 25.5 goes to newInstance(25.5), while 0 falls back to
                    // newInstance(0).
                    if (orderMoney > 0)
                        fragment = CouponFragment.newInstance(orderMoney);
                    else
                        fragment = CouponFragment.newInstance(0);
                    break;
                case 1:
                    fragment = CouponFragment.newInstance(1);
                    break;
                case 2:
                    fragment = CouponFragment.newInstance(2);
                    break;
                // getCount returns 3, so the pager never asks for this position.
                default:
                    fragment = CouponFragment.newInstance(3);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
