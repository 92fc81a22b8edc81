/*
 * Adds an address to the address book (no item) or edits one (an item, handed over as JSON since
 * OftenAddress is not Parcelable). Name, phone, address, house number and the default flag are
 * typed in; the address is looked up with the platform Geocoder (its first match gives the
 * position, province, city and district), then posted to addAddress. Success returns RESULT_OK to
 * request code 10086, and the caller reloads its list.
 */
package com.tortavan.yt_express.activity.my.address_records;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.activity.home_page.LocationInformationActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.ListOften;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.util.Map;

import okhttp3.Call;

/**
 * Implements DpOrSpConstant so _28 and _32 can be used without qualification.
 */
public class EditAddressActivity extends BaseActivity implements DpOrSpConstant {

    /**
     * Reuses the Form of LocationInformationActivity, so this layout must hold the same view ids.
     */
    private LocationInformationActivity.Form form;
    private CheckBox cb_default;
    private TextView btn_save;
    /**
     * Null when adding and set when editing; it decides the toolbar title, the pre-filled fields
     * and whether addressId is sent.
     */
    private ListOften.OftenAddress item;
    private Call addAddressCall;

    public static void startActivity(Activity activity, ListOften.OftenAddress item) {
        if (!Utils.isDestroyed(activity)) {
            Intent intent = new Intent(activity, EditAddressActivity.class);
            if (item != null) {
                intent.putExtra("address", new Gson().toJson(item));
            }
            // Started for a result from the activity, with request code 10086.
            activity.startActivityForResult(intent, 10086);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        String json = getIntent().getStringExtra("address");
        if (json != null) {
            // Gson rebuilds a separate copy from the JSON string.
            item = new Gson().fromJson(json, ListOften.OftenAddress.class);
        }
        findCommonToolbar(item == null ? "新增地址" : "编辑地址").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        form = new LocationInformationActivity.Form(this);
        cb_default = Utils.getTextView(this, R.id.cb_default, _28);
        btn_save = Utils.getTextView(this, R.id.btn_save, _32);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        if (item != null) {
            form.fill(item.name, item.mobile, item.address, item.detail);
            // Only isDefault 1 ticks the box.
            cb_default.setChecked(item.isDefault == 1);
        }
    }

    @Override
    protected void onDestroy() {
        HttpUtil.destoryCall(addAddressCall);
        super.onDestroy();
    }

    private void save() {
        String mistake = form.mistake();
        if (mistake != null) {
            showToast(mistake);
            return;
        }
        String name = LocationInformationActivity.Form.text(form.et_name);
        String tel = LocationInformationActivity.Form.text(form.et_tel);
        String address = LocationInformationActivity.Form.text(form.et_address);
        String detail = LocationInformationActivity.Form.text(form.et_detail);
        // Room for all eleven keys: addressId, name, mobile, address, detail and isDefault here,
        // plus province, city, district, longitude and latitude after the lookup.
        final Map<String, String> params = new ArrayMap<>(11);
        if (item != null) {
            // Sent only when editing, so a new address goes out with no id.
            params.put("addressId", String.valueOf(item.addressId));
        }
        params.put("name", name);
        params.put("mobile", tel);
        params.put("address", address);
        params.put("detail", detail);
        // Ticked sends "1" and unticked sends "2", matching how onCreate reads 1 as the default.
        params.put("isDefault", cb_default.isChecked() ? "1" : "2");
        // Disabled until the lookup and the post end; each failure path enables it again.
        btn_save.setEnabled(false);
        // Uses the shared lookup, so this callback runs on the UI thread and only while the screen
        // lives.
        LocationInformationActivity.findAddress(this, address, new LocationInformationActivity.OnAddressFoundListener() {
            @Override
            public void onAddressFound(Address result) {
                EditAddressActivity.this.onAddressFound(params, result);
            }
        });
    }

    /**
     * The map is the one built in save, finished here with the lookup's region and position.
     */
    private void onAddressFound(Map<String, String> params, Address result) {
        if (result == null) {
            btn_save.setEnabled(true);
            showToast("找不到该地址，请重新输入");
            return;
        }
        params.put("province", result.getAdminArea());
        // When the match has no locality, the sub-admin area is used as the city.
        params.put("city", result.getLocality() != null ?
                result.getLocality() : result.getSubAdminArea());
        params.put("district", result.getSubLocality());
        // Doubles turn into decimal text, e.g. 116.4 becomes "116.4"; null region values are left
        // out by sendPost.
        params.put("longitude", String.valueOf(result.getLongitude()));
        params.put("latitude", String.valueOf(result.getLatitude()));
        addAddress(params);
    }

    private void addAddress(Map<String, String> params) {
        // Cancels any earlier post so only the latest can answer.
        HttpUtil.cancelCall(addAddressCall);
        addAddressCall = HttpUtil.sendPost(UrlConstant.addAddress, params, new HTTPCallback<BaseModel>() {

            @Override
            protected void onSuccess(BaseModel result) {
                if (destroyed()) {
                    return;
                }
                showToast("保存成功");
                // No data is returned; RESULT_OK alone tells the caller to reload.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                if (destroyed()) {
                    return;
                }
                btn_save.setEnabled(true);
                showToast(msg);
            }

            @Override
            protected void onError(int errorCode, @NonNull String msg) {
                YLog.e("addAddress", errorCode + ":" + msg);
                if (destroyed()) {
                    return;
                }
                btn_save.setEnabled(true);
                showToast("网络异常");
            }
        });
    }
}
