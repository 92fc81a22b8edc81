/*
 * Robolectric tests of the map screens: the route AMapGuideActivity draws for an order and the
 * couriers NearExpressActivity shows around a position. Orders are placed and advanced as in the
 * list tests, then the screen is built from the intent its caller started. The AMap object keeps
 * its markers and polylines in private fields, which titles and field read by reflection.
 * Assertions therefore compare marker titles, in the order they were added, and counts.
 */
package com.tortavan.yt_express;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.tortavan.yt_express.activity.MainActivity;
import com.tortavan.yt_express.activity.common.AMapGuideActivity;
import com.tortavan.yt_express.activity.common.NearExpressActivity;
import com.tortavan.yt_express.activity.my_order.SendingOrderActivity;
import com.tortavan.yt_express.model.UrlConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** R5 maps: an order's route and the couriers near me. */
public class OrdersMapTest extends OrdersTest {

    /**
     * These match the sender and receiver addresses the OrdersTest helpers send, so they come back
     * as marker titles.
     */
    private static final String SENDER = "广东省深圳市福田区福华三路88号";
    private static final String RECEIVER = "广东省深圳市南山区深圳湾公园";

    @Test
    public void r5_routeOfAnOrderOnItsWay() {
        login(MOBILE, PASSWORD);
        int id = placeOrder("李四", "13733330003");
        // Paid, then advanced twice, the order is on its way.
        pay(id);
        backend.Server.advanceOrder(id);                              // taken by 李强
        backend.Server.advanceOrder(id);                              // picked up at the sender: on its way
        MainActivity main = ordersTab();
        SendingOrderActivity detail = openRow(main, UrlConstant.queryAllOrder, "李四", SendingOrderActivity.class);
        waitUntil(() -> text(detail, R.id.tv_order_id).length() > 0);
        // Launches queued by the detail screen are drained so started(detail) reads the map
        // launch.
        drain(detail);
        click(detail, R.id.tv_goods_position);                        // 收发位置
        AMapGuideActivity route = (AMapGuideActivity) build(started(detail));
        assertText("查看路线", route, R.id.tv_title);
        AMap map = ((MapView) route.findViewById(R.id.map)).getMap();
        // Markers arrive only after the courier and route answers, so the test waits for the first
        // one.
        waitUntil(() -> !titles(map).isEmpty());
        // courier (now at the sender) -> via the sender -> the receiver, with a step marker per leg
        assertEquals(Arrays.asList("第1段", "第2段", SENDER, RECEIVER, SENDER), titles(map));
        // The whole route is one polyline.
        assertEquals(1, ((List<?>) field(map, "polylines")).size());

        View icon = row(list(main, UrlConstant.queryAllOrder), "李四").findViewById(R.id.ll_icon);
        icon.performClick();                                          // the list row's position icon does the same
        assertEquals(String.valueOf(id), String.valueOf(order(id).orderId));
        Intent fromRow = started(main);
        assertEquals(AMapGuideActivity.class.getName(), fromRow.getComponent().getClassName());
        // The row icon's intent carries the courier's id as deliverUserId.
        assertEquals(9001, fromRow.getIntExtra("deliverUserId", 0));
    }

    @Test
    public void r5_routeWithoutCourierOrPlaces() {
        login(MOBILE, PASSWORD);
        MainActivity main = launch();
        // With no courier the position lookup fails with a toast, yet the route from sender to
        // receiver is still drawn, with one step marker.
        int untaken = placeOrder("李四", "13733330003");               // nobody took it: no courier position
        AMapGuideActivity.startActivity(main, order(untaken));
        AMap map = ((MapView) build(started(main)).findViewById(R.id.map)).getMap();
        waitUntil(() -> !titles(map).isEmpty());
        assertEquals("获取闪递员位置失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("第1段", SENDER, RECEIVER), titles(map));

        // placeQuickOrder sends no receiver coordinates, so no route can be planned and no marker
        // is added.
        int quick = placeQuickOrder("13766660006", "3号楼前台", "receipt/r1.jpg");   // the receiver has no position
        AMapGuideActivity.startActivity(main, order(quick));
        Activity none = build(started(main));
        waitForToast("位置信息缺失，无法规划路线");
        assertTrue(titles(((MapView) none.findViewById(R.id.map)).getMap()).isEmpty());
    }

    @Test
    public void r5_routeAnsweredAfterTheScreenIsClosed() throws Exception {
        login(MOBILE, PASSWORD);
        MainActivity main = launch();
        AMapGuideActivity.startActivity(main, order(placeOrder("李四", "13733330003")));
        // Only create() is run, so the test drives the looper itself and can destroy the screen
        // while an answer is pending.
        ActivityController<AMapGuideActivity> screen = Robolectric.buildActivity(AMapGuideActivity.class, started(main)).create();
        AMap map = ((MapView) screen.get().findViewById(R.id.map)).getMap();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Main-looper tasks run one at a time until the courier toast appears, for at most 10
        // seconds; the 5 ms sleeps let background answers arrive.
        while (!"获取闪递员位置失败".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();   // up to the courier answer, which asks for the route
        }
        assertEquals("获取闪递员位置失败", ShadowToast.getTextOfLatestToast());
        screen.destroy();                                             // closed before the route comes back
        idle();
        // A route answer that comes after destroy adds no markers.
        assertTrue(titles(map).isEmpty());
    }

    @Test
    public void r5_couriersNearMe() {
        // The device position is the centre the nearby query starts from.
        devicePosition(22.5431, 114.0579);                            // 市民中心, 福田
        MainActivity main = launch();
        click(main, R.id.tv_searche_nearby_courier);
        NearExpressActivity near = next(main, NearExpressActivity.class);
        assertText("附近闪递员", near, R.id.tv_title);
        AMap map = ((MapView) near.findViewById(R.id.map)).getMap();
        View progress = near.findViewById(R.id.progress_bar);
        // The search is done when two markers are shown and the progress bar is hidden.
        waitUntil(() -> titles(map).size() == 2 && progress.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("广东省深圳市福田区福华三路", "广东省深圳市福田区深南大道"), titles(map));

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(22.525, 113.935)));   // the map is moved to 南山
        // Moving the camera starts a new query at once, so the progress bar shows before any
        // answer.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> titles(map).contains("广东省深圳市南山区科技园"));
        assertEquals(Arrays.asList("广东省深圳市南山区科技园", "广东省深圳市南山区后海大道"), titles(map));

        // No courier answers around this far position, so a toast appears and the old markers are
        // cleared.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(23.6, 114.6)));       // nobody out there
        waitForToast("附近没有闪递员");
        assertTrue(titles(map).isEmpty());
    }

    /** The titles of the markers on the map (the map stand-in keeps them; nothing is drawn). */
    private static List<String> titles(AMap map) {
        // Each marker's private "title" field is read, in the order the markers list holds them.
        List<String> titles = new ArrayList<>();
        for (Object marker : (List<?>) field(map, "markers")) titles.add((String) field(marker, "title"));
        return titles;
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
