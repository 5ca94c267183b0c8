/*
 * Stand-in for the game's DH server (login check, orders, phone binding, captcha check, dynamic config,
 * log intake, VIP data, real-name page). Plain, loopback only, port from the caller; every answer is
 * computed from the request. Tests and StartApp run it in-process.
 */
package com.dh.standin;

import com.dh.framework.manager.CacheManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class DHServerStandIn {

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong orders = new AtomicLong(System.currentTimeMillis());
    private final List<String[]> received = new ArrayList<>();           // {path, body}
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>(); // mobile -> code
    private final Map<String, String> phones = new ConcurrentHashMap<>();   // accountid -> bound mobile
    private volatile String config;

    private DHServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        config = "{\"netCheck\":false,\"networkCheck\":\"{\\\"TCP\\\":[\\\"127.0.0.1:" + port() + "\\\"],\\\"HTTP\\\":[\\\""
                + url() + "/config\\\"]}\",\"sparehosts\":\"\"}";
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static DHServerStandIn start(int port) {
        try {
            return new DHServerStandIn(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    private int port() {
        return server.getAddress().getPort();
    }

    /** Points DHUrl's names at this server (memory only). */
    public void pointAppHere() {
        for (String name : new String[]{"loginHost", "security", "logHost", "vip"}) {
            CacheManager.putByNotSaveToSP(name, url());
        }
        CacheManager.putByNotSaveToSP("dynamicConfig", url() + "/config");
        CacheManager.putByNotSaveToSP("realName", url() + "/realname");
    }

    /** Bodies (gunzipped) received on paths starting with pathPrefix, oldest first. */
    public List<String> received(String pathPrefix) {
        List<String> out = new ArrayList<>();
        synchronized (received) {
            for (String[] r : received) {
                if (r[0].startsWith(pathPrefix)) out.add(r[1]);
            }
        }
        return out;
    }

    public void setConfig(String json) {
        config = json;
    }

    /** The last SMS code sent to mobile, as the phone would show it; null when none. */
    public String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            boolean gzip = raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b;
            String body = text(raw, gzip);
            synchronized (received) {
                received.add(new String[]{path, body});
            }
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/log/")) {
                // the log intake takes gzip bodies only
                reply(ex, gzip ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNSUPPORTED_TYPE, "text/plain", gzip ? "ok" : "gzip only");
            } else if (path.equals("/Native/VerifyLogin")) {
                reply(ex, HttpURLConnection.HTTP_OK, JSON, verifyLogin(json(body)).toString());
            } else if (path.equals("/Native/CreateOrder")) {
                reply(ex, HttpURLConnection.HTTP_OK, JSON, createOrder(json(body)).toString());
            } else if (path.equals("/Native/AjaxBindUserPhone.ashx")) {
                reply(ex, HttpURLConnection.HTTP_OK, JSON, bindPhone(params(body)).toString());
            } else if (path.equals("/api/YDun/Validate")) {
                // the captcha stand-in's tokens: "yd-" + captchaId + "-" + a running number
                String token = str(json(body), "validate");
                reply(ex, HttpURLConnection.HTTP_OK, JSON, result(token.matches("yd-.+-\\d+") ? 10000 : 10003,
                        token.isEmpty() ? "no validate" : "validate checked").toString());
            } else if (path.equals("/config")) {
                reply(ex, HttpURLConnection.HTTP_OK, JSON, config);
            } else if (path.equals("/vip/data") || path.equals("/vip/code")) {
                Map<String, String> p = params(body);
                String account = p.getOrDefault("accountId", p.getOrDefault("accountid", ""));
                if (!issued(p.getOrDefault("token", ""), account)) {
                    reply(ex, HttpURLConnection.HTTP_FORBIDDEN, JSON, result(10002, "token invalid").toString());
                } else if (path.equals("/vip/code")) {
                    reply(ex, HttpURLConnection.HTTP_OK, JSON, "{\"code\":\"vc-" + hex(8) + "\"}");
                } else {
                    reply(ex, HttpURLConnection.HTTP_OK, JSON, vipData(account));
                }
            } else if (path.equals("/vip/service")) {
                reply(ex, HttpURLConnection.HTTP_OK, "image/png", serviceCode(query.getOrDefault("accountId", "")));
            } else if (path.equals("/realname")) {
                reply(ex, HttpURLConnection.HTTP_OK, "text/html", REALNAME_PAGE);
            } else {
                reply(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private static final String JSON = "application/json";

    /** A session is the channel's when it is "mi-session-" + uid (the Mi stand-in's rule). */
    private JsonObject verifyLogin(JsonObject req) {
        String uid = str(req, "uid");
        if (uid.isEmpty() || !("mi-session-" + uid).equals(str(req, "session"))) {
            return result(10002, "session invalid");
        }
        JsonObject indulge = new JsonObject();
        indulge.addProperty("bindPhone", phones.containsKey("ac" + uid) ? 1 : 0);
        indulge.addProperty("realName", 1);
        JsonObject userinfo = new JsonObject();
        userinfo.add("indulge", indulge);
        JsonObject datum = new JsonObject();
        datum.addProperty("token", "tk" + uid);
        datum.addProperty("accountid", "ac" + uid);
        datum.addProperty("userinfo", userinfo.toString());
        JsonObject res = result(10000, "success");
        res.add("datum", datum);
        return res;
    }

    /** An order for a token this server issued; the price is the one in the pay info (fen). */
    private JsonObject createOrder(JsonObject req) {
        if (!issued(find(req, "token"), find(req, "accountid"))) return result(10002, "token invalid");
        String price = find(req, "price");
        if (!price.matches("\\d+")) return result(10004, "price invalid");
        JsonObject datum = new JsonObject();
        datum.addProperty("dh_order", "DH" + orders.incrementAndGet());
        datum.addProperty("price", Integer.parseInt(price));
        JsonObject res = result(10000, "success");
        res.add("datum", datum);
        return res;
    }

    /** Every action DHBindingPhone sends, with or without a "<stage>_" prefix. */
    private JsonObject bindPhone(Map<String, String> p) {
        String account = p.getOrDefault("accountid", "");
        if (!issued(p.getOrDefault("token", ""), account)) return result(10002, "token invalid");
        String action = p.getOrDefault("action", "");
        action = action.substring(action.lastIndexOf('_') + 1);
        String bound = phones.get(account);
        String mobile = action.endsWith("month") ? bound : p.getOrDefault("mobile", "");
        JsonObject res;
        switch (action) {
            case "sendcode":
            case "sendcodemonth":
                if (mobile == null || !mobile.matches("1\\d{10}")) return result(11051, "mobile invalid");
                smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
                return result(10000, "code sent");
            case "bind":
            case "bindmonth":
                if (mobile == null || !p.getOrDefault("code", "").equals(smsCodes.get(mobile))) {
                    return result(11050, "code invalid");
                }
                smsCodes.remove(mobile);
                phones.put(account, mobile);
                res = result(10000, "bound");
                res.addProperty("datum", mobile);
                JsonObject now = new JsonObject();
                now.addProperty("token", p.get("token"));
                now.addProperty("accountid", account);
                res.add("datum2", now);
                return res;
            case "querybind":
                if (bound == null) return result(11052, "not bound");
                res = result(10000, "bound");
                res.addProperty("datum", bound);
                return res;
            case "bindphoneopr":
                return bound == null ? result(11052, "not bound") : result(10000, "safe phone set");
            default:
                return result(10001, "unknown action");
        }
    }

    /** Tokens this server issues are "tk" + uid for the account "ac" + uid. */
    private static boolean issued(String token, String account) {
        return token.startsWith("tk") && account.equals("ac" + token.substring(2));
    }

    private String vipData(String account) {
        int experience = Math.floorMod(account.hashCode(), 3000);
        int level = experience / 1000 + 1;
        JsonObject c = JsonParser.parseString("{\"switch\":{\"functions\":[\"account\",\"lotteryDraw\",\"redeem\",\"gift\","
                + "\"customerService\"]},\"exclusive\":0,\"experience\":[{\"label\":1,\"min\":0,\"max\":999},"
                + "{\"label\":2,\"min\":1000,\"max\":1999},{\"label\":3,\"min\":2000,\"max\":2999}],"
                + "\"normalText\":[{\"textId\":\"faq\",\"content\":\"VIP help\"},"
                + "{\"textId\":\"VA01\",\"content\":\"<b>Points</b> expire after a year\"}]}").getAsJsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("accountId", account);
        user.addProperty("svipLevel", level);
        user.addProperty("experience", experience);
        user.addProperty("integral", experience / 10);
        user.addProperty("expireTomorrowIntegral", experience % 10);
        c.add("user", user);
        c.addProperty("jumpUrl", url() + "/vip/page?sign=");
        c.addProperty("serviceUrl", url() + "/vip/service?accountId=" + account);
        c.add("gift", JsonParser.parseString("[{\"key\":\"gift-" + account + "-" + level + "\",\"title\":\"Level "
                + level + " gift\",\"content\":\"For " + account + "\"}]"));
        return c.toString();
    }

    private static final String REALNAME_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Real name</title>"
            + "</head><body><p>Real-name check</p><button id=\"done\" onclick=\"done()\">Submit</button><script>"
            + "function done(){DHDomesticJs.realNameAuthResult(JSON.stringify({realName:1}));}</script></body></html>";

    private static JsonObject result(int code, String info) {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", code);
        o.addProperty("resultInfo", info);
        return o;
    }

    private static JsonObject json(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The first value under key at any depth (nested objects and JSON text values included). */
    private static String find(JsonObject o, String key) {
        if (o.has(key)) return str(o, key);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            JsonObject inner = v.isJsonObject() ? v.getAsJsonObject()
                    : v.isJsonPrimitive() && v.getAsString().startsWith("{") ? json(v.getAsString()) : null;
            String found = inner == null ? "" : find(inner, key);
            if (!found.isEmpty()) return found;
        }
        return "";
    }

    /** A form body or a flat JSON body as a map. */
    private static Map<String, String> params(String body) {
        if (!body.trim().startsWith("{")) return form(body);
        Map<String, String> m = new HashMap<>();
        JsonObject o = json(body);
        for (String k : o.keySet()) m.put(k, str(o, k));
        return m;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String text(byte[] raw, boolean gzip) throws IOException {
        if (gzip) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            }
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    /** The customer service's QR picture for the account: 21x21 black and white cells from its hash. */
    private static byte[] serviceCode(String account) throws IOException {
        BufferedImage img = new BufferedImage(21, 21, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 21 * 21; i++) {
            img.setRGB(i % 21, i / 21, ((account.hashCode() >>> (i % 32)) & 1) == 0 ? 0xFFFFFF : 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
