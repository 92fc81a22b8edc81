/*
 * Binds order data onto the views of an order-detail screen and drives a few pieces of interactive
 * layout around them. A static bottom-sheet builder offers a wheel of extra prices and reports the
 * pick through OnPlusPriceListener. Nested holder classes each look up their views once in a
 * constructor and fill them later from an Order or CalPrice through setData-style methods.
 * dealShowMore, expandRetract and ExpandRetractAction work together on a show-more panel: the
 * first expand inflates the panel and builds a RetractView for it, and later toggles animate its
 * height through one reused Runnable. The caller keeps that RetractView and action from the
 * returned Pair and passes them back on the next toggle.
 */
package com.tortavan.yt_express.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.adapter.PhotoAdapter;
import com.tortavan.yt_express.model.bean.CalPrice;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.model.bean.TeamModel;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.Utils;
import com.tortavan.yt_express.widget.AutoLinefeedLayout;
import com.tortavan.yt_express.widget.WaveView;
import com.tortavan.yt_express.widget.WheelView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderViewModel implements DpOrSpConstant {

    /**
     * Builds the dialog without showing it, so the caller decides when to call show(). The wheel
     * lists whole steps starting at min and stays below max. For example, min=5 and max=8 give
     * "5.0", "6.0" and "7.0". If min is not below max, the wheel is empty.
     */
    public static BottomSheetDialog showPlusPriceDialog(final Activity activity, double min, double max, final OnPlusPriceListener listener) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);

        View view = View.inflate(activity, R.layout.layout_plus_price_wheel, null);
        final WheelView wheel_view = view.findViewById(R.id.wheel_view);

        double index = min;
        List<String> data = new ArrayList<>();
        // Each value is rendered with String.valueOf(double), which is why the confirm handler can
        // read the selection back with Double.parseDouble.
        while (index < max) {
            data.add(String.valueOf(index++));
        }
        wheel_view.setItems(data);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // After the listener is told, the case has no break, so control runs on into
                    // the cancel case and confirming also closes the dialog.
                    case R.id.tv_confirm:
                        if (listener != null) {
                            String seletedItem = wheel_view.getSeletedItem();
                            try {
                                double price = Double.parseDouble(seletedItem);
                                listener.onSelected(price);
                            } catch (NumberFormatException e) {
                                int seletedIndex = wheel_view.getSeletedIndex();
                                double middle = (min + max) / 2;
                                if (seletedIndex < middle) {
                                    listener.onSelected(min);
                                } else {
                                    listener.onSelected(max);
                                }
                            }
                        }
                    case R.id.tv_cancel:
                        dialog.cancel();
                        break;
                }
            }
        };
        {
            View textView = Utils.getTextView(view, R.id.tv_cancel, _28);
            if (textView != null) {
                textView.setOnClickListener(onClickListener);
            }
        }

        Utils.getTextView(view, R.id.tv_title, _32);

        {
            View textView = Utils.getTextView(view, R.id.tv_confirm, _28);
            if (textView != null) {
                textView.setOnClickListener(onClickListener);
            }
        }

        dialog.setContentView(view);

        // design_bottom_sheet is the container that BottomSheetDialog wraps around the content
        // view. Its behavior is only reachable after setContentView has run.
        final View sheet = dialog.findViewById(android.support.design.R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so the peek height is set once, on the first
                    // layout pass, not on every later layout.
                    sheet.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                    int height = sheet.getHeight();
                    // The sheet is opened fully expanded with a peek height of at least
                    // Utils.pixel(509). A sheet that measures taller keeps its own height, so the
                    // wheel and its buttons are not cut off.
                    behavior.setPeekHeight(Math.max(Utils.pixel(509), height));
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    sheet.forceLayout();
                }
            });
        }

        // Because the dialog is not cancelable, back and outside touches do nothing, and only the
        // cancel or confirm buttons close it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * This is called at most once per confirm tap, with either the parsed wheel value or the
     * min/max fallback.
     */
    public interface OnPlusPriceListener {
        void onSelected(double price);
    }

    /**
     * Holds the order header: a progress image over a wave background, the order id and creation
     * time, and the cancel, modify and goods-position buttons. Each state method returns this so
     * the calls can be chained after construction.
     */
    public static class OrderHeadView {
        public final WaveView wave_view;
        public final ImageView iv_order_progress;
        public TextView tv_order_id;
        public TextView tv_cancel;
        public TextView tv_modify;
        public TextView tv_goods_position;
        public TextView tv_create_time;

        public OrderHeadView(Activity activity, @DrawableRes int resOrderProgress) {
            wave_view = activity.findViewById(R.id.wave_view);
            iv_order_progress = activity.findViewById(R.id.iv_order_progress);
            iv_order_progress.setImageResource(resOrderProgress);
            // The image height is only known after layout, so the margins and the wave height are
            // worked out in a one-shot global layout listener.
            iv_order_progress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    iv_order_progress.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int height = iv_order_progress.getHeight();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iv_order_progress.getLayoutParams();
                    // Each compound assignment stores the margin in the layout params and adds it
                    // to the running height in one step. If the image measures 100 px and the
                    // margins come to 30 and 50 px, the total is 180 px.
                    height += layoutParams.topMargin = Utils.pixel(32f);
                    height += layoutParams.bottomMargin = Utils.pixel(55f);
                    iv_order_progress.setLayoutParams(layoutParams);

                    // The wave is sized to the image plus both margins, but never below
                    // Utils.pixel(153f), so a short or empty image still leaves a visible wave.
                    int max = Math.max(height, Utils.pixel(153f));
                    wave_view.getLayoutParams().height = max;

                    iv_order_progress.requestLayout();
                    wave_view.requestLayout();
                }
            });
            Utils.getTextView(activity, R.id.fuck_caifan, _26);

            tv_order_id = Utils.getTextView(activity, R.id.tv_order_id, _28);

            tv_cancel = Utils.getTextView(activity, R.id.tv_cancel, _24);

            tv_modify = Utils.getTextView(activity, R.id.tv_modify, _24);

            tv_goods_position = Utils.getTextView(activity, R.id.tv_goods_position, _24);

            Utils.getTextView(activity, R.id.fuck_caifan_1, _26);

            tv_create_time = Utils.getTextView(activity, R.id.tv_create_time, _28);
        }

        /**
         * Only the id and time are set here, and orderId is turned into text with String.valueOf.
         * State-specific buttons come from the setSending, setDelivered, setEvaluated or
         * setDefault calls.
         */
        public void setData(Order order) {
            tv_order_id.setText(String.valueOf(order.orderId));
            tv_create_time.setText(order.createTime);
        }

        /**
         * In the sending state, only the goods-position button is shown and it gets the listener.
         * Cancel and modify are hidden.
         */
        public OrderHeadView setSending(View.OnClickListener onClickListener) {
            tv_goods_position.setVisibility(View.VISIBLE);
            tv_goods_position.setOnClickListener(onClickListener);

            tv_cancel.setVisibility(View.GONE);
            tv_modify.setVisibility(View.GONE);
            return this;
        }

        /**
         * Reuses the cancel button as delete and the modify button as evaluate, both with the same
         * listener, so the listener has to tell them apart by view. Visibility is left unchanged.
         */
        public OrderHeadView setDelivered(View.OnClickListener onClickListener) {
            tv_cancel.setText("删除");
            tv_modify.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_evaluate, 0, 0, 0);
            tv_modify.setText("评价");
            tv_modify.setTextColor(Color.parseColor("#4985FB"));
            tv_modify.setOnClickListener(onClickListener);
            tv_cancel.setOnClickListener(onClickListener);
            return this;
        }

        /**
         * Here the modify button becomes the only delete button, borrowing the cancel button's
         * background and dark text before cancel is hidden. This means the background is copied
         * from tv_cancel while it still holds it.
         */
        public OrderHeadView setEvaluated(View.OnClickListener onClickListener) {
            tv_goods_position.setVisibility(View.GONE);
            tv_modify.setText("删除");
            tv_modify.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_order_delete, 0, 0, 0);
            tv_modify.setBackgroundDrawable(tv_cancel.getBackground());
            tv_modify.setTextColor(Color.parseColor("#333333"));
            tv_cancel.setVisibility(View.GONE);

            tv_modify.setOnClickListener(onClickListener);
            return this;
        }

        /**
         * Hides the whole header decoration and stops the wave animation, so nothing keeps
         * animating behind a gone view.
         */
        public OrderHeadView setDefault() {
            tv_modify.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);
            wave_view.setVisibility(View.GONE);
            iv_order_progress.setVisibility(View.GONE);
            wave_view.stop();
            return this;
        }
    }

    /**
     * Holds the courier contact row. The call and message buttons share one click listener, which
     * must tell them apart by view id.
     */
    public static class ContactCourierView {
        public final ImageView iv_portrait;
        public final TextView tv_name;

        public ContactCourierView(View itemView, View.OnClickListener listener) {
            iv_portrait = itemView.findViewById(R.id.iv_portrait);
            // The portrait is forced square, with both sides set to Utils.pixel(68f), before any
            // image loads. This keeps the circle crop from being stretched.
            ViewGroup.LayoutParams layoutParams = iv_portrait.getLayoutParams();
            int width = Utils.pixel(68f);
            layoutParams.width = layoutParams.height = width;
            iv_portrait.setLayoutParams(layoutParams);
            iv_portrait.requestLayout();

            Utils.getTextView(itemView, R.id.fuck_caifan, _22);

            tv_name = Utils.getTextView(itemView, R.id.tv_name, _26);

            itemView.findViewById(R.id.ib_call).setOnClickListener(listener);

            itemView.findViewById(R.id.ib_send_msg).setOnClickListener(listener);
        }

        public void setData(Order orderBean) {
            // The default head image serves as both placeholder and error image, so a missing or
            // failing photoUrl still shows a portrait.
            GlideAPP.load(orderBean.photoUrl, new RequestOptions()
                            .circleCrop()
                            .error(R.mipmap.img_head_portrait)
                            .placeholder(R.mipmap.img_head_portrait),
                    iv_portrait);
            tv_name.setText(orderBean.deliverUserName);
        }
    }

    /**
     * Holds the pay bar: the amount due, the discount note and the pay button. Order and CalPrice
     * fill it the same way.
     */
    public static class PayButtonView {
        public final View itemView;
        public final TextView tv_need_pay;
        public final TextView tv_pay_money;
        public final TextView tv_discount;
        public final TextView btn_pay;

        public PayButtonView(View itemView) {
            this.itemView = itemView;
            tv_need_pay = Utils.getTextView(itemView, R.id.tv_need_pay, _26);

            tv_pay_money = Utils.getTextView(itemView, R.id.tv_pay_money, _30);

            tv_discount = Utils.getTextView(itemView, R.id.tv_discount, _22);

            btn_pay = Utils.getTextView(itemView, R.id.btn_pay, _32);
        }

        public void setData(Order orderBean) {
            // "#.##" drops trailing zeros, so 12.5 shows as "¥12.5" and 12.0 as "¥12".
            DecimalFormat priceFormat = new DecimalFormat("¥#.##");
            tv_pay_money.setText(priceFormat.format(orderBean.price));
            int discount = orderBean.discount;
            // Only values from 1 to 99 count as a discount, shown as tenths. For example, 85
            // becomes "8.5" and 80 becomes "8". Values of 0, 100 or more, or negative values, all
            // show the no-discount text.
            if (discount > 0 && discount < 100) {
                DecimalFormat discountFormat = new DecimalFormat("#.#");
                String discountStr = discountFormat.format(discount / 10d);
                tv_discount.setText("已享受协议价折扣：" + discountStr + "折");
            } else {
                tv_discount.setText("未享受协议价折扣");
            }
        }

        public void setPrice(CalPrice orderBean) {
            DecimalFormat priceFormat = new DecimalFormat("¥#.##");
            tv_pay_money.setText(priceFormat.format(orderBean.price));
            int discount = orderBean.discount;
            if (discount > 0 && discount < 100) {
                // The label and unit are literal text inside the DecimalFormat pattern, so the
                // formatted number comes out already wrapped. The result matches what setData
                // builds by string concatenation.
                DecimalFormat discountFormat = new DecimalFormat("已享受协议价折扣：#.#折");
                String discountStr = discountFormat.format(discount / 10d);
                tv_discount.setText(discountStr);
            } else {
                tv_discount.setText("未享受协议价折扣");
            }
        }
    }

    /**
     * Holds the price breakdown: the charge, the distance with surcharges, the added amount, the
     * coupon and the remark.
     */
    public static class GoodsInfoView {
        public final TextView tv_express_charges;
        public final TextView tv_distance;
        public final TextView tv_plused;
        public final View tv_plus;
        public final TextView tv_coupon;
        public final TextView tv_remark;

        public GoodsInfoView(Activity activity, final View.OnClickListener onPlusPriceClickListener) {
            Utils.getTextView(activity, R.id.fuck_caifan, _26);

            tv_express_charges = Utils.getTextView(activity, R.id.tv_express_charges, _28);

            tv_distance = Utils.getTextView(activity, R.id.tv_distance, _22);

            Utils.getTextView(activity, R.id.fuck_caifan_1, _26);

            tv_plused = Utils.getTextView(activity, R.id.tv_plused, _28);

            tv_plus = Utils.getTextView(activity, R.id.tv_plus, _28);
            // A null listener hides the add-price button, which makes the screen read-only for the
            // extra price.
            if (tv_plus != null) {
                if (onPlusPriceClickListener == null) {
                    tv_plus.setVisibility(View.GONE);
                } else {
                    tv_plus.setOnClickListener(onPlusPriceClickListener);
                }
            }
            Utils.getTextView(activity, R.id.fuck_caifan_2, _26);

            tv_coupon = Utils.getTextView(activity, R.id.tv_coupon, _28);

            Utils.getTextView(activity, R.id.fuck_caifan_3, _26);

            tv_remark = Utils.getTextView(activity, R.id.tv_remark, _28);
        }

        public void setData(Order orderBean) {
            // The price is concatenated as a double, so 20 shows as "￥20.0元", unlike the
            // DecimalFormat used elsewhere.
            tv_express_charges.setText("￥" + orderBean.price + "元");


            String addition = "";

            double nightAddPrice = orderBean.nightAddPrice;
            double weatherAddPrice = orderBean.weatherAddPrice;

            // The surcharge text is built only when at least one surcharge is positive. Weather
            // comes first, followed by night after a ";". For example, weather 5 and night 3 give
            // "，含:特殊天气5.0元;夜间3.0元", while night 3 alone gives "，含:夜间3.0元".
            if (nightAddPrice > 0 || weatherAddPrice > 0) {
                addition += "，含:";
                if (weatherAddPrice > 0) {
                    addition += "特殊天气" + weatherAddPrice + "元";
                    if (nightAddPrice > 0) {
                        addition += ";夜间" + nightAddPrice + "元";
                    }
                } else {
                    addition += "夜间" + nightAddPrice + "元";
                }
            }

            if (orderBean.expressOrderType == 2) {
                //类型 2 的订单不显示公里数
                tv_distance.setText("");
            } else {
                // The distance and any surcharge text share one bracketed line. For example, a
                // distance of 12.0 with no surcharge shows "（12.0公里）".
                tv_distance.setText("（" + orderBean.distance + "公里" + addition + "）");
            }

            DecimalFormat format = new DecimalFormat("#.##元");
            tv_plused.setText(format.format(orderBean.orderIncrease));

            tv_coupon.setText(orderBean.couponPrice + "元");

            tv_remark.setText(orderBean.remark);
        }
    }

    /**
     * Gives the scroll view a bottom margin equal to the bottom bar's measured height, so the bar
     * does not cover the last content. It waits for the bar's first layout, since the height is
     * zero before then. The scroll view's layout params must be RelativeLayout.LayoutParams, and a
     * null bottom does nothing.
     */
    public static void setMarginBottom(final View scroll, final View bottom) {
        if (bottom != null) {
            bottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottom.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
                    lp.bottomMargin = bottom.getHeight();
                    scroll.requestLayout();
                }
            });
        }
    }

    /**
     * Holds the sender and recipient lines plus a photo grid. setUserInfo(Order) picks which
     * overload fills them, based on the order type.
     */
    public static class UserInfoView {
        public final TextView tv_sender_address;
        public final TextView tv_sender_name_tel;
        public final TextView tv_recipient_address;
        public final TextView tv_recipient_name_tel;
        public final GridView siv;

        public UserInfoView(View itemView) {
            tv_sender_address = Utils.getTextView(itemView, R.id.tv_sender_address, _28);

            tv_sender_name_tel = Utils.getTextView(itemView, R.id.tv_sender_name_tel, _24);

            tv_recipient_address = Utils.getTextView(itemView, R.id.tv_recipient_address, _28);

            tv_recipient_name_tel = Utils.getTextView(itemView, R.id.tv_recipient_name_tel, _24);

            siv = itemView.findViewById(R.id.siv);
        }

        public void setUserInfo(Order order) {
            // Type 2 orders have no recipient address or name, so the recipient mobile, remark and
            // invoice images go through the five-argument overload. Other types fill all four text
            // lines directly.
            if (order.expressOrderType == 2) {
                setUserInfo(order.senderAddress,
                        order.senderName + "       " + order.senderMobile,
                        order.receiverMobile,
                        order.receiveRemark,
                        order.receiveInvoiceImage);
            } else {
                setUserInfo(order.senderAddress,
                        order.receiverAddress,
                        order.senderName + "       " + order.senderMobile,
                        order.receiverName + "       " + order.receiverMobile);
            }
        }

        /**
         * A null argument leaves that view's current text untouched rather than clearing it, so
         * callers can update a subset of the lines.
         */
        public void setUserInfo(CharSequence sender_address,
                                CharSequence recipient_address,
                                CharSequence sender_tel,
                                CharSequence recipient_tel) {
            if (sender_address != null) {
                tv_sender_address.setText(sender_address);
            }
            if (recipient_address != null) {
                tv_recipient_address.setText(recipient_address);
            }
            if (sender_tel != null) {
                tv_sender_name_tel.setText(sender_tel);
            }
            if (recipient_tel != null) {
                tv_recipient_name_tel.setText(recipient_tel);
            }
        }

        public void setUserInfo(String sender_address,
                                String sender_tel,
                                String recipient_tel,
                                String recipient_remark,
                                String receiveInvoiceImage) {
            // prefixLength is taken before the remark is appended, so it marks where the grey
            // label ends and the remark starts.
            String prefix = "补充信息：";
            int prefixLength = prefix.length();
            if (recipient_remark != null) {
                prefix += recipient_remark;
            }
            int length = prefix.length();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(prefix);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, prefixLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(Utils.pixel(24)), 0, prefixLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The remark spans are added only when a non-empty remark follows the label. A null or
            // empty remark leaves just the styled label.
            if (length > prefixLength) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#323232")), prefixLength, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new AbsoluteSizeSpan(Utils.pixel(28)), prefixLength, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // the receiver's phone goes into the address line, the remark into the name/phone line
            setUserInfo(sender_address, recipient_tel, sender_tel, spannableStringBuilder);
            if (receiveInvoiceImage != null) {
                // String.split drops trailing empty strings, so the array is empty only when the
                // string holds nothing but commas. For example, ",," yields none, and then the
                // whole string is added as one path.
                String[] paths = receiveInvoiceImage.split(",");
                PhotoAdapter photoAdapter = new PhotoAdapter(61 * 3f);
                if (paths.length > 0) {
                    for (String path : paths) {
                        photoAdapter.addPhoto(path);
                    }
                } else {
                    photoAdapter.addPhoto(receiveInvoiceImage);
                }
                // A null image string leaves the grid's previous adapter in place.
                siv.setAdapter(photoAdapter);
            }
        }
    }

    

    /**
     * Creates the action on first use and reuses it afterwards. setDiretion also cancels any step
     * already queued, so a toggle mid-animation reverses instead of running two loops. The caller
     * must keep the returned action and pass it back in.
     */
    private static ExpandRetractAction expandRetract(ExpandRetractAction action, boolean retract, ViewGroup viewGroup, ScrollView sv) {
        if (action == null) {
            action = new ExpandRetractAction(viewGroup, sv);
        }
        action.setDiretion(retract);
        viewGroup.post(action);
        return action;
    }

    /**
     * Animates a panel's height one step per run, reposting itself until it reaches its limit. The
     * views are held weakly, so a queued step does not keep a closed screen's views alive, and it
     * stops once they are collected.
     */
    public static class ExpandRetractAction implements Runnable {
        private WeakReference<View> moreView;
        private WeakReference<ScrollView> sview;
        private boolean isRetract;
        /**
         * This is the expanded height to grow back to. It is captured from the panel's real height
         * the first time that height exceeds Utils.pixel(256).
         */
        private int originalHeight;

        public ExpandRetractAction(View moreView, ScrollView sv) {
            this.moreView = new WeakReference<>(moreView);
            this.sview = new WeakReference<>(sv);
        }

        public void setDiretion(boolean retract) {
            isRetract = retract;
            View fl_more = moreView.get();
            if (fl_more != null) {
                // Removing the pending callback stops an animation that is running in the other
                // direction before the new direction takes effect.
                fl_more.removeCallbacks(this);
                final int minHeight = Utils.pixel(256);
                // The height is recorded only while no height above the threshold is stored and
                // the panel is currently taller than it. In practice it is captured at the first
                // retract, while the panel is still fully open.
                if (originalHeight < minHeight) {
                    final int height = fl_more.getHeight();
                    if (height > minHeight) {
                        originalHeight = height;
                    }
                }
            }
        }

        // changes the height by 30px per step until it is collapsed or back at its full height
        @Override
        public void run() {
            // Each step starts from the last laid-out height, so a step only moves the panel as
            // far as layout has caught up.
            View fl_more = moreView.get();
            if (fl_more != null) {
                int height = fl_more.getHeight();
                if (isRetract) {
                    height -= 30;
                    // When retracting from 600 px, the height reaches 0 after 20 steps and is
                    // reposted once more. The next step computes -30, pins the height to 0 and
                    // stops.
                    if (height < 0) {
                        fl_more.getLayoutParams().height = 0;
                        fl_more.requestLayout();
                        return;
                    }
                } else {
                    height += 30;
                    // Expanding stops once a step would pass originalHeight. The panel is set
                    // exactly to originalHeight, with no further repost.
                    if (height > originalHeight) {
                        fl_more.getLayoutParams().height = originalHeight;
                        fl_more.requestLayout();
                        return;
                    }
                }
                fl_more.getLayoutParams().height = height;
                fl_more.requestLayout();
                if (!isRetract) {
                    ScrollView scrollview = sview.get();
                    if (scrollview != null) {
                        // While expanding, the scroll view follows the panel's bottom edge, so the
                        // content being revealed stays in view.
                        scrollview.scrollTo(scrollview.getScrollX(), fl_more.getBottom());
                    }
                }
                fl_more.postDelayed(this, 30L);
            }
        }
    }

    /**
     * Holds the inflated show-more panel with its order type, delivery time, goods, value, weight,
     * carry mode, team chips and an embedded EvaluateView. It is created by dealShowMore on the
     * first expand.
     */
    public static class RetractView {
        public final TextView tv_order_type;
        public final TextView tv_reach_time;
        public final TextView tv_goods;
        public final TextView tv_goods_value;
        public final TextView tv_goods_weight;
        public final TextView tv_carry_way;
        public final View ll_team;
        public AutoLinefeedLayout afl_team;
        public final EvaluateView mEvaluateView;

        public RetractView(View itemView) {
            Utils.getTextView(itemView, R.id.fuck_caifan, _26);

            tv_order_type = Utils.getTextView(itemView, R.id.tv_order_type, _28);

            Utils.getTextView(itemView, R.id.fuck_caifan_1, _26);

            tv_reach_time = Utils.getTextView(itemView, R.id.tv_reach_time, _28);

            Utils.getTextView(itemView, R.id.fuck_caifan_2, _26);

            tv_goods = Utils.getTextView(itemView, R.id.tv_goods, _28);

            Utils.getTextView(itemView, R.id.fuck_caifan_3, _26);

            tv_goods_value = Utils.getTextView(itemView, R.id.tv_goods_value, _28);


            Utils.getTextView(itemView, R.id.fuck_caifan_4, _26);

            tv_goods_weight = Utils.getTextView(itemView, R.id.tv_goods_weight, _28);

            Utils.getTextView(itemView, R.id.fuck_caifan_5, _26);

            tv_carry_way = Utils.getTextView(itemView, R.id.tv_carry_way, _28);

            Utils.getTextView(itemView, R.id.fuck_caifan_6, _26);

            ll_team = itemView.findViewById(R.id.ll_team);

            Utils.getTextView(ll_team, R.id.tv_team, _26);

            afl_team = ll_team.findViewById(R.id.afl_team);


            // The evaluation parts start hidden. Each one appears only when its EvaluateView
            // setter gets valid data.
            mEvaluateView = new EvaluateView(itemView);
        }

        public void setData(Order orderBean) {
            tv_order_type.setText(orderBean.orderTypeName);
            // A null appointment time means immediate delivery, so the "as soon as possible" text
            // is shown instead.
            if (orderBean.appointServiceTime == null) {
                tv_reach_time.setText("尽快送达");
            } else {
                tv_reach_time.setText(orderBean.appointServiceTime);
            }
            tv_goods.setText(orderBean.itemTypeName == null ? "" : orderBean.itemTypeName);
            tv_goods_value.setText(new DecimalFormat("#.##元").format(orderBean.goodsValue));
            tv_goods_weight.setText(new DecimalFormat("#.##公斤").format(orderBean.weight));
            tv_carry_way.setText(orderBean.distributionModeName == null ? "" : orderBean.distributionModeName);

            // Team models are reduced to their names. A null list hides the team row, while an
            // empty list shows the row with no chips.
            if (orderBean.appointTeamList == null) {
                setTeams(null);
            } else {
                String[] data = new String[orderBean.appointTeamList.size()];
                int i = 0;
                for (TeamModel model : orderBean.appointTeamList) {
                    data[i++] = model.name;
                }
                setTeams(data);
            }
        }

        /**
         * This is the string-based counterpart of setData. Only the orderType "2" is labelled as a
         * reservation, and any other value, including null, is labelled real-time. The value and
         * weight strings get their units appended as given.
         */
        public void setMoreData(String orderType, String appointServiceTime, String itemTypeName, String goodsValue, String weight, String distributionModeName, String[] appointTeamList) {
            tv_order_type.setText("2".equals(orderType) ? "预约订单" : "实时订单");
            if (appointServiceTime == null) {
                tv_reach_time.setText("尽快送达");
            } else {
                tv_reach_time.setText(appointServiceTime);
            }
            tv_goods.setText(itemTypeName == null ? "" : itemTypeName);
            tv_goods_value.setText(goodsValue + "元");
            tv_goods_weight.setText(weight + "公斤");
            tv_carry_way.setText(distributionModeName == null ? "" : distributionModeName);
            setTeams(appointTeamList);
        }

        private void setTeams(String[] appointTeamList) {
            if (appointTeamList == null) {
                ll_team.setVisibility(View.GONE);
            } else {
                ll_team.setVisibility(View.VISIBLE);
                Context cxt = afl_team.getContext();

                // Old chips are removed first, so calling this again replaces the team list
                // instead of adding to it.
                afl_team.removeAllViews();

                int horizontal = Utils.pixel(18.5f);
                int vertical = Utils.pixel(10.5f);
                // One LayoutParams instance is shared by every chip, so all chips get the same
                // wrap-content size and 20-unit side margins.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = layoutParams.rightMargin = Utils.pixel(20f);

                for (String s : appointTeamList) {
                    TextView textView = new TextView(cxt);
                    textView.setBackgroundResource(R.drawable.shape_corner_eff2f4);
                    textView.setPadding(horizontal, vertical, horizontal, vertical);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(layoutParams);
                    textView.setTextColor(Color.BLACK);
                    textView.setText(s);
                    afl_team.addView(textView);
                }

            }
        }

        /**
         * Controls the optional evaluation block inside the panel. Every part is hidden at
         * construction, and each setter reveals only its own part and returns that view for
         * further styling.
         */
        public static class EvaluateView {
            private final TextView courier;
            private final TextView tv_name;
            private final LinearLayout ll_rate;
            private final AutoLinefeedLayout tag;
            private final TextView tv_content;

            private EvaluateView(View itemView) {
                courier = Utils.getTextView(itemView, R.id.courier, _22);

                tv_name = Utils.getTextView(itemView, R.id.tv_name, _26);

                ll_rate = itemView.findViewById(R.id.ll_rate);

                tag = itemView.findViewById(R.id.tag);

                tv_content = itemView.findViewById(R.id.tv_content);

                // The courier label and name are null-checked, unlike the rating, tag and content
                // views. These two may be absent from the inflated layout.
                if (courier != null) {
                    courier.setVisibility(View.GONE);
                }
                if (tv_name != null) {
                    tv_name.setVisibility(View.GONE);
                }
                ll_rate.setVisibility(View.GONE);
                tag.setVisibility(View.GONE);
                tv_content.setVisibility(View.GONE);
            }

            public TextView setCourierName(String courierName) {
                // A null name keeps both the label and the name hidden. Either way, the name view
                // is returned.
                if (courierName != null) {
                    courier.setVisibility(View.VISIBLE);
                    tv_name.setText(courierName);
                    tv_name.setVisibility(View.VISIBLE);
                }
                return tv_name;
            }

            public TextView setEvaluateContent(String content) {
                if (content != null) {
                    String prefix = "评价：";
                    // The "评价：" label is added only if the content does not already start with it,
                    // so text that carries the label is not labelled twice. The spans then style
                    // the label grey and small, and the rest dark and larger.
                    if (!content.startsWith(prefix)) {
                        content = prefix + content;
                    }
                    SpannableString spannableString = new SpannableString(content);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#969696")), 0, prefix.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(Utils.pixel(22f)), 0, prefix.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#010101")), prefix.length(), content.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(Utils.pixel(26f)), prefix.length(), content.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv_content.setText(spannableString);
                    tv_content.setVisibility(View.VISIBLE);
                }
                return tv_content;
            }

            public LinearLayout setStarRate(int starCount) {
                // Counts from 0 to 5 redraw five stars, with the first starCount filled. For
                // example, 3 gives three filled stars and two empty ones. Any other count leaves
                // the row as it was.
                if (starCount >= 0 && starCount <= 5) {
                    ll_rate.removeAllViews();
                    ll_rate.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int margin = Utils.pixel(9f);
                    layoutParams.bottomMargin = margin;
                    layoutParams.rightMargin = margin;
                    layoutParams.topMargin = margin;
                    layoutParams.leftMargin = margin;
                    for (int i = 0; i < 5; i++) {
                        ImageView imageView = new AppCompatImageView(ll_rate.getContext());
                        imageView.setImageResource(i < starCount ?
                                R.mipmap.icon_five_pointedstar
                                : R.mipmap.icon_five_pointedstar02);
                        imageView.setLayoutParams(layoutParams);
                        ll_rate.addView(imageView);
                    }
                }
                return ll_rate;
            }

            /**
             * A null or empty label set leaves the tag area hidden. Otherwise the old tags are
             * replaced.
             */
            public AutoLinefeedLayout setLabels(String... labels) {
                if (labels != null && labels.length > 0) {
                    tag.removeAllViews();
                    tag.setVisibility(View.VISIBLE);

                    int paddingTxt = Utils.pixel(12f);
                    int hpadding = Utils.pixel(16.5f);
                    Context context = tag.getContext();
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;

                    for (String label : labels) {
                        // Each label sits in its own horizontally padded FrameLayout, which spaces
                        // the tags apart inside the wrapping layout.
                        FrameLayout parnet = new FrameLayout(context);
                        parnet.setPadding(hpadding, 0, hpadding, 0);

                        TextView textView = new AppCompatTextView(context);
                        textView.setPadding(paddingTxt, paddingTxt, paddingTxt, paddingTxt);
                        textView.setBackgroundResource(R.drawable.shape_corner_aeaeae_dedede);
                        textView.setGravity(Gravity.CENTER);
                        textView.setText(label);
                        textView.setLayoutParams(layoutParams);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _20);

                        parnet.addView(textView);
                        tag.addView(parnet);
                    }
                    // This is called after all tags are added, so the wrapping layout aligns them
                    // as a full set.
                    tag.relayoutToAlign();
                }
                return tag;
            }
        }

    }

    /**
     * Toggles the show-more panel, using the selected state of iv_show_more as the expanded flag.
     * On the first toggle, selected is false and no RetractView exists, so the panel is inflated
     * and added at its natural height without animation, and a new RetractView is returned. A
     * second toggle animates it closed, and a third animates it open again. Callers must store
     * both values of the returned Pair and pass them back.
     */
    public static Pair<RetractView, ExpandRetractAction> dealShowMore(RetractView mRetractView, ExpandRetractAction mAction, TextView iv_show_more, ViewGroup fl_more, ScrollView sv) {

        boolean selected = iv_show_more.isSelected();

        if (selected) {
            mAction = expandRetract(mAction, true, fl_more, sv);
            iv_show_more.setText("展开更多信息");
            iv_show_more.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(iv_show_more.getContext(), R.mipmap.btn_drop_down), null);
        } else {
            // The panel is rebuilt if the holder is missing or the container has been emptied, so
            // the holder and the inflated view stay in step.
            if (mRetractView == null || fl_more.getChildCount() == 0) {
                fl_more.removeAllViews();
                View moreView = LayoutInflater.from(fl_more.getContext())
                        .inflate(R.layout.layout_expand_order, fl_more, false);
                mRetractView = new RetractView(moreView);
                fl_more.addView(moreView);
            } else {
                mAction = expandRetract(mAction, false, fl_more, sv);
            }
            iv_show_more.setText("收起更多信息");
            iv_show_more.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(iv_show_more.getContext(), R.mipmap.btn_retract), null);
        }
        // Flipping selected last lets the next call read the state that was just applied.
        iv_show_more.setSelected(!selected);
        return Pair.create(mRetractView, mAction);
    }
}
