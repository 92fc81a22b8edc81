package com.tortavan.yt_express;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.fragment.my_orders.MyOrdersFragment;
import com.tortavan.yt_express.fragment.my_orders.OrderListFragment;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.http.HttpUtil;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.OrderDetail;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.model.bean.SaveOrder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the order tests: orders placed and moved on through the app's own calls, the order lists, dialogs. */
abstract class OrdersTest extends AppTest {

    /** Places a standard order through saveOrder with the fields PayOrderActivity sends; returns its id. */
    static int placeOrder(String receiverName, String receiverMobile) {
        Map<String, String> p = order(receiverMobile, "2");
        p.put("receiverName", receiverName);
        p.put("receiverAddress", "广东省深圳市南山区深圳湾公园");
        p.put("receiverLatitude", "22.517");
        p.put("receiverLongitude", "113.953");
        p.put("distance", "11.2");
        p.put("goodsValue", "100");
        p.put("orderType", "1");
        p.put("couponId", "0");
        p.put("orderIncrease", "0");
        p.put("remark", "轻拿轻放");
        return orderId(call(false, UrlConstant.saveOrder, p));
    }

    /** Places a quick (VIP) order with one receipt photo through orderQuick; returns its id. */
    static int placeQuickOrder(String receiverMobile, String receiveRemark, String photoKey) {
        Map<String, String> p = order(receiverMobile, "3");
        p.put("receiveRemark", receiveRemark);
        p.put("receiveInvoiceImage", photoKey);
        return orderId(call(false, UrlConstant.orderQuick, p));
    }

    /** What both kinds of order send: the sender (the merchant's shop), the receiver's phone, the goods. */
    private static Map<String, String> order(String receiverMobile, String weight) {
        Map<String, String> p = new HashMap<>();
        p.put("senderName", "张老板");
        p.put("senderMobile", MOBILE);
        p.put("senderAddress", "广东省深圳市福田区福华三路88号");
        p.put("senderLatitude", "22.5431");
        p.put("senderLongitude", "114.0579");
        p.put("receiverMobile", receiverMobile);
        p.put("weight", weight);
        p.put("thirdProvinceName", "广东省");
        p.put("thirdCityName", "深圳市");
        p.put("thirdDistrictName", "福田区");
        p.put("itemTypeId", "2");
        p.put("distributionMode", "1");
        p.put("isAppointTeam", "1");
        return p;
    }

    /** Pays an unpaid order from the balance (payOrderByBalance), so that it waits for a courier. */
    static void pay(int orderId) {
        Map<String, String> p = new HashMap<>();
        p.put("orderId", String.valueOf(orderId));
        call(false, UrlConstant.payOrderByBalance, p);
    }

    /** The order as the detail screens read it (getUserOrderDetail); null once it is gone. */
    static Order order(int orderId) {
        Map<String, String> p = new HashMap<>();
        p.put("orderId", String.valueOf(orderId));
        AtomicReference<OrderDetail> out = new AtomicReference<>();
        HttpUtil.sendGet(UrlConstant.getUserOrderDetail, p, new HTTPCallback<OrderDetail>() {
            @Override
            protected void onResponse(OrderDetail result) {
                out.set(result);
            }
        });
        waitUntil(() -> out.get() != null);
        return out.get().object;
    }

    /** The balance getCommonBalance answers. */
    static double balance() {
        AtomicReference<BaseModel<String>> out = new AtomicReference<>();
        HttpUtil.sendGet(UrlConstant.getCommonBalance, null, new HTTPCallback<BaseModel<String>>() {
            @Override
            protected void onSuccess(BaseModel<String> result) {
                out.set(result);
            }
        });
        waitUntil(() -> out.get() != null);
        return Double.parseDouble(out.get().object);
    }

    /** The order id of a saveOrder or orderQuick answer, read as PayOrderActivity reads it. */
    static int orderId(BaseModel<Object> answer) {
        SaveOrder saved = new SaveOrder();
        saved.object = (String) answer.object;
        return saved.orderId();
    }

    /** Starts the app from its launcher on the "my orders" tab. */
    MainActivity ordersTab() {
        MainActivity main = launch();
        click(main, R.id.tv_order);
        return main;
    }

    static OrderListFragment page(MainActivity main, String url) {
        MyOrdersFragment orders = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MyOrdersFragment) orders = (MyOrdersFragment) f;
        assertNotNull(orders);
        for (Fragment f : orders.getChildFragmentManager().getFragments())
            if (f instanceof OrderListFragment && url.equals(f.getArguments().getString("url")))
                return (OrderListFragment) f;
        throw new AssertionError("no list " + url);
    }

    static RecyclerView list(MainActivity main, String url) {
        return page(main, url).getView().findViewById(R.id.recycler_view);
    }

    /** Number of order rows (the adapter's footer left out). */
    static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount() - 1;
    }

    /** The row at this position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        relayout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Scrolls a list from its top down to its end, as a finger does. */
    static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(0);
        relayout(list);
        list.scrollBy(0, 100000);
        idle();
    }

    private static void relayout(View view) {
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Forgets the activities a screen started so far. */
    static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** The row whose receiver is this name. */
    static View row(RecyclerView list, String receiver) {
        for (int i = 0; i < rows(list); i++) {
            View row = row(list, i);
            if (receiver.equals(((TextView) row.findViewById(R.id.tv_recipients)).getText().toString())) return row;
        }
        throw new AssertionError("no row of " + receiver);
    }

    /** The footer's text. */
    static String footer(RecyclerView list) {
        View foot = row(list, rows(list));
        return ((TextView) foot.findViewById(R.id.tv_normal_refresh_header_status)).getText().toString();
    }

    /** Taps the row of this receiver in a tab and opens the detail screen it starts. */
    <T extends Activity> T openRow(MainActivity main, String url, String receiver, Class<T> type) {
        RecyclerView list = list(main, url);
        waitUntil(() -> rows(list) > 0);
        row(list, receiver).performClick();
        return next(main, type);
    }

    /** Pulls a list down far enough to refresh it, as a finger does. */
    static void pull(View refreshLayout) {
        long t = SystemClock.uptimeMillis();
        float x = refreshLayout.getWidth() / 2f;
        float[] ys = {20, 60, 200, 400, 700};
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++)
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
        idle();
    }

    /** Answers the dialog shown last (an AlertDialog) with its positive or negative button. */
    static void answer(boolean confirm) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The intent an activity started last (without building it). */
    static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Waits for the screen to finish and hands its result to the screen that started it. */
    static void returnResult(Activity caller, Activity started) {
        waitUntil(started::isFinishing);
        handBack(caller, started);
    }

    static Activity build(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void assertText(String expected, Activity activity, int id) {
        assertEquals(expected, ((TextView) activity.findViewById(id)).getText().toString());
    }
}
