/*
 * Stand-in backend (see Server): accounts and the shell's endpoints of the replacement for the app's
 * HTTP backend. Image captchas drawn as PNG, SMS codes printed on the console (no SMS gateway here),
 * login, registration, login and pay passwords, user info, position, dispatch mode, app version, ads,
 * cities and districts, the local manager's phone and the agreement page.
 */
package backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import backend.Server.Route;
import backend.Store.Area;
import backend.Store.City;
import backend.Store.Coupon;
import backend.Store.Message;
import backend.Store.Order;
import backend.Store.User;

import static backend.Server.fail;
import static backend.Server.map;

/**
 * Fills the name-to-Route map with the shell's endpoints. Each endpoint is a lambda over the
 * request q. It returns a response body, null, or a Server.Html page, and rejects bad input by
 * throwing fail(message). The checks chain through Store: getBase64ImgCaptcha keeps a code under a
 * random key, sendCaptcha needs that key and code before it keeps an SMS code under "phone#type",
 * and validateCaptcha marks that key as verified for forgetPwd (type 4) or
 * updateAccountPasswordBySms (type 2) to spend once. commonLogin maps a new token to the user id,
 * and commonLoginOut and forgetPwd remove tokens. drawAds renders the banners that ListAdvertImg
 * links to.
 */
final class AccountApi {
    /**
     * The image captcha alphabet leaves out 0, 1, I, L and O.
     */
    private static final String CAPTCHA_CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

    static void register(Map<String, Route> r) {
        r.put("getBase64ImgCaptcha", q -> {
            String code = Store.random(CAPTCHA_CHARS, 4);
            String key = UUID.randomUUID().toString().replace("-", "");
            Store.imgCaptchas.put(key, code);
            // A 120×44 light grey image with the code drawn at size 26, then six lines over it,
            // each with a random colour and random ends.
            BufferedImage im = image(code, 120, 44, new Color(0xF2F2F2), 26);
            Graphics2D g = im.createGraphics();
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(Store.RANDOM.nextInt(0xFFFFFF)));
                g.drawLine(Store.RANDOM.nextInt(120), Store.RANDOM.nextInt(44), Store.RANDOM.nextInt(120), Store.RANDOM.nextInt(44));
            }
            g.dispose();
            // The client must send captchaKey back with the typed code. The image goes out as
            // base64 PNG bytes.
            return map("captchaKey", key, "base64Captcha", Base64.getEncoder().encodeToString(png(im)));
        });
        r.put("verifyImgCaptcha", q -> {
            // On a match checkImgCaptcha deletes the code, so each image captcha passes once. A
            // wrong guess leaves the code in place.
            checkImgCaptcha(q.s("captchaKey"), q.s("captcha"));
            User u = q.userOrNull();
            // captchaPassed is set only when q.userOrNull() gives a user. An anonymous check just
            // validates.
            if (u != null) u.captchaPassed = true;
            return null;
        });
        r.put("sendCaptcha", q -> {
            String phone = q.s("phone");
            int type = q.i("captchaType", 0);
            if (!Store.isPhone(phone)) throw fail("手机号码格式不正确");
            boolean registered = Store.byMobile(phone) != null;
            // captchaType 3 is registration and needs an unregistered number. Every other type
            // needs a registered one.
            if (type == 3 && registered) throw fail("该手机号已注册");
            if (type != 3 && !registered) throw fail("该手机号未注册");
            // The image captcha is checked after the phone checks, so a phone error doesn't spend
            // it.
            checkImgCaptcha(q.s("imgCaptchaKey"), q.s("imgCaptcha"));
            String code = Store.random("0123456789", 6);
            // Codes are keyed by phone and type, so codes of different types live side by side.
            // Sending the same type again replaces the old code. lastSms keeps only the newest
            // code per phone.
            Store.sms.put(phone + "#" + type, code);
            Store.lastSms.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return null;
        });
        r.put("validateCaptcha", q -> {
            String key = q.s("phone") + "#" + q.i("captchaType", 0);
            // checkSms deletes a matched code, so one code validates once. The "phone#type" key
            // then waits in smsVerified until a password endpoint spends it.
            checkSms(key, q.s("captcha"));
            Store.smsVerified.add(key);
            return null;
        });
        r.put("regPassport", q -> {
            String mobile = q.s("mobile");
            if (!Store.isPhone(mobile)) throw fail("手机号码格式不正确");
            if (Store.byMobile(mobile) != null) throw fail("该手机号已注册");
            String password = q.req("password", "请设置登录密码");
            // Registration spends the SMS code directly (type 3 by default), with no
            // validateCaptcha step.
            checkSms(mobile + "#" + q.i("captchaType", 3), q.s("verificationCode"));
            User u = new User();
            // Each id is one past the largest id of that kind, taken separately. For example,
            // userIds 1 and 5 give 6. With no users, both ids keep the values User starts with.
            for (User o : Store.users.values()) {
                u.userId = Math.max(u.userId, o.userId + 1);
                u.passportId = Math.max(u.passportId, o.passportId + 1);
            }
            u.mobile = mobile;
            u.password = password;
            u.appId = q.i("appId", 1);
            Store.users.put(u.userId, u);
            return null;
        });
        r.put("commonLogin", q -> {
            String mobile = q.s("mobile");
            if (!Store.isPhone(mobile)) throw fail("手机号码格式不正确");
            User u = Store.byMobile(mobile);
            if (u == null) throw fail("该手机号未注册");
            // Passwords are compared ignoring case. A missing password becomes the text "null"
            // through String.valueOf.
            if (!u.password.equalsIgnoreCase(String.valueOf(q.s("password")))) throw fail("密码错误");
            if (q.s("deviceId") != null) u.deviceId = q.s("deviceId");
            // Each login adds a new token and keeps the older ones, so one user can hold several
            // sessions.
            String token = UUID.randomUUID().toString().replace("-", "");
            Store.sessions.put(token, u.userId);
            return map("userId", u.userId, "passportId", u.passportId, "accessToken", token, "appId", u.appId);
        });
        r.put("commonLoginOut", q -> {
            Store.sessions.remove(q.header("accessToken"));
            return null;
        });
        r.put("forgetPwd", q -> {
            User u = Store.byMobile(q.s("mobile"));
            if (u == null) throw fail("该手机号未注册");
            String password = q.req("newPassword", "请输入新密码");
            // Needs an earlier validateCaptcha with type 4 for this phone. remove spends that
            // mark, so one validation allows one reset. Only a request that has a new password
            // gets this far.
            if (!Store.smsVerified.remove(u.mobile + "#4")) throw fail("请先验证短信验证码");
            u.password = password;
            // Drops every token of this user, which logs them out of all sessions.
            Store.sessions.values().removeIf(id -> id == u.userId);
            return null;
        });
        r.put("getUserInfo", q -> {
            User u = q.user();
            String today = Store.day(System.currentTimeMillis());
            int coupons = 0, unread = 0, takeAway = 0;
            // Coupons are counted while unused and while the end date is today or later. The dates
            // are compared as strings, so this holds only while endTimeStr and Store.day use the
            // same sortable layout.
            for (Coupon c : u.coupons) if (!c.used && c.endTimeStr.compareTo(today) >= 0) coupons++;
            for (Message m : u.messages) if (!m.read) unread++;
            for (Order o : Store.orders.values())
                if (o.userId == u.userId && o.takeAwayType > 0 && o.status == 1 && !o.deleted) takeAway++;
            return map("userId", u.userId, "cityId", u.cityId, "mobile", u.mobile, "name", u.name,
                    "photoUrl", u.photoUrl, "sex", u.sex, "balance", u.balance, "setPayPassword", u.payPassword != null,
                    "unusedCouponCount", coupons, "totalMessage", unread, "takeAwayOrderCount", takeAway,
                    "bizType", u.bizType, "distributionType", u.distributionType);
        });
        r.put("updateUser", q -> {
            User u = q.user();
            if (q.s("name") != null) u.name = q.s("name");
            // sex keeps its current value when the request leaves it out.
            u.sex = q.i("sex", u.sex);
            if (q.s("photoUrl") != null) u.photoUrl = Oss.url(q.s("photoUrl"));
            return null;
        });
        r.put("updateDeviceId", q -> {
            q.user().deviceId = q.header("deviceId");
            return null;
        });
        r.put("updatePosition", q -> {
            User u = q.user();
            u.province = q.s("province");
            u.city = q.s("city");
            u.district = q.s("district");
            City c = Store.city(u.city);
            // A city name that Store doesn't know gives cityId 0.
            u.cityId = c == null ? 0 : c.areaId;
            return null;
        });
        r.put("setDisType", q -> {
            int type = q.i("distributionType", 0);
            // Only modes 1 and 2 are accepted.
            if (type != 1 && type != 2) throw fail("配送模式无效");
            q.user().distributionType = type;
            return null;
        });
        // The body is a bare boolean, not a map.
        r.put("checkAccountPasswordExist", q -> q.user().payPassword != null);
        r.put("checkAccountPassword", q -> {
            User u = q.user();
            if (u.payPassword == null) throw fail("未设置支付密码");
            if (!u.payPassword.equalsIgnoreCase(String.valueOf(q.s("password")))) throw fail("支付密码错误");
            return null;
        });
        r.put("setAccountPassword", q -> {
            User u = q.user();
            // A pay password is set only once. After that, a change needs the old password or an
            // SMS code.
            if (u.payPassword != null) throw fail("已设置支付密码");
            u.payPassword = q.req("password", "请输入支付密码");
            return null;
        });
        r.put("updateAccountPassword", q -> {
            User u = q.user();
            if (u.payPassword == null || !u.payPassword.equalsIgnoreCase(String.valueOf(q.s("oldPassword"))))
                throw fail("原支付密码错误");
            u.payPassword = q.req("newPassword", "请输入新支付密码");
            return null;
        });
        r.put("updateAccountPasswordBySms", q -> {
            User u = q.user();
            String password = q.req("newPassword", "请输入新支付密码");
            // Same one-time mark as forgetPwd, but with captchaType 2.
            if (!Store.smsVerified.remove(u.mobile + "#2")) throw fail("请先验证短信验证码");
            u.payPassword = password;
            return null;
        });
        r.put("getAppVersion", q -> {
            Store.AppVersion v = Store.d.appVersion;
            return map("name", v.name, "version", v.version, "versionLog", v.versionLog, "forced", v.forced,
                    "downloadUrl", v.downloadUrl.replace("{base}", Server.base()));
        });
        r.put("ListAdvertImg", q -> {
            List<Object> ads = new ArrayList<>();
            for (int i = 0; i < Store.d.ads.size(); i++)
                ads.add(map("imgUrl", Oss.url("banner/" + i + ".png"),
                        "jumpUrl", Server.base() + "/page?name=" + Store.d.ads.get(i).get("page")));
            return ads;
        });
        r.put("listCity", q -> {
            List<Area> hot = new ArrayList<>();
            for (City c : Store.d.cities) if (c.hot) hot.add(c);
            List<Object> groups = groups(Store.d.cities);
            // The hot-cities group goes in front of the letter groups. groups returns its own
            // ArrayList, so the insert doesn't touch Store data.
            groups.add(0, map("name", "热门城市", "areas", areas(hot)));
            return groups;
        });
        r.put("listDistrict", q -> {
            City c = Store.city(q.i("parentId", 0));
            if (c == null) throw fail("请先选择城市");
            return groups(c.districts);
        });
        r.put("getLocalManagerPhone", q -> {
            City c = Store.city(q.s("cityName"));
            // Unknown cities give a null body, not an error.
            return c == null ? null : c.managerPhone;
        });
        r.put("sender_reg_protocol", q -> new Server.Html(Store.d.pages.get("agreement")));
        r.put("page", q -> {
            // A missing name looks up the key "null".
            String page = Store.d.pages.get(String.valueOf(q.s("name")));
            if (page == null) throw fail("页面不存在");
            return new Server.Html(page);
        });
    }

    /** Draws the banner of each ad into the object store (bucket yt-ads), where ListAdvertImg points. */
    static void drawAds() throws IOException {
        for (int i = 0; i < Store.d.ads.size(); i++) {
            Map<String, String> ad = Store.d.ads.get(i);
            // The ad's "color" entry is read by Color.decode, for example "#1E88E5".
            BufferedImage im = image(ad.get("text"), 750, 300, Color.decode(ad.get("color")), 48);
            Oss.put("yt-ads", "banner/" + i + ".png", png(im), "image/png");
        }
    }

    private static void checkImgCaptcha(String key, String typed) {
        if (typed == null) throw fail("请输入图形验证码");
        // A missing or unknown key fails the same way as a wrong code.
        String code = key == null ? null : Store.imgCaptchas.get(key);
        if (code == null || !code.equalsIgnoreCase(typed)) throw fail("图形验证码错误");
        Store.imgCaptchas.remove(key);
    }

    private static void checkSms(String key, String typed) {
        String code = Store.sms.get(key);
        // Unlike the image captcha, the SMS code must match exactly.
        if (code == null || !code.equals(typed)) throw fail("短信验证码错误或已失效");
        Store.sms.remove(key);
    }

    /** Areas grouped by their initial letter, A to Z, in the shape of model.bean.CityModel.Data. */
    private static List<Object> groups(List<? extends Area> all) {
        // A TreeMap orders the groups by their letter string. Inside a group, the areas keep the
        // order of the input list.
        Map<String, List<Area>> byLetter = new TreeMap<>();
        for (Area a : all) byLetter.computeIfAbsent(a.letter, k -> new ArrayList<>()).add(a);
        List<Object> groups = new ArrayList<>();
        for (Map.Entry<String, List<Area>> e : byLetter.entrySet())
            groups.add(map("name", e.getKey(), "areas", areas(e.getValue())));
        return groups;
    }

    private static List<Object> areas(List<Area> list) {
        List<Object> out = new ArrayList<>();
        for (Area a : list) out.add(map("name", a.name, "areaId", a.areaId));
        return out;
    }

    private static BufferedImage image(String text, int w, int h, Color bg, int size) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        // Centres the text across the image. Text wider than the image starts at x = 4 instead of
        // a negative x.
        int x = (w - g.getFontMetrics().stringWidth(text)) / 2;
        // Light backgrounds get blue text and the rest get white. The test is the sum of the
        // colour parts: 0xF2F2F2 gives 242 × 3 = 726, which is above 500, so blue.
        g.setColor(bg.getRed() + bg.getGreen() + bg.getBlue() > 500 ? new Color(0x2870FF) : Color.WHITE);
        // The baseline (h + ascent) / 2 − 4 roughly centres the capitals vertically.
        g.drawString(text, Math.max(4, x), (h + g.getFontMetrics().getAscent()) / 2 - 4);
        g.dispose();
        return im;
    }

    private static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
