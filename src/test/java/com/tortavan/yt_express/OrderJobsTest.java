/*
 * Drives the ordering flows end to end through the app's screens under Robolectric: building a
 * standard appointment order on the home page, setting the dispatch mode from the drawer, paying
 * an order, and placing a quick order with receipt photos. Each test logs in, taps views, follows
 * each started screen with started(...) and hands its result back with returnTo(...). It waits
 * with waitUntil wherever a value loads asynchronously before asserting. Final checks read the
 * extras given to the pay screen, and the orders, balance and saved addresses reported afterwards.
 * The tests therefore rest on fixed account data, such as a balance of 500 and three usable
 * coupons.
 */
package com.tortavan.yt_express;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.DistributionTeamActivity;
import com.tortavan.yt_express.activity.common.TeamDetailActivity;
import com.tortavan.yt_express.activity.home_page.PayOrderActivity;
import com.tortavan.yt_express.activity.home_page.RemarkActivity;
import com.tortavan.yt_express.activity.home_page.SelectItemInfoActivity;
import com.tortavan.yt_express.activity.home_page.SelectOrderTypeActivity;
import com.tortavan.yt_express.activity.my.coupon.CouponActivity;
import com.tortavan.yt_express.fragment.home_page.HomePageFragment;
import com.tortavan.yt_express.fragment.place_order.PlaceOrderFragment;
import com.tortavan.yt_express.model.bean.ListOften;
import com.tortavan.yt_express.model.bean.Order;
import com.tortavan.yt_express.model.bean.UserInfoResult;
import com.tortavan.yt_express.widget.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering (O1-O3): a standard order, paying it, and a quick order, each from the launcher through its screens. */
public class OrderJobsTest extends OrderTest {

    /**
     * Fills in both parties, makes the order an appointment, and picks item, vehicle, value,
     * weight and appointed teams. It then checks that each choice reaches the pay screen as a
     * string extra.
     */
    @Test
    public void o1_placeStandardOrder() {
        MainActivity main = loggedIn(MOBILE);
        HomePageFragment home = fragment(main, HomePageFragment.class);
        // The typed street is resolved to a place name, so the address label asserted next differs
        // from the text typed here.
        party(main, home, R.id.ll_sender_info, "张老板", "13800000000", "福田区福中三路");
        assertEquals("市民中心", text(home, R.id.tv_sender_address));
        assertEquals("张老板        13800000000", text(home, R.id.tv_sender_name_tel));
        party(main, home, R.id.ll_recipient_info, "刘小姐", "13700000009", "南山区滨海大道");
        assertEquals("深圳湾公园", text(home, R.id.tv_recipient_address));
        // The price is fetched asynchronously once both parties are set. The total label ends in
        // the currency unit only after that answer is shown.
        waitUntil(() -> text(home, R.id.tv_total).endsWith("元"));

        // appointment: pick up tomorrow, deliver the day after
        tap(home, R.id.tv_order_type);
        Started<SelectOrderTypeActivity> type = started(main, SelectOrderTypeActivity.class);
        click(type.activity, R.id.ll_appointment_order);
        Dialog wheel = dialogWith(R.id.left);
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(1);
        wheel.findViewById(R.id.tv_confirm).performClick();
        // The delivery time reuses the dialog object found above without looking it up again, so
        // the test expects the screen to show that same Dialog.
        click(type.activity, R.id.tv_send_time_selected);
        ((WheelView) wheel.findViewById(R.id.left)).setSeletion(2);
        wheel.findViewById(R.id.tv_confirm).performClick();
        back(type.activity);
        // The finished type screen's result is handed back to main, which relabels the order type
        // from it.
        type.returnTo(main);
        assertEquals("预约订单", text(home, R.id.tv_order_type));

        // item, vehicle, value, weight, and appointed teams
        tap(home, R.id.tv_item_information);
        Started<SelectItemInfoActivity> item = started(main, SelectItemInfoActivity.class);
        GridView items = item.activity.findViewById(R.id.gv_item_type);
        GridView vehicles = item.activity.findViewById(R.id.gv_send_way);
        waitUntil(() -> items.getAdapter() != null && vehicles.getAdapter() != null);
        // The item grid offers six entries. Item position 0 maps to itemTypeId 1 and vehicle
        // position 2 to distributionMode 3, as the extras below confirm.
        assertEquals(6, items.getAdapter().getCount());
        items.performItemClick(null, 0, 0);
        vehicles.performItemClick(null, 2, 2);
        type(item.activity, R.id.et_item_value, "88.5");
        // One press of plus raises the weight by one kilogram, giving 6KG here and the weight
        // extra "6.0".
        click(item.activity, R.id.ib_weight_plus);
        assertEquals("6KG", text(item.activity, R.id.tv_weight_unit));
        click(item.activity, R.id.tv_team);
        Started<DistributionTeamActivity> team = started(item.activity, DistributionTeamActivity.class);
        ListView teams = team.activity.findViewById(R.id.lv_teams);
        // Waiting for more than one team row means the teamIds extra later holds several
        // comma-separated ids, one per row of this list.
        waitUntil(() -> teams.getAdapter() != null && teams.getAdapter().getCount() > 1);
        // The order radio switches to appointed dispatch. This later appears as isAppointTeam "2"
        // and as the label checked after returning.
        click(team.activity, R.id.rb_order);
        teams.performItemClick(null, 0, 0);
        // Clicking a team row opens its member list. Going back and returning from the team screen
        // keeps the appointed mode.
        Started<TeamDetailActivity> members = started(team.activity, TeamDetailActivity.class);
        assertTrue(((ListView) members.activity.findViewById(R.id.lv_teams)).getAdapter().getCount() > 0);
        back(team.activity);
        team.returnTo(item.activity);
        assertEquals("指定配送", text(item.activity, R.id.tv_team));
        click(item.activity, R.id.btn_save);
        item.returnTo(main);
        assertEquals("鲜花蛋糕", text(home, R.id.tv_item_information));
        waitUntil(() -> text(home, R.id.tv_total).endsWith("元"));

        tap(home, R.id.tv_place_order);
        Started<PayOrderActivity> pay = started(main, PayOrderActivity.class);
        // Every field arrives as a String extra, so numbers are compared as text: weight reads
        // "6.0" and value keeps the typed "88.5".
        Intent order = pay.intent;
        assertEquals("2", order.getStringExtra("orderType"));
        assertNotNull(order.getStringExtra("pickUpTime"));
        // The two times are compared as strings, which orders them by time only when both share
        // one fixed-width format.
        assertTrue(order.getStringExtra("appointServiceTime").compareTo(order.getStringExtra("pickUpTime")) > 0);
        assertEquals("1", order.getStringExtra("itemTypeId"));
        assertEquals("3", order.getStringExtra("distributionMode"));
        assertEquals("88.5", order.getStringExtra("goodsValue"));
        assertEquals("6.0", order.getStringExtra("weight"));
        assertEquals("2", order.getStringExtra("isAppointTeam"));
        // One id per team row shown on the dispatch screen, e.g. three rows give "a,b,c" and a
        // split length of 3.
        assertEquals(teams.getAdapter().getCount(), order.getStringExtra("teamIds").split(",").length);
        assertEquals("刘小姐", order.getStringExtra("receiverName"));
        assertEquals("广东省", order.getStringExtra("thirdProvinceName"));
        // The distance is parsed as a number and must exceed 10 for the two addresses used here.
        assertTrue(Double.parseDouble(order.getStringExtra("distance")) > 10);
        // The pay screen must show the same charge text that the home page computed.
        assertEquals(text(home, R.id.tv_total), text(pay.activity, R.id.tv_express_charges));
    }

    /**
     * Changes the account's dispatch mode on the team screen opened from the drawer. It checks
     * that the server stores it and that a later standard order carries it.
     */
    @Test
    public void o1_drawerSavesDispatchMode() {
        MainActivity main = loggedIn(MOBILE);
        // The team screen is opened only after the city label has loaded.
        waitUntil(() -> "深圳市".equals(text(main, R.id.tv_city)));
        click(main, R.id.tv_distribution);
        Started<DistributionTeamActivity> team = started(main, DistributionTeamActivity.class);
        assertEquals("配送团队", text(team.activity, R.id.tv_title));
        assertEquals("广东省深圳市福田区", text(team.activity, R.id.tv_district));
        waitUntil(() -> "075586001234".equals(text(team.activity, R.id.tv_call_tel)));
        ListView teams = team.activity.findViewById(R.id.lv_teams);
        waitUntil(() -> teams.getAdapter() != null && teams.getAdapter().getCount() > 1);
        // The account starts in free-grab mode. Tapping the order radio and leaving with back,
        // with no save button, is enough for userInfo() to report distributionType 2.
        assertEquals(R.id.rb_free, ((android.widget.RadioGroup) team.activity.findViewById(R.id.rg_grab_type)).getCheckedRadioButtonId());
        click(team.activity, R.id.rb_order);
        back(team.activity);
        assertEquals(2, userInfo().distributionType);

        // coming back to MainActivity (onRestart: getUserInfo), a new order is dispatched to the user's teams
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        // The refreshed user is read from MainActivity's own Intent, where it is kept as a
        // Parcelable under the app-name string as key.
        waitUntil(() -> ((UserInfoResult) main.getIntent().getParcelableExtra(main.getString(R.string.app_name))).distributionType == 2);
        Intent order = standardOrder(main).intent;
        assertEquals("2", order.getStringExtra("isAppointTeam"));
        // With appointed dispatch, the order lists one team name per row of the team screen, as a
        // String array rather than the comma string used for ids.
        assertEquals(teams.getAdapter().getCount(), order.getStringArrayExtra("teamNames").length);
    }

    /**
     * Pays a standard order: adds a remark, a tip of 5 and a coupon of 10, and checks the fee
     * breakdown. It tries the two outside payment routes and a wrong password, then pays from the
     * balance.
     */
    @Test
    public void o2_payOrder() {
        MainActivity main = loggedIn(MOBILE);
        Started<PayOrderActivity> s = standardOrder(main);
        PayOrderActivity pay = s.activity;
        // The distance must lie from 10 up to under 20 km, with optional decimals, inside
        // full-width brackets. For example "（12.4公里）" matches.
        assertTrue(text(pay, R.id.tv_distance).matches("（1\\d(\\.\\d+)?公里）"));
        // Coupons load asynchronously, and the label shows their count only after they arrive.
        waitUntil(() -> "3张可用优惠券".equals(text(pay, R.id.tv_select_coupon)));

        click(pay, R.id.tv_remark);
        Started<RemarkActivity> remark = started(pay, RemarkActivity.class);
        type(remark.activity, R.id.et_remark, "易碎，轻放");
        click(remark.activity, R.id.btn_confirm);
        remark.returnTo(pay);
        assertEquals("易碎，轻放", text(pay, R.id.tv_remark));

        click(pay, R.id.tv_plus);
        Dialog tip = dialogWith(R.id.wheel_view);
        ((WheelView) tip.findViewById(R.id.wheel_view)).setSeletion(3);
        tip.findViewById(R.id.tv_confirm).performClick();
        assertEquals("5元", text(pay, R.id.tv_plus));

        click(pay, R.id.tv_select_coupon);
        Started<CouponActivity> coupons = started(pay, CouponActivity.class);
        RecyclerView rv = list(coupons.activity);
        waitUntil(() -> rv.getAdapter().getItemCount() > 2);
        // Row 1 holds the 10 coupon, shown back on the pay screen as "-10.0元".
        list(coupons.activity).getChildAt(1).performClick();
        coupons.returnTo(pay);
        assertEquals("-10.0元", text(pay, R.id.tv_select_coupon));
        // The payable total after tip and coupon, kept to check the fee dialog and the charged
        // amount later.
        String total = text(pay, R.id.tv_pay_money);

        click(pay, R.id.tv_fee_tips);
        ViewGroup rows = (ViewGroup) dialogWith(R.id.ll_item).findViewById(R.id.ll_item);
        StringBuilder fees = new StringBuilder();
        // Each fee row is flattened to label, value and a semicolon, so one string can be checked
        // for both order and content.
        for (int i = 0; i < rows.getChildCount(); i++)
            fees.append(((TextView) rows.getChildAt(i).findViewById(R.id.tv_left)).getText())
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.tv_right)).getText()).append(';');
        // The breakdown must begin with the total, then the tip, then the coupon. The first
        // argument prints the whole string when the check fails.
        assertTrue(fees.toString(), fees.toString().startsWith("支付合计：" + total + ";加价：¥5.0;优惠券：-10.0元;"));
        assertTrue(fees.toString(), fees.toString().contains("里程费：¥") && fees.toString().contains("折扣：8.5折"));

        click(pay, R.id.btn_pay);
        Dialog sheet = dialogWith(R.id.btn_pay_balance);
        waitUntil(() -> "(剩余¥500.00元)".equals(((TextView) sheet.findViewById(R.id.tv_balance)).getText().toString()));
        // Both outside payment routes fail in the test environment with a toast each, and the
        // order stays at status 1, unpaid.
        sheet.findViewById(R.id.btn_pay_alipay).performClick();
        waitForToast("支付未完成：用户取消");
        sheet.findViewById(R.id.btn_pay_wechat).performClick();
        waitForToast("微信未安装，无法完成支付");
        assertEquals(1, orders().get(0).status);

        // Setting six digits is enough to submit, with no confirm press. The wrong code is refused
        // and the sheet stays usable, so the balance button is pressed again.
        sheet.findViewById(R.id.btn_pay_balance).performClick();
        ((EditText) dialogWith(R.id.et_input_psw).findViewById(R.id.et_input_psw)).setText("000000");
        waitForToast("支付密码错误");
        sheet.findViewById(R.id.btn_pay_balance).performClick();
        ((EditText) dialogWith(R.id.et_input_psw).findViewById(R.id.et_input_psw)).setText("111111");
        waitForToast("订单支付成功");
        s.returnTo(main);
        // After a successful payment, the main screen's pager moves to page 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());

        Order o = orders().get(0);
        assertEquals("待接单", o.statusName);
        assertEquals("易碎，轻放", o.remark);
        assertEquals(5, o.orderIncrease, 0);
        // The charged total is the price plus the 5 tip minus the 10 coupon, formatted like the
        // pay label. A price of 30 gives "¥25", since "#.##" drops a zero fraction.
        assertEquals(total, new java.text.DecimalFormat("¥#.##").format(o.price + 5 - 10));
        // The balance drops from 500 by the same amount.
        assertEquals(500 - (o.price + 5 - 10), userInfo().balance, 0.001);
        // At least one saved frequent address must match name, mobile and street prefix; |= keeps
        // an earlier match once one is found.
        boolean joined = false;
        for (ListOften.OftenAddress a : addresses())
            joined |= "王先生".equals(a.name) && "13900001111".equals(a.mobile) && a.address.startsWith("南山区滨海大道");
        assertTrue(joined);
    }

    /**
     * Places a quick order with one camera photo and one album receipt. It checks the uploaded
     * images and the saved order, then pays it from the balance.
     */
    @Test
    public void o3_quickOrder() throws Exception {
        // Camera permission is granted up front so the camera button can start the capture Intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File receipt = albumReceipt();

        MainActivity main = loggedIn(MOBILE);
        click(main, R.id.tv_convinience_order);
        PlaceOrderFragment quick = fragment(main, PlaceOrderFragment.class);
        // the price and the user's info (which sets the member badge) come back on separate calls
        waitUntil(() -> text(quick, R.id.tv_total).endsWith("元") && !text(quick, R.id.tv_vip).isEmpty());
        assertEquals("张老板", text(quick, R.id.tv_name));
        assertEquals("广东省深圳市福田区福华三路88号张记水果店", text(quick, R.id.tv_address));
        assertEquals("VIP商家", text(quick, R.id.tv_vip));
        ((EditText) view(quick, R.id.et_phone)).setText("13700000008");
        ((EditText) view(quick, R.id.et_remark)).setText("放前台");

        GridView grid = (GridView) view(quick, R.id.siv);
        // The last cell of the photo grid is the add button. Clicking it opens the dialog offering
        // the camera.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        dialogWith(R.id.btn_camera).findViewById(R.id.btn_camera).performClick();
        // The capture Intent is taken from the shadow and later answered with RESULT_OK, as if the
        // camera had returned.
        Intent capture = shadowOf(main).getNextStartedActivity();
        photo(main, capture);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        pickFromAlbum(main, grid, receipt);
        idle();
        // Two photos plus the add cell make three entries. The album file sits at position 1,
        // after the camera photo at 0.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(receipt.getPath(), grid.getAdapter().getItem(1));

        tap(quick, R.id.tv_place_order);
        Started<PayOrderActivity> s = started(main, PayOrderActivity.class);
        PayOrderActivity pay = s.activity;
        assertEquals("13700000008", text(pay, R.id.tv_recipient_address));
        assertEquals("补充信息：放前台", text(pay, R.id.tv_recipient_name_tel));
        // The pay amount shows the quick order's total with ¥ in front instead of the trailing
        // unit.
        assertEquals("¥" + text(quick, R.id.tv_total).replace("元", ""), text(pay, R.id.tv_pay_money));
        click(pay, R.id.btn_pay);
        Dialog sheet = dialogWith(R.id.btn_pay_balance);
        // Once the payment sheet is open the order exists, and both images are stored under the
        // receiveInvoice prefix.
        List<String> keys = backend.Server.storedKeys("yuntao-orders-img");
        assertEquals(2, keys.size());
        for (String key : keys) {
            assertTrue(key.startsWith("images/receiveInvoice/1001-"));
            assertTrue(backend.Server.storedObject("yuntao-orders-img", key).length > 0);
        }
        Order o = orders().get(0);
        // A quick order has expressOrderType 2 and is created unpaid, at status 1.
        assertEquals(2, o.expressOrderType);
        assertEquals(1, o.status);
        assertEquals("放前台", o.receiveRemark);
        assertEquals("13700000008", o.receiverMobile);
        // The order's image field must contain each uploaded key.
        for (String key : keys) assertTrue(o.receiveInvoiceImage.contains(key));

        sheet.findViewById(R.id.btn_pay_balance).performClick();
        ((EditText) dialogWith(R.id.et_input_psw).findViewById(R.id.et_input_psw)).setText("111111");
        waitForToast("订单支付成功");
        s.returnTo(main);
        // Status moves from 1 to 2. The full price is charged, since no tip or coupon was used.
        assertEquals(2, orders().get(0).status);
        assertEquals(500 - o.price, userInfo().balance, 0.001);
    }
}
