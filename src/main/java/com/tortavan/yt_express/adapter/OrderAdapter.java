/*
 * Binds Order rows into OrderViewHolder cards and turns clicks into navigation. Binding picks the
 * recipient text, the order-type icon, the status background, an optional action icon and an
 * item-type icon from the order's fields. It stores each Order as the tag of the row and of the
 * icon, with this adapter as their listener. onClick reads that tag back to open either the map
 * guide or a detail screen chosen by status.
 */
package com.tortavan.yt_express.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortavan.yt_express.R;
import com.tortavan.yt_express.activity.common.AMapGuideActivity;
import com.tortavan.yt_express.activity.my_order.DefaultOrderActivity;
import com.tortavan.yt_express.activity.my_order.DeliveredOrderActivity;
import com.tortavan.yt_express.activity.my_order.EvaluatedOrderActivity;
import com.tortavan.yt_express.activity.my_order.SendingOrderActivity;
import com.tortavan.yt_express.activity.my_order.TakingOrderActivity;
import com.tortavan.yt_express.activity.my_order.UnPayOrderActivity;
import com.tortavan.yt_express.activity.my_order.UnTakeOrderActivity;
import com.tortavan.yt_express.model.bean.Order;

import java.text.DecimalFormat;

public class OrderAdapter extends CommAdapter<Order> implements View.OnClickListener {

    private DecimalFormat df;

    public OrderAdapter() {
        super();
        // The pattern prints at most two decimals and drops trailing zeros: 12.5 gives ¥12.5, 12.0
        // gives ¥12 and 3.456 gives ¥3.46.
        df = new DecimalFormat("¥#.##");
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_orders_item, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder fails this test and is left alone; CommAdapter.setState drives it.
        if (holder instanceof OrderViewHolder) {
            // The row is looked up by the holder's layout position in the inherited data list.
            Order item = data.get(holder.getLayoutPosition());

            OrderViewHolder vh = (OrderViewHolder) holder;

            // Orders with expressOrderType 2 show fixed text and the express icon instead of a
            // receiver name; for other orders the icon depends on whether orderTypeName equals the
            // real-time label.
            if (item.expressOrderType == 2) {
                vh.tv_recipients.setText("见详情");
                vh.iv_order_type.setImageResource(R.mipmap.icon_express_order);
            } else {
                vh.tv_recipients.setText(item.receiverName);
                if ("实时订单".equals(item.orderTypeName)) {
                    vh.iv_order_type.setImageResource(R.mipmap.icon_fastcity);
                } else {
                    vh.iv_order_type.setImageResource(R.mipmap.icon_order_reservation);
                }
            }
            vh.tv_price.setText(df.format(item.price));
            vh.tv_datatime.setText(item.createTime);
            vh.tv_status.setText(item.statusName);
            int icon = 0;
            // For statuses 1 and 2 the fare icon is shown and for 4 the position icon. Status 3
            // sets icon to -2, so it gets its background while the icon area is hidden.
            if (item.status == 1 || item.status == 2 || item.status == 3 || item.status == 4) {
                switch (item.status) {
                    case 1:
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_1);
                        icon = R.mipmap.icon_fare02;
                        break;
                    case 2:
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_2);
                        icon = R.mipmap.icon_fare02;
                        break;
                    case 3:
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_3);
                        icon = -2;
                        break;
                    case 4:
                    default:
                        vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_4);
                        icon = R.mipmap.icon_position02;
                        break;
                }
                // The tag and listener are set only while visible and cleared otherwise, so a
                // recycled holder never keeps the previous row's Order on its icon.
                if (icon > 0) {
                    vh.ll_icon.setVisibility(View.VISIBLE);
                    vh.iv_icon.setImageResource(icon);
                    vh.ll_icon.setTag(item);
                    vh.ll_icon.setOnClickListener(this);
                } else {
                    vh.ll_icon.setOnClickListener(null);
                    vh.ll_icon.setTag(null);
                    vh.ll_icon.setVisibility(View.GONE);
                }
            } else {
                // Statuses outside 1 to 4 never show the icon; 5 gets its own background and every
                // other value gets shape 6.
                vh.ll_icon.setOnClickListener(null);
                vh.ll_icon.setTag(null);
                vh.ll_icon.setVisibility(View.GONE);
                if (item.status == 5) {
                    vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_5);
                } else {
                    vh.tv_status.setBackgroundResource(R.drawable.shape_order_status_6);
                }
            }
            // This replaces the empty listener that OrderViewHolder installs, so row clicks reach
            // onClick with the Order as tag.
            vh.itemView.setTag(item);
            vh.itemView.setOnClickListener(this);

            // icon is reused here as an item-type code from 0 to 4, or -1 for unknown names. A
            // null itemTypeName becomes "" and falls to -1, which shows the generic icon.
            switch (item.itemTypeName == null ? "" : item.itemTypeName) {
                case "文件证件":
                    icon = 1;
                    break;
                case "生鲜美食":
                    icon = 2;
                    break;
                case "烟酒杂货":
                    icon = 3;
                    break;
                case "大件物品":
                    icon = 4;
                    break;
                case "鲜花蛋糕":
                    icon = 0;
                    break;
                default:
                    icon = -1;
                    break;
            }
            switch (icon) {
                case 0:
                    vh.iv_item_type.setImageResource(R.mipmap.icon_cake);
                    break;
                case 1:
                    vh.iv_item_type.setImageResource(R.mipmap.icon_file);
                    break;
                case 2:
                    vh.iv_item_type.setImageResource(R.mipmap.icon_fresh);
                    break;
                case 3:
                    vh.iv_item_type.setImageResource(R.mipmap.icon_cigarette);
                    break;
                case 4:
                    vh.iv_item_type.setImageResource(R.mipmap.icon_large_sized);
                    break;
                default:
                    vh.iv_item_type.setImageResource(R.mipmap.icon_other);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Row and icon clicks share this handler; it does nothing unless the view sits in an
        // Activity and carries an Order tag.
        Context context = v.getContext();
        Object tag = v.getTag();
        if (context instanceof Activity && tag instanceof Order) {
            Activity activity = (Activity) context;
            Order order = (Order) tag;
            // Icon clicks open the map guide only for statuses 3 and 4; for statuses 1 and 2 they
            // do nothing.
            if (v.getId() == R.id.ll_icon) {
                if (order.status == 3 || order.status == 4) {//接单+在途==>地图正在规划轨迹
                    AMapGuideActivity.startActivity(activity, order);
                }
            } else {
                // Row clicks open one detail screen per status from 1 to 6, passing orderId and
                // expressOrderType; any other status opens the default screen.
                switch (order.status) {
                    case 1:
                        UnPayOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                        break;
                    case 2:
                        UnTakeOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                        break;
                    case 3:
                        TakingOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                        break;
                    case 4:
                        SendingOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                        break;
                    case 5:
                        DeliveredOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                        break;
                    case 6:
                        EvaluatedOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                        break;
                    default:
                        DefaultOrderActivity.startActivity(activity, order.orderId, order.expressOrderType);
                        break;
                }
            }
        }
    }
}
