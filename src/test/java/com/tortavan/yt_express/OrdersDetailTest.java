/*
 * Drives the order detail screens end to end against the test backend. The R3 tests check which
 * detail screen opens for each order status and what it shows. The R4 tests check each action on a
 * detail: cancelling, tipping and paying, editing contacts, rating, deleting, calling and viewing
 * receipt photos. Each test logs in, places an order, then moves it on through backend.Server or
 * direct calls. It reopens the detail whenever the status changes, and reads the result back
 * through order(id) and balance().
 */
package com.tortavan.yt_express;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.PhotoActivity;
import com.tortavan.yt_express.activity.my_order.DefaultOrderActivity;
import com.tortavan.yt_express.activity.my_order.DeliveredOrderActivity;
import com.tortavan.yt_express.activity.my_order.EvaluatedOrderActivity;
import com.tortavan.yt_express.activity.my_order.SendingOrderActivity;
import com.tortavan.yt_express.activity.my_order.TakingOrderActivity;
import com.tortavan.yt_express.activity.my_order.UnPayOrderActivity;
import com.tortavan.yt_express.activity.my_order.UnTakeOrderActivity;
import com.tortavan.yt_express.activity.my_order.UpdateOrderActivity;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** R3 order detail by status and R4 the actions on a detail. */
public class OrdersDetailTest extends OrdersTest {


    /** Opens the detail of this receiver's order from a fresh "my orders" tab and waits for it to load. */
    private <T extends Activity> T detail(String receiver, Class<T> type) {
        // A fresh "my orders" tab is opened on every call, so the row list reflects the order's
        // current status. The class passed in must match the screen that status opens, or the cast
        // inside openRow's caller fails.
        T detail = openRow(ordersTab(), UrlConstant.queryAllOrder, receiver, type);
        // The order id is filled in only once the detail's own request answers, so the wait keeps
        // later assertions from reading empty text.
        waitUntil(() -> text(detail, R.id.tv_order_id).length() > 0);
        return detail;
    }

    @Test
    public void r3_detailOfAnOrder() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        Order o = order(id);
        UnPayOrderActivity d = detail("李四", UnPayOrderActivity.class);
        assertText("订单详情", d, R.id.tv_title);
        assertText(String.valueOf(id), d, R.id.tv_order_id);
        assertText(o.createTime, d, R.id.tv_create_time);
        // The progress image is shown for this unpaid order, while the cancelled order at the end
        // of the next test expects it gone.
        assertEquals(View.VISIBLE, d.findViewById(R.id.iv_order_progress).getVisibility());
        assertText("广东省深圳市福田区福华三路88号", d, R.id.tv_sender_address);
        assertText("张老板       13800000000", d, R.id.tv_sender_name_tel);
        assertText("广东省深圳市南山区深圳湾公园", d, R.id.tv_recipient_address);
        assertText("李四       13733330003", d, R.id.tv_recipient_name_tel);
        assertText("￥" + o.price + "元", d, R.id.tv_express_charges);
        // Only the prefix is fixed because the text after the kilometre figure is not asserted.
        assertTrue(text(d, R.id.tv_distance).startsWith("（11.2公里"));
        assertText("0元", d, R.id.tv_plused);
        assertText("0元", d, R.id.tv_coupon);
        assertText("轻拿轻放", d, R.id.tv_remark);
        assertText("已享受协议价折扣：8.5折", d, R.id.tv_discount);

        click(d, R.id.tv_retract);                                    // more information
        assertText("收起更多信息", d, R.id.tv_retract);
        ViewGroup more = d.findViewById(R.id.fl_more);
        // Expanding must add exactly one child to fl_more; a second click at the end collapses it
        // and restores the label.
        assertEquals(1, more.getChildCount());
        assertText("实时订单", d, R.id.tv_order_type);
        assertText("尽快送达", d, R.id.tv_reach_time);
        assertText("文件证件", d, R.id.tv_goods);
        assertText("100元", d, R.id.tv_goods_value);
        assertText("2公斤", d, R.id.tv_goods_weight);
        assertText("不限", d, R.id.tv_carry_way);
        // ll_team is expected hidden for this plain real-time order.
        assertEquals(View.GONE, more.findViewById(R.id.ll_team).getVisibility());
        click(d, R.id.tv_retract);
        assertText("展开更多信息", d, R.id.tv_retract);
    }

    @Test
    public void r3_eachStatusHasItsScreen() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        pay(id);
        UnTakeOrderActivity untaken = detail("李四", UnTakeOrderActivity.class);
        assertTrue(text(untaken, R.id.tv_ordered_time).startsWith("距下单时间："));
        assertEquals(View.VISIBLE, untaken.findViewById(R.id.tv_cancel).getVisibility());

        // Each advanceOrder moves the order one status on, and the screen class is chosen by
        // status, so the detail is reopened after every step instead of reusing the old one.
        backend.Server.advanceOrder(id);
        TakingOrderActivity taking = detail("李四", TakingOrderActivity.class);
        assertText("李强", taking, R.id.tv_name);                   // the nearest courier took it
        assertEquals(View.GONE, taking.findViewById(R.id.tv_goods_position).getVisibility());

        backend.Server.advanceOrder(id);
        SendingOrderActivity sending = detail("李四", SendingOrderActivity.class);
        assertEquals(View.VISIBLE, sending.findViewById(R.id.tv_goods_position).getVisibility());
        // Cancelling is offered while untaken but must be hidden once the order is being sent.
        assertEquals(View.GONE, sending.findViewById(R.id.tv_cancel).getVisibility());

        backend.Server.advanceOrder(id);
        DeliveredOrderActivity delivered = detail("李四", DeliveredOrderActivity.class);
        assertText("删除", delivered, R.id.tv_cancel);
        assertText("评价", delivered, R.id.tv_modify);

        // The evaluation is posted straight to the backend, skipping the rating dialog that
        // r4_rateTheCourier covers.
        Map<String, String> p = new HashMap<>();
        p.put("orderId", String.valueOf(id));
        p.put("score", "4");
        p.put("labels", "准时送达,态度很好");
        p.put("content", "很好");
        call(false, UrlConstant.saveEvaluation, p);
        EvaluatedOrderActivity evaluated = detail("李四", EvaluatedOrderActivity.class);
        assertText("删除", evaluated, R.id.tv_modify);
        assertEquals(View.GONE, evaluated.findViewById(R.id.tv_cancel).getVisibility());
        click(evaluated, R.id.tv_retract);
        View more = evaluated.findViewById(R.id.fl_more);
        assertEquals("李强", ((TextView) more.findViewById(R.id.tv_name)).getText().toString());
        ViewGroup stars = more.findViewById(R.id.ll_rate);
        // Five star views are expected whatever the score, while two tag views match the two
        // comma-separated labels sent above.
        assertEquals(5, stars.getChildCount());
        assertEquals(2, ((ViewGroup) more.findViewById(R.id.tag)).getChildCount());
        assertEquals("评价：很好", ((TextView) more.findViewById(R.id.tv_content)).getText().toString());

        int cancelled = placeOrder("王五", "13755550005");
        // The map p is reused, so besides the new orderId it still carries score, labels and
        // content into the cancel call.
        p.put("orderId", String.valueOf(cancelled));
        call(false, UrlConstant.cancelNotPayOrder, p);
        DefaultOrderActivity other = detail("王五", DefaultOrderActivity.class);
        assertEquals(View.GONE, other.findViewById(R.id.iv_order_progress).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.tv_modify).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.ib_feedback).getVisibility());
    }

    @Test
    public void r4_cancelAnUnpaidOrder() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        // The detail is opened by hand here instead of through detail(), because the tab's
        // activity is needed afterwards to receive the result.
        MainActivity main = ordersTab();
        UnPayOrderActivity d = openRow(main, UrlConstant.queryAllOrder, "李四", UnPayOrderActivity.class);
        waitUntil(() -> text(d, R.id.tv_order_id).length() > 0);
        click(d, R.id.tv_cancel);
        // Declining the confirmation must leave the screen open and the order untouched before the
        // second, accepted attempt.
        answer(false);                                                // changed my mind
        assertFalse(d.isFinishing());
        click(d, R.id.tv_cancel);
        answer(true);
        waitForToast("订单已取消");
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(7, order(id).status);
        // The detail's RESULT_OK is replayed into the tab as if the detail had returned. The wait
        // below then checks that the tab reloads its lists and the cancelled list gains this one
        // row.
        shadowOf(main).receiveResult(new Intent(main, UnPayOrderActivity.class), Activity.RESULT_OK, null);
        waitUntil(() -> rows(list(main, UrlConstant.queryCanceledOrder)) == 1);   // the lists reload
    }

    @Test
    public void r4_cancelAPaidOrderRefundsTheBalance() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        pay(id);
        // With the account starting at 500, paying an order of price p leaves 500 − p. The cancel
        // below must bring the balance back to exactly 500.
        assertEquals(500 - order(id).price, balance(), 0.001);
        UnTakeOrderActivity d = detail("李四", UnTakeOrderActivity.class);
        click(d, R.id.tv_cancel);
        answer(true);
        waitForToast("订单已取消");
        assertTrue(d.isFinishing());
        assertEquals(7, order(id).status);
        assertEquals(500, balance(), 0.001);
    }

    @Test
    public void r4_payAnUnpaidOrderWithTipAndBalance() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        double price = order(id).price;
        UnPayOrderActivity d = detail("李四", UnPayOrderActivity.class);
        click(d, R.id.tv_plus);                                       // a tip of 5 yuan
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view)).setSeletion(3);
        clickDialog(R.id.tv_confirm);
        assertText("5元（追加加价5.0元）", d, R.id.tv_plused);
        // The amount due is the price plus the tip, so a price of 12.5 would show ¥17.5 under this
        // pattern.
        assertText(new java.text.DecimalFormat("¥#.##").format(price + 5), d, R.id.tv_pay_money);

        click(d, R.id.btn_pay);
        // The balance view is taken before its text arrives, and the wait polls it until the
        // balance request has filled it in.
        TextView left = ShadowDialog.getLatestDialog().findViewById(R.id.tv_balance);
        waitUntil(() -> "(剩余¥500.00元)".equals(left.getText().toString()));
        clickDialog(R.id.btn_pay_alipay);                           // Alipay answers unpaid
        waitForToast("支付未完成：用户取消");
        clickDialog(R.id.btn_pay_wechat);                           // and WeChat is not there
        waitForToast("微信未安装，无法完成支付");
        // After both failed payment attempts the status is still 1, the value it had when placed.
        assertEquals(1, order(id).status);

        clickDialog(R.id.btn_pay_balance);
        // No confirm button is pressed: the test expects the result toast as soon as the six
        // digits are set.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("000000");
        waitForToast("支付密码错误");
        assertEquals(1, order(id).status);

        // After a wrong password the payment dialog is opened again from the detail before
        // retrying with the balance.
        click(d, R.id.btn_pay);
        clickDialog(R.id.btn_pay_balance);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("111111");
        waitForToast("订单支付成功");
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        Order paid = order(id);
        assertEquals(2, paid.status);
        assertEquals(5, paid.orderIncrease, 0.001);
        // Both the price and the 5 yuan tip come off the balance, for example 500 − 12.5 − 5 =
        // 482.5.
        assertEquals(500 - price - 5, balance(), 0.001);
    }

    @Test
    public void r4_addAndPayATipToAnUntakenOrder() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        pay(id);
        double left = balance();
        UnTakeOrderActivity d = detail("李四", UnTakeOrderActivity.class);
        click(d, R.id.btn_pay);                                       // no tip chosen yet
        // The toast is read at once without waiting, since refusing a payment with no tip needs no
        // request.
        assertEquals("请选择加价", ShadowToast.getTextOfLatestToast());
        click(d, R.id.ll_plus_price);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view)).setSeletion(8);
        clickDialog(R.id.tv_confirm);
        assertText("10元（追加加价10.0元）", d, R.id.tv_plused);
        click(d, R.id.btn_pay);
        clickDialog(R.id.btn_pay_wechat);                           // WeChat is not there: the tip stays unpaid
        waitForToast("微信未安装，无法完成支付");
        // A failed WeChat attempt must leave orderIncrease at 0, so that only the balance payment
        // below raises it to 10.
        assertEquals(0, order(id).orderIncrease, 0.001);
        clickDialog(R.id.btn_pay_balance);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("111111");
        waitForToast("订单支付成功");
        assertTrue(d.isFinishing());
        assertEquals(10, order(id).orderIncrease, 0.001);
        // On an already paid order only the tip is charged, so the balance drops by exactly 10
        // from the value saved before.
        assertEquals(left - 10, balance(), 0.001);
    }

    @Test
    public void r4_updateTheContacts() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        UnPayOrderActivity d = detail("李四", UnPayOrderActivity.class);
        click(d, R.id.tv_modify);
        Intent started = started(d);
        // The update screen is built from the intent the detail started and is pre-filled from the
        // order, as the five assertions below show.
        UpdateOrderActivity update = (UpdateOrderActivity) build(started);
        assertText("修改订单", update, R.id.tv_title);
        assertText("张老板", update, R.id.et_sender_name);
        assertText("李四", update, R.id.et_receiver_name);
        assertText("13733330003", update, R.id.et_receiver_mobile);
        assertText("轻拿轻放", update, R.id.et_remark);
        type(update, R.id.et_receiver_name, "李五");
        type(update, R.id.et_receiver_mobile, "13744440004");
        type(update, R.id.et_remark, "放门口");
        click(update, R.id.btn_confirm);
        waitForToast("订单更新成功");
        // Handing the update screen's result back makes the detail show the edited receiver and
        // remark without being reopened.
        returnResult(d, update);
        assertText("李五       13744440004", d, R.id.tv_recipient_name_tel);
        assertText("放门口", d, R.id.tv_remark);
        Order o = order(id);
        assertEquals("李五", o.receiverName);
        assertEquals("13744440004", o.receiverMobile);
        assertEquals("放门口", o.remark);

        click(d, R.id.tv_modify);                                     // cancelled meanwhile: refused, the screen stays
        // The second update screen is opened before the order is cancelled behind its back, so
        // confirming has to be refused by the save call and not blocked up front.
        UpdateOrderActivity late = (UpdateOrderActivity) build(started(d));
        call(false, UrlConstant.cancelNotPayOrder, params("orderId", String.valueOf(id)));
        click(late, R.id.btn_confirm);
        waitForToast("订单已完成或已取消，不能修改");
        assertFalse(late.isFinishing());
    }

    @Test
    public void r4_aQuickOrderUsesTheQuickCalls() {
        login(MOBILE, PASSWORD);
        int id = placeQuickOrder("13766660006", "3号楼前台", "receipt/r1.jpg");
        double price = order(id).price;
        // A quick order is looked up by the text "见详情" in its row, not by a receiver name.
        UnPayOrderActivity d = detail("见详情", UnPayOrderActivity.class);
        click(d, R.id.tv_modify);                                     // the remark stands for the receiver's name
        Intent started = started(d);
        UpdateOrderActivity update = (UpdateOrderActivity) build(started);
        assertText("补充信息", update, R.id.fuck_caifan_4);
        assertText("3号楼前台", update, R.id.et_receiver_name);
        type(update, R.id.et_receiver_name, "5号楼门卫");
        click(update, R.id.btn_confirm);
        returnResult(d, update);
        assertText("补充信息：5号楼门卫", d, R.id.tv_recipient_name_tel);
        // The edited text is saved as receiveRemark on the order, not as the receiver's name.
        assertEquals("5号楼门卫", order(id).receiveRemark);

        click(d, R.id.tv_plus);                                       // a tip of 3, then the balance
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view)).setSeletion(1);
        clickDialog(R.id.tv_confirm);
        click(d, R.id.btn_pay);
        clickDialog(R.id.btn_pay_balance);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input_psw)).setText("111111");
        waitForToast("订单支付成功");
        assertEquals(2, order(id).status);
        assertEquals(500 - price - 3, balance(), 0.001);

        UnTakeOrderActivity untaken = detail("见详情", UnTakeOrderActivity.class);
        click(untaken, R.id.tv_cancel);
        answer(true);
        waitForToast("订单已取消");
        assertEquals(7, order(id).status);
        // Cancelling the paid quick order refunds both the price and the tip, bringing the balance
        // back to 500.
        assertEquals(500, balance(), 0.001);
    }

    @Test
    public void r4_rateTheCourier() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        pay(id);
        // Three steps take a paid order from untaken through taking and sending to delivered, the
        // same path as in r3_eachStatusHasItsScreen.
        for (int i = 0; i < 3; i++) backend.Server.advanceOrder(id);
        DeliveredOrderActivity d = detail("李四", DeliveredOrderActivity.class);
        click(d, R.id.tv_modify);
        GridView labels = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
        // The label grid pages between 12 labels and 2 labels, and a second replace returns to the
        // first page of 12.
        waitUntil(() -> labels.getAdapter() != null && labels.getAdapter().getCount() == 12);
        clickDialog(R.id.tv_replace);                               // the next labels
        waitUntil(() -> labels.getAdapter().getCount() == 2);
        clickDialog(R.id.tv_replace);                               // and round again
        waitUntil(() -> labels.getAdapter().getCount() == 12);
        // Five labels are tapped, but only four may be chosen: the fifth is refused with a toast,
        // and the saved record holds four labels.
        for (int i = 0; i < 5; i++) labels.getAdapter().getView(i, null, labels).performClick();
        assertEquals("不能超过4个标签评价", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_rate)).getChildAt(3).performClick();   // 4 stars
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_rate_content)).setText("送得很快");
        // The counter shows the length of the four-character comment against the 200 limit.
        assertEquals("4/200", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_count)).getText().toString());
        clickDialog(R.id.btn_confirm);
        waitForToast("评价成功");
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        Order o = order(id);
        // After rating, the test expects status 6.
        assertEquals(6, o.status);
        assertEquals(4, o.evaluationRecord.score);
        assertEquals("送得很快", o.evaluationRecord.content);
        assertEquals(4, o.evaluationRecord.labels.length);
    }

    @Test
    public void r4_deleteFinishedOrders() {
        login(MOBILE, PASSWORD);
        int delivered = placeOrder("李四", "13733330003");
        int evaluated = placeOrder("王五", "13755550005");
        for (int id : new int[]{delivered, evaluated}) {
            pay(id);
            for (int i = 0; i < 3; i++) backend.Server.advanceOrder(id);
        }
        // This evaluation sends only a score, with no labels or content.
        Map<String, String> p = new HashMap<>();
        p.put("orderId", String.valueOf(evaluated));
        p.put("score", "5");
        call(false, UrlConstant.saveEvaluation, p);

        // The delete button differs by screen: tv_cancel on a delivered order, tv_modify on an
        // evaluated one, matching the "删除" labels checked in r3.
        DeliveredOrderActivity d = detail("李四", DeliveredOrderActivity.class);
        click(d, R.id.tv_cancel);
        answer(true);
        waitForToast("订单删除成功");
        assertTrue(d.isFinishing());
        EvaluatedOrderActivity e = detail("王五", EvaluatedOrderActivity.class);
        click(e, R.id.tv_modify);
        answer(true);
        // Here the wait is on the screen finishing, and the toast is read afterwards, not awaited.
        waitUntil(e::isFinishing);
        assertEquals("订单删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(order(delivered));
        assertNull(order(evaluated));
    }

    @Test
    public void r4_customerServiceAndTheCourier() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        pay(id);
        backend.Server.advanceOrder(id);
        TakingOrderActivity d = detail("李四", TakingOrderActivity.class);
        drain(d);
        click(d, R.id.ib_customer_service);
        // The dial intent is polled for before being taken, while the courier's call and message
        // intents are read right after their clicks.
        waitUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent dial = started(d);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:075586001234", dial.getDataString());      // the city's service phone
        click(d, R.id.ib_call);
        // The call and the message both go to the courier's number shown on the taking screen.
        assertEquals("tel:13900000001", started(d).getDataString());
        click(d, R.id.ib_send_msg);
        Intent sms = started(d);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000001", sms.getDataString());
    }

    @Test
    public void r4_receiptPhotosOfAQuickOrder() {
        login(MOBILE, PASSWORD);
        placeQuickOrder("13766660006", "3号楼前台", "receipt/r1.jpg");
        UnPayOrderActivity d = detail("见详情", UnPayOrderActivity.class);
        assertText("13766660006", d, R.id.tv_recipient_address);
        assertText("补充信息：3号楼前台", d, R.id.tv_recipient_name_tel);
        GridView photos = d.findViewById(R.id.siv);
        // The grid's first item is the photo's URL string, which must end with the receipt path
        // given when the quick order was placed.
        String url = (String) photos.getAdapter().getItem(0);
        assertTrue(url, url.endsWith("receipt/r1.jpg"));
        drain(d);
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        Intent show = started(d);
        // The photo screen is started with that same URL under the "path" extra.
        assertEquals(url, show.getStringExtra("path"));
        PhotoActivity photo = (PhotoActivity) build(show);
        View image = photo.findViewById(R.id.iv);
        long t = SystemClock.uptimeMillis();
        // Down and up arrive 50 ms apart at the same point. The one-second idle below lets the
        // looper run what the tap set off before checking that the photo screen finished.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a single tap closes it
        assertTrue(photo.isFinishing());
    }
}
