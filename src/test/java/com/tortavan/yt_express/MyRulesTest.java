/*
 * Robolectric tests for the validation and failure paths behind the same drawer jobs. They cover
 * empty or malformed input, a wrong captcha or payment password, cancelled dialogs and pickers,
 * missing server records, and refused or interrupted permissions. Each test provokes one path,
 * then checks a field's error, the latest toast, or that the screen stayed open. Where nothing
 * should have happened, it also checks that server state is unchanged. The static helpers page,
 * confirm, input and tapEntry come from MyJobsTest.
 */
package com.tortavan.yt_express;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.app.Dialog;
import android.widget.RadioGroup;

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
import com.tortavan.yt_express.activity.my.coupon.ExchangeCouponActivity;
import com.tortavan.yt_express.activity.my.message.MyMsgDetailActivity;
import com.tortavan.yt_express.activity.my_order.DeliveredOrderActivity;
import com.tortavan.yt_express.http.HTTPCallback;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.bean.BaseModel;
import com.tortavan.yt_express.model.bean.UserInfoResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Server;

import static com.tortavan.yt_express.MyJobsTest.confirm;
import static com.tortavan.yt_express.MyJobsTest.input;
import static com.tortavan.yt_express.MyJobsTest.page;
import static com.tortavan.yt_express.MyJobsTest.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the drawer's jobs (M1-M8) rest on. */
public class MyRulesTest extends MyBase {

    @Test
    public void m1_monthHeadersAndRechargeAmountChecks() {
        MyBalanceActivity balance = open(R.id.ll_balance, MyBalanceActivity.class);
        View list = balance.getWindow().getDecorView();
        waitUntil(() -> count(list) == 11);
        String previous = null;
        // Checks the month-header rule over the ten bills of the first page. Characters 5-6 of
        // tv_datatime are the month, and parseInt drops a leading zero, so "03" gives "3月". The
        // header shows only when the month differs from the previous row's, and row 0 compares
        // against null, so it always shows.
        for (int i = 0; i < 10; i++) {
            View row = row(list, i);
            String month = text(row, R.id.tv_datatime).substring(5, 7);
            assertEquals(Integer.parseInt(month) + "月", text(row, R.id.tv_month));
            assertEquals(month.equals(previous) ? View.GONE : View.VISIBLE, row.findViewById(R.id.tv_month).getVisibility());
            previous = month;
        }

        // The recharge screen also opens from the main screen. An empty amount and 0.5 are both
        // refused with an error on et_money, and no payment screen is started.
        click(main, R.id.tv_recharge);
        RechargeActivity recharge = next(main, RechargeActivity.class);
        click(recharge, R.id.btn_sure);
        assertEquals("请输入有效数值", error(recharge, R.id.et_money));
        type(recharge, R.id.et_money, "0.5");
        click(recharge, R.id.btn_sure);
        assertEquals("充值金额大于1元", error(recharge, R.id.et_money));
        assertNull(shadowOf(recharge).getNextStartedActivity());
    }

    @Test
    public void m2_exchangeMistakesAndPickingForAnOrder() {
        CouponActivity coupons = open(R.id.ll_coupon, CouponActivity.class);
        click(coupons, R.id.btn_get_coupon);
        ExchangeCouponActivity exchange = next(coupons, ExchangeCouponActivity.class);
        // The form checks the code first, then the captcha, each with a field error and before any
        // request.
        click(exchange, R.id.btn_exchange);
        assertEquals("请输入兑换码", error(exchange, R.id.et_exchange_code));
        type(exchange, R.id.et_exchange_code, "NOSUCHCODE");
        click(exchange, R.id.btn_exchange);
        assertEquals("请输入验证码", error(exchange, R.id.et_vcode));
        String code = captcha(exchange);
        // The current captcha key is kept from the view's tag. A wrong answer brings the server's
        // error onto et_vcode and loads a new captcha, so the tag changes and the answer must be
        // read again.
        String key = exchange.findViewById(R.id.auth_code_view).getTag().toString();
        type(exchange, R.id.et_vcode, code + "x");
        click(exchange, R.id.btn_exchange);
        waitUntil(() -> "图形验证码错误".equals(error(exchange, R.id.et_vcode)));
        type(exchange, R.id.et_vcode, captcha(exchange));
        assertNotEquals(key, exchange.findViewById(R.id.auth_code_view).getTag());
        click(exchange, R.id.btn_exchange);
        // With a valid captcha the unknown code is refused by the server. The refusal shows both
        // as a toast and as the code field's error, and the screen stays open.
        waitForToast("兑换码无效");
        assertEquals("兑换码无效", error(exchange, R.id.et_exchange_code));
        assertFalse(exchange.isFinishing());

        // Opened for an order of 12.0, the coupon list acts as a picker. Row 2 is refused with a
        // too-large toast and the screen stays. Row 1, a 10.0 coupon, finishes it with RESULT_OK,
        // the money and a positive couponId.
        CouponActivity.startActivity(main, 12.0);
        CouponActivity pick = next(main, CouponActivity.class);
        waitUntil(() -> count(page(pick, 0)) == 4);
        row(page(pick, 0), 2).performClick();
        assertEquals("优惠券金额过大,不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(pick.isFinishing());
        row(page(pick, 0), 1).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(10.0, shadowOf(pick).getResultIntent().getDoubleExtra("money", 0), 0.001);
        assertTrue(shadowOf(pick).getResultIntent().getIntExtra("couponId", 0) > 0);
    }

    @Test
    public void m3_missingMessageShowsPlaceholders() {
        main = login(MOBILE, PASSWORD);
        // Opens the detail screen directly with id 999, which has no message. The error toast
        // joins code and text with a colon, and the screen falls back to placeholder title and
        // content with iv_center hidden.
        MyMsgDetailActivity.startSelft(main, 999);
        MyMsgDetailActivity detail = next(main, MyMsgDetailActivity.class);
        waitForToast("10001:消息不存在");
        assertEquals("云淘闪递", text(detail, R.id.tv_title));
        assertEquals("没有消息", text(detail, R.id.tv_content_top));
        assertEquals(View.GONE, detail.findViewById(R.id.iv_center).getVisibility());
    }

    @Test
    public void m4_addressChecksAndCancelledDelete() {
        AddressRecordsActivity book = open(R.id.tv_address_records, AddressRecordsActivity.class);
        View list = book.getWindow().getDecorView();
        waitUntil(() -> count(list) == 3);
        row(list, 1).findViewById(R.id.ib_delete).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, count(list));

        click(book, R.id.btn_add_address_records);
        EditAddressActivity add = next(book, EditAddressActivity.class);
        // Save checks run in order: name, then phone, then address, each failing by toast. The
        // seven-digit phone fails the format check.
        click(add, R.id.btn_save);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_name, "赵先生");
        type(add, R.id.et_tel, "1360000");
        click(add, R.id.btn_save);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_tel, "13600000001");
        click(add, R.id.btn_save);
        assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
        // An address the lookup cannot find keeps the form open with btn_save still enabled, so
        // the user can retry.
        type(add, R.id.et_address, "火星基地");
        click(add, R.id.btn_save);
        waitForToast("找不到该地址，请重新输入");
        assertTrue(add.findViewById(R.id.btn_save).isEnabled());
        assertFalse(add.isFinishing());

        for (int shown = 2; shown > 0; shown--) {                     // both deleted: the empty view shows
            row(list, 0).findViewById(R.id.ib_delete).performClick();
            confirm();
            int rows = shown;                                         // those left, and the footer
            waitUntil(() -> count(list) == rows);
        }
        waitUntil(() -> book.findViewById(R.id.is_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void m5_applyChecksCancelledDistrictAndNoPhotos() {
        AgreementPriceActivity price = open(R.id.tv_contract_price, AgreementPriceActivity.class);
        click(price, R.id.btn_apply_agreetment_price);
        waitUntil(() -> shadowOf(price).peekNextStartedActivity() != null);
        ApplyAgreetPriceActivity apply = next(price, ApplyAgreetPriceActivity.class);
        click(apply, R.id.btn_submit);
        // With nothing filled, the order amount is checked first and fails with a field error.
        // Once it is filled, the missing city fails by toast.
        assertEquals("请填写日均发单量", ((EditText) apply.findViewById(R.id.ll_order_amounts).findViewById(R.id.et_input)).getError().toString());
        input(apply, R.id.ll_order_amounts, "30");
        click(apply, R.id.btn_submit);
        assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());

        click(apply, R.id.tv_city);
        ChooseCityActivity city = next(apply, ChooseCityActivity.class);
        tapEntry(city, "广州市");
        ChooseDistrictActivity none = next(city, ChooseDistrictActivity.class);
        // Backing out of the district screen is handed to the city screen, which stays open.
        // Backing out of that too leaves tv_city with no tag, so no partial choice is kept.
        none.onBackPressed();
        handBack(city, none);
        assertFalse(city.isFinishing());
        city.onBackPressed();
        handBack(apply, city);
        assertNull(apply.findViewById(R.id.tv_city).getTag());

        click(apply, R.id.tv_city);
        ChooseCityActivity again = next(apply, ChooseCityActivity.class);
        tapEntry(again, "广州市");
        ChooseDistrictActivity district = next(again, ChooseDistrictActivity.class);
        tapEntry(district, "天河区");
        handBack(again, district);
        handBack(apply, again);
        assertEquals("广州市   天河区", text(apply, R.id.tv_city));
        // Submitting with no photos still succeeds. Nothing is stored in the image bucket, and the
        // success screen shows the apply date as yyyy-MM-dd HH:mm:ss.
        click(apply, R.id.btn_submit);
        waitUntil(apply::isFinishing);
        assertTrue(Server.storedKeys("yuntao-users-img").isEmpty());
        AgreementPriceApplySuccessActivity done = next(apply, AgreementPriceApplySuccessActivity.class);
        assertTrue(text(done, R.id.tv_apply_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void m6_orderFeedbackAndPhoneChecks() {
        HelpAnFeedbackActivity general = open(R.id.tv_ask_help, HelpAnFeedbackActivity.class);
        waitUntil(() -> ((RadioGroup) general.findViewById(R.id.rg_feedback_reson)).getChildCount() > 0);
        // The general form refuses a five-digit contact with a field error.
        type(general, R.id.et_phone, "12345");
        click(general, R.id.btn_sure);
        assertEquals("联系方式为手机号", error(general, R.id.et_phone));

        // Pays order 10001 through a direct call to the batch-pay endpoint, with the result or
        // failure message put in out[0]. The order is then advanced three times on the server so
        // it can be opened as a delivered order.
        Map<String, String> params = new ArrayMap<>();
        params.put("orderIdStr", "10001");
        Object[] out = {null};
        call(false, UrlConstant.batchPayTakeAwayOrder, params, new HTTPCallback<BaseModel>() {
            @Override
            protected void onSuccess(BaseModel result) {
                out[0] = result;
            }

            @Override
            protected void onFailure(int errorCode, @NonNull String msg) {
                out[0] = msg;
            }
        }, out);
        for (int i = 0; i < 3; i++) Server.advanceOrder(10001);
        DeliveredOrderActivity.startActivity(main, 10001, 1);
        DeliveredOrderActivity delivered = next(main, DeliveredOrderActivity.class);
        waitUntil(() -> text(delivered, R.id.tv_order_id).contains("10001"));
        click(delivered, R.id.ib_feedback);
        HelpAnFeedbackActivity help = next(delivered, HelpAnFeedbackActivity.class);
        RadioGroup reasons = help.findViewById(R.id.rg_feedback_reson);
        waitUntil(() -> reasons.getChildCount() == 10);
        // With reason index 2 chosen, a seven-digit phone is refused with a field error. An empty
        // phone is accepted, and the feedback is sent without a mobile.
        reasons.getChildAt(2).performClick();
        type(help, R.id.et_resion, "外包装破损");
        type(help, R.id.et_phone, "1380000");
        click(help, R.id.btn_sure);
        assertEquals("手机号码不合法", error(help, R.id.et_phone));
        type(help, R.id.et_phone, "");
        click(help, R.id.btn_sure);
        waitForToast("反馈成功");
        // The order feedback is a different record kind from the general one. It holds the order
        // id, the chosen reason's text, order status "5" and the remark, and has no image.
        Map<String, String> fb = Server.feedbacks().get(0);
        assertEquals("receiveDeliverFeedback", fb.get("kind"));
        assertEquals("10001", fb.get("orderId"));
        assertEquals("配送超时", fb.get("feedbackReason"));
        assertEquals("5", fb.get("feedbackOrderStatus"));
        assertEquals("外包装破损", fb.get("remark"));
        assertNull(fb.get("mobile"));
        assertNull(fb.get("imageUrl"));
    }

    @Test
    public void m7_deniedStorageSaveWithoutAvatarAndCameraAvatar() throws Exception {
        PersonalInformationActivity me = open(R.id.tv_modifyindividual, PersonalInformationActivity.class);
        waitUntil(() -> "张记水果店".equals(text(me, R.id.et_nick_name)));
        click(me, R.id.iv_profile_picture);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying storage for request 102 shows the toast naming the missing permission. Saving
        // anyway with sex 3 keeps the profile with no photo URL.
        me.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("缺少读写权限，请往系统设置界面授权" + storage[0] + "权限", ShadowToast.getTextOfLatestToast());
        click(me, R.id.rb_sex_3);
        click(me, R.id.btn_submit);
        waitForToast("修改成功");
        UserInfoResult user = userInfo();
        assertEquals(3, user.sex);
        assertNull(user.photoUrl);

        click(main, R.id.tv_modifyindividual);
        PersonalInformationActivity again = next(main, PersonalInformationActivity.class);
        // This time storage is granted first, then camera request 103 is answered as granted. The
        // camera path then runs through shoot(...) with a 300×500 photo and the square crop before
        // the upload.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        click(again, R.id.iv_profile_picture);
        clickDialog(R.id.btn_camera);
        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        again.onRequestPermissionsResult(103, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        shoot(again, 300, 500);
        crop(again);
        click(again, R.id.btn_submit);
        waitUntil(again::isFinishing);
        assertTrue(userInfo().photoUrl.endsWith("images/senderphotourl/1001-photoUrl.jpg"));
        assertTrue(Server.storedKeys("yuntao-users-img").contains("images/senderphotourl/1001-photoUrl.jpg"));
    }

    /** A permission request that the system interrupts answers with empty arrays: each photo screen takes it as a refusal. */
    @Test
    public void m7_interruptedPermissionRequestsCountAsRefused() {
        // Each of the three photo screens is expected to show this same refusal text, built with
        // the storage permission's name.
        String refused = "缺少读写权限，请往系统设置界面授权" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "权限";
        PersonalInformationActivity me = open(R.id.tv_modifyindividual, PersonalInformationActivity.class);
        click(me, R.id.iv_profile_picture);
        interrupt(me);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        click(main, R.id.tv_ask_help);
        HelpAnFeedbackActivity help = next(main, HelpAnFeedbackActivity.class);
        android.widget.GridView photos = help.findViewById(R.id.gv_picture);
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        interrupt(help);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        click(main, R.id.tv_contract_price);
        AgreementPriceActivity price = next(main, AgreementPriceActivity.class);
        click(price, R.id.btn_apply_agreetment_price);
        waitUntil(() -> shadowOf(price).peekNextStartedActivity() != null);
        ApplyAgreetPriceActivity apply = next(price, ApplyAgreetPriceActivity.class);
        apply.findViewById(R.id.ll_keep).findViewById(R.id.btn_get_img).performClick();
        interrupt(apply);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }

    private static void interrupt(Activity screen) {
        // Clearing earlier toasts makes the assertion see only the toast this answer produces. The
        // answer reuses the screen's last request code with empty permission and result arrays.
        ShadowToast.reset();
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);
    }

    @Test
    public void m8_selectAllWrongPasswordAndBillingApps() {
        TakeAwayActivity takeAway = open(R.id.ll_take_away, TakeAwayActivity.class);
        View list = takeAway.getWindow().getDecorView();
        waitUntil(() -> count(list) == 4);
        click(takeAway, R.id.btn_pay);
        // Paying with nothing selected is refused by toast.
        assertEquals("请选择需支付的订单", ShadowToast.getTextOfLatestToast());

        // Check-all on row 0 selects rows 0 and 1 but leaves row 2 unchecked, giving the two-order
        // label. The toggle's text switches to the cancel-all label.
        row(list, 0).findViewById(R.id.tv_check_all).performClick();
        idle();
        assertEquals("取消全选", text(row(list, 0), R.id.tv_check_all));
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.cb_selected)).isChecked());
        assertFalse(((CheckBox) row(list, 2).findViewById(R.id.cb_selected)).isChecked());
        assertEquals("共2笔,需支付：", text(takeAway, R.id.tv_need_pay));
        click(takeAway, R.id.btn_pay);
        Dialog paySheet = dialog();
        clickDialog(R.id.btn_pay_balance);
        waitUntil(() -> dialog().findViewById(R.id.et_input_psw) != null && dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.et_input_psw)).setText("222222");
        // A wrong password fails by toast and the screen stays open. btn_cancel on the pay sheet
        // captured before the balance choice then closes it.
        waitForToast("支付密码错误");
        assertFalse(takeAway.isFinishing());
        paySheet.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertFalse(paySheet.isShowing());
        click(takeAway, R.id.btn_pay);                                // the two again, the sheet closed by back
        // For these two orders the sheet hides btn_pay_alipay.
        assertEquals(View.GONE, dialog().findViewById(R.id.btn_pay_alipay).getVisibility());
        dialog().cancel();
        idle();

        // Tapping check-all again clears rows 0 and 1, leaving row 2 alone selected, and then the
        // sheet shows btn_pay_alipay. Both app channels fail without finishing the screen, so the
        // server still has three orders and a balance of 500.
        row(list, 0).findViewById(R.id.tv_check_all).performClick();
        idle();
        ((CheckBox) row(list, 2).findViewById(R.id.cb_selected)).performClick();
        assertEquals("共1笔,需支付：", text(takeAway, R.id.tv_need_pay));
        click(takeAway, R.id.btn_pay);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.btn_pay_alipay).getVisibility());
        clickDialog(R.id.btn_pay_alipay);
        waitForToast("支付未完成：用户取消");
        clickDialog(R.id.btn_pay_wechat);
        waitForToast("微信未安装，无法完成支付");
        assertFalse(takeAway.isFinishing());
        UserInfoResult user = userInfo();
        assertEquals(3, user.takeAwayOrderCount);
        assertEquals(500.0, user.balance, 0.001);
    }
}
