/*
 * Stand-in backend (see Server): ordering in the replacement for the app's HTTP backend. Prices from
 * distance, weight, region, time of day and the user's agreement discount; orders and their life cycle
 * (1 待支付, 2 待接单, 3 已接单, 4 配送中, 5 已送达, 6 已评价, 7 已取消); balance payments, tips, refunds;
 * Alipay and WeChat payment requests (signed, left unpaid: no payment ever comes back here); item types,
 * delivery modes, teams, couriers near a point and a courier's position; take-away orders.
 */
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import backend.Server.Req;
import backend.Server.Resp;
import backend.Server.Route;
import backend.Store.City;
import backend.Store.Coupon;
import backend.Store.Courier;
import backend.Store.ItemType;
import backend.Store.Mode;
import backend.Store.Order;
import backend.Store.Pricing;
import backend.Store.Team;
import backend.Store.User;

import static backend.Server.GSON;
import static backend.Server.fail;
import static backend.Server.map;

final class OrderApi {
    static final String[] STATUS = {"", "待支付", "待接单", "已接单", "配送中", "已送达", "已评价", "已取消"};
    private static KeyPair alipayKeys;

    static void register(Map<String, Route> r) {
        r.put("getSubPayBewteen", q -> GSON.toJson(Store.d.subPay));
        r.put("queryItemType", q -> Server.page(q, Store.d.itemTypes));
        r.put("queryDistributionMode", q -> Server.page(q, Store.d.distributionModes));
        r.put("getBaseWeight", q -> Store.pricing(q.s("city")).baseWeight);
        r.put("calPrice", q -> {
            User u = q.userOrNull() != null ? q.userOrNull() : Store.users.get(q.i("userId", 0));
            return price(u, positive(q.d("distance", 0), "配送距离无效"), positive(q.d("weight", 0), "物品重量无效"), q.s("city"), false);
        });
        r.put("calQuickPrice", q -> price(q.user(), 0, positive(q.d("weight", 0), "物品重量无效"), q.s("city"), true));
        r.put("getTeam", q -> {
            User u = q.user();
            List<Object> out = new ArrayList<>();
            for (Team t : Store.d.teams) {
                if (u.cityId > 0 && t.cityId != u.cityId) continue;
                List<Object> members = new ArrayList<>();
                for (Courier c : Store.d.couriers)
                    if (c.teamId == t.teamId) members.add(map("realName", c.realName, "nickName", c.nickName));
                out.add(map("teamId", t.teamId, "name", t.name, "delDetails", members));
            }
            return out;
        });
        r.put("getNearExpress", q -> {
            double lat = q.d("lat", 0), lon = q.d("lon", 0);
            List<Object> near = new ArrayList<>();
            for (Courier c : Store.d.couriers)
                if (Store.km(lat, lon, c.latitude, c.longitude) <= 5)
                    near.add(map("address", c.address, "location", new double[]{c.longitude, c.latitude}));
            return map("contents", near.isEmpty() ? null : near);
        });
        r.put("getDeliverLocation", q -> {
            q.user();
            Courier c = courier(q.i("deliverId", 0));
            if (c == null) throw fail("暂无闪递员位置");
            return map("address", c.address, "latitude", String.valueOf(c.latitude), "longitude", String.valueOf(c.longitude));
        });
        r.put("saveOrder", q -> newOrder(q, false));
        r.put("orderQuick", q -> newOrder(q, true));
        r.put("queryAllOrder", q -> list(q, 1, 2, 3, 4, 5, 6, 7));
        r.put("queryHaveInHandOrder", q -> list(q, 1, 2, 3, 4));
        r.put("queryFinishOrder", q -> list(q, 5, 6));
        r.put("queryCanceledOrder", q -> list(q, 7));
        r.put("queryOrderByRecevierMobile", q -> {
            User u = q.user();
            String mobile = q.s("receiverMobile");
            List<Order> found = new ArrayList<>();
            for (Order o : mine(u))
                if (mobile == null || (o.receiverMobile != null && o.receiverMobile.contains(mobile))) found.add(o);
            return Server.page(q, found);
        });
        Route detail = q -> {
            Resp resp = Server.ok(own(q));
            resp.put("currentPage", 1);
            resp.put("totalPage", 1);
            return resp;
        };
        r.put("getUserOrderDetail", detail);
        r.put("getUserOrderDetailQuick", detail);
        r.put("getManagerPhoneByOrder", q -> {
            City c = Store.city(own(q).thirdCityName);
            return c == null ? null : c.managerPhone;
        });
        Route cancelNotPay = q -> {
            Order o = own(q);
            if (o.status != 1) throw fail("订单已支付或已取消，无法按未支付订单取消");
            cancel(o, q.user());
            return null;
        };
        r.put("cancelNotPayOrder", cancelNotPay);
        r.put("cancelNotPayOrderQuick", cancelNotPay);
        Route cancelPaid = q -> {
            Order o = own(q);
            if (o.status != 2 && o.status != 3) throw fail("订单当前状态不能取消");
            cancel(o, q.user());
            return null;
        };
        r.put("cancelHavePayOrder", cancelPaid);
        r.put("cancelHavePayOrderQuick", cancelPaid);
        Route delete = q -> {
            Order o = own(q);
            if (o.status < 5) throw fail("订单未完成，不能删除");
            o.deleted = true;
            return null;
        };
        r.put("deleteOrder", delete);
        r.put("deleteOrderQuick", delete);
        Route increase = q -> {
            Order o = own(q);
            if (o.status != 1) throw fail("订单已支付");
            double fee = tip(q.d("fee", 0));
            if (o.couponMoney >= o.price + fee) throw fail("优惠券金额过大,不可用");
            o.orderIncrease = fee;
            return null;
        };
        r.put("addOrderIncrease", increase);
        r.put("addOrderIncreaseSecond", increase);
        Route payBalance = q -> {
            Order o = unpaid(q);
            double amount = payable(o);
            Store.charge(q.user(), amount, "订单支付");
            paid(o, amount);
            return null;
        };
        r.put("payOrderByBalance", payBalance);
        r.put("payOrderByBalanceQuick", payBalance);
        Route payWx = q -> {
            unpaid(q);
            return wxSign(tradeNo());
        };
        r.put("payOrderByWx", payWx);
        r.put("payOrderByWxQuick", payWx);
        Route payAli = q -> {
            Order o = unpaid(q);
            return aliOrder(tradeNo(), payable(o), "同城配送订单" + o.orderId);
        };
        r.put("payOrderByAli", payAli);
        r.put("payOrderByAliQuick", payAli);
        Route tipBalance = q -> {
            Order o = untaken(q);
            double fee = positive(tip(q.d("fee", 0)), "请选择加价");
            Store.charge(q.user(), fee, "订单加价");
            o.orderIncrease = Store.round(o.orderIncrease + fee);
            o.paid = Store.round(o.paid + fee);
            return null;
        };
        r.put("subPayOrderByBalance", tipBalance);
        r.put("subPayOrderByBalanceQuick", tipBalance);
        Route tipWx = q -> {
            untaken(q);
            positive(tip(q.d("fee", 0)), "请选择加价");
            return GSON.toJson(map("url", GSON.toJson(wxSign(tradeNo()))));
        };
        r.put("addOrderPriceByWechat", tipWx);
        r.put("subPayOrderByWx", tipWx);
        Route tipAli = q -> {
            Order o = untaken(q);
            double fee = positive(tip(q.d("fee", 0)), "请选择加价");
            return aliOrder(tradeNo(), fee, "订单加价" + o.orderId);
        };
        r.put("addOrderPriceByAli", tipAli);
        r.put("subPayOrderByAliQuick", tipAli);
        r.put("toBeWalletRecharge", q -> {
            q.user();
            positive(q.d("fee", 0), "请输入有效的充值金额");
            return wxSign(tradeNo());
        });
        r.put("toBeWalletRechargeAli", q -> {
            q.user();
            double fee = positive(q.d("fee", 0), "请输入有效的充值金额");
            return aliOrder(tradeNo(), fee, "余额充值");
        });
        Route update = q -> {
            Order o = own(q);
            if (o.status >= 5) throw fail("订单已完成或已取消，不能修改");
            if (q.s("senderName") != null) o.senderName = q.s("senderName");
            if (q.s("senderMobile") != null) o.senderMobile = q.s("senderMobile");
            if (q.s("receiverName") != null) o.receiverName = q.s("receiverName");
            if (q.s("receiveRemark") != null) o.receiveRemark = q.s("receiveRemark");
            if (q.s("receiverMobile") != null) o.receiverMobile = q.s("receiverMobile");
            o.remark = q.s("remark");
            return null;
        };
        r.put("updateOrder", update);
        r.put("updateOrderQuick", update);
        Route evaluate = q -> {
            Order o = own(q);
            if (o.status != 5) throw fail("订单未送达或已评价");
            int score = q.i("score", 0);
            if (score < 1 || score > 5) throw fail("请选择评分");
            o.evaluationRecord = new Store.Evaluation();
            o.evaluationRecord.score = score;
            o.evaluationRecord.content = q.s("content");
            o.evaluationRecord.labels = q.s("labels") == null ? new String[0] : q.s("labels").split(",");
            status(o, 6);
            return null;
        };
        r.put("saveEvaluation", evaluate);
        r.put("saveEvaluationQuick", evaluate);
        r.put("listLabel", q -> {
            List<Object> labels = new ArrayList<>();
            for (String l : Store.d.labels) labels.add(map("label", l));
            return Server.page(q, labels);
        });
        r.put("queryTakeAwayOrder", q -> {
            User u = q.user();
            List<Order> list = new ArrayList<>();
            for (Order o : mine(u)) if (o.takeAwayType > 0 && o.status == 1) list.add(o);
            Resp resp = Server.page(q, list);
            resp.put("takeAwayTokenStatus", u.takeAwayTokenStatus);
            resp.put("discount", Store.discount(u));
            return resp;
        });
        r.put("batchPayTakeAwayOrder", q -> {
            User u = q.user();
            List<Order> list = new ArrayList<>();
            double total = 0;
            for (String id : q.req("orderIdStr", "请选择需支付的订单").split(",")) {
                Order o = Store.orders.get((int) Store.parse(id.trim()));
                if (o == null || o.userId != u.userId || o.deleted || o.status != 1) throw fail("订单" + id + "不存在或已支付");
                list.add(o);
                total += payable(o);
            }
            Store.charge(u, Store.round(total), "外卖订单支付");
            for (Order o : list) paid(o, payable(o));
            return null;
        });
    }

    /** model.bean.CalPrice for a trip: base, extra distance and weight, night and weather, then the discount. */
    static Map<String, Object> price(User u, double km, double kg, String city, boolean quick) {
        Pricing p = Store.pricing(city);
        double base = quick ? p.quickPrice : p.basePrice;
        double addDistance = quick ? 0 : Math.ceil(Math.max(0, km - p.baseDistance)) * p.perKm;
        double addWeight = Math.ceil(Math.max(0, kg - p.baseWeight)) * p.perKg;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        double night = hour >= p.nightFrom || hour < p.nightTo ? p.nightAddPrice : 0;
        int discount = Store.discount(u);
        double price = base + addDistance + addWeight + night + p.weatherAddPrice;
        if (discount > 0 && discount < 100) price = price * discount / 100;
        return map("price", Store.round(price), "basePrice", base, "addDistancePrice", addDistance, "addWeightPrice", addWeight,
                "nightAdd", night > 0, "nightAddPrice", night, "weatherAdd", p.weatherAddPrice > 0,
                "weatherAddPrice", p.weatherAddPrice, "discount", discount, "bizType", quick ? 2 : 1);
    }

    /** saveOrder (type 1) and orderQuick (type 2): the order, priced here, unpaid; object = {"orderId":..} as JSON text. */
    private static String newOrder(Req q, boolean quick) {
        User u = q.user();
        Order o = new Order();
        o.senderName = q.req("senderName", "发件人信息不能为空");
        o.senderMobile = q.req("senderMobile", "发件人信息不能为空");
        o.senderAddress = q.req("senderAddress", "发件人信息不能为空");
        o.senderLatitude = q.s("senderLatitude");
        o.senderLongitude = q.s("senderLongitude");
        o.receiverMobile = q.req("receiverMobile", "收件人手机号不能为空");
        if (quick) {
            if (u.bizType != 2) throw fail("您不是VIP商家，无法快捷下单");
            o.receiveRemark = q.s("receiveRemark");
            StringBuilder urls = new StringBuilder();
            for (String key : q.req("receiveInvoiceImage", "没有地址小票的拍照").split(","))
                urls.append(urls.length() > 0 ? "," : "").append(Oss.url(key));
            o.receiveInvoiceImage = urls.toString();
        } else {
            o.receiverName = q.req("receiverName", "收件人信息不能为空");
            o.receiverAddress = q.req("receiverAddress", "收件人信息不能为空");
            o.receiverLatitude = q.s("receiverLatitude");
            o.receiverLongitude = q.s("receiverLongitude");
            o.distance = positive(q.d("distance", 0), "配送距离暂未计算出来");
        }
        o.weight = positive(q.d("weight", 0), "请选择物品重量");
        o.thirdProvinceName = q.s("thirdProvinceName");
        o.thirdCityName = q.s("thirdCityName");
        o.thirdDistrictName = q.s("thirdDistrictName");
        o.itemTypeId = q.i("itemTypeId", 6);
        for (ItemType t : Store.d.itemTypes) if (t.itemTypeId == o.itemTypeId) o.itemTypeName = t.itemTypeName;
        if (o.itemTypeName == null) throw fail("请选择物品类型");
        o.distributionMode = q.i("distributionMode", 1);
        for (Mode m : Store.d.distributionModes) if (m.iType == o.distributionMode) o.distributionModeName = m.name;
        if (o.distributionModeName == null) throw fail("请选择配送方式");
        o.goodsValue = q.d("goodsValue", 0);
        o.orderType = q.i("orderType", 1);
        o.orderTypeName = o.orderType == 2 ? "预约订单" : "实时订单";
        o.pickUpTime = q.s("pickUpTime");
        o.appointServiceTime = q.s("appointServiceTime");
        if (o.orderType == 2 && o.appointServiceTime == null) throw fail("请选择预约时间");
        o.isAppointTeam = q.i("isAppointTeam", 0);
        if (o.isAppointTeam != 1 && o.isAppointTeam != 2) throw fail("未能确认配送模式");
        if (o.isAppointTeam == 2) {
            o.appointTeamList = new ArrayList<>();
            for (String id : String.valueOf(q.s("teamIds")).split(","))
                for (Team t : Store.d.teams) if (String.valueOf(t.teamId).equals(id.trim())) o.appointTeamList.add(t);
            if (o.appointTeamList.isEmpty()) throw fail("请选择配送团队");
        }
        o.remark = q.s("remark");
        Map<String, Object> c = price(u, o.distance, o.weight, o.thirdCityName, quick);
        o.price = (Double) c.get("price");
        o.nightAddPrice = (Double) c.get("nightAddPrice");
        o.weatherAddPrice = (Double) c.get("weatherAddPrice");
        o.discount = (Integer) c.get("discount");
        o.orderIncrease = tip(q.d("orderIncrease", 0));
        int couponId = q.i("couponId", 0);
        if (couponId > 0) {
            Coupon coupon = MyApi.usableCoupon(u, couponId);
            if (coupon.money >= o.price + o.orderIncrease) throw fail("优惠券金额过大,不可用");
            coupon.used = true;
            o.couponId = couponId;
            o.couponMoney = coupon.money;
            o.couponPrice = Store.money(coupon.money);
        }
        o.expressOrderType = quick ? 2 : 1;
        place(u, o);
        return GSON.toJson(map("orderId", o.orderId, "price", payable(o)));
    }

    /** The take-away orders of the starting data become unpaid orders of their user, sent from the user's default address. */
    static void loadTakeAway(User u, Order o) {
        Store.Address from = u.addresses.get(0);
        for (Store.Address a : u.addresses) if (a.isDefault == 1) from = a;
        o.senderName = from.name;
        o.senderMobile = from.mobile;
        o.senderAddress = from.address + from.detail;
        o.senderLatitude = from.latitude;
        o.senderLongitude = from.longitude;
        o.thirdProvinceName = from.province;
        o.thirdCityName = from.city;
        o.thirdDistrictName = from.district;
        o.distance = Store.round(Store.km(Store.parse(from.latitude), Store.parse(from.longitude),
                Store.parse(o.receiverLatitude), Store.parse(o.receiverLongitude)));
        for (ItemType t : Store.d.itemTypes) if (t.itemTypeId == o.itemTypeId) o.itemTypeName = t.itemTypeName;
        o.distributionMode = 1;
        o.distributionModeName = Store.d.distributionModes.get(0).name;
        o.orderTypeName = "实时订单";
        o.isAppointTeam = 1;
        Map<String, Object> c = price(u, o.distance, o.weight, o.thirdCityName, false);
        o.price = (Double) c.get("price");
        o.nightAddPrice = (Double) c.get("nightAddPrice");
        o.weatherAddPrice = (Double) c.get("weatherAddPrice");
        o.discount = (Integer) c.get("discount");
        place(u, o);
    }

    private static void place(User u, Order o) {
        o.orderId = Store.orders.isEmpty() ? 10001 : Store.orders.keySet().stream().max(Integer::compare).get() + 1;
        o.userId = u.userId;
        o.createTime = Store.time(System.currentTimeMillis());
        status(o, 1);
        Store.orders.put(o.orderId, o);
    }

    /** A courier's next step (see Server.advanceOrder). */
    static int advance(int orderId) {
        Order o = Store.orders.get(orderId);
        if (o == null) return -1;
        if (o.status == 2) {
            Courier best = null;
            double lat = Store.parse(o.senderLatitude), lng = Store.parse(o.senderLongitude);
            for (Courier c : Store.d.couriers) {
                boolean inTeam = o.appointTeamList == null;
                if (!inTeam) for (Team t : o.appointTeamList) inTeam |= t.teamId == c.teamId;
                if (inTeam && (best == null || Store.km(lat, lng, c.latitude, c.longitude)
                        < Store.km(lat, lng, best.latitude, best.longitude))) best = c;
            }
            if (best == null) return o.status;
            o.deliverUserId = best.userId;
            o.deliverUserName = best.realName != null ? best.realName : best.nickName;
            o.deliverUserMobile = best.mobile;
            status(o, 3);
        } else if (o.status == 3 || o.status == 4) {
            Courier c = courier(o.deliverUserId);
            boolean pickUp = o.status == 3;
            String lat = pickUp ? o.senderLatitude : o.receiverLatitude, lng = pickUp ? o.senderLongitude : o.receiverLongitude;
            if (c != null && lat != null && lng != null) {
                c.address = pickUp ? o.senderAddress : o.receiverAddress;
                c.latitude = Store.parse(lat);
                c.longitude = Store.parse(lng);
            }
            status(o, pickUp ? 4 : 5);
        }
        return o.status;
    }

    private static Courier courier(int userId) {
        for (Courier c : Store.d.couriers) if (c.userId == userId) return c;
        return null;
    }

    private static void status(Order o, int status) {
        o.status = status;
        o.statusName = STATUS[status];
    }

    private static void paid(Order o, double amount) {
        o.paid = amount;
        status(o, 2);
    }

    /** Cancels an order: what was paid goes back to the balance, the coupon back to the user. */
    private static void cancel(Order o, User u) {
        if (o.paid > 0) Store.credit(u, o.paid, "订单取消退款");
        o.paid = 0;
        for (Coupon c : u.coupons) if (c.couponId == o.couponId) c.used = false;
        status(o, 7);
    }

    private static List<Order> mine(User u) {
        List<Order> list = new ArrayList<>();
        for (Order o : Store.orders.values()) if (o.userId == u.userId && !o.deleted) list.add(0, o);
        return list;
    }

    private static Resp list(Req q, int... statuses) {
        List<Order> list = new ArrayList<>();
        for (Order o : mine(q.user()))
            for (int s : statuses) if (o.status == s) list.add(o);
        return Server.page(q, list);
    }

    static Order own(Req q) {
        User u = q.user();
        Order o = Store.orders.get(q.i("orderId", 0));
        if (o == null || o.userId != u.userId || o.deleted) throw fail("订单不存在");
        return o;
    }

    private static Order unpaid(Req q) {
        Order o = own(q);
        if (o.status != 1) throw fail("订单已支付或已取消");
        return o;
    }

    private static Order untaken(Req q) {
        Order o = own(q);
        if (o.status != 2) throw fail("订单已被接单，不能加价");
        return o;
    }

    private static double payable(Order o) {
        return Store.round(Math.max(0, o.price + o.orderIncrease - o.couponMoney));
    }

    private static double positive(double x, String message) {
        if (!(x > 0)) throw fail(message);
        return x;
    }

    /** A tip: 0, or within getSubPayBewteen's range. */
    private static double tip(double fee) {
        if (fee != 0 && (fee < Store.d.subPay.get("minPrice") || fee > Store.d.subPay.get("maxPrice")))
            throw fail("加价金额须在" + Store.money(Store.d.subPay.get("minPrice")) + "到" + Store.money(Store.d.subPay.get("maxPrice")) + "元之间");
        return Store.round(fee);
    }

    /** A new trade number for a payment request (it stays unpaid: no payment result ever reaches this server). */
    private static String tradeNo() {
        return Store.day(System.currentTimeMillis()).replace("-", "") + Store.random("0123456789", 12);
    }

    /** model.bean.WXSign: the app-pay request fields, signed the WeChat way (MD5 of the sorted fields and the API key). */
    private static Map<String, Object> wxSign(String tradeNo) {
        TreeMap<String, String> p = new TreeMap<>();
        p.put("appid", Store.d.wxAppId);
        p.put("partnerid", Store.d.wxPartnerId);
        // The prepayid is built here from the trade number. In WeChat Pay's app flow, the prepayid
        // is issued by WeChat's unified order API and is not made by the merchant server.
        p.put("prepayid", "wx" + tradeNo);
        p.put("package", "Sign=WXPay");
        p.put("noncestr", Store.random("0123456789abcdefghijklmnopqrstuvwxyz", 32));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        String sign = Store.md5((s + "key=" + Store.d.wxApiKey).getBytes(StandardCharsets.UTF_8)).toUpperCase();
        Map<String, Object> out = new TreeMap<>(p);
        out.put("packageValue", p.get("package"));
        out.put("sign", sign);
        return out;
    }

    /** The Alipay app-pay order string, signed RSA2 with this server's key. */
    private static String aliOrder(String tradeNo, double amount, String subject) throws Exception {
        // The RSA key pair is created on first use and kept only in memory, so a new key is made
        // each time the process starts. In Alipay's app-pay flow, the order string is signed with
        // the merchant's private key, and Alipay checks it against the public key the merchant
        // registered with it.
        if (alipayKeys == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            alipayKeys = g.generateKeyPair();
        }
        TreeMap<String, String> p = new TreeMap<>();
        p.put("app_id", Store.d.alipayAppId);
        p.put("biz_content", GSON.toJson(map("out_trade_no", tradeNo, "total_amount", Store.money(amount),
                "subject", subject, "product_code", "QUICK_MSECURITY_PAY")));
        p.put("charset", "utf-8");
        p.put("format", "json");
        p.put("method", "alipay.trade.app.pay");
        p.put("sign_type", "RSA2");
        p.put("timestamp", Store.time(System.currentTimeMillis()));
        p.put("version", "1.0");
        StringBuilder plain = new StringBuilder(), encoded = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            encoded.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(alipayKeys.getPrivate());
        sig.update(plain.toString().getBytes(StandardCharsets.UTF_8));
        return encoded + "sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(sig.sign()), "UTF-8");
    }
}
