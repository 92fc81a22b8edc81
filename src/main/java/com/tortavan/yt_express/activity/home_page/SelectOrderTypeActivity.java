/*
 * Lets the user choose between a real-time order (type 1) and an appointment order (type 2), and
 * pick a pick-up time and a delivery time. The launching Intent's extras serve as the working
 * state: the static starter fills orderType, pickUpTime and appointServiceTime, every selection
 * rewrites them, and finish returns that same Intent with RESULT_OK. Times are chosen in one
 * bottom-sheet dialog that is built on first use, with three wheels for day, hour and
 * quarter-hour. The reachTime flag is set on each opening and decides which field a confirm
 * writes. Back is refused while both times exist and delivery is earlier than pick-up.
 */
package com.tortavan.yt_express.activity.home_page;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.widget.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SelectOrderTypeActivity extends BaseActivity implements DpOrSpConstant {
    private RadioButton rb_real_time;
    private RadioButton rb_appointment_order;
    private TextView tv_pick_up_time;
    private TextView tv_send_time_selected;

    /**
     * Does nothing if Utils.isDestroyed reports the fragment's activity as destroyed. The result
     * reaches the fragment's onActivityResult with request code 2. Null times are stored as null
     * extras, which the rest of the class treats as "not chosen".
     */
    public static void startActivity(Fragment fragment,int orderType ,String pickUpTime, String appointServiceTime) {
        Activity activity = fragment.getActivity();
        if (!Utils.isDestroyed(activity)){
            Intent intent = new Intent(activity, SelectOrderTypeActivity.class);
            intent.putExtra("orderType",orderType);
            intent.putExtra("pickUpTime",pickUpTime);
            intent.putExtra("appointServiceTime",appointServiceTime);
            fragment.startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_order_type);
        // The toolbar's navigation button goes through onBackPressed, so the same time-order check
        // applies to it.
        findCommonToolbar("订单类型").setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        Utils.getTextView(this, R.id.tv_order_type, _26);
        Utils.getTextView(this, R.id.tv_real_time, _28);
        Utils.getTextView(this, R.id.tv_appointment_order,_28);
        tv_pick_up_time = Utils.getTextView(this, R.id.tv_pick_up_time,_28);
        Utils.getTextView(this, R.id.tv_send_time, _26);
        Utils.getTextView(this, R.id.send_time, _28);
        tv_send_time_selected = Utils.getTextView(this, R.id.tv_send_time_selected,_28);
        tv_send_time_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeWheel(true);
            }
        });
        // Stored times use the pattern "yyyy-MM-dd HH:mm:ss". Cutting at the last colon drops the
        // seconds for display, so "…14:30:00" shows as "…14:30". A string with no colon, or whose
        // only colon is at position 0, is shown unchanged.
        String appointServiceTime = getIntent().getStringExtra("appointServiceTime");
        if (appointServiceTime != null) {
            int index = appointServiceTime.lastIndexOf(":");
            if (index > 0)  appointServiceTime = appointServiceTime.substring(0,index) ;
            tv_send_time_selected.setText(appointServiceTime);
        }
        rb_real_time = ((RadioButton) findViewById(R.id.rb_real_time));
        rb_appointment_order = ((RadioButton) findViewById(R.id.rb_appointment_order));
        // Checking real time clears the pick-up time from both the extras and the label, so an old
        // appointment time is neither returned nor compared in onBackPressed. The listener is
        // attached before the initial setChecked below. Opening with any orderType other than 2
        // therefore also discards an incoming pickUpTime.
        rb_real_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getIntent().removeExtra("pickUpTime");
                    tv_pick_up_time.setText("");
                }
            }
        });
        {
            // One listener serves both rows. Any id other than ll_real_time counts as the
            // appointment row, which updates orderType and then opens the wheel in pick-up mode.
            // Both buttons are set explicitly on every click, so the two states never overlap.
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.ll_real_time) {
                        rb_real_time.setChecked(true);
                        rb_appointment_order.setChecked(false);
                        getIntent().putExtra("orderType",1);
                    } else {
                        getIntent().putExtra("orderType",2);
                        rb_real_time.setChecked(false);
                        rb_appointment_order.setChecked(true);
                        showTimeWheel(false);
                    }
                }
            };
            // When the extra is missing the default is 1, and every value except 2 is shown as
            // real time.
            int orderType = getIntent().getIntExtra("orderType", 1);
            if (orderType == 2) {
                rb_real_time.setChecked(false);
                rb_appointment_order.setChecked(true);
                String pickUpTime = getIntent().getStringExtra("pickUpTime");
                if (pickUpTime != null) {
                    int index = pickUpTime.lastIndexOf(":");
                    if (index > 0)  pickUpTime = pickUpTime.substring(0,index) ;
                    tv_pick_up_time.setText(pickUpTime);
                }
            } else {
                rb_real_time.setChecked(true);
                rb_appointment_order.setChecked(false);
            }
            findViewById(R.id.ll_real_time).setOnClickListener(l);
            findViewById(R.id.ll_appointment_order).setOnClickListener(l);
        }
    }

    /**
     * The check runs only when both times are present. A negative compareTo means delivery is
     * earlier than pick-up, and equal times pass here. If either string fails to parse, the error
     * is logged and the screen closes anyway. super.onBackPressed leads to finish, which sends the
     * result.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        String pickUpTime = intent.getStringExtra("pickUpTime");
        String appointServiceTime = intent.getStringExtra("appointServiceTime");
        if (appointServiceTime != null && pickUpTime != null) {
            SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                int compareTo = sdf_.parse(appointServiceTime).compareTo(sdf_.parse(pickUpTime));
                if (compareTo < 0) {
                    showToast("送达时间不能小于预约时间");
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK with this activity's own Intent, whichever way the screen
        // closes, so the caller reads the selections from these extras.
        setResult(RESULT_OK,getIntent());
        super.finish();
    }

    /**
     * These views exist only after the first call to showTimeWheel builds the dialog. Later calls
     * reuse them.
     */
    private WheelView left;
    private WheelView center;
    private WheelView right;
    private TextView tv_title;
    private TextView tv_time;
    /**是送达时间还是预约时间，true：表送达时间*/
    private boolean reachTime;
    private BottomSheetDialog mBottomSheetDialog;

    /**
     * On the first call this inflates the wheels, fills their items and sets the initial
     * selection. Every call then updates the title, clears the error text and shows the dialog.
     */
    private void showTimeWheel(boolean reachTime) {
        this.reachTime = reachTime;
        if (mBottomSheetDialog == null) {
            mBottomSheetDialog = new BottomSheetDialog(this);
            View contentView = View.inflate(this, R.layout.layout_select_time_wheel, null);
            View.OnClickListener listener = new View.OnClickListener() {
                // sdf (minutes) formats the visible labels. sdf_ (seconds) matches the format
                // stored in the extras and parsed back in the checks.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.tv_confirm) {
                        Calendar cal = Calendar.getInstance();
                        // The left wheel's index is the number of days after today, 0 through 6,
                        // matching the seven labels built below. Index 0 falls through with no
                        // change, and index 3 adds three days, the first month-day label.
                        switch (left.getSeletedIndex()){
                            case 1: {
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                            } break;
                            case 2:{
                                cal.add(Calendar.DAY_OF_MONTH, 2);
                            }break;
                            case 3:{
                                cal.add(Calendar.DAY_OF_MONTH, 3);
                            }break;
                            case 4:{
                                cal.add(Calendar.DAY_OF_MONTH, 4);
                            }break;
                            case 5:{
                                cal.add(Calendar.DAY_OF_MONTH, 5);
                            }break;
                            case 6:{
                                cal.add(Calendar.DAY_OF_MONTH, 6);
                            }break;
                        }
                        // The hour items are added in order from 0 to 23, so the selected index is
                        // the hour itself.
                        int hour = center.getSeletedIndex();
                        cal.set(Calendar.HOUR_OF_DAY,hour);
                        int minute = 0;
                        // Maps the quarter index to minutes, so index 2 gives 30.
                        switch (right.getSeletedIndex()){
                            case 0:{
                                minute = 0;
                                cal.set(Calendar.MINUTE,minute);
                            }break;
                            case 1:{
                                minute = 15;
                                cal.set(Calendar.MINUTE,minute);
                            }break;
                            case 2:{
                                minute = 30;
                                cal.set(Calendar.MINUTE,minute);
                            }break;
                            case 3:{
                                minute = 45;
                                cal.set(Calendar.MINUTE,minute);
                            }break;
                        }
                        // The calendar came from getInstance, so its seconds and milliseconds are
                        // those of the current moment. The checks below compare these full
                        // millisecond values.
                        long time = cal.getTimeInMillis();
                        // In delivery mode the time must be strictly later than the stored pick-up
                        // time. If there is none, getStringExtra returns null and parse throws.
                        // That exception, like an unparsable string, falls back to requiring a
                        // time no earlier than now. A failed check writes its message into tv_time
                        // and returns, keeping the dialog open.
                        if (SelectOrderTypeActivity.this.reachTime) {
                            String pickUpTime = SelectOrderTypeActivity.this.getIntent().getStringExtra("pickUpTime");
                            try {
                                long lTime = sdf_.parse(pickUpTime).getTime();
                                if (time <= lTime ) {
                                    tv_time.setText("送达时间须大于预约时间");
                                    return;
                                }
                            } catch (NullPointerException|ParseException e) {
                                if (time < System.currentTimeMillis()){
                                    tv_time.setText("送达时间须大于当前时间");
                                    return;
                                }
                            }
                        } else {
                            long currentTimeMillis = System.currentTimeMillis();
                            // 60*60*1000 is 3,600,000 ms, one hour. At 14:10, choosing today at
                            // 15:00 gives about 50 minutes and is rejected. Choosing 15:15 gives
                            // about 65 minutes and is accepted.
                            if ((time - currentTimeMillis) <= 60*60*1000){
                                tv_time.setText("预约时间须大于当前一个小时");
                                return;
                            }
                        }
                        // The label gets the minute format and the extra gets the seconds format,
                        // so later comparisons can parse it with sdf_.
                        if (SelectOrderTypeActivity.this.reachTime) {
                            tv_send_time_selected.setText(sdf.format(new Date(time)));
                            SelectOrderTypeActivity.this.getIntent().putExtra("appointServiceTime",sdf_.format(new Date(time)));
                        } else {
                            tv_pick_up_time.setText(sdf.format(new Date(time)));
                            SelectOrderTypeActivity.this.getIntent().putExtra("pickUpTime",sdf_.format(new Date(time)));
                        }
                    } else {
                        // Cancelling in pick-up mode with no pick-up time reverts to a real-time
                        // order, so an appointment order is never returned without a time.
                        // Checking rb_real_time also fires its listener, which clears the label
                        // again.
                        if (!SelectOrderTypeActivity.this.reachTime) {
                            String pickUpTime = SelectOrderTypeActivity.this.getIntent().getStringExtra("pickUpTime");
                            if (pickUpTime == null) {
                                rb_real_time.setChecked(true);
                                rb_appointment_order.setChecked(false);
                                getIntent().putExtra("orderType",1);
                            }
                        }
                    }
                    // Reached after a successful confirm or any cancel. Failed checks returned
                    // earlier.
                    mBottomSheetDialog.cancel();
                }
            };
            Utils.getTextView(contentView, R.id.tv_cancel, _28).setOnClickListener(listener);
            tv_title = Utils.getTextView(contentView, R.id.tv_title, _32);
            tv_time = Utils.getTextView(contentView, R.id.tv_time, _22);
            Utils.getTextView(contentView, R.id.tv_confirm, _28).setOnClickListener(listener);
            // Each wheel gets a third of the screen width, measured by the system display metrics.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels/3;
            left = ((WheelView) contentView.findViewById(R.id.left));
            left.getLayoutParams().width = width;
            left.requestLayout();
            center = ((WheelView) contentView.findViewById(R.id.center));
            center.getLayoutParams().width = width;
            center.requestLayout();
            right = ((WheelView) contentView.findViewById(R.id.right));
            right.getLayoutParams().width = width;
            right.requestLayout();
            // Turning any wheel clears the last error message.
            WheelView.OnWheelViewListener wheelViewListener = new WheelView.OnWheelViewListener() {

                @Override public void onSelected(int selectedIndex, String item) {
                    tv_time.setText("");
                }
            };
            left.setOnWheelViewListener(wheelViewListener);
            center.setOnWheelViewListener(wheelViewListener);
            right.setOnWheelViewListener(wheelViewListener);
            // Holds three fixed day words followed by four month-day labels for days +3 through
            // +6. MONTH is zero-based, hence the +1. Calendar.add rolls across month and year
            // ends, so labels stay correct near them.
            Calendar calendar = Calendar.getInstance();
            List<String> list = new ArrayList<>(7);
            list.add("今天");
            list.add("明天");
            list.add("后天");
            calendar.add(Calendar.DAY_OF_MONTH,3);
            {
                int actual = calendar.get(Calendar.MONTH)+1;
                String value = actual+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                list.add(value);
                calendar.add(Calendar.DAY_OF_MONTH,1);
            }
            {
                int actual = calendar.get(Calendar.MONTH)+1;
                String value = actual+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                list.add(value);
                calendar.add(Calendar.DAY_OF_MONTH,1);
            }{
                int actual = calendar.get(Calendar.MONTH)+1;
                String value = actual+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                list.add(value);
                calendar.add(Calendar.DAY_OF_MONTH,1);
            }{
                int actual = calendar.get(Calendar.MONTH)+1;
                String value = actual+"-"+calendar.get(Calendar.DAY_OF_MONTH);
                list.add(value);
                calendar.add(Calendar.DAY_OF_MONTH,1);
            }
            left.setItems(list);
            // A new list is made for each wheel rather than clearing the old one, which was
            // already handed to the left wheel.
            list = new ArrayList<>(24);
            for (int i = 0; i < 24; i++) {
                list.add(i+"点");
            }
            center.setItems(list);
            list = new ArrayList<>(4);
            list.add("0分");
            list.add("15分");
            list.add("30分");
            list.add("45分");
            right.setItems(list);
            mBottomSheetDialog.setContentView(contentView);
            // design_bottom_sheet is the sheet container inside BottomSheetDialog. After its first
            // layout the listener removes itself, sets the peek height to at least
            // Utils.pixel(509.0F) or the sheet's own height, and expands the sheet. The whole
            // picker then shows without dragging.
            final View sheet = mBottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                ViewTreeObserver observer = sheet.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        sheet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        final BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                        behavior.setPeekHeight(Math.max(Utils.pixel(509.0F),sheet.getHeight()));
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        sheet.forceLayout();
                    }
                });
            }
            // Back and outside touches cannot dismiss the sheet, so it closes only through the two
            // buttons, and the cancel path's revert to real time always runs.
            mBottomSheetDialog.setCancelable(false);
            {
                // The starting selection is the current hour and 0 minutes. It is set only when
                // the dialog is built, so later openings keep the last wheel positions.
                Calendar instance = Calendar.getInstance();
                int hour = instance.get(Calendar.HOUR_OF_DAY);
                center.setSeletion(hour);
                right.setSeletion(0);
            }
        }
        // The title is refreshed on every opening because the same dialog serves both modes.
        if (tv_title != null) {
            tv_title.setText(reachTime ? "送达时间" :"预约时间");
        }
        // Clears any error left over from the last time the dialog was shown.
        tv_time.setText("");
        mBottomSheetDialog.show();
    }
}
