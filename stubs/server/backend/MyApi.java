/*
 * Stand-in backend (see Server): the drawer's screens in the replacement for the app's HTTP backend.
 * Balance and bills, coupons (by state, quotaFlag against the order money, exchange by code), messages,
 * the address book with one default, agreement-price discounts and applications, feedback and its reasons.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Server.Req;
import backend.Server.Route;
import backend.Store.Address;
import backend.Store.Apply;
import backend.Store.Bill;
import backend.Store.Coupon;
import backend.Store.Discount;
import backend.Store.Message;
import backend.Store.User;

import static backend.Server.fail;
import static backend.Server.map;

final class MyApi {
    static void register(Map<String, Route> r) {
        r.put("getCommonBalance", q -> Store.money(q.user().balance));
        r.put("listCommonBill", q -> {
            List<Object> bills = new ArrayList<>();
            for (Bill b : q.user().bills)
                bills.add(map("amountStr", b.amountStr, "subjectName", b.subjectName, "tradeType", b.tradeType, "createTime", b.createTime));
            return Server.page(q, bills);
        });
        r.put("listUnusedCoupon", q -> coupons(q, 0));
        r.put("listUsedCoupon", q -> coupons(q, 1));
        r.put("listUselessCoupon", q -> coupons(q, 2));
        r.put("exchangeCoupon", q -> {
            User u = q.user();
            if (!u.captchaPassed) throw fail("请先输入图形验证码");
            u.captchaPassed = false;
            String code = q.req("code", "请输入兑换码");
            Map<String, Object> found = null;
            for (Map<String, Object> c : Store.d.exchangeCodes) if (code.equalsIgnoreCase((String) c.get("code"))) found = c;
            if (found == null) throw fail("兑换码无效");
            if (!Store.usedExchangeCodes.add(((String) found.get("code")).toUpperCase())) throw fail("兑换码已被使用");
            Coupon c = new Coupon();
            c.couponId = Store.id();
            c.money = (Double) found.get("money");
            long now = System.currentTimeMillis();
            c.startTimeStr = Store.day(now);
            c.endTimeStr = Store.day(now + ((Double) found.get("days")).longValue() * Store.DAY);
            u.coupons.add(0, c);
            return null;
        });
        r.put("listUserNews", q -> {
            List<Object> list = new ArrayList<>();
            for (Message m : sorted(q.user().messages))
                list.add(map("id", m.id, "title", m.title, "content", m.content, "createTime", Store.time(m.createTime)));
            return Server.page(q, list);
        });
        r.put("selectUserNewsDetails", q -> {
            User u = q.user();
            for (Message m : sorted(u.messages))
                if (m.id == q.i("id", 0)) {
                    m.read = true;
                    return map("id", m.id, "type", 1, "title", m.title, "briefIntroduction", m.briefIntroduction,
                            "url", m.url, "content", m.content, "createTime", m.createTime, "status", 1,
                            "userId", u.userId, "index", sorted(u.messages).indexOf(m));
                }
            throw fail("消息不存在");
        });
        r.put("listOften", q -> {
            List<Address> list = new ArrayList<>();
            for (Address a : q.user().addresses) if (a.isDefault == 1) list.add(a);
            for (Address a : q.user().addresses) if (a.isDefault != 1) list.add(a);
            return Server.page(q, list);
        });
        r.put("addAddress", q -> {
            User u = q.user();
            Address a = new Address();
            if (q.i("addressId", 0) > 0) a = address(u, q);
            String name = q.req("name", "请填写联系人"), mobile = q.req("mobile", "请填写联系电话");
            String address = q.req("address", "请填写地址"), detail = q.s("detail");
            int isDefault = q.i("isDefault", 2);
            if (a.addressId == 0) {
                for (Address o : u.addresses)
                    if (o.mobile.equals(mobile) && o.address.equals(address) && String.valueOf(o.detail).equals(String.valueOf(detail))) {
                        if (isDefault == 3) return null;
                        a = o;
                    }
                if (a.addressId == 0) {
                    a.addressId = Store.id();
                    u.addresses.add(0, a);
                }
            }
            a.name = name;
            a.mobile = mobile;
            a.address = address;
            a.detail = detail;
            if (q.s("province") != null) a.province = q.s("province");
            if (q.s("city") != null) a.city = q.s("city");
            if (q.s("district") != null) a.district = q.s("district");
            if (q.s("longitude") != null) a.longitude = q.s("longitude");
            if (q.s("latitude") != null) a.latitude = q.s("latitude");
            if (isDefault == 1) makeDefault(u, a);
            else a.isDefault = isDefault;
            return null;
        });
        r.put("setDefault", q -> {
            User u = q.user();
            makeDefault(u, address(u, q));
            return null;
        });
        r.put("cancelDefaultAdd", q -> {
            address(q.user(), q).isDefault = 2;
            return null;
        });
        r.put("delAddress", q -> {
            User u = q.user();
            u.addresses.remove(address(u, q));
            return null;
        });
        r.put("getDefault", q -> {
            for (Address a : q.user().addresses) if (a.isDefault == 1) return a;
            return null;
        });
        r.put("listDiscount", q -> {
            String now = Store.time(System.currentTimeMillis());
            for (Discount x : q.user().discounts) x.status = x.endTime.compareTo(now) >= 0 ? 1 : 2;
            return Server.page(q, q.user().discounts);
        });
        r.put("selectDiscountApply", q -> q.user().apply);
        r.put("applyDiscount", q -> {
            User u = q.user();
            if (u.apply != null) throw fail("您已提交过申请，请等待审核结果");
            if (Store.city(q.i("cityId", 0)) == null) throw fail("请选择城市");
            if (q.s("districtId") == null) throw fail("请选择区域");
            q.req("orderQuantity", "请填写日均发单量");
            Apply a = new Apply();
            a.id = Store.id();
            a.name = q.s("name");
            a.updateTime = System.currentTimeMillis();
            a.form = q.p;
            u.apply = a;
            return a;
        });
        r.put("cancelDiscountApply", q -> {
            User u = q.user();
            if (u.apply == null || u.apply.id != q.i("id", 0)) throw fail("申请不存在");
            u.apply = null;
            return null;
        });
        r.put("saveFeedback", q -> {
            q.req("reason", "请选择反馈原因");
            feedback(q, "saveFeedback");
            return null;
        });
        r.put("receiveDeliverFeedback", q -> {
            OrderApi.own(q);
            q.req("feedbackReason", "请选择反馈原因");
            feedback(q, "receiveDeliverFeedback");
            return null;
        });
        r.put("listReason", q -> {
            List<String> reasons = Store.d.feedbackReasons.get(String.valueOf(q.s("orderStatus")));
            if (reasons == null) reasons = Store.d.feedbackReasons.get("default");
            List<Object> out = new ArrayList<>();
            for (String s : reasons) out.add(map("reason", s));
            return out;
        });
    }

    /** A coupon the user may spend now, else the request fails. */
    static Coupon usableCoupon(User u, int couponId) {
        String today = Store.day(System.currentTimeMillis());
        for (Coupon c : u.coupons)
            if (c.couponId == couponId && !c.used && c.startTimeStr.compareTo(today) <= 0 && c.endTimeStr.compareTo(today) >= 0)
                return c;
        throw fail("优惠券不可用");
    }

    /** state 0 unused, 1 used, 2 expired; quotaFlag 1 when the coupon can pay part of orderMoney now. */
    private static Server.Resp coupons(Req q, int state) {
        String today = Store.day(System.currentTimeMillis());
        double orderMoney = q.d("orderMoney", 0);
        List<Coupon> list = new ArrayList<>();
        for (Coupon c : q.user().coupons) {
            boolean expired = c.endTimeStr.compareTo(today) < 0;
            if (state == 0 ? !c.used && !expired : state == 1 ? c.used : !c.used && expired) {
                c.quotaFlag = state == 0 && c.money < orderMoney && c.startTimeStr.compareTo(today) <= 0 ? 1 : 0;
                list.add(c);
            }
        }
        return Server.page(q, list);
    }

    private static Address address(User u, Req q) {
        for (Address a : u.addresses) if (a.addressId == q.i("addressId", 0)) return a;
        throw fail("地址不存在");
    }

    private static void makeDefault(User u, Address a) {
        for (Address o : u.addresses) if (o.isDefault == 1) o.isDefault = 2;
        a.isDefault = 1;
    }

    private static List<Message> sorted(List<Message> messages) {
        List<Message> list = new ArrayList<>(messages);
        list.sort((a, b) -> Long.compare(b.createTime, a.createTime));
        return list;
    }

    private static void feedback(Req q, String kind) {
        Map<String, String> f = new java.util.HashMap<>(q.p);
        f.put("kind", kind);
        f.put("userId", String.valueOf(q.user().userId));
        Store.feedbacks.add(f);
    }
}
