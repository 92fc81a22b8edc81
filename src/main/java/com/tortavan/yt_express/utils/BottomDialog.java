/*
 * Builds the app's bottom sheets and dialogs: a photo-source sheet, a payment-method sheet that
 * fills in the account balance from a background request, a payment-password entry dialog, a
 * prompt to set a payment password, and a fee-tips dialog. Each factory only builds and wires its
 * dialog and returns it unshown, so the caller decides when to show it. Button clicks go to the
 * listener the caller passes, which tells the buttons apart by view id. Callbacks that may run
 * after the factory returns reach views or the activity only through WeakReference and check for
 * null first.
 */
package com.tortavan.yt_express.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.my.setting.ModifyPswByPhoneActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.widget.CustomDialog;
import com.tortavan.yt_express.widget.PayPsdInputView;

import java.lang.ref.WeakReference;

public class BottomDialog {
    /**
     * 创建图片上传底部对话框
     */
    public static BottomSheetDialog createDialog(@NonNull Activity activity, View.OnClickListener listener) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        mBottomSheetDialog.setContentView(R.layout.layout_menu_take_picture);
        Window window = mBottomSheetDialog.getWindow();
        if (window != null) {
            // design_bottom_sheet is the container view that BottomSheetDialog wraps around the
            // content layout, so coloring it changes the sheet's own background rather than the
            // content's.
            View viewById = window.findViewById(R.id.design_bottom_sheet);
            viewById.setBackgroundColor(Color.parseColor("#7fF8F9FA"));
        }
        View btn_camera = mBottomSheetDialog.findViewById(R.id.btn_camera);
        View btn_album = mBottomSheetDialog.findViewById(R.id.btn_album);
        View btn_cancel = mBottomSheetDialog.findViewById(R.id.btn_cancel);

        // findViewById returns null when the layout lacks an id, hence the checks; camera, album
        // and cancel all share one listener, which must switch on view.getId().
        if (btn_camera != null) {
            btn_camera.setOnClickListener(listener);
        }
        if (btn_album != null) {
            btn_album.setOnClickListener(listener);
        }
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(listener);
        }

        return mBottomSheetDialog;
    }

    /**
     * 如果显示着就取消显示在底部对话框
     */
    @Nullable
    public static BottomSheetDialog closeDialog(@Nullable BottomSheetDialog dialog) {
        // cancel() also fires any cancel listener before dismissing; returning null lets callers
        // clear their field in one step, as in dialog = closeDialog(dialog).
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        return null;
    }

    /**
     * 创建支付方式底部对话框
     */
    public static BottomSheetDialog createPayDialog(@NonNull Activity activity, View.OnClickListener listener) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        mBottomSheetDialog.setContentView(R.layout.layout_menu_pay);
        View btn_pay_balance = mBottomSheetDialog.findViewById(R.id.btn_pay_balance);
        View btn_pay_wechat = mBottomSheetDialog.findViewById(R.id.btn_pay_wechat);
        View btn_pay_alipay = mBottomSheetDialog.findViewById(R.id.btn_pay_alipay);
        View btn_cancel = mBottomSheetDialog.findViewById(R.id.btn_cancel);
        View tv_balance = mBottomSheetDialog.findViewById(R.id.tv_balance);

        if (tv_balance instanceof TextView) {
            // The callback keeps only a weak reference, so a slow request does not hold the view
            // after the sheet is gone, and each callback skips the update once it has been
            // collected.
            final WeakReference<TextView> textView = new WeakReference<>((TextView) tv_balance);
            HttpUtil.sendGet(UrlConstant.getCommonBalance, null, new HTTPCallback<BaseModel<String>>() {
                @Override
                protected void onError(int errorCode, @NonNull String msg) {
                    YLog.e("getCommonBalance", errorCode + ":" + msg);
                    TextView tv = textView.get();
                    if (tv != null) {
                        // Both error paths blank the label instead of leaving placeholder text;
                        // only onError also logs the code and message.
                        tv.setText("");
                    }
                }

                @Override
                protected void onFailure(int errorCode, @NonNull String msg) {
                    TextView tv = textView.get();
                    if (tv != null) {
                        tv.setText("");
                    }
                }

                @Override
                protected void onSuccess(BaseModel<String> result) {
                    TextView tv = textView.get();
                    if (tv != null) {
                        // A result.object of "12.50" shows as (剩余¥12.50元), the remaining balance
                        // in yuan.
                        tv.setText("(剩余¥" + result.object + "元)");
                    }
                }
            });
        }

        if (btn_pay_balance != null) {
            btn_pay_balance.setOnClickListener(listener);
        }
        if (btn_pay_wechat != null) {
            btn_pay_wechat.setOnClickListener(listener);
        }
        if (btn_pay_alipay != null) {
            btn_pay_alipay.setOnClickListener(listener);
        }
        if (btn_cancel != null) {
            btn_cancel.setOnClickListener(listener);
        }

        // Back presses and outside touches no longer close the sheet, so the caller must close it,
        // for example from the btn_cancel click through closeDialog.
        mBottomSheetDialog.setCancelable(false);
        return mBottomSheetDialog;
    }

    /**
     * 创建支付密码输入对话框
     */
    public static CustomDialog inputDialog(@NonNull final Activity activity,
                                           PayPsdInputView.OnTextChangedListener listener) {
        final CustomDialog dialog = new CustomDialog(activity, R.layout.layout_psw_dialog, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        final PayPsdInputView editText = (PayPsdInputView) dialog.findViewById(R.id.et_input_psw);

        // The layout params are changed in place, so requestLayout is needed for the new 110
        // height from Utils.pixel to take effect.
        editText.getLayoutParams().height = Utils.pixel(110f);
        editText.requestLayout();

        Window window = dialog.getWindow();
        if (window != null) {
            // Width is 90% of the physical screen: a 1080 px wide display gives Math.round(972.0)
            // = 972 px.
            window.getAttributes().width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels * 0.9f);
        }
        editText.setOnTextChangedListener(listener);
        // Dialog.cancel() ends in dismiss(), so closing by either route empties the password field
        // and the next showing starts blank.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                editText.setText("");
            }
        });

        dialog.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // Only a weak reference to the activity is held by the click handler, and
        // Utils.isDestroyed guards the launch of ModifyPswByPhoneActivity.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        dialog.findViewById(R.id.tv_forgot_psw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = activityRef.get();
                if (!Utils.isDestroyed(activity)) {
                    ModifyPswByPhoneActivity.startActivity(activity);
                }
            }
        });
        return dialog;
    }

    /**
     * 提示设置支付密码的对话框
     */
    public static AlertDialog showSetPswDialog(Activity context,
                                               DialogInterface.OnClickListener listener) {
        //Builder类可以实现多个参数的配置
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("设置支付密码")//设置dialog的title显示
                .setIcon(R.drawable.push)//设置标题的图片
                .setMessage("未设置支付密码，是否现在设置？")//设置dialog的message显示
                .setPositiveButton("设置", listener)//设置确认button的显示内容和监听事件
                .setNegativeButton("取消", listener)
                .create();
        // Returned unshown; the single listener gets DialogInterface.BUTTON_POSITIVE for 设置 and
        // BUTTON_NEGATIVE for 取消 as its which argument.
        return dialog;
    }

    /**
     * Builds the fee-tips dialog at 80% of screen width with a close label that cancels it; the
     * dialog is returned unshown.
     */
    public static CustomDialog feeTipDialog(@NonNull final Activity activity) {
        final CustomDialog dialog = new CustomDialog(activity, R.layout.layout_dialg_fee_tips, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        Window window = dialog.getWindow();
        if (window != null) {
            window.getAttributes().width = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f);
        }
        TextView tv_close = (TextView) dialog.findViewById(R.id.tv_close);
        // Sizing in sp with DpOrSpConstant._32 makes the close label follow the user's font-scale
        // setting.
        tv_close.setTextSize(TypedValue.COMPLEX_UNIT_SP, DpOrSpConstant._32);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        return dialog;
    }
}
