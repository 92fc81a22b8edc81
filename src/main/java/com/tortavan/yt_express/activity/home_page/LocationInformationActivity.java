/*
 * The sender's or the recipient's contact and place for an order. The user types name, phone,
 * address and house number; confirm looks the address up with the platform Geocoder (its first
 * match gives the position, province, city and district, and its feature name the poiName). For
 * the sender the base weight of that region is fetched too. The filled PlaceOrderModel goes back
 * with RESULT_OK under HomePageFragment.RESULT_KEY, to request code 0 (sender) or 1 (recipient).
 */
package com.tortavan.yt_express.activity.home_page;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.fragment.home_page.HomePageFragment;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.PlaceOrderModel;
import com.tortavan.yt_express.utils.RegUtils;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * Implements DpOrSpConstant so its constants _28 and _32 can be used without qualification.
 */
public class LocationInformationActivity extends BaseActivity implements DpOrSpConstant {

    /**
     * Built in onCreate after setContentView, because Form looks its views up in the layout.
     */
    private Form form;
    private TextView btn_confirm;
    /**
     * Decides the toolbar title and whether confirm also fetches a base weight.
     */
    private boolean isSender;
    /**
     * Latest base-weight request; it is cancelled before a new one starts and again in onDestroy.
     */
    private Call getBaseWeightCall;

    /**
     * otherLat and otherLng are the other party's position (-1 when there is none yet); this
     * screen does not use them.
     */
    public static void startActivity(Fragment fragment, boolean isSender, PlaceOrderModel current,
                                     double otherLat, double otherLng) {
        Activity activity = fragment.getActivity();
        if (!Utils.isDestroyed(activity)) {
            Intent intent = new Intent(activity, LocationInformationActivity.class);
            intent.putExtra("isSender", isSender);
            intent.putExtra("current", current);
            // Starting through the fragment sends the result to the fragment's onActivityResult,
            // with request code 0 for the sender and 1 for the recipient.
            fragment.startActivityForResult(intent, isSender ? 0 : 1);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_information);
        // A missing extra is treated as the sender.
        isSender = getIntent().getBooleanExtra("isSender", true);
        findCommonToolbar(isSender ? "发件人信息" : "收件人信息").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        form = new Form(this);
        btn_confirm = Utils.getTextView(this, R.id.btn_confirm, _32);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // Only the four text fields are pre-filled; position and region are worked out again on
        // every confirm.
        PlaceOrderModel current = getIntent().getParcelableExtra("current");
        if (current != null) {
            form.fill(current.name, current.tel, current.address, current.detailAddress);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending base-weight request; its callbacks also check destroyed() before
        // touching views.
        HttpUtil.destoryCall(getBaseWeightCall);
        super.onDestroy();
    }

    /** The name, phone, address and house-number fields that this screen and EditAddressActivity share. */
    public static class Form {
        /**
         * Public so callers can read the values through Form.text.
         */
        public final EditText et_name, et_tel, et_address, et_detail;

        /**
         * The label views are only styled here and not kept.
         */
        public Form(Activity activity) {
            Utils.getTextView(activity, R.id.tv_name, _28);
            Utils.getTextView(activity, R.id.tv_tel, _28);
            Utils.getTextView(activity, R.id.tv_address, _28);
            Utils.getTextView(activity, R.id.tv_detail, _28);
            et_name = Utils.getTextView(activity, R.id.et_name, _28);
            et_tel = Utils.getTextView(activity, R.id.et_tel, _28);
            et_address = Utils.getTextView(activity, R.id.et_address, _28);
            et_detail = Utils.getTextView(activity, R.id.et_detail, _28);
        }

        public void fill(String name, String tel, String address, String detail) {
            setText(et_name, name);
            setText(et_tel, tel);
            setText(et_address, address);
            setText(et_detail, detail);
        }

        /** The first mistake in the fields, or null when they can be sent. */
        public String mistake() {
            // Text is trimmed first, so a name of only spaces counts as empty.
            if (text(et_name).isEmpty()) {
                return "请输入姓名";
            }
            // Checked on the trimmed text; RegUtils decides what counts as a phone number.
            if (!RegUtils.isPhoneNo(text(et_tel))) {
                return "请输入正确的手机号码";
            }
            if (text(et_address).isEmpty()) {
                return "请输入地址";
            }
            // The house number is never checked, so it may be left empty.
            return null;
        }

        public static String text(EditText et) {
            return et.getText().toString().trim();
        }

        /**
         * A null value leaves the field as it is; the caret goes to the end of any text set.
         */
        private static void setText(EditText et, String text) {
            if (text != null) {
                et.setText(text);
                et.setSelection(text.length());
            }
        }
    }

    private void confirm() {
        String mistake = form.mistake();
        if (mistake != null) {
            showToast(mistake);
            return;
        }
        String name = Form.text(form.et_name);
        String tel = Form.text(form.et_tel);
        String address = Form.text(form.et_address);
        String detail = Form.text(form.et_detail);
        // A new model on each confirm: apart from what the form and the lookup fill in, nothing
        // from the incoming model goes back.
        final PlaceOrderModel model = new PlaceOrderModel();
        model.name = name;
        model.tel = tel;
        model.address = address;
        model.detailAddress = detail;
        // Disabled until the lookup and any request finish, so repeated taps cannot start parallel
        // lookups; every failure path enables it again.
        btn_confirm.setEnabled(false);
        findAddress(this, address, new OnAddressFoundListener() {
            @Override
            public void onAddressFound(Address result) {
                LocationInformationActivity.this.onAddressFound(model, result);
            }
        });
    }

    /** Receives the first Geocoder match of an address on the UI thread, or null when there is none. */
    public interface OnAddressFoundListener {
        void onAddressFound(Address address);
    }

    /**
     * Looks the typed address up with the platform Geocoder on a thread of its own and hands the first
     * match with a position to the listener on the UI thread, unless the activity is gone by then.
     */
    public static void findAddress(final Activity activity, final String address, final OnAddressFoundListener listener) {
        // Geocoder blocks, so each call gets its own thread and the UI thread is left free.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address found = null;
                try {
                    // Asks for one match at most, in Locale.CHINA.
                    List<Address> list = new Geocoder(activity.getApplicationContext(), Locale.CHINA).getFromLocationName(address, 1);
                    // A match without both latitude and longitude is treated as not found.
                    if (list != null && !list.isEmpty() && list.get(0).hasLatitude() && list.get(0).hasLongitude()) {
                        found = list.get(0);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    YLog.e("getFromLocationName", String.valueOf(e.getMessage()));
                }
                final Address result = found;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener runs only while the activity lives, so listeners can use
                        // its views without checking again.
                        if (!Utils.isDestroyed(activity)) {
                            listener.onAddressFound(result);
                        }
                    }
                });
            }
        }).start();
    }

    private void onAddressFound(PlaceOrderModel model, Address result) {
        // Null means no usable match or a lookup error; the user can edit the text and try again.
        if (result == null) {
            btn_confirm.setEnabled(true);
            showToast("找不到该地址，请重新输入");
            return;
        }
        model.latitude = result.getLatitude();
        model.longitude = result.getLongitude();
        model.province = result.getAdminArea();
        // When the match has no locality, the sub-admin area is used as the city.
        model.city = result.getLocality() != null ?
                result.getLocality() : result.getSubAdminArea();
        // District may be null; sendPost leaves null values out of the form.
        model.district = result.getSubLocality();
        model.poiName = result.getFeatureName();
        // Only the sender waits for a base weight; the recipient's model returns at once.
        if (isSender) {
            getBaseWeight(model);
        } else {
            finishWith(model);
        }
    }

    /**
     * 获取首重
     */
    private void getBaseWeight(final PlaceOrderModel model) {
        Map<String, String> params = new ArrayMap<>(4);
        params.put("province", model.province);
        params.put("city", model.city);
        params.put("district", model.district);
        // Cancels any earlier request so at most one runs and the field always points to the
        // latest.
        HttpUtil.cancelCall(getBaseWeightCall);
        getBaseWeightCall = HttpUtil.sendPost(UrlConstant.getBaseWeight, params, new HTTPCallback<BaseModel<Double>>() {

            @Override
            protected void onSuccess(BaseModel<Double> result) {
                if (destroyed()) {
                    return;
                }
                // With no value from the server, baseWeight keeps the model's default.
                if (result.object != null) {
                    model.baseWeight = result.object;
                }
                finishWith(model);
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (destroyed()) {
                    return;
                }
                // The failure message comes from the server callback and is shown as is.
                btn_confirm.setEnabled(true);
                showToast(msg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                // Logged before the destroyed check, so errors that arrive after the screen closed
                // are still recorded.
                YLog.e("getBaseWeight", errorCode + ":" + msg);
                if (destroyed()) {
                    return;
                }
                btn_confirm.setEnabled(true);
                showToast("网络异常");
            }
        });
    }

    private void finishWith(PlaceOrderModel model) {
        Intent intent = new Intent();
        // The model is packed as a Parcelable under the key the home page reads.
        intent.putExtra(HomePageFragment.RESULT_KEY, model);
        setResult(RESULT_OK, intent);
        finish();
    }
}
