/*
 * Robolectric tests that walk each job of the drawer area from a fresh login through its screens,
 * checking both what the screens show and what the backend recorded. Each test starts with
 * open(...), which logs in and taps one drawer entry. It then waits for lists that load
 * asynchronously, types and taps, and passes results between activities with handBack and the
 * MyBase photo helpers. Rows are read through MyBase's row, count and text helpers, and server
 * state through userInfo() and backend.Server's stored keys and feedback records. The static
 * helpers at the end are also imported by MyRulesTest, so changing them affects both classes.
 */
package com.tortavan.yt_express;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tortavan.yt_express.activity.common.ChooseCityActivity;
import com.tortavan.yt_express.activity.common.ChooseDistrictActivity;
import com.tortavan.yt_express.activity.my.HelpAnFeedbackActivity;
import com.tortavan.yt_express.activity.my.MyBalanceActivity;
import com.tortavan.yt_express.activity.my.PersonalInformationActivity;
import com.tortavan.yt_express.activity.my.RechargeActivity;
import com.tortavan.yt_express.activity.my.TakeAwayActivity;
import com.tortavan.yt_express.activity.my.address_records.AddressRecordsActivity;
import com.tortavan.yt_express.activity.my.address_records.EditAddressActivity;
import com.tortavan.yt_express.activity.my.agreement_price.AgreementPriceActivity;
import com.tortavan.yt_express.activity.my.agreement_price.AgreementPriceApplySuccessActivity;
import com.tortavan.yt_express.activity.my.agreement_price.ApplyAgreetPriceActivity;
import com.tortavan.yt_express.activity.my.coupon.CouponActivity;
import com.tortavan.yt_express.activity.my.coupon.CouponIllustrateActivity;
import com.tortavan.yt_express.activity.my.coupon.ExchangeCouponActivity;
import com.tortavan.yt_express.activity.my.message.MyMessageActivity;
import com.tortavan.yt_express.activity.my.message.MyMsgDetailActivity;
import com.tortavan.yt_express.activity.my_order.UnPayOrderActivity;
import com.tortavan.yt_express.model.SortModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's area (M1-M8): each job from the launcher, logged in, through its screens against the replacement. */
public class MyJobsTest extends MyBase {

    @Test
    public void m1_balanceBillsPagingAndRecharge() {
        MyBalanceActivity balance = open(R.id.ll_balance, MyBalanceActivity.class);
        View list = balance.getWindow().getDecorView();
        // The first page holds 10 bills plus the footer row that footer() reads at count-1.
        // Waiting for 11 rows and the 500.00 balance means both requests have answered before any
        // row is read.
        waitUntil(() -> "500.00".equals(text(balance, R.id.tv_balance)) && count(list) == 11);
        View first = row(list, 0);
        assertEquals("账户充值", text(first, R.id.tv_title));
        assertEquals("+500.00元", text(first, R.id.tv_money));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_month).getVisibility());
        View second = row(list, 1);
        assertEquals("订单支付", text(second, R.id.tv_title));
        assertEquals("-20.00元", text(second, R.id.tv_money));
        // Row 1 shows its own month header too. By the rule MyRulesTest checks, that means its
        // bill falls in a different month from row 0's.
        assertEquals(View.VISIBLE, second.findViewById(R.id.tv_month).getVisibility());
        assertEquals("上拉加载更多", footer(list));
        scrollDown(list);
        // The scroll fires the load-more listener. 13 rows are 12 bills plus the footer, so row 11
        // is the last bill of the second page, and the footer text switches to the no-more state.
        waitUntil(() -> count(list) == 13);
        assertEquals("+200.00元", text(row(list, 11), R.id.tv_money));
        assertEquals("没有更多了", footer(list));

        click(balance, R.id.btn_recharge);
        RechargeActivity recharge = next(balance, RechargeActivity.class);
        type(recharge, R.id.et_money, "100");
        // Neither channel completes: btn_alipay ends in a user-cancel toast and btn_wechat reports
        // the app missing. The recharge screen's result therefore stays RESULT_CANCELED and the
        // server balance is still 500.
        click(recharge, R.id.btn_alipay);
        click(recharge, R.id.btn_sure);
        waitForToast("支付未完成：用户取消");
        click(recharge, R.id.btn_wechat);
        click(recharge, R.id.btn_sure);
        waitForToast("微信未安装，无法完成支付");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recharge).getResultCode());
        assertEquals(500.0, userInfo().balance, 0.001);
    }

    @Test
    public void m2_couponTabsRulesAndExchange() {
        CouponActivity coupons = open(R.id.ll_coupon, CouponActivity.class);
        // page() finds each tab by its fragment's "state" argument: 0 unused, 1 used, 2 expired.
        // All three must have loaded rows first, because row() fails when no holder exists at the
        // position.
        waitUntil(() -> count(page(coupons, 0)) == 4 && count(page(coupons, 1)) == 2 && count(page(coupons, 2)) == 2);
        assertEquals("¥5.0元", text(row(page(coupons, 0), 0), R.id.tv_discount));
        assertEquals("¥8.0元", text(row(page(coupons, 1), 0), R.id.tv_discount));
        click(coupons, R.id.ll_expired);
        // Tapping the expired tab moves the pager to item 2 and sets that tab's text to the
        // asserted ARGB color.
        assertEquals(2, ((ViewPager) coupons.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(0xFF2870FF, ((TextView) coupons.findViewById(R.id.tv_expired)).getCurrentTextColor());
        assertEquals("¥15.0元", text(row(page(coupons, 2), 0), R.id.tv_discount));

        click(coupons, R.id.ib_preferential);
        CouponIllustrateActivity rules = next(coupons, CouponIllustrateActivity.class);
        click(rules, R.id.tv_tel);
        // The phone number on the rules screen starts a dial intent; only that intent's action is
        // checked.
        assertEquals(Intent.ACTION_DIAL, shadowOf(rules).getNextStartedActivity().getAction());

        click(coupons, R.id.btn_get_coupon);
        ExchangeCouponActivity exchange = next(coupons, ExchangeCouponActivity.class);
        type(exchange, R.id.et_exchange_code, "YTNEW10");
        // captcha(exchange) supplies the answer for the current image, so the request passes the
        // captcha check and reaches the code check.
        type(exchange, R.id.et_vcode, captcha(exchange));
        click(exchange, R.id.btn_exchange);
        waitForToast("兑换成功");
        assertTrue(exchange.isFinishing());
        // The exchange screen finishes on success. Once its result is handed back, the unused page
        // holds one more row, the new 10.0 coupon shows first, and the coupon screen's own result
        // becomes RESULT_OK.
        handBack(coupons, exchange);
        waitUntil(() -> count(page(coupons, 0)) == 5);
        assertEquals("¥10.0元", text(row(page(coupons, 0), 0), R.id.tv_discount));
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
        assertEquals(4, userInfo().unusedCouponCount);
    }

    @Test
    public void m3_messagesListAndDetail() {
        MyMessageActivity messages = open(R.id.ll_msg, MyMessageActivity.class);
        // The unread badge on the main screen is already gone once the message list is open.
        assertEquals(View.GONE, main.findViewById(R.id.tv_count).getVisibility());
        View list = messages.getWindow().getDecorView();
        waitUntil(() -> count(list) == 4);
        assertEquals("系统升级通知", text(row(list, 0), R.id.tv_title));
        assertTrue(text(row(list, 0), R.id.tv_time).startsWith("今天"));
        View coupon = row(list, 1);
        assertEquals("优惠券到账", text(coupon, R.id.tv_title));
        // Row 0's time starts with the today label. An older message shows an optional month, a
        // day and hh:mm:ss, and its full date appears separately in tv_date.
        assertTrue(text(coupon, R.id.tv_time).matches("(\\d+月)?\\d+日 \\d\\d:\\d\\d:\\d\\d"));
        // The expected date of the coupon message is now minus 5 × 86,400,000 ms, formatted
        // yyyy-MM-dd in the China locale.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis() - 5 * 86400000L));
        assertEquals(day, text(coupon, R.id.tv_date));

        coupon.findViewById(R.id.tv_url).performClick();
        MyMsgDetailActivity detail = next(messages, MyMsgDetailActivity.class);
        // The detail screen loads the message itself. It repeats the date, shows the short text on
        // top and the full text below, and its toolbar carries the list's title.
        waitUntil(() -> "优惠券到账".equals(text(detail, R.id.tv_title)));
        assertEquals(day, text(detail, R.id.tv_time));
        assertEquals("3张优惠券已发放到您的账户", text(detail, R.id.tv_content_top));
        assertEquals("3张优惠券已发放到您的账户，请在有效期内使用。", text(detail, R.id.tv_content_bottom));
        assertEquals("我的消息", text(detail.findViewById(R.id.toolbar), R.id.tv_title));
        assertEquals(2, userInfo().totalMessage);
    }

    @Test
    public void m4_addressBookAddEditDefaultDelete() {
        AddressRecordsActivity book = open(R.id.tv_address_records, AddressRecordsActivity.class);
        View list = book.getWindow().getDecorView();
        // Three addresses load. Row 0 is the default: it carries the flag, and its toggle offers
        // to unset it, while the others offer to set.
        waitUntil(() -> count(list) == 3);
        assertEquals("张老板", text(row(list, 0), R.id.tv_name));
        assertEquals("默认地址", text(row(list, 0), R.id.tv_address_flag));
        assertEquals("取消默认", text(row(list, 0), R.id.tv_setting));
        assertEquals("设为默认", text(row(list, 1), R.id.tv_setting));

        click(book, R.id.btn_add_address_records);
        EditAddressActivity add = next(book, EditAddressActivity.class);
        type(add, R.id.et_name, "赵先生");
        type(add, R.id.et_tel, "13600000001");
        type(add, R.id.et_address, "华强北");
        type(add, R.id.et_detail, "赛格广场5楼");
        click(add, R.id.btn_save);
        waitUntil(add::isFinishing);
        handBack(book, add);
        waitUntil(() -> count(list) == 4);
        // The saved address comes back at row 1, below the default one. tv_address joins the
        // street and the detail text with no separator.
        assertEquals("赵先生", text(row(list, 1), R.id.tv_name));
        assertEquals("华强北赛格广场5楼", text(row(list, 1), R.id.tv_address));

        // Editing opens the same form, prefilled from row 2. Ticking cb_default and saving moves
        // this address to row 0 with the default flag.
        row(list, 2).findViewById(R.id.ib_edit).performClick();
        EditAddressActivity edit = next(book, EditAddressActivity.class);
        assertEquals("刘小姐", text(edit, R.id.et_name));
        type(edit, R.id.et_name, "刘女士");
        type(edit, R.id.et_address, "深圳湾公园");
        click(edit, R.id.cb_default);
        click(edit, R.id.btn_save);
        waitUntil(edit::isFinishing);
        handBack(book, edit);
        waitUntil(() -> "刘女士".equals(text(row(list, 0), R.id.tv_name)));
        assertEquals("默认地址", text(row(list, 0), R.id.tv_address_flag));

        // Tapping row 0's toggle unsets its default, then tapping row 1's sets that one, which the
        // list then shows first. Which name ends up default depends on this reordering, so it is
        // read back into defaultName instead of being fixed.
        row(list, 0).findViewById(R.id.tv_setting).performClick();
        waitForToast("设置默认地址成功");
        waitUntil(() -> "设为默认".equals(text(row(list, 0), R.id.tv_setting)));
        row(list, 1).findViewById(R.id.tv_setting).performClick();
        waitUntil(() -> "取消默认".equals(text(row(list, 0), R.id.tv_setting)));
        String defaultName = text(row(list, 0), R.id.tv_name);

        // The address to delete is found by name because the toggles reordered the rows. Deleting
        // needs the confirm dialog's positive button.
        View zhao = null;
        for (int i = 0; i < 3; i++) if ("赵先生".equals(text(row(list, i), R.id.tv_name))) zhao = row(list, i);
        zhao.findViewById(R.id.ib_delete).performClick();
        confirm();
        waitForToast("删除成功");
        assertEquals(3, count(list));

        // Reopening the book reloads it from the server, so the default chosen above must have
        // persisted. It shows first, and 刘女士 is at row 0 only if she is that default, otherwise at
        // row 1.
        click(main, R.id.tv_address_records);
        AddressRecordsActivity again = next(main, AddressRecordsActivity.class);
        waitUntil(() -> count(again) == 3);
        assertEquals(defaultName, text(row(again, 0), R.id.tv_name));
        assertEquals("刘女士", text(row(again, defaultName.equals("刘女士") ? 0 : 1), R.id.tv_name));
    }

    @Test
    public void m5_agreementPriceApplyAndWithdraw() throws Exception {
        AgreementPriceActivity price = open(R.id.tv_contract_price, AgreementPriceActivity.class);
        View list = price.getWindow().getDecorView();
        // Both the list of rates and the apply button's label come from the server; the button
        // shows the apply label while no application is pending.
        waitUntil(() -> count(list) == 3 && "申请协议价".equals(text(price, R.id.btn_apply_agreetment_price)));
        assertEquals("8.5折", text(row(list, 0), R.id.tv_discount));
        assertEquals("9折", text(row(list, 1), R.id.tv_discount));

        click(price, R.id.btn_apply_agreetment_price);
        // The button starts the form only after an asynchronous step, so the test waits until an
        // activity is queued before next() takes it.
        waitUntil(() -> shadowOf(price).peekNextStartedActivity() != null);
        ApplyAgreetPriceActivity apply = next(price, ApplyAgreetPriceActivity.class);
        chooseCity(apply, "深圳市", "福田区");
        // The chosen city and district are shown joined by three spaces.
        assertEquals("深圳市   福田区", text(apply, R.id.tv_city));
        input(apply, R.id.ll_address, "福田区福华三路88号");
        input(apply, R.id.ll_real_name, "张三");
        input(apply, R.id.ll_id_card, "440301199001011234");
        input(apply, R.id.ll_main_business, "水果零售");
        input(apply, R.id.ll_order_amounts, "60");
        input(apply, R.id.ll_enterprise_name, "张记水果店");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Each of the four boxes has its own picker button. Box 0 is filled from the camera with a
        // 600×800 shot, boxes 1-3 from the album with 800×500 pictures named card1.jpg to
        // card3.jpg. idle() lets the picker dialog appear before clickDialog taps it.
        int[] boxes = {R.id.ll_keep, R.id.ll_front, R.id.ll_reverse_side, R.id.ll_business_licence};
        for (int i = 0; i < boxes.length; i++) {
            apply.findViewById(boxes[i]).findViewById(R.id.btn_get_img).performClick();
            idle();
            if (i == 0) {
                clickDialog(R.id.btn_camera);
                shoot(apply, 600, 800);
            } else {
                clickDialog(R.id.btn_album);
                answer(apply, Intent.ACTION_PICK, picked(photo("card" + i + ".jpg", 800, 500)));
            }
        }
        click(apply, R.id.btn_submit);
        waitUntil(apply::isFinishing);
        // Submitting stores each photo in the image bucket under
        // images/applydiscount/1001-<field>.jpg. The assertion message lists every stored key when
        // one is missing.
        List<String> keys = Server.storedKeys("yuntao-users-img");
        for (String k : new String[]{"identityCardKeep", "identityCardFront", "identityCardBack", "businessLicenceUrl"})
            assertTrue(keys + "", keys.contains("images/applydiscount/1001-" + k + ".jpg"));
        // The success screen is started from the form. It shows the enterprise name as reviewer
        // and a non-empty order id, and handing the form's result back switches the price screen's
        // button to the view-result label.
        AgreementPriceApplySuccessActivity done = next(apply, AgreementPriceApplySuccessActivity.class);
        assertEquals("张记水果店", text(done, R.id.tv_reviewer));
        assertFalse(text(done, R.id.tv_order_id).isEmpty());
        handBack(price, apply);
        waitUntil(() -> "查看申请结果".equals(text(price, R.id.btn_apply_agreetment_price)));
        click(done, R.id.btn_apply_confirm);
        assertTrue(done.isFinishing());

        // With an application pending, the same button opens the success screen directly for the
        // same order id. Cancelling there withdraws the application, and after its result is
        // handed back the button returns to the apply label.
        click(price, R.id.btn_apply_agreetment_price);
        waitUntil(() -> shadowOf(price).peekNextStartedActivity() != null);
        AgreementPriceApplySuccessActivity seen = next(price, AgreementPriceApplySuccessActivity.class);
        assertEquals(text(done, R.id.tv_order_id), text(seen, R.id.tv_order_id));
        click(seen, R.id.btn_apply_cancel);
        waitUntil(seen::isFinishing);
        handBack(price, seen);
        waitUntil(() -> "申请协议价".equals(text(price, R.id.btn_apply_agreetment_price)));
    }

    @Test
    public void m6_generalFeedbackWithPhoto() throws Exception {
        HelpAnFeedbackActivity help = open(R.id.tv_ask_help, HelpAnFeedbackActivity.class);
        RadioGroup reasons = help.findViewById(R.id.rg_feedback_reson);
        // The ten reasons load asynchronously as radio buttons, with the first checked by default.
        // Checking the fifth clears the first, so only one reason is chosen at a time.
        waitUntil(() -> reasons.getChildCount() == 10);
        assertTrue(((RadioButton) reasons.getChildAt(0)).isChecked());
        reasons.getChildAt(4).performClick();
        assertEquals("支付问题", ((RadioButton) reasons.getChildAt(4)).getText().toString());
        assertFalse(((RadioButton) reasons.getChildAt(0)).isChecked());
        // The contact field is prefilled with the logged-in mobile. The counter shows typed
        // characters over the 200 limit: the nine-character complaint gives 9/200.
        assertEquals(MOBILE, text(help, R.id.et_phone));
        type(help, R.id.et_resion, "充值后余额没有变化");
        assertEquals("9/200", text(help, R.id.tv_text_count));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView photos = help.findViewById(R.id.gv_picture);
        // The grid's last cell is the add-photo cell. After one album pick the adapter holds two
        // items, the photo and that cell.
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        clickDialog(R.id.btn_album);
        answer(help, Intent.ACTION_PICK, picked(photo("screen.jpg", 720, 1280)));
        assertEquals(2, photos.getAdapter().getCount());
        click(help, R.id.btn_sure);
        waitForToast("反馈成功");
        assertTrue(help.isFinishing());
        // The first recorded feedback is the general kind. It carries the chosen reason's text,
        // the contact, the content and an image key under images/feedback/1001-, whose object is
        // then looked up in storage.
        Map<String, String> fb = Server.feedbacks().get(0);
        assertEquals("saveFeedback", fb.get("kind"));
        assertEquals("支付问题", fb.get("reason"));
        assertEquals(MOBILE, fb.get("contact"));
        assertEquals("充值后余额没有变化", fb.get("content"));
        assertTrue(fb.get("imageUrl").startsWith("images/feedback/1001-"));
        assertNotNull(Server.storedObject("example-users-img", fb.get("imageUrl")));
    }

    @Test
    public void m7_personalInformationWithCroppedAvatar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersonalInformationActivity me = open(R.id.tv_modifyindividual, PersonalInformationActivity.class);
        // The form is filled from the server profile: nickname, account and the first sex button
        // checked.
        waitUntil(() -> "张记水果店".equals(text(me, R.id.et_nick_name)));
        assertEquals(MOBILE, text(me, R.id.et_account));
        assertTrue(((RadioButton) me.findViewById(R.id.rb_sex_1)).isChecked());
        type(me, R.id.et_nick_name, "张记鲜果");
        click(me, R.id.rb_sex_2);
        click(me, R.id.iv_profile_picture);
        clickDialog(R.id.btn_album);
        // The 400×300 album picture goes through the crop screen. The avatar read back from
        // storage with ImageIO has equal width and height, so the square crop is what was
        // uploaded.
        answer(me, Intent.ACTION_PICK, picked(photo("avatar.jpg", 400, 300)));
        crop(me);
        click(me, R.id.btn_submit);
        waitForToast("修改成功");
        assertTrue(me.isFinishing());
        byte[] avatar = Server.storedObject("yuntao-users-img", "images/senderphotourl/1001-photoUrl.jpg");
        assertNotNull(avatar);
        java.awt.image.BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(avatar));
        assertEquals(img.getWidth(), img.getHeight());
        // The server profile then holds the new nickname, sex 2 from the second radio button, and
        // a photo URL ending in the avatar key.
        UserInfoResult user = userInfo();
        assertEquals("张记鲜果", user.name);
        assertEquals(2, user.sex);
        assertTrue(user.photoUrl.endsWith("images/senderphotourl/1001-photoUrl.jpg"));
    }

    @Test
    public void m8_takeAwayOrdersOpenCancelAndPayByBalance() {
        TakeAwayActivity takeAway = open(R.id.ll_take_away, TakeAwayActivity.class);
        View list = takeAway.getWindow().getDecorView();
        // Four take-away orders load. The discount banner shows the agreement-price rate, and row
        // 1 hides its ll_menu.
        waitUntil(() -> count(list) == 4);
        assertEquals("已享受协议价折扣：8.5折", text(takeAway, R.id.tv_discount));
        assertEquals("美团订单", text(row(list, 0), R.id.tv_take_away_type));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ll_menu).getVisibility());
        assertEquals("饿了么订单", text(row(list, 2), R.id.tv_take_away_type));
        assertEquals("饿了么订单号：50098765431", text(row(list, 2), R.id.tv_order_id));

        // Tapping row 2 as a whole opens its unpaid-order detail, which loads as order 10003. The
        // row's cancel button then needs the confirm dialog and leaves three rows.
        row(list, 2).performClick();
        UnPayOrderActivity eleme = next(takeAway, UnPayOrderActivity.class);
        waitUntil(() -> "10003".equals(text(eleme, R.id.tv_order_id)));
        row(list, 2).findViewById(R.id.tv_cancel).performClick();
        confirm();
        waitForToast("订单取消成功");
        waitUntil(() -> count(list) == 3);

        ((CheckBox) row(list, 0).findViewById(R.id.cb_selected)).performClick();
        ((CheckBox) row(list, 1).findViewById(R.id.cb_selected)).performClick();
        // Two checked rows give the two-order label. tv_pay_money starts with one currency
        // character, which substring(1) drops before the total is parsed.
        assertEquals("共2笔,需支付：", text(takeAway, R.id.tv_need_pay));
        double total = Double.parseDouble(text(takeAway, R.id.tv_pay_money).substring(1));
        click(takeAway, R.id.btn_pay);
        // For these two orders the pay sheet hides btn_pay_wechat. Choosing btn_pay_balance opens
        // a password dialog, and setting the six digits submits it with no further tap.
        assertEquals(View.GONE, dialog().findViewById(R.id.btn_pay_wechat).getVisibility());
        clickDialog(R.id.btn_pay_balance);
        waitUntil(() -> dialog().findViewById(R.id.et_input_psw) != null && dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.et_input_psw)).setText("111111");
        waitForToast("订单支付成功");
        assertTrue(takeAway.isFinishing());
        // After payment the take-away screen finishes, and its result moves the main pager to item
        // 1. The balance falls by exactly the displayed total, and no take-away orders remain.
        handBack(main, takeAway);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());
        UserInfoResult user = userInfo();
        assertEquals(500 - total, user.balance, 0.001);
        assertEquals(0, user.takeAwayOrderCount);
    }

    // ------------------------------------------------------------------ helpers of these jobs

    /** The page of the coupon pager showing this state (0 unused, 1 used, 2 expired). */
    static View page(CouponActivity coupons, int state) {
        // Fragments that are added, not being removed and have a view are the live pages. The one
        // whose "state" argument matches is returned; otherwise the test fails.
        for (Fragment f : coupons.getSupportFragmentManager().getFragments())
            if (f.isAdded() && !f.isRemoving() && f.getView() != null && f.getArguments().getInt("state") == state)
                return f.getView();
        throw new AssertionError("no coupon page " + state);
    }

    /** Taps the positive button of the latest alert. */
    static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets the dialog's click handler and any work it posts run before the caller
        // checks the outcome.
        idle();
    }

    /**
     * row names a container view, such as R.id.ll_real_name, whose et_input child receives the
     * text.
     */
    static void input(Activity a, int row, String text) {
        ((EditText) a.findViewById(row).findViewById(R.id.et_input)).setText(text);
    }

    /** Taps the entry with this name in a city or district list once it has loaded. */
    static void tapEntry(Activity a, String name) {
        ListView lv = a.findViewById(R.id.country_lvcountry);
        // The entries load asynchronously. The loop then matches by SortModel name and clicks with
        // a row view freshly built by the adapter, passing the index as both position and id.
        waitUntil(() -> lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(((SortModel) lv.getAdapter().getItem(i)).getName())) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        // Reached only when no entry carries the name.
        throw new AssertionError("no " + name);
    }

    /** tv_city → ChooseCityActivity → ChooseDistrictActivity, handing each result back. */
    void chooseCity(ApplyAgreetPriceActivity apply, String cityName, String districtName) {
        // The district screen's result is handed to the city screen first. The city screen then
        // finishes, and its result, holding the pair, is handed to the form.
        click(apply, R.id.tv_city);
        ChooseCityActivity city = next(apply, ChooseCityActivity.class);
        tapEntry(city, cityName);
        ChooseDistrictActivity district = next(city, ChooseDistrictActivity.class);
        tapEntry(district, districtName);
        handBack(city, district);
        handBack(apply, city);
    }
}
