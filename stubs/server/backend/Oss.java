/*
 * Stand-in backend (see Server): the upload target of the app's OSS client (com.aliyun.dpa:oss-android-sdk),
 * standing in for Aliyun OSS, which cannot be had here. getAppSTSCredential hands out temporary credentials;
 * the client PUTs objects to an IP endpoint as //key with the bucket named in its Host header (bucket.<endpoint>,
 * the app's ipWithHeader) and the security token of those credentials; they are kept in memory and served back
 * by GET on /bucket/key, so the app's images load from here.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import backend.Server.Route;

import static backend.Server.map;

final class Oss {
    /** Object bytes and content types by "bucket/key". */
    static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private static final Map<String, String> types = new ConcurrentHashMap<>();
    /** Security token -> expiration (epoch seconds). */
    private static final Map<String, Long> tokens = new HashMap<>();

    static void register(Map<String, Route> r) {
        r.put("getAppSTSCredential", q -> {
            q.user();
            String token = Store.random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 64);
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            tokens.put(token, expiration);
            return map("accessKeyId", "STS." + Store.random("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 20),
                    "accessKeySecret", Store.random("abcdefghijklmnopqrstuvwxyz0123456789", 30),
                    "securityToken", token, "expiration", expiration);
        });
    }

    static void reset() {
        objects.clear();
        types.clear();
        tokens.clear();
    }

    static void put(String bucket, String key, byte[] data, String type) {
        objects.put(bucket + "/" + key, data);
        types.put(bucket + "/" + key, type == null ? "application/octet-stream" : type);
    }

    /** The address where an uploaded key is served, found in whichever bucket holds it. */
    static String url(String key) {
        for (String k : objects.keySet())
            if (k.endsWith("/" + key) && k.indexOf('/') == k.length() - key.length() - 1) return Server.base() + "/" + k;
        return key;
    }

    /** PutObject on //key (bucket in the Host header) or /bucket/key, and GetObject on /bucket/key. */
    static void serve(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        String raw = ex.getRequestURI().toString();
        if (raw.startsWith("//")) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            name = host.substring(0, Math.max(0, host.indexOf('.'))) + "/" + URLDecoder.decode(raw.substring(2).split("\\?")[0], "UTF-8");
        }
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        if ("PUT".equals(method) && name.indexOf('/') > 0) {
            Long expiration;
            synchronized (Store.class) {
                expiration = tokens.get(ex.getRequestHeaders().getFirst("x-oss-security-token"));
            }
            if (expiration == null || expiration < System.currentTimeMillis() / 1000) {
                error(ex, 403, "InvalidAccessKeyId", "The security token you provided is invalid.", requestId);
                return;
            }
            put(name.substring(0, name.indexOf('/')), name.substring(name.indexOf('/') + 1), body,
                    ex.getRequestHeaders().getFirst("Content-Type"));
            ex.getResponseHeaders().set("ETag", "\"" + Store.md5(body).toUpperCase() + "\"");
            Server.send(ex, 200, null, null);
        } else if (("GET".equals(method) || "HEAD".equals(method)) && objects.containsKey(name)) {
            ex.getResponseHeaders().set("ETag", "\"" + Store.md5(objects.get(name)).toUpperCase() + "\"");
            Server.send(ex, 200, types.get(name), objects.get(name));
        } else {
            error(ex, 404, "NoSuchKey", "The specified key does not exist.", requestId);
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message, String requestId) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        Server.send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
