/*
 * Stand-in backend (see Server): the in-memory data of the replacement for the app's HTTP backend,
 * loaded fresh from backend/data.json at every start, and the helpers the APIs share.
 * All access happens while holding Store.class.
 */
package backend;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the backend's whole state in static fields that load() replaces: it parses data.json from
 * the class path, makes every map and set empty, and restarts the id counter at 100000. For each
 * seeded user, load() then gives addresses, coupons and messages new ids, turns day offsets into
 * dates counted from the current time, and passes take-away orders to OrderApi.loadTakeAway. Until
 * load() has run, every field is null, so it must come before any other call. Nothing here takes a
 * lock itself. credit and charge round the balance to cents and put a Bill at the head of the
 * list, with tradeType 1 for credit and 2 for charge. charge throws Fail when the balance is short
 * by more than 1e-9. discount can compare times as strings because the fixed "yyyy-MM-dd HH:mm:ss"
 * format sorts in time order. City lookup by name ignores a trailing 市, and pricing falls back to
 * the default from data.json.
 */
final class Store {
    static final long DAY = 24L * 3600 * 1000;
    static final SecureRandom RANDOM = new SecureRandom();

    static class Pricing {
        double basePrice, baseDistance, perKm, baseWeight, perKg, nightAddPrice, weatherAddPrice, quickPrice;
        int nightFrom, nightTo;
    }

    static class Area {
        int areaId;
        String name, letter;
    }

    static class City extends Area {
        String province, managerPhone;
        boolean hot;
        Pricing pricing;
        List<Area> districts;
    }

    static class Team {
        int teamId;
        String name;
        int cityId;
    }

    static class Courier {
        int userId, teamId;
        String realName, nickName, mobile, address;
        double latitude, longitude;
    }

    static class ItemType {
        int itemTypeId;
        String itemTypeName;
    }

    static class Mode {
        int iType;
        String name;
    }

    static class AppVersion {
        String name, version, versionLog, downloadUrl;
        int forced;
    }

    static class Address {
        int addressId, isDefault;
        String name, mobile, province, city, district, address, detail, longitude, latitude;
    }

    static class Coupon {
        int couponId, quotaFlag, startDays, endDays;
        double money;
        String startTimeStr, endTimeStr;
        boolean used;
    }

    static class Message {
        int id, daysAgo;
        String title, briefIntroduction, content, url;
        long createTime;
        boolean read;
    }

    static class Discount {
        int discount, status, startDays, endDays;
        String startTime, endTime;
    }

    static class Bill {
        String amountStr, subjectName, createTime;
        int tradeType, daysAgo;
        double amount;
    }

    /** An agreement-price application (model.bean.DiscountApply). */
    static class Apply {
        int id;
        String name, examineBiz;
        long updateTime;
        Map<String, String> form;
    }

    static class User {
        int userId, passportId, appId = 1, sex = 3, bizType = 1, distributionType = 1, cityId, takeAwayTokenStatus;
        String mobile, password, payPassword, name, photoUrl, deviceId, province, city, district;
        double balance;
        boolean captchaPassed;
        List<Address> addresses = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        List<Discount> discounts = new ArrayList<>();
        List<Bill> bills = new ArrayList<>();
        List<Order> takeAwayOrders = new ArrayList<>();
        Apply apply;
    }

    static class Evaluation {
        int score;
        String content;
        String[] labels;
    }

    /** model.bean.Order plus what the server keeps about it. */
    static class Order {
        int orderId, userId, expressOrderType = 1, status, orderType = 1, itemTypeId, distributionMode, discount;
        int deliverUserId, couponId, takeAwayType, isAppointTeam;
        long takeAwayOrderId;
        String statusName, orderTypeName, createTime, itemTypeName, distributionModeName, couponPrice = "0";
        String senderName, senderMobile, senderAddress, senderLatitude, senderLongitude;
        String receiverName, receiverMobile, receiverAddress, receiverLatitude, receiverLongitude, receiveRemark;
        String receiveInvoiceImage, remark, appointServiceTime, pickUpTime, photoUrl;
        String deliverUserName, deliverUserMobile, thirdProvinceName, thirdCityName, thirdDistrictName;
        double weight, goodsValue, distance, price, nightAddPrice, weatherAddPrice, orderIncrease, couponMoney, paid;
        boolean deleted;
        List<Team> appointTeamList;
        Evaluation evaluationRecord;
    }

    static class Data {
        Pricing pricing;
        Map<String, Double> subPay;
        String alipayAppId, wxAppId, wxPartnerId, wxApiKey;
        AppVersion appVersion;
        Map<String, String> pages;
        List<Map<String, String>> ads;
        List<ItemType> itemTypes;
        List<Mode> distributionModes;
        List<String> labels;
        Map<String, List<String>> feedbackReasons;
        List<City> cities;
        List<Team> teams;
        List<Courier> couriers;
        List<Map<String, Object>> exchangeCodes;
        List<User> users;
    }

    static Data d;
    static Map<Integer, User> users;
    static Map<Integer, Order> orders;
    static Map<String, Integer> sessions;
    static Map<String, String> imgCaptchas;
    /** SMS code by mobile + "#" + captchaType. */
    static Map<String, String> sms;
    static Map<String, String> lastSms;
    /** mobile + "#" + captchaType whose SMS code was validated (for forgetPwd / updateAccountPasswordBySms). */
    static Set<String> smsVerified;
    static Set<String> usedExchangeCodes;
    static List<Map<String, String>> feedbacks;
    private static int seq;

    static void load() {
        d = Server.GSON.fromJson(new InputStreamReader(Store.class.getResourceAsStream("data.json"),
                StandardCharsets.UTF_8), Data.class);
        users = new LinkedHashMap<>();
        orders = new LinkedHashMap<>();
        sessions = new HashMap<>();
        imgCaptchas = new HashMap<>();
        sms = new HashMap<>();
        lastSms = new HashMap<>();
        smsVerified = new HashSet<>();
        usedExchangeCodes = new HashSet<>();
        feedbacks = new ArrayList<>();
        seq = 100000;
        long now = System.currentTimeMillis();
        for (User u : d.users) {
            users.put(u.userId, u);
            for (Address a : u.addresses) a.addressId = id();
            for (Coupon c : u.coupons) {
                c.couponId = id();
                c.startTimeStr = day(now + c.startDays * DAY);
                c.endTimeStr = day(now + c.endDays * DAY);
            }
            for (Message m : u.messages) {
                m.id = id();
                m.createTime = now - m.daysAgo * DAY;
            }
            for (Discount x : u.discounts) {
                x.startTime = time(now + x.startDays * DAY);
                x.endTime = time(now + x.endDays * DAY);
            }
            for (Bill b : u.bills) {
                b.amountStr = money(b.amount);
                b.createTime = time(now - b.daysAgo * DAY);
            }
            for (Order o : u.takeAwayOrders) OrderApi.loadTakeAway(u, o);
        }
    }

    static int id() {
        return ++seq;
    }

    static User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    static boolean isPhone(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    /** The city whose name matches ("深圳" or "深圳市"), or null. */
    static City city(String name) {
        if (name == null) return null;
        String n = name.replaceAll("市$", "");
        for (City c : d.cities) if (c.name.replaceAll("市$", "").equals(n)) return c;
        return null;
    }

    static City city(int areaId) {
        for (City c : d.cities) if (c.areaId == areaId) return c;
        return null;
    }

    static Pricing pricing(String cityName) {
        City c = city(cityName);
        return c != null && c.pricing != null ? c.pricing : d.pricing;
    }

    /** The user's agreement discount in force (85 = 8.5折), 0 if none. */
    static int discount(User u) {
        if (u == null) return 0;
        String now = time(System.currentTimeMillis());
        for (Discount x : u.discounts)
            if (x.startTime.compareTo(now) <= 0 && x.endTime.compareTo(now) >= 0) return x.discount;
        return 0;
    }

    static void credit(User u, double amount, String subject) {
        u.balance = round(u.balance + amount);
        bill(u, amount, subject, 1);
    }

    static void charge(User u, double amount, String subject) {
        if (u.balance + 1e-9 < amount) throw Server.fail("余额不足，请充值或选择其他支付方式");
        u.balance = round(u.balance - amount);
        bill(u, amount, subject, 2);
    }

    private static void bill(User u, double amount, String subject, int tradeType) {
        Bill b = new Bill();
        b.amount = amount;
        b.amountStr = money(amount);
        b.subjectName = subject;
        b.tradeType = tradeType;
        b.createTime = time(System.currentTimeMillis());
        u.bills.add(0, b);
    }

    static double round(double x) {
        return Math.round(x * 100) / 100.0;
    }

    static String money(double x) {
        return String.format(Locale.US, "%.2f", x);
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
    }

    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
    }

    static String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    static double parse(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
