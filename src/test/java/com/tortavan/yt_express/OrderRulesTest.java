/*
 * Checks the validation and branching that the ordering flows depend on. This covers required
 * parties and pricing on the home page, appointment time rules, item value and weight limits, and
 * VIP-only quick orders. It also covers a missing pay password, photo and coupon rules, and a
 * price that arrives after the app is left. Each test logs in, drives screens by clicking views,
 * follows started activities, and reads toasts, field errors or dialog text to confirm each
 * refusal. Checks made on the spot are read at once through ShadowToast, while answers that come
 * back asynchronously go through waitForToast.
 */
package com.tortavan.yt_express;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.DistributionTeamActivity;
import com.tortavan.yt_express.activity.common.PhotoActivity;
import com.tortavan.yt_express.activity.home_page.LocationInformationActivity;
import com.tortavan.yt_express.activity.home_page.PayOrderActivity;
import com.tortavan.yt_express.activity.home_page.SelectItemInfoActivity;
import com.tortavan.yt_express.activity.home_page.SelectOrderTypeActivity;
import com.tortavan.yt_express.activity.my.coupon.CouponActivity;
import com.tortavan.yt_express.activity.my.setting.EditePayPswActivity;
import com.tortavan.yt_express.activity.my.setting.ModifyPswByPhoneActivity;
import com.tortavan.yt_express.fragment.home_page.HomePageFragment;
import com.tortavan.yt_express.fragment.place_order.PlaceOrderFragment;
import com.tortavan.yt_express.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks and branches the ordering jobs (O1-O3) rest on. */
public class OrderRulesTest extends OrderTest {

    /**
     * Tries home-page actions before their data exists. It then works through the sender screen's
     * checks in turn: missing name, short mobile, and an address the server cannot find.
     */
    @Test
    public void partiesAndPriceAreChecked() {
        MainActivity main = loggedIn(MOBILE);
        HomePageFragment home = fragment(main, HomePageFragment.class);
        tap(home, R.id.tv_item_information);
        // Both the item screen and placing an order are refused while the sender is missing, each
        // with its own message.
        assertEquals("请先填写发件人信息", ShadowToast.getTextOfLatestToast());
        tap(home, R.id.tv_place_order);
        assertEquals("请填写发件人信息", ShadowToast.getTextOfLatestToast());

        tap(home, R.id.ll_sender_info);
        Started<LocationInformationActivity> s = started(main, LocationInformationActivity.class);
        assertEquals("发件人信息", text(s.activity, R.id.tv_title));
        click(s.activity, R.id.btn_confirm);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(s.activity, R.id.et_name, "张老板");
        // A seven-digit mobile fails the format check before the address is looked at.
        type(s.activity, R.id.et_tel, "1380000");
        click(s.activity, R.id.btn_confirm);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(s.activity, R.id.et_tel, "13800000000");
        type(s.activity, R.id.et_address, "火星基地");
        click(s.activity, R.id.btn_confirm);
        // The unknown address is refused asynchronously, and the screen stays open.
        waitForToast("找不到该地址，请重新输入");
        assertFalse(s.activity.isFinishing());
        type(s.activity, R.id.et_address, "华强北");
        click(s.activity, R.id.btn_confirm);
        // A known address finishes the screen on its own, so the test waits for isFinishing
        // instead of asserting it at once.
        waitUntil(s.activity::isFinishing);
        s.returnTo(main);

        // Pricing is refused until the recipient is filled in as well.
        tap(home, R.id.tv_total);
        assertEquals("请填写收件人信息", ShadowToast.getTextOfLatestToast());
        // the recipient's screen opens with what was entered before
        party(main, home, R.id.ll_recipient_info, "刘小姐", "13700000009", "市民中心");
        tap(home, R.id.ll_recipient_info);
        Started<LocationInformationActivity> again = started(main, LocationInformationActivity.class);
        assertEquals("刘小姐", text(again.activity, R.id.et_name));
        assertEquals("市民中心", text(again.activity, R.id.et_address));
        // With both parties set, tapping the total prices the order and reports it by toast.
        tap(home, R.id.tv_total);
        waitForToast("计价成功");
        assertTrue(text(home, R.id.tv_total).endsWith("元"));
    }

    /**
     * Takes the appointment dialog through each refusal: pick-up too soon, delivery not after now,
     * delivery before pick-up when leaving, and delivery not after pick-up.
     */
    @Test
    public void orderTypeTimesAreChecked() {
        MainActivity main = loggedIn(MOBILE);
        HomePageFragment home = fragment(main, HomePageFragment.class);
        tap(home, R.id.tv_order_type);
        Started<SelectOrderTypeActivity> s = started(main, SelectOrderTypeActivity.class);
        SelectOrderTypeActivity type = s.activity;
        RadioButton realTime = type.findViewById(R.id.rb_real_time);
        assertTrue(realTime.isChecked());

        // pick-up within the hour is refused; cancelling without a pick-up time goes back to real time
        click(type, R.id.ll_appointment_order);
        Dialog wheel = dialogWith(R.id.left);
        assertEquals("预约时间", ((TextView) wheel.findViewById(R.id.tv_title)).getText().toString());
        // Confirming the default pick-up selection is refused. The error shows inside the dialog,
        // which stays open.
        wheel.findViewById(R.id.tv_confirm).performClick();
        assertEquals("预约时间须大于当前一个小时", ((TextView) wheel.findViewById(R.id.tv_time)).getText().toString());
        wheel.findViewById(R.id.tv_cancel).performClick();
        assertTrue(realTime.isChecked());
        // After cancel, the screen's Intent carries orderType 1, real time.
        assertEquals(1, type.getIntent().getIntExtra("orderType", 0));

        // delivery must be later than now, and later than the pick-up
        click(type, R.id.tv_send_time_selected);
        ((WheelView) wheel.findViewById(R.id.center)).setSeletion(0);
        wheel.findViewById(R.id.tv_confirm).performClick();
        assertEquals("送达时间须大于当前时间", ((TextView) wheel.findViewById(R.id.tv_time)).getText().toString());
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(2);
        wheel.findViewById(R.id.tv_confirm).performClick();
        assertFalse(wheel.isShowing());
        click(type, R.id.ll_appointment_order);
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(3);
        wheel.findViewById(R.id.tv_confirm).performClick();
        // Moving pick-up to left selection 3 puts the earlier delivery at 2 before it. Pressing
        // back is refused and the screen stays.
        type.onBackPressed();
        assertEquals("送达时间不能小于预约时间", ShadowToast.getTextOfLatestToast());
        assertFalse(type.isFinishing());
        click(type, R.id.tv_send_time_selected);
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(2);
        wheel.findViewById(R.id.tv_confirm).performClick();
        // A delivery at selection 2 is refused inside the dialog while pick-up sits at 3.
        // Selection 4 is accepted, and back then succeeds.
        assertEquals("送达时间须大于预约时间", ((TextView) wheel.findViewById(R.id.tv_time)).getText().toString());
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(4);
        wheel.findViewById(R.id.tv_confirm).performClick();
        back(type);
        s.returnTo(main);
        assertEquals("预约订单", text(home, R.id.tv_order_type));

        // an appointment that comes back without a pick-up time reads as real time
        tap(home, R.id.tv_order_type);
        Started<SelectOrderTypeActivity> again = started(main, SelectOrderTypeActivity.class);
        // The reopened screen shows the same pick-up time as before, so the earlier choice is
        // carried into it.
        assertEquals(text(type, R.id.tv_pick_up_time), text(again.activity, R.id.tv_pick_up_time));
        // The result is injected straight into main's pending request, bypassing the screen, so
        // orderType is the only extra present.
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_OK, new Intent().putExtra("orderType", 2));
        assertEquals("实时订单", text(home, R.id.tv_order_type));
    }

    /**
     * Checks the value limits, the minimum weight, switching back to free-grab dispatch, and the
     * values saved in the result Intent.
     */
    @Test
    public void itemInfoIsChecked() {
        MainActivity main = loggedIn(MOBILE);
        HomePageFragment home = fragment(main, HomePageFragment.class);
        party(main, home, R.id.ll_sender_info, "张老板", "13800000000", "华强北");
        tap(home, R.id.tv_item_information);
        Started<SelectItemInfoActivity> s = started(main, SelectItemInfoActivity.class);
        SelectItemInfoActivity item = s.activity;
        EditText value = item.findViewById(R.id.et_item_value);
        type(item, R.id.et_item_value, "");
        click(item, R.id.btn_save);
        // Value errors are set on the EditText itself, not shown as toasts.
        assertEquals("请输入物品价值", value.getError().toString());
        type(item, R.id.et_item_value, "1000000");
        click(item, R.id.btn_save);
        // The value must lie within 0 to 999999.99, so 1000000 is refused.
        assertEquals("物品价值在0到999999.99之间", value.getError().toString());
        assertEquals("5KG", text(item, R.id.tv_weight_unit));
        click(item, R.id.ib_weight_reduce);
        // The weight starts at the 5 kg base. Reducing it below that is refused by toast, and the
        // label stays at 5KG.
        assertEquals("物品重量不能小于基础重量（5.0公斤）", ShadowToast.getTextOfLatestToast());
        assertEquals("5KG", text(item, R.id.tv_weight_unit));

        click(item, R.id.tv_team);
        Started<DistributionTeamActivity> team = started(item, DistributionTeamActivity.class);
        assertEquals("指定配送", text(team.activity, R.id.tv_title));
        // Opened from the item screen, the team screen hides the district row that the drawer's
        // team screen shows.
        assertEquals(View.GONE, team.activity.findViewById(R.id.ll_district).getVisibility());
        click(team.activity, R.id.rb_free);
        back(team.activity);
        team.returnTo(item);
        assertEquals("自由抢单", text(item, R.id.tv_team));

        // 12.349 is rounded to two decimals and saved as 12.35. Both grids must have loaded before
        // saving.
        type(item, R.id.et_item_value, "12.349");
        waitUntil(() -> ((GridView) item.findViewById(R.id.gv_item_type)).getAdapter() != null
                && ((GridView) item.findViewById(R.id.gv_send_way)).getAdapter() != null);
        click(item, R.id.btn_save);
        Intent result = shadowOf(item).getResultIntent();
        assertEquals(12.35, result.getDoubleExtra("value", 0), 0);
        assertEquals(5.0, result.getDoubleExtra("weight", 0), 0);
        // With no grid picks, the result defaults to item type 6, mode 1 and isAppointTeam 1 (free
        // grab). Unlike the pay screen's string extras, these come back as int and double.
        assertEquals(6, result.getIntExtra("itemTypeId", 0));
        assertEquals(1, result.getIntExtra("distributionMode", 0));
        assertEquals(1, result.getIntExtra("isAppointTeam", 0));
        s.returnTo(main);
        // the other item type keeps the label's prompt
        assertEquals("请选择", text(home, R.id.tv_item_information));
    }

    /**
     * Registers a fresh, non-VIP user. The quick-order tab then shows a notice, refuses to place
     * an order, and a standard order runs into the missing pay password.
     */
    @Test
    public void quickOrderIsVipOnlyAndPayNeedsAPayPassword() {
        register("13600000006", PASSWORD);
        MainActivity main = loggedIn("13600000006");
        click(main, R.id.tv_convinience_order);
        Dialog tip = dialogWith(android.R.id.message);
        assertEquals("该功能仅对VIP客户开放，了解详细请咨询当地客服", ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        tip.dismiss();
        PlaceOrderFragment quick = fragment(main, PlaceOrderFragment.class);
        assertEquals("普通会员", text(quick, R.id.tv_vip));
        assertEquals("请先设置默认发件人信息", text(quick, R.id.tv_name));
        tap(quick, R.id.tv_place_order);
        assertEquals("快捷下单仅限VIP商家使用", ShadowToast.getTextOfLatestToast());
        tap(quick, R.id.tv_order_type);
        // Tapping the order type on the quick page shows a new message dialog, not the one
        // dismissed earlier.
        assertTrue(dialogWith(android.R.id.message) != tip);

        // a standard order of a user without a pay password is saved, and paying by balance asks to set one
        click(main, R.id.tv_home);
        Started<PayOrderActivity> s = standardOrder(main);
        click(s.activity, R.id.btn_pay);
        Dialog sheet = dialogWith(R.id.btn_pay_balance);
        sheet.findViewById(R.id.btn_pay_balance).performClick();
        // Without a pay password, the balance button asks to set one, and accepting opens the
        // pay-password editor.
        Dialog set = dialogWith(android.R.id.button1);
        assertEquals("未设置支付密码，是否现在设置？", ((TextView) set.findViewById(android.R.id.message)).getText().toString());
        set.findViewById(android.R.id.button1).performClick();
        idle();
        started(s.activity, EditePayPswActivity.class);
        sheet.findViewById(R.id.btn_cancel).performClick();
        s.returnTo(main);
        // Cancelling the sheet still leaves exactly one order, waiting for payment.
        assertEquals(1, orders().size());
        assertEquals("待支付", orders().get(0).statusName);
    }

    /**
     * Checks the quick order's phone and photo rules, viewing and deleting photos in the grid,
     * coupon limits, and the ways out of the password dialog.
     */
    @Test
    public void quickOrderChecksPhotosCouponsAndPassword() throws Exception {
        File receipt = albumReceipt();
        MainActivity main = loggedIn(MOBILE);
        click(main, R.id.tv_convinience_order);
        PlaceOrderFragment quick = fragment(main, PlaceOrderFragment.class);
        waitUntil(() -> text(quick, R.id.tv_total).endsWith("元"));
        ((EditText) view(quick, R.id.et_phone)).setText("1370000");
        tap(quick, R.id.tv_place_order);
        assertEquals("请输入正确的收件人手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) view(quick, R.id.et_phone)).setText("13700000008");
        tap(quick, R.id.tv_place_order);
        // With a valid phone but no photo, placing the order is refused.
        assertEquals("请拍取小票并确保地址清晰", ShadowToast.getTextOfLatestToast());

        GridView grid = (GridView) view(quick, R.id.siv);
        // Two album picks fill the grid. The third cell is the add button, and it is hidden below.
        for (int i = 0; i < 2; i++) pickFromAlbum(main, grid, receipt);
        // a photo opens in full; a long press offers to delete it
        grid.performItemClick(null, 0, 0);
        started(main, PhotoActivity.class);
        // The long press returns true, consuming the event and showing the delete buttons on the
        // cells.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
        View cell = grid.getAdapter().getView(0, null, grid);
        View camera = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.GONE, camera.getVisibility());              // two photos: no more taken
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ib_del).getVisibility());
        cell.findViewById(R.id.ib_del).performClick();
        // Deleting one photo leaves one photo and the add cell, two entries in all.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, camera, grid).getVisibility());   // its cell reused

        tap(quick, R.id.tv_place_order);
        Started<PayOrderActivity> s = started(main, PayOrderActivity.class);
        PayOrderActivity pay = s.activity;
        // The full price is kept to check that removing the coupon restores it.
        String full = text(pay, R.id.tv_pay_money);
        // a coupon worth more than the order is refused; a picked one can be taken off again
        click(pay, R.id.tv_select_coupon);
        Started<CouponActivity> coupons = started(pay, CouponActivity.class);
        RecyclerView rv = list(coupons.activity);
        waitUntil(() -> rv.getAdapter().getItemCount() > 2);
        // Row 2 is worth more than this order and is refused. Row 0, worth 5, is then accepted.
        list(coupons.activity).getChildAt(2).performClick();
        assertEquals("优惠券金额过大,不可用", ShadowToast.getTextOfLatestToast());
        list(coupons.activity).getChildAt(0).performClick();
        coupons.returnTo(pay);
        assertEquals("-5.0元", text(pay, R.id.tv_select_coupon));
        assertTrue(!full.equals(text(pay, R.id.tv_pay_money)));
        // The cancel button drops the coupon, which restores the full price and the coupon count
        // label.
        click(pay, R.id.btn_coupon_balance_cancel);
        assertEquals(full, text(pay, R.id.tv_pay_money));
        waitUntil(() -> "3张可用优惠券".equals(text(pay, R.id.tv_select_coupon)));

        // the pay password dialog offers the forgotten-password screen; cancelling leaves the order unpaid
        click(pay, R.id.btn_pay);
        Dialog sheet = dialogWith(R.id.btn_pay_balance);
        sheet.findViewById(R.id.btn_pay_balance).performClick();
        // The forgotten-password link opens the reset-by-phone screen, and the close button then
        // hides the dialog.
        Dialog psw = dialogWith(R.id.tv_forgot_psw);
        psw.findViewById(R.id.tv_forgot_psw).performClick();
        started(pay, ModifyPswByPhoneActivity.class);
        psw.findViewById(R.id.tv_close).performClick();
        assertFalse(psw.isShowing());
        sheet.findViewById(R.id.btn_cancel).performClick();
        s.returnTo(main);
        // The order stays at status 1, and only the one remaining photo was uploaded.
        assertEquals(1, orders().get(0).status);
        assertEquals(1, backend.Server.storedKeys("yuntao-orders-img").size());
    }

    /**
     * Presses place order while a price is still being fetched, then destroys the activity before
     * the answer arrives. The late answer must not start the pay screen.
     */
    @Test
    public void quickOrderPricedAfterTheAppIsLeft() throws Exception {
        File receipt = albumReceipt();
        loggedIn(MOBILE);
        // A second MainActivity is built after logging in, so this test drives its lifecycle
        // directly through the controller.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        click(main, R.id.tv_convinience_order);
        PlaceOrderFragment quick = fragment(main, PlaceOrderFragment.class);
        waitUntil(() -> text(quick, R.id.tv_total).endsWith("元") && "VIP商家".equals(text(quick, R.id.tv_vip)));
        ((EditText) view(quick, R.id.et_phone)).setText("13700000008");
        GridView grid = (GridView) view(quick, R.id.siv);
        pickFromAlbum(main, grid, receipt);
        TextView total = (TextView) view(quick, R.id.tv_total);
        // Clearing the total makes pressing place order wait for a fresh price.
        total.setText("");
        quick.getView().findViewById(R.id.tv_place_order).performClick();
        app.pause().stop().destroy();                                 // left before the price comes back
        // The price still arrives and fills the label after destruction, yet no activity is
        // started.
        waitUntil(() -> total.getText().length() > 0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
