/*
 * Robolectric tests of the "my orders" tab and of search by receiver phone, built on the
 * OrdersTest helpers. Each test logs in, places and pays orders through the app's own HTTP calls
 * and moves them on with backend.Server.advanceOrder. Only then does it open MainActivity, so the
 * first list load already sees them. It waits for the RecyclerView lists to fill and checks rows,
 * footers, empty views and the intents rows start. The search tests pass from SearchOrderActivity
 * to SearchOrderReslutActivity and back through started intents. They read the stored history with
 * history().
 */
package com.tortavan.yt_express;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.AMapGuideActivity;
import com.tortavan.yt_express.activity.my_order.DefaultOrderActivity;
import com.tortavan.yt_express.activity.my_order.DeliveredOrderActivity;
import com.tortavan.yt_express.activity.my_order.EvaluatedOrderActivity;
import com.tortavan.yt_express.activity.my_order.SearchOrderActivity;
import com.tortavan.yt_express.activity.my_order.SearchOrderReslutActivity;
import com.tortavan.yt_express.activity.my_order.SendingOrderActivity;
import com.tortavan.yt_express.activity.my_order.TakingOrderActivity;
import com.tortavan.yt_express.activity.my_order.UnPayOrderActivity;
import com.tortavan.yt_express.activity.my_order.UnTakeOrderActivity;
import com.tortavan.yt_express.model.UrlConstant;
import com.tortavan.yt_express.model.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** R1 my orders and R2 search by receiver phone. */
public class OrdersJobsTest extends OrdersTest {

    @Test
    public void r1_myOrders() {
        login(MOBILE, PASSWORD);
        // Receiver phones are "137111100" plus 11 to 21, e.g. i = 1 gives 13711110011, so every
        // receiver is distinct and the rows can be told apart by name.
        for (int i = 1; i <= 11; i++) placeOrder("收件人" + i, "137111100" + (10 + i));   // 11 + the 3 take-away orders
        int paid = placeOrder("王先生", "13722220002");
        pay(paid);
        MainActivity main = ordersTab();
        // The orders tab is page 1 of the main ViewPager.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());

        RecyclerView all = list(main, UrlConstant.queryAllOrder);
        // rows() leaves out the footer, so 10 is the size of the first page.
        waitUntil(() -> rows(all) == 10);
        assertEquals("上拉加载更多", footer(all));
        scrollToEnd(all);                                            // to the end: the next page
        // 15 = 11 loop orders + the paid one + the 3 take-away orders.
        waitUntil(() -> rows(all) == 15);
        assertEquals("没有更多了", footer(all));

        RecyclerView finished = list(main, UrlConstant.queryFinishOrder);
        // Before any order is finished, this list shows its empty view.
        View empty = page(main, UrlConstant.queryFinishOrder).getView().findViewById(R.id.is_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        click(main, R.id.ll_finished);
        // The finished list is page 2 of the inner ViewPager that holds the list fragments' views.
        assertEquals(2, ((ViewPager) page(main, UrlConstant.queryFinishOrder).getView().getParent()).getCurrentItem());
        for (int s = 2; s <= 5; s++) backend.Server.advanceOrder(paid);    // courier takes, picks up, delivers
        // The list reloads only on this pull, which is what fetches the order the server has just
        // advanced.
        pull(page(main, UrlConstant.queryFinishOrder).getView().findViewById(R.id.refresh_layout));
        waitUntil(() -> rows(finished) == 1);
        // Once a row appears, the empty view must be hidden again.
        assertEquals(View.GONE, empty.getVisibility());

        View row = row(finished, "王先生");
        assertEquals("已送达", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
        row.performClick();
        Intent detail = started(main);
        assertEquals(DeliveredOrderActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the order id as a string extra named "orderId".
        assertEquals(String.valueOf(paid), detail.getStringExtra("orderId"));
    }

    @Test
    public void r1_rowsOpenTheirDetailByStatus() {
        login(MOBILE, PASSWORD);
        // names and screens are indexed by status - 1: status 1 pairs with the first name and
        // UnPayOrderActivity, status 7 with the last and DefaultOrderActivity.
        String[] names = {"待付", "待接", "已接", "配送", "送达", "评价", "取消"};
        Class<?>[] screens = {UnPayOrderActivity.class, UnTakeOrderActivity.class, TakingOrderActivity.class,
                SendingOrderActivity.class, DeliveredOrderActivity.class, EvaluatedOrderActivity.class, DefaultOrderActivity.class};
        for (int status = 1; status <= 7; status++) {
            int id = placeOrder(names[status - 1], "1371111000" + status);
            // Status 7 is an unpaid order cancelled through cancelNotPayOrder, so it is never paid
            // or advanced.
            if (status == 7) {
                Map<String, String> p = new HashMap<>();
                p.put("orderId", String.valueOf(id));
                call(false, UrlConstant.cancelNotPayOrder, p);
                continue;
            }
            if (status >= 2) pay(id);
            // A paid order starts at status 2 and is advanced status - 2 times. For example,
            // status 4 runs s = 2 and 3, two advances.
            for (int s = 2; s < Math.min(status, 6); s++) backend.Server.advanceOrder(id);
            // Status 6 also needs a saved evaluation on top of its advances.
            if (status == 6) {
                Map<String, String> p = new HashMap<>();
                p.put("orderId", String.valueOf(id));
                p.put("score", "5");
                call(false, UrlConstant.saveEvaluation, p);
            }
        }
        MainActivity main = ordersTab();
        RecyclerView all = list(main, UrlConstant.queryAllOrder);
        // 10 rows = the 7 orders placed here + the 3 take-away orders.
        waitUntil(() -> rows(all) == 10);
        for (int status = 1; status <= 7; status++) {
            View row = row(all, names[status - 1]);
            View icon = row.findViewById(R.id.ll_icon);
            // The row icon is shown only for statuses 1, 2 and 4; the receiver name labels a
            // failing assertion.
            assertEquals(names[status - 1], status == 1 || status == 2 || status == 4, icon.getVisibility() == View.VISIBLE);
            // started() pops the oldest queued intent, so earlier launches are drained first and
            // the next read is this row's.
            drain(main);
            row.performClick();
            assertEquals(screens[status - 1].getName(), started(main).getComponent().getClassName());
            if (status == 4) {                                          // on the way: the courier's route
                icon.performClick();
                assertEquals(AMapGuideActivity.class.getName(), started(main).getComponent().getClassName());
            } else if (icon.getVisibility() == View.VISIBLE) {         // a fare icon only
                icon.performClick();
                assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
            }
        }
        // This list is a different tab, so it is read only after waiting for its own load.
        RecyclerView inHand = list(main, UrlConstant.queryHaveInHandOrder);
        waitUntil(() -> rows(inHand) == 7);                           // statuses 1 to 4 and the 3 take-away orders
        assertEquals(1, rows(list(main, UrlConstant.queryCanceledOrder)));
        // Price and status text are checked on the unpaid row, the one with status 1.
        View unpaid = row(all, "待付");
        assertTrue(((TextView) unpaid.findViewById(R.id.tv_price)).getText().toString().startsWith("¥"));
        assertEquals("待支付", ((TextView) unpaid.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void r1_aStaleSessionLogsOut() throws Exception {
        login(MOBILE, PASSWORD);
        MainActivity main = ordersTab();
        RecyclerView all = list(main, UrlConstant.queryAllOrder);
        // Only the 3 take-away orders exist for this user, so the first load shows 3 rows.
        waitUntil(() -> rows(all) == 3);
        backend.Server.start(PORT);                                  // the server forgets the session
        pull(page(main, UrlConstant.queryAllOrder).getView().findViewById(R.id.refresh_layout));
        // The failed reload logs the user out.
        waitUntil(() -> !UserInfo.logged());
        // After logout the main pager goes back to page 0.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());
    }

    @Test
    public void r2_searchByReceiverPhone() {
        login(MOBILE, PASSWORD);
        // The loop's ten plus the next line make eleven orders to one phone, all expected in one
        // list.
        for (int i = 0; i < 10; i++) placeOrder("甲", "13711110001");   // eleven to one phone: no paging, all show
        placeOrder("乙", "13711110001");
        placeOrder("丙", "13722220002");
        MainActivity main = ordersTab();
        click(main, R.id.btn_search);
        SearchOrderActivity search = next(main, SearchOrderActivity.class);
        EditText field = search.findViewById(R.id.et_search);
        // Submitting an empty field sets an error on it and starts nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);          // nothing typed
        assertEquals("请输入手机号码", String.valueOf(field.getError()));
        type(search, R.id.et_search, "13711110001");
        // A complete number alone is enough: the search screen finishes itself and starts the
        // result screen, with no search key pressed.
        assertTrue(search.isFinishing());
        SearchOrderReslutActivity result = next(search, SearchOrderReslutActivity.class);
        RecyclerView found = result.findViewById(R.id.lv_history);
        waitUntil(() -> rows(found) == 11);
        // The result screen shows the searched number in its own field.
        assertEquals("13711110001", text(result, R.id.et_search));

        // Tapping the result's field reopens the search screen.
        click(result, R.id.et_search);                               // search again
        search = next(result, SearchOrderActivity.class);
        // The history now holds the one number searched so far.
        assertEquals(1, ((ListView) search.findViewById(R.id.lv_history)).getAdapter().getCount());
        type(search, R.id.et_search, "13722220002");
        result = next(search, SearchOrderReslutActivity.class);
        RecyclerView found2 = result.findViewById(R.id.lv_history);
        waitUntil(() -> rows(found2) == 1);
        assertEquals("丙", ((TextView) row(found2, 0).findViewById(R.id.tv_recipients)).getText().toString());
        // History is stored as numbers each followed by "_", newest first.
        assertEquals("13722220002_13711110001_", history());

        click(result, R.id.et_search);
        search = next(result, SearchOrderActivity.class);
        ListView history = search.findViewById(R.id.lv_history);
        // Tapping position 1 moves the older number to the front, which turns the stored string
        // around.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);   // the older number
        assertEquals("13711110001_13722220002_", history());
        result = next(search, SearchOrderReslutActivity.class);
        RecyclerView found3 = result.findViewById(R.id.lv_history);
        waitUntil(() -> rows(found3) == 11);
        // These orders are unpaid, so a result opens the unpaid detail screen.
        row(found3, 0).performClick();                               // a result opens its detail
        assertEquals(UnPayOrderActivity.class.getName(), started(result).getComponent().getClassName());
    }

    @Test
    public void r2_noResultAndClearedHistory() {
        login(MOBILE, PASSWORD);
        MainActivity main = ordersTab();
        click(main, R.id.btn_search);
        SearchOrderActivity search = next(main, SearchOrderActivity.class);
        // Ten digits are not yet a whole number, so the screen stays open.
        type(search, R.id.et_search, "1371111000");                  // not a whole number yet
        assertFalse(search.isFinishing());
        EditText field = search.findViewById(R.id.et_search);
        // The eleventh digit completes the number and starts the search.
        field.append("9");
        SearchOrderReslutActivity result = next(search, SearchOrderReslutActivity.class);
        View empty = result.findViewById(R.id.is_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("无搜索结果", ((TextView) empty.findViewById(R.id.fuck_caifan)).getText().toString());

        click(result, R.id.et_search);
        search = next(result, SearchOrderActivity.class);
        ListView history = search.findViewById(R.id.lv_history);
        // Only the number searched in this test is in the history.
        assertEquals(1, history.getAdapter().getCount());
        // The delete icon empties the list and removes the stored entry, so history() gives null.
        click(search, R.id.iv_del);
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(null, history());
        click(search, R.id.btn_cancel);
        assertTrue(search.isFinishing());
    }

    @Test
    public void r2_resultDeletedFromItsDetail() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("丙", "13722220002");
        pay(id);
        // Three advances from paid reach delivered, so the result row opens
        // DeliveredOrderActivity.
        for (int i = 0; i < 3; i++) backend.Server.advanceOrder(id);   // delivered
        MainActivity main = ordersTab();
        click(main, R.id.btn_search);
        SearchOrderActivity search = next(main, SearchOrderActivity.class);
        type(search, R.id.et_search, "13722220002");
        SearchOrderReslutActivity result = next(search, SearchOrderReslutActivity.class);
        RecyclerView found = result.findViewById(R.id.lv_history);
        waitUntil(() -> rows(found) == 1);
        row(found, 0).performClick();
        DeliveredOrderActivity d = (DeliveredOrderActivity) build(started(result));
        // The detail is loaded once its order id text is filled in.
        waitUntil(() -> text(d, R.id.tv_order_id).length() > 0);
        // On the delivered screen this control deletes the order; it asks first, and answer(true)
        // confirms.
        click(d, R.id.tv_cancel);
        answer(true);
        waitForToast("订单删除成功");
        // The detail finishes and its result goes back to the result screen, which reloads its
        // list.
        returnResult(result, d);                                      // the list reloads without it
        View empty = result.findViewById(R.id.is_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(found));
    }

    /**
     * The history lives in the shared preferences named by the app_name string, under the user id
     * as key; it is null when nothing is stored.
     */
    private static String history() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(String.valueOf(UserInfo.getUserId()), null);
    }
}
