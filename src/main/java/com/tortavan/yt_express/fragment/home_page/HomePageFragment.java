/*
 * Home screen fragment that builds a delivery order and shows an advert carousel above the form.
 * Tapping a form row opens a child activity, and onActivityResult copies the returned values into
 * one shared RequestData, redraws the row and asks RequestData for a new price shown in tv_total.
 * The carousel loads its images over HTTP once per view, fills a ViewPager plus one radio
 * indicator per page, and auto-advances through a Handler task that is started and stopped by
 * resume, pause and touches. isDestroy is set in onDestroyView so that late HTTP callbacks and
 * timer runs leave the dead views alone. onActivityCreated must run before any click or result,
 * because it creates mRequestData.
 */
package com.tortavan.yt_express.fragment.home_page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.LoginActivity;
import com.tortavan.yt_express.activity.common.NearExpressActivity;
import com.tortavan.yt_express.activity.common.WebActivity;
import com.tortavan.yt_express.activity.home_page.LocationInformationActivity;
import com.tortavan.yt_express.activity.home_page.PayOrderActivity;
import com.tortavan.yt_express.activity.home_page.SelectItemInfoActivity;
import com.tortavan.yt_express.activity.home_page.SelectOrderTypeActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;
import com.tortavan.yt_express.model.bean.AdvertImg;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.CalPrice;
import com.tortavan.yt_express.model.bean.PlaceOrderModel;
import com.tortavan.yt_express.model.bean.RequestData;
import com.tortavan.yt_express.model.bean.TeamModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 类描述：首页
 */
public class HomePageFragment extends Fragment implements View.OnClickListener, DpOrSpConstant {
    /**
     * Intent extra key under which the address screens return a PlaceOrderModel; request codes 0
     * and 1 read it in onActivityResult.
     */
    public static final String RESULT_KEY = "activity_result";

    /**
     * Pending HTTP calls are kept in fields so a repeat request can cancel the previous one and
     * onDestroyView can drop both.
     */
    private Call getTeamCall;
    private Call ListAdvertImgCall;

    private TextView tv_sender_address;
    private TextView tv_sender_name_tel;
    private TextView tv_recipient_address;
    private TextView tv_recipient_name_tel;
    private TextView tv_order_type;
    private TextView tv_item_information;
    private TextView tv_total;
    private ViewPager vp_carousel_figure;
    private RadioGroup rg_indicate;
    /**
     * Created lazily by runImg on the thread that first starts the carousel, then reused for every
     * later auto-advance post.
     */
    private Handler mHandler;
    /**
     * Null means the carousel is stopped; stopImg clears it and runImg builds a fresh one.
     */
    private Runnable mCarouselFigureTask;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * Delay in milliseconds between automatic page changes, so each advert stays for 7.5 seconds.
     */
    private final int postDelayed = 7500;

    private Toast mToast;
    /**
     * Becomes true once the item-info screen returns a team choice, and from then on
     * setDefaultAppointTeam no longer overwrites isAppointTeam with the user's default.
     */
    private boolean wasAppointTeamSeted;
    private RequestData mRequestData;
    /**
     * Guard checked by every asynchronous callback; it is true between onDestroyView and the next
     * onCreateView.
     */
    private boolean isDestroy;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reset here because the same fragment instance can get a new view after onDestroyView,
        // and callbacks for that new view must run again.
        isDestroy = false;
        return inflater.inflate(R.layout.fragment_home_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rg_indicate = view.findViewById(R.id.rg_indicate);
        vp_carousel_figure = view.findViewById(R.id.vp_carousel_figure);
        vp_carousel_figure.getLayoutParams().height = Utils.pixel(301);
        vp_carousel_figure.requestLayout();
        // Keeps the indicator radio buttons in step with the pager, and pauses or resumes
        // auto-advance while the user swipes.
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Works because each indicator button gets its page index as its view id when it
                // is created in showAdvertImg.
                rg_indicate.check(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acts only while a task exists. Once a drag has stopped the carousel and cleared
                // the task, the restart comes from the touch listener's ACTION_UP instead.
                if (mHandler != null && mCarouselFigureTask != null) {
                    switch (state) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            runImg();
                            break;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            stopImg();
                            break;
                    }
                }
            }
        };
        vp_carousel_figure.addOnPageChangeListener(mOnPageChangeListener);

        // Touch on the carousel pauses auto-advance on press and resumes it on release.
        vp_carousel_figure.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stopImg();
                        break;
                    case MotionEvent.ACTION_UP:
                        runImg();
                        break;
                }
                // Each touch retries the advert request; showAdvertImg does nothing once a load
                // has succeeded, so this only matters after an earlier failure.
                showAdvertImg();
                // Returning false leaves the event to the ViewPager, so swiping still works.
                return false;
            }
        });

        // Utils.getTextView is given a size constant along with the id; the result is null-checked
        // before a listener is attached.
        View tv_searche_nearby_courier = Utils.getTextView(view, R.id.tv_searche_nearby_courier, _26);
        if(tv_searche_nearby_courier!=null){
            tv_searche_nearby_courier.setOnClickListener(this);
        }

        tv_sender_address = Utils.getTextView(view, R.id.tv_sender_address, _28);
        view.findViewById(R.id.ll_sender_info).setOnClickListener(this);
        tv_sender_name_tel = Utils.getTextView(view, R.id.tv_sender_name_tel, _26);
        tv_recipient_address = Utils.getTextView(view, R.id.tv_recipient_address, _28);
        view.findViewById(R.id.ll_recipient_info).setOnClickListener(this);
        tv_recipient_name_tel = Utils.getTextView(view, R.id.tv_recipient_name_tel, _26);

        Utils.getTextView(view, R.id.order_type, _28);
        tv_order_type = Utils.getTextView(view, R.id.tv_order_type, _28);
        if(tv_order_type!=null){
            tv_order_type.setOnClickListener(this);
        }

        Utils.getTextView(view, R.id.item_information, _28);
        tv_item_information = Utils.getTextView(view, R.id.tv_item_information, _28);
        if(tv_item_information!=null){
            tv_item_information.setOnClickListener(this);
        }

        Utils.getTextView(view, R.id.total, _28);
        tv_total = Utils.getTextView(view, R.id.tv_total, _28);
        if(tv_total!=null){
            tv_total.setOnClickListener(this);
        }

        View tv_place_order = Utils.getTextView(view, R.id.tv_place_order, _26);
        if(tv_place_order!=null){
            tv_place_order.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fresh order state for each activity creation; every click handler and result handler
        // below depends on it being non-null.
        mRequestData = new RequestData();

        // 开始设置页面值
        showAdvertImg();

        // Both address rows start in the grey hint style with the name and phone line hidden,
        // until a PlaceOrderModel comes back.
        setAddressAndHint(tv_sender_address, "发件人信息", tv_sender_name_tel);
        setAddressAndHint(tv_recipient_address, "收件人信息", tv_recipient_name_tel);
        // Seeds isAppointTeam from the user record passed to the host activity, unless a team
        // choice was already made.
        setDefaultAppointTeam();
    }

    /**
     * Fetches the advert list and builds the carousel and indicators. It runs only while no list
     * has been received, so repeated touches do not reload.
     */
    private void showAdvertImg() {
        if (!hadAdvertImg) {

            Map<String, String> params = new ArrayMap<>(3);
            params.put("appId", String.valueOf(UserInfo.getAppId()));
            params.put("appPlatform", String.valueOf(UserInfo.appPlatform));

            // Cancels any request still in flight, so only one advert load can ever be pending.
            HttpUtil.cancelCall(ListAdvertImgCall);
            ListAdvertImgCall = HttpUtil.sendGet(UrlConstant.ListAdvertImg, params,
                    new HTTPCallback<BaseModel<List<AdvertImg>>>() {
                        @Override
                        protected void onSuccess(BaseModel<List<AdvertImg>> result) {
                            if (!isDestroy) {
                                // Clears the old indicators before rebuilding. hadAdvertImg is set
                                // even for an empty list, so an empty reply also ends the retries.
                                rg_indicate.removeAllViews();
                                hadAdvertImg = true;
                                if (result.object != null && !result.object.isEmpty()) {
                                    VPAdapter adapter = new VPAdapter(result.object, HomePageFragment.this);
                                    vp_carousel_figure.setAdapter(adapter);
                                    int count = adapter.getCount();
                                    for (int i = 0; i < count; i++) {
                                        RadioButton radioButton = new AppCompatRadioButton(rg_indicate.getContext());
                                        radioButton.setButtonDrawable(R.drawable.selector_index_cb);
                                        // The page index doubles as the view id, so
                                        // check(position) and onCheckedChanged(i) can map straight
                                        // between indicator and page.
                                        radioButton.setId(i);
                                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                        );
                                        params.leftMargin = Utils.pixel(12);
                                        radioButton.setLayoutParams(params);
                                        rg_indicate.addView(radioButton);
                                    }

                                    rg_indicate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                                            // Tapping an indicator moves the pager. The pager's
                                            // onPageSelected then calls check with an id that is
                                            // already checked, so the two listeners settle after
                                            // one round.
                                            vp_carousel_figure.setCurrentItem(i);
                                            radioGroup.getChildAt(i).requestLayout();
                                        }
                                    });

                                    // Selects the first indicator, which also puts the pager on
                                    // page 0 through the listener above.
                                    rg_indicate.check(0);

                                    // Stop then run restarts the timer, so the first page gets a
                                    // full delay before it advances.
                                    stopImg();
                                    runImg();
                                }
                            }
                        }

                        @Override
                        protected void onError(int errorCode, @NonNull String msg) {
                            // Network errors and server failures both just show the message, and
                            // only while the view is alive.
                            onFailure(errorCode, msg);
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (!isDestroy) {
                                showToast(msg);
                            }
                        }
                    });
        }
    }

    /**
     * True after a successful advert response for the current view; onDestroyView resets it so a
     * recreated view fetches again.
     */
    private boolean hadAdvertImg;

    @Override
    public void onResume() {
        super.onResume();
        runImg();
    }

    /**
     * Starts or restarts auto-advance, but only after adverts were loaded and only when there are
     * at least two pages to cycle through.
     */
    private void runImg() {
        if (hadAdvertImg) {
            PagerAdapter adapter = vp_carousel_figure.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                if (mCarouselFigureTask == null) {
                    mCarouselFigureTask = new Runnable() {
                        @Override
                        public void run() {
                            // The task removes any other queued copy of itself first, so double
                            // posting cannot make pages advance twice as fast.
                            mHandler.removeCallbacks(this);
                            if (!isDestroy) {
                                int count = vp_carousel_figure.getAdapter().getCount();
                                // The count is read again on each run because the adapter can
                                // differ from the one present when the task was scheduled.
                                if (count > 1) {
                                    int index = vp_carousel_figure.getCurrentItem();
                                    index++;
                                    // Wraps to the first page, for example with 3 pages and
                                    // current item 2, the index becomes 3, which is not below 3,
                                    // so it goes back to 0.
                                    if (index >= count) {
                                        index = 0;
                                    }
                                    vp_carousel_figure.setCurrentItem(index);
                                    mHandler.postDelayed(this, postDelayed);
                                }
                            }
                        }
                    };
                } else {
                    // An existing task is unscheduled before posting, so calling runImg repeatedly
                    // still leaves exactly one pending post.
                    mHandler.removeCallbacks(mCarouselFigureTask);
                }
                mHandler.postDelayed(mCarouselFigureTask, postDelayed);
            }
        }
    }

    /**
     * Unschedules the task and drops it, which also disables the scroll-state handling in the page
     * listener until runImg runs again.
     */
    private void stopImg() {
        if (mHandler != null && mCarouselFigureTask != null) {
            mHandler.removeCallbacks(mCarouselFigureTask);
            mCarouselFigureTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopImg();
    }

    @Override
    public void onDestroyView() {
        // Drops the price, team and advert calls so none of them reach views that are being torn
        // down.
        HttpUtil.destoryCall(mRequestData.calPriceCall);
        HttpUtil.destoryCall(getTeamCall);
        HttpUtil.destoryCall(ListAdvertImgCall);
        vp_carousel_figure.removeOnPageChangeListener(mOnPageChangeListener);
        isDestroy = true;
        hadAdvertImg = false;
        if (mHandler != null) {
            // A null token removes every pending post, including a task that stopImg has already
            // forgotten.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens change nothing; only RESULT_OK with data updates the
        // order.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                showToast("获取数据失败");
            } else {
                switch (requestCode) {
                    // Request code 0 is handled as the sender result and 1 as the recipient
                    // result; both carry a PlaceOrderModel under RESULT_KEY.
                    case 0:
                    case 1:
                        PlaceOrderModel model = data.getParcelableExtra(RESULT_KEY);
                        boolean isSender = requestCode == 0;
                        if (model != null) {
                            if (isSender) {
                                mRequestData.sender = model;
                                // The sender's baseWeight becomes the billing weight only while no
                                // positive weight is set, so a weight picked on the item screen is
                                // not replaced.
                                if (mRequestData.weight <= 0.0) {
                                    mRequestData.weight = model.baseWeight;//默认计费重量
                                }
                            } else {
                                mRequestData.recipients = model;
                            }
                            setUI();
                        }
                        // Distance is zeroed after any address change and then the price is
                        // recalculated, even when no model came back. RequestData.checkPrice
                        // writes into tv_total through a weak reference.
                        mRequestData.distance = 0.0;
                        mRequestData.checkPrice(new WeakReference<>(tv_total), null);
                        break;
                    case 2:
                        // Order type defaults to 1. Only type 2 with a pick-up time shows the
                        // reservation label, and anything else is shown as a real-time order.
                        mRequestData.orderType = data.getIntExtra("orderType", 1);
                        if (mRequestData.orderType == 2) {
                            mRequestData.pickUpTime = data.getStringExtra("pickUpTime");
                            if(mRequestData.pickUpTime == null){
                                tv_order_type.setText("实时订单");
                            }else{
                                tv_order_type.setText("预约订单");
                            }
                        } else {
                            tv_order_type.setText("实时订单");
                        }
                        mRequestData.appointServiceTime = data.getStringExtra("appointServiceTime");
                        break;
                    case 3:
                        // Item screen result. Missing extras fall back to value 0, weight 0, item
                        // type 6 and distribution mode 1.
                        mRequestData.goodsValue = data.getDoubleExtra("value", 0.0);
                        mRequestData.weight = data.getDoubleExtra("weight", 0.0);
                        mRequestData.itemTypeId = data.getIntExtra("itemTypeId", 6);
                        mRequestData.itemTypeName = data.getStringExtra("itemTypeName");
                        mRequestData.distributionMode = data.getIntExtra("distributionMode", 1);
                        mRequestData.distributionModeName = data.getStringExtra("distributionModeName");

                        // The row shows the chosen item type name, but a null name or the
                        // catch-all "其它" shows the choose prompt instead.
                        if(mRequestData.itemTypeName != null && !mRequestData.itemTypeName.equals("其它")){
                            tv_item_information.setText(mRequestData.itemTypeName);
                        }else{
                            tv_item_information.setText("请选择");
                        }

                        // Keeps the current isAppointTeam when the extra is absent. Team ids and
                        // names are kept only for mode 2 and cleared otherwise.
                        mRequestData.isAppointTeam = data.getIntExtra("isAppointTeam", mRequestData.isAppointTeam);
                        if (mRequestData.isAppointTeam == 2) {
                            mRequestData.teamIds = data.getIntArrayExtra("teamIds");
                            mRequestData.teamNames = data.getStringArrayExtra("teamNames");
                        } else {
                            mRequestData.teamIds = null;
                            mRequestData.teamNames = null;
                        }
                        mRequestData.checkPrice(new WeakReference<>(tv_total), null);
                        // From here on the team mode is user-chosen, so setDefaultAppointTeam
                        // stops resetting it.
                        wasAppointTeamSeted = true;
                        break;
                }
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing. If the
     * activity is already destroyed before the first toast, the message is dropped.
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

    /**
     * Joins name and phone with eight spaces; for example name "A" and tel "123" give "A
     * 123", and a null name leaves the spaces before the phone.
     */
    private String name_tel(PlaceOrderModel model) {
        String name_tel = "";
        if (model.name != null) {
            name_tel += model.name;
        }
        if (model.tel != null) {
            name_tel += "        ";
            name_tel += model.tel;
        }
        return name_tel;
    }

    /**
     * Redraws both address rows from mRequestData. A model with no address, name and phone falls
     * back to the hint text, and a party not chosen yet keeps its row as it is.
     */
    private void setUI() {
        if (mRequestData.sender != null) {
            if (mRequestData.sender.address == null &&
                    mRequestData.sender.name == null &&
                    mRequestData.sender.tel == null) {
                setAddressAndHint(tv_sender_address, "物品发件人信息", tv_sender_name_tel);
            } else {
                String address;
                // A POI name is preferred over the raw address when present.
                if (mRequestData.sender.poiName == null) {
                    address = mRequestData.sender.address;
                } else {
                    address = mRequestData.sender.poiName;
                }
                String name_tel = name_tel(mRequestData.sender);
                setAddressAndHint(tv_sender_address, address, tv_sender_name_tel, name_tel);
            }
        }
        if (mRequestData.recipients != null) {
            if (mRequestData.recipients.address == null &&
                    mRequestData.recipients.name == null &&
                    mRequestData.recipients.tel == null) {
                setAddressAndHint(tv_recipient_address, "物品收件人信息", tv_recipient_name_tel);
            } else {
                String address = (mRequestData.recipients.poiName == null) ?
                        mRequestData.recipients.address : mRequestData.recipients.poiName;
                String name_tel = name_tel(mRequestData.recipients);
                setAddressAndHint(tv_recipient_address, address, tv_recipient_name_tel, name_tel);
            }
        }
    }

    /**
     * Hint style: grey, larger text and wider padding, with the name and phone line hidden.
     */
    private void setAddressAndHint(TextView tv_address, String text, TextView tv_name_tel) {
        tv_address.setTextColor(Color.parseColor("#A5A5A5"));
        tv_address.setTextSize(TypedValue.COMPLEX_UNIT_SP, _28);
        tv_address.setText(text);
        int l = Utils.pixel(39);
        int t = Utils.pixel(32);
        tv_address.setPadding(l, t, l, t);
        tv_address.requestLayout();
        tv_name_tel.setVisibility(View.GONE);
    }

    /**
     * Filled style: dark, smaller text, and a bottom padding that matches the name line's top
     * padding so the two lines sit together.
     */
    private void setAddressAndHint(TextView tv_address, String address, TextView tv_name_tel, String name_tel) {
        tv_address.setTextColor(Color.parseColor("#333333"));
        tv_address.setTextSize(TypedValue.COMPLEX_UNIT_SP, _26);
        tv_address.setText(address);
        int l = Utils.pixel(30);
        int t = Utils.pixel(20);
        tv_address.setPadding(l, t, l, tv_name_tel.getPaddingTop());
        tv_address.requestLayout();
        tv_name_tel.setVisibility(View.VISIBLE);
        tv_name_tel.setText(name_tel);
        tv_name_tel.setPadding(l, tv_name_tel.getPaddingTop(), l, tv_name_tel.getPaddingBottom());
        tv_name_tel.requestLayout();
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        // Clicks are ignored once the host activity is gone, since every branch needs a live
        // activity or fragment.
        if (Utils.isDestroyed(activity)) {
            return;
        }
        switch (view.getId()) {
            case R.id.tv_searche_nearby_courier:
                NearExpressActivity.startActivity(activity);
                break;
            case R.id.ll_sender_info:
                // getLoginUI returns true when it sent the user to log in, so each action below
                // runs only for a logged-in user.
                if (!getLoginUI()) {
                    // The other party's coordinates are passed so the location screen can work
                    // relative to them; -1, -1 is passed when that party is not chosen yet.
                    if (mRequestData.recipients == null) {
                        LocationInformationActivity.startActivity(this, true, mRequestData.sender, -1, -1);
                    } else {
                        LocationInformationActivity.startActivity(this, true, mRequestData.sender,
                                mRequestData.recipients.latitude, mRequestData.recipients.longitude);
                    }
                }

                break;
            case R.id.ll_recipient_info:
                if (!getLoginUI()) {
                    if (mRequestData.sender == null) {
                        LocationInformationActivity.startActivity(this, false, mRequestData.recipients, -1, -1);
                    } else {
                        LocationInformationActivity.startActivity(this, false, mRequestData.recipients,
                                mRequestData.sender.latitude, mRequestData.sender.longitude);

                    }
                }
                break;
            case R.id.tv_order_type:
                if (!getLoginUI()) {
                    SelectOrderTypeActivity.startActivity(this, mRequestData.orderType, mRequestData.pickUpTime, mRequestData.appointServiceTime);
                }
                break;
            case R.id.tv_item_information:
                if (!getLoginUI()) {
                    // Item info needs a sender with a positive baseWeight first, because the
                    // billing weight falls back to that value.
                    if (mRequestData == null ||
                            mRequestData.sender == null || mRequestData.sender.baseWeight <= 0) {
                        showToast("请先填写发件人信息");
                    } else {
                        SelectItemInfoActivity.startActivity(this, mRequestData);
                    }
                }
                break;
            case R.id.tv_total:

                // Manual price refresh: zero the distance, recalculate, and toast on success.
                mRequestData.distance = 0.0;
                mRequestData.checkPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
                    @Override
                    public void onSuccess(CalPrice result) {
                        if (!isDestroy) {
                            showToast("计价成功");
                        }
                    }
                });
                break;
            case R.id.tv_place_order:
                if (!getLoginUI()) {
                    // Placing an order always recalculates the price first, and only a successful
                    // calculation goes on to placeOrder.
                    mRequestData.checkPrice(new WeakReference<>(tv_total), new RequestData.OnCalPriceSuccessListener() {
                        @Override
                        public void onSuccess(CalPrice result) {
                            if (!isDestroy) {
                                placeOrder();
                            }
                        }
                    });
                }
                break;
            default:
                // Clicks from views not listed above also lose their listener, so later taps on
                // them do nothing.
                view.setOnClickListener(null);
                break;
        }
    }

    /**
     * Opens the payment screen with the current order. In team mode 2 with no teams picked, it
     * first loads the team list and fills teamIds and teamNames.
     */
    private void placeOrder() {
        Activity activity = getActivity();
        if (Utils.isDestroyed(activity)) {
            return;
        }
        if (mRequestData.isAppointTeam == 2) {
            if (mRequestData.teamIds == null || mRequestData.teamIds.length <= 0) {
                HttpUtil.cancelCall(getTeamCall);
                getTeamCall = HttpUtil.sendPost(UrlConstant.getTeam, null,
                        new HTTPCallback<BaseModel<List<TeamModel>>>() {
                            @Override
                            protected void onSuccess(BaseModel<List<TeamModel>> result) {
                                if (!isDestroy) {
                                    if (result.object != null && !result.object.isEmpty()) {
                                        // teamIds and teamNames are parallel arrays of the same
                                        // length, index i holding one team's id and name.
                                        mRequestData.teamIds = new int[result.object.size()];
                                        mRequestData.teamNames = new String[mRequestData.teamIds.length];
                                        for (int i = 0; i < mRequestData.teamIds.length; i++) {
                                            TeamModel team = result.object.get(i);
                                            mRequestData.teamIds[i] = team.teamId;
                                            mRequestData.teamNames[i] = team.name;
                                        }
                                        PayOrderActivity.startActivity(getActivity(), mRequestData, null, null);
                                    }else{
                                        // An empty team list blocks the order, and the toast tells
                                        // the user to change the distribution mode.
                                        showToast("指定配送时配送团队不能为空，请修改配送模式!");
                                    }
                                }
                            }

                            @Override
                            protected void onError(int errorCode, @NonNull String msg) {
                                // Transport errors show a generic network message, while server
                                // failures show the server's own message.
                                if (!isDestroy) {
                                    showToast("网络异常");
                                }
                            }

                            @Override
                            protected void onFailure(int errorCode, @NonNull String msg) {
                                if (!isDestroy) {
                                    showToast(msg);
                                }
                            }
                        });
            } else {
                PayOrderActivity.startActivity(getActivity(), mRequestData, null, null);
            }
        } else {
            PayOrderActivity.startActivity(getActivity(), mRequestData, null, null);
        }
    }

    /**
     * Copies distributionType from the UserInfoResult in the host activity's intent, keyed by the
     * app name string. This is skipped once the user has chosen a team mode.
     */
    private void setDefaultAppointTeam() {
        if (!wasAppointTeamSeted) {
            Activity activity = getActivity();
            if (Utils.isDestroyed(activity)) {
                return;
            }
            // A missing extra leaves isAppointTeam unchanged.
            UserInfoResult userInfo = activity.getIntent().getParcelableExtra(getString(R.string.app_name));
            if (userInfo != null) {
                mRequestData.isAppointTeam = userInfo.distributionType;
            }
        }
    }

    /**
     * Returns false when the user is logged in, after refreshing the default team mode. Otherwise
     * it toasts, opens LoginActivity and returns true so the caller stops.
     */
    private boolean getLoginUI() {
        boolean result;
        if (UserInfo.logged()) {
            setDefaultAppointTeam();
            result = false;
        } else {
            showToast("账号尚未登录，请先登录");
            result = true;
            Activity activity = getActivity();
            if (!Utils.isDestroyed(activity)) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
        }
        return result;
    }

    /**
     * Carousel adapter with one image page per advert. It holds the fragment only weakly, so a
     * pending image load or click cannot keep a destroyed fragment alive.
     */
    private static class VPAdapter extends PagerAdapter implements View.OnClickListener {
        private List<AdvertImg> data;
        private WeakReference<HomePageFragment> fragment;
        private RequestOptions options;

        private VPAdapter(List<AdvertImg> data, HomePageFragment homePageFragment) {
            this.data = data;
            fragment = new WeakReference<>(homePageFragment);
            // Glide options are built only when there is at least one advert, since no page is
            // ever created for an empty list.
            if (getCount() > 0 && options == null) {
                options = new RequestOptions().centerCrop()
                        .placeholder(R.mipmap.uni_loading_circle_pic)
                        .error(R.mipmap.img_photo02);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key returned by instantiateItem, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView item = new AppCompatImageView(container.getContext());
            container.addView(item);
            AdvertImg advertImg = data.get(position);
            // The click handler and jump URL are attached only when GlideAPP.load returns true, so
            // a page whose load was not started stays inert.
            if (GlideAPP.load(fragment.get(), advertImg.imgUrl, options, item)) {
                // The layout id serves only as a unique tag key for the advert's jump URL.
                item.setTag(R.layout.fragment_home_page, advertImg.jumpUrl);
                item.setOnClickListener(this);
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view ViewPager discards, pairing with the addView in
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.layout.fragment_home_page);
            Fragment f = fragment.get();
            // Opens the jump URL in WebActivity only for a String tag and while the fragment is
            // still reachable.
            if ((tag instanceof String) && f != null) {
                WebActivity.startActivity(f.getActivity(), tag.toString(), "示例快运");
            }
        }
    }
}
