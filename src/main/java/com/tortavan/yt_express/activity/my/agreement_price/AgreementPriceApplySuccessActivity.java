/*
 * Shows the details of an existing agreement-price application and lets the user withdraw it. The
 * caller packs id, updateTime, examineBiz and name into the Intent through startActivity. onCreate
 * fills three text fields from those extras, blanking any that are missing. One click listener
 * serves both buttons: confirm just goes back, while the other sends cancelDiscountApply. Once
 * that succeeds, the screen finishes with RESULT_OK so the opener can refresh.
 */
package com.tortavan.yt_express.activity.my.agreement_price;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.BaseActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.DiscountApply;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.utils.YLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class AgreementPriceApplySuccessActivity extends BaseActivity implements DpOrSpConstant {

    /**
     * Starts this screen for a result with request code 12345, the code AgreementPriceActivity
     * checks in onActivityResult. Only id, updateTime, examineBiz and name travel in the extras.
     */
    public static void startActivity(Activity activity,DiscountApply data){
        Intent intent = new Intent(activity,AgreementPriceApplySuccessActivity.class);
        intent.putExtra("id",data.id);
        intent.putExtra("updateTime",data.updateTime);
        intent.putExtra("examineBiz",data.examineBiz);
        intent.putExtra("name",data.name);
        activity.startActivityForResult(intent,12345);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_price_apply_success);
        findCommonToolbar("提交成功").setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Utils.getTextView(this, R.id.fuck_caifan, _28);
        Utils.getTextView(this, R.id.fuck_caifan_1, _26);
        TextView tv_order_id = Utils.getTextView(this, R.id.tv_order_id, _28);
        Utils.getTextView(this, R.id.fuck_caifan_2, _26);
        TextView tv_apply_date = Utils.getTextView(this, R.id.tv_apply_date, _28);
        Utils.getTextView(this, R.id.fuck_caifan_3, _26);
        TextView tv_reviewer = Utils.getTextView(this, R.id.tv_reviewer, _28);
        Utils.getTextView(this, R.id.fuck_caifan_4, _26);
        Intent intent = getIntent();
        final int id = intent.getIntExtra("id", 0);
        // updateTime is read as epoch milliseconds, and 0 means absent.
        long updateTime = intent.getLongExtra("updateTime", 0L);
        String examineBiz = intent.getStringExtra("examineBiz");
        // The reviewer line falls back to name when examineBiz is absent; if both are null it
        // stays blank.
        if (examineBiz== null) examineBiz = intent.getStringExtra("name");
        // id defaults to 0 when the extra is missing, which leaves the number field empty.
        if (id > 0) {
            tv_order_id.setText(String.valueOf(id));
        } else {
            tv_order_id.setText("");
        }
        if (updateTime>0) {
            // Formatted as year-month-day hour:minute:second with the CHINA locale in the device's
            // default time zone.
            tv_apply_date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(updateTime)));
        }else {
            tv_apply_date.setText("");
        }
        if (examineBiz==null) {
            tv_reviewer.setText("");
        }else {
            tv_reviewer.setText(examineBiz);
        }
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Any view other than the confirm button is treated as the withdraw button.
                if (R.id.btn_apply_confirm ==v.getId()) {
                    onBackPressed();
                }else {
                    // The id captured from the Intent identifies the application to withdraw; a
                    // missing extra sends 0.
                    Map<String,String> params = new ArrayMap<>(2);
                    params.put("id",String.valueOf(id));
                    // Cancels any earlier withdraw request. The tapped button stays disabled until
                    // a reply re-enables it or the screen closes.
                    HttpUtil.cancelCall(cancelDiscountApplyCall);
                    v.setEnabled(false);
                    cancelDiscountApplyCall = HttpUtil.sendGet(UrlConstant.cancelDiscountApply, params, new HTTPCallback<BaseModel>() {

                        @Override
                        protected void onSuccess(BaseModel result) {
                            if (!destroyed()) {
                                // RESULT_OK tells the opener that the application changed, so it
                                // reloads its button label.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }

                        @Override
                        protected void onFailure(int errorCode, @NonNull String msg) {
                            if (!destroyed()) {
                                v.setEnabled(true);
                                showToast(msg);
                            }
                        }

                        @Override
                        protected void onError(int errorCode, @NonNull String msg) {
                            YLog.e("cancelDiscountApply",errorCode+":"+msg);
                            if (!destroyed()) {
                                v.setEnabled(true);
                                showToast("网络异常");
                            }
                        }
                    });
                }
            }
        };

        TextView btn_apply_confirm = Utils.getTextView(this, R.id.btn_apply_confirm, _32);
        // Both buttons are forced to the pixel width Utils.pixel gives for 280, and requestLayout
        // makes the changed LayoutParams take effect.
        btn_apply_confirm.getLayoutParams().width = Utils.pixel(280.f);
        btn_apply_confirm.requestLayout();
        btn_apply_confirm.setOnClickListener(l);
        TextView btn_apply_cancel = Utils.getTextView(this, R.id.btn_apply_cancel, _32);
        btn_apply_cancel.setOnClickListener(l);
        btn_apply_cancel.getLayoutParams().width = Utils.pixel(280.f);
        btn_apply_cancel.requestLayout();
    }

    private Call cancelDiscountApplyCall;

    @Override
    protected void onDestroy() {
        // Drops the withdraw request so that no callback runs after the screen is gone.
        HttpUtil.destoryCall(cancelDiscountApplyCall);
        super.onDestroy();
    }

}
