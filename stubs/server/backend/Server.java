/*
 * Stand-in for the app's own HTTP backend (model.UrlConstant / http.HttpUtil talk to it), which cannot be
 * had here. A small working replacement written from the app's callers: every UrlConstant name is one
 * route "/<name>", GET query or POST form parameters in, JSON out in the shape of model.bean.BaseModel
 * {success, code, message, object}. Accounts, sessions, captchas, orders, balances ... live in memory
 * (Store), starting from backend/data.json on the class path. The same port also stands in for the OSS
 * object storage the app's OSS client uploads to (Oss).
 *
 * Settings: -Dbackend.port (main; default 18080). Core: routing, parameters, sessions, JSON helpers.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Map<String, Route> ROUTES = new HashMap<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;

    static {
        AccountApi.register(ROUTES);
        OrderApi.register(ROUTES);
        MyApi.register(ROUTES);
        Oss.register(ROUTES);
    }

    interface Route {
        Object handle(Req q) throws Exception;
    }

    /** A refused request: success=false with this message. */
    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /** No or stale session: success=false, code 20003. */
    static class NoLogin extends RuntimeException {
    }

    /** A whole response (BaseModel and the list models' extra fields). */
    static class Resp extends LinkedHashMap<String, Object> {
    }

    /** An HTML page instead of JSON. */
    static class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("backend.port", 18080));
        System.out.println("backend on " + base());
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with fresh starting data; a running one is stopped first. */
    public static synchronized void start(int port) throws IOException {
        stop();
        System.setProperty("java.awt.headless", "true");
        synchronized (Store.class) {
            Oss.reset();
            Store.load();
            AccountApi.drawAds();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Server::exchange);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        Server.port = server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static int port() {
        return port;
    }

    static String base() {
        return "http://127.0.0.1:" + port;
    }

    // ------------------------------------------------------------------ accessors for tests

    /** The last SMS code sent to this number (what the console printed), or null. */
    public static String lastSmsCode(String mobile) {
        synchronized (Store.class) {
            return Store.lastSms.get(mobile);
        }
    }

    /** The text drawn in the image captcha with this key (the ImageView's tag), or null. */
    public static String captchaCode(String captchaKey) {
        synchronized (Store.class) {
            return Store.imgCaptchas.get(captchaKey);
        }
    }

    /** The bytes an OSS client stored under bucket/key, or null. */
    public static byte[] storedObject(String bucket, String key) {
        return Oss.objects.get(bucket + "/" + key);
    }

    /** The keys stored in a bucket. */
    public static List<String> storedKeys(String bucket) {
        List<String> keys = new ArrayList<>();
        for (String k : Oss.objects.keySet())
            if (k.startsWith(bucket + "/")) keys.add(k.substring(bucket.length() + 1));
        return keys;
    }

    /** The courier's next step on a paid order: 2 taken by the nearest courier, 3 picked up, 4 delivered. Returns the new status, -1 if unknown. */
    public static int advanceOrder(int orderId) {
        synchronized (Store.class) {
            return OrderApi.advance(orderId);
        }
    }

    /** Replaces the app version getAppVersion answers. */
    public static void setAppVersion(String name, int version, int forced) {
        synchronized (Store.class) {
            Store.d.appVersion.name = name;
            Store.d.appVersion.version = String.valueOf(version);
            Store.d.appVersion.forced = forced;
        }
    }

    /** Every feedback received (saveFeedback and receiveDeliverFeedback), with its parameters. */
    public static List<Map<String, String>> feedbacks() {
        synchronized (Store.class) {
            return new ArrayList<>(Store.feedbacks);
        }
    }

    /** What this user's phone reported: deviceId (commonLogin, updateDeviceId), province, city, district (updatePosition). */
    public static Map<String, String> reported(String mobile) {
        synchronized (Store.class) {
            Store.User u = Store.byMobile(mobile);
            Map<String, String> m = new HashMap<>();
            if (u == null) return m;
            m.put("deviceId", u.deviceId);
            m.put("province", u.province);
            m.put("city", u.city);
            m.put("district", u.district);
            return m;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static void exchange(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String name = path.isEmpty() ? "" : path.substring(1);
            byte[] body = readAll(ex.getRequestBody());
            Route route = ROUTES.get(name);
            if (route == null || "PUT".equals(method)) {
                Oss.serve(ex, method, ex.getRequestURI().getPath(), body);
                return;
            }
            Map<String, String> params = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            parse(new String(body, StandardCharsets.UTF_8), params);
            Req q = new Req(params, ex.getRequestHeaders());
            String type = "application/json;charset=utf-8";
            String text;
            synchronized (Store.class) {
                Object out = call(route, q);
                if (out instanceof Html) {
                    type = "text/html;charset=utf-8";
                    text = ((Html) out).text;
                } else {
                    text = GSON.toJson(out);
                }
            }
            send(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Object call(Route route, Req q) throws Exception {
        try {
            Object out = route.handle(q);
            return out instanceof Resp || out instanceof Html ? out : ok(out);
        } catch (NoLogin e) {
            return resp(false, 20003, "登录已失效，请重新登录", null);
        } catch (Fail e) {
            return resp(false, 10001, e.getMessage(), null);
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = data == null || data.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : data.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parse(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // ------------------------------------------------------------------ JSON helpers

    static Resp resp(boolean success, int code, String message, Object object) {
        Resp r = new Resp();
        r.put("success", success);
        r.put("code", code);
        r.put("message", message);
        r.put("object", object);
        return r;
    }

    static Resp ok(Object object) {
        return resp(true, 1, "成功", object);
    }

    /** One page of a list (pageNo, pageSize from the request; without a pageSize the whole list) with currentPage, totalPage and count. */
    static Resp page(Req q, List<?> all) {
        int size = Math.max(1, q.i("pageSize", all.size()));
        int no = Math.max(1, q.i("pageNo", 1));
        int from = (int) Math.min(all.size(), (long) (no - 1) * size);
        int to = (int) Math.min(all.size(), (long) from + size);
        Resp r = ok(new ArrayList<>(all.subList(from, to)));
        r.put("currentPage", no);
        r.put("totalPage", (int) ((all.size() + (long) size - 1) / size));
        r.put("count", all.size());
        return r;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Fail fail(String message) {
        return new Fail(message);
    }

    /** The parameters and headers of one request. */
    static class Req {
        final Map<String, String> p;
        final Headers h;

        Req(Map<String, String> p, Headers h) {
            this.p = p;
            this.h = h;
        }

        /** A parameter, null when absent or empty. */
        String s(String key) {
            String v = p.get(key);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        /** A parameter that must be there, else the request fails with message. */
        String req(String key, String message) {
            String v = s(key);
            if (v == null) throw fail(message);
            return v;
        }

        int i(String key, int def) {
            try {
                return s(key) == null ? def : (int) Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String key, double def) {
            try {
                return s(key) == null ? def : Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String header(String name) {
            return h.getFirst(name);
        }

        /** The logged-in user of the session headers (userId, accessToken), or null. */
        Store.User userOrNull() {
            Integer id = Store.sessions.get(header("accessToken"));
            if (id == null || !String.valueOf(id).equals(header("userId"))) return null;
            return Store.users.get(id);
        }

        Store.User user() {
            Store.User u = userOrNull();
            if (u == null) throw new NoLogin();
            return u;
        }
    }
}
