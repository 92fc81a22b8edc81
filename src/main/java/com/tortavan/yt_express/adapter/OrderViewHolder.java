/*
 * Holds and lays out the views of one order card for OrderAdapter to fill. The constructor looks
 * up the text views through Utils.getTextView, each with a DpOrSpConstant constant, and the image
 * views directly. It then sizes the child view inside ll_icon and the right margin of ll_icon in
 * pixels from Utils.pixel. Finally it starts ll_icon hidden.
 */
package com.tortavan.yt_express.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.utils.Utils;

public class OrderViewHolder extends RecyclerView.ViewHolder implements DpOrSpConstant {

    public TextView tv_datatime, tv_status, tv_recipients, tv_price;
    public ImageView iv_icon, iv_order_type, iv_item_type;
    public View ll_icon;

    public OrderViewHolder(View contentView) {
        super(contentView);
        tv_datatime = Utils.getTextView(contentView, R.id.tv_datatime, _22);
        iv_order_type = (ImageView) contentView.findViewById(R.id.iv_order_type);
        tv_status = Utils.getTextView(contentView, R.id.tv_status, _24);
        iv_item_type = (ImageView) contentView.findViewById(R.id.iv_item_type);
        // The label view is looked up only for the Utils.getTextView call; no reference is kept.
        Utils.getTextView(contentView, R.id.recipients, _28);
        tv_recipients = Utils.getTextView(contentView, R.id.tv_recipients, _28);
        tv_price = Utils.getTextView(contentView, R.id.tv_price, _28);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ll_icon = contentView.findViewById(R.id.ll_icon);
        // The child view inside ll_icon gets a fixed Utils.pixel(2) by Utils.pixel(55) size.
        View fuck_caifan = ll_icon.findViewById(R.id.fuck_caifan);
        ViewGroup.LayoutParams layoutParams = fuck_caifan.getLayoutParams();
        layoutParams.width = Utils.pixel(2);
        layoutParams.height = Utils.pixel(55);
        fuck_caifan.setLayoutParams(layoutParams);
        fuck_caifan.requestLayout();

        // This cast needs ll_icon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll_icon.getLayoutParams();
        lp.rightMargin = Utils.pixel(145);
        ll_icon.requestLayout();

        iv_icon = (ImageView) ll_icon.findViewById(R.id.iv_icon);
        // The icon area starts hidden; OrderAdapter shows it only for statuses that have an action
        // icon.
        ll_icon.setVisibility(View.GONE);
    }
}
