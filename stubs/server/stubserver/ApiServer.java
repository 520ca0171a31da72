// API server stand-in: answers the app's API calls on this machine (the real backend cannot be
// had). Requests and answers are AES-CTR with the key of stubs/native/whitebox_key.h and the
// request's nonce; accounts live in memory, lines and products come from stubs/server/data.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer {
    static final String SIGN_SECRET = "SIGN_SECRET_PLACEHOLDER";
    static final int KICKED = 6666;
    private static volatile ApiServer last;

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final SecretKeySpec key;
    private final HttpServer http;
    private final String base;
    private final List<ServerSocket> nodeSockets = new ArrayList<>();
    private final Map<Integer, Integer> nodePorts = new HashMap<>();
    private final Map<Integer, Integer> nodeTurn = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> replacedTokens = new HashSet<>();
    private final Map<String, Device> devices = new HashMap<>();

    static final class Account {
        String username, password, token, uuid, code, recommCode, vipType = "";
        long endTime, vipEndTime;
    }

    static final class Device {
        String code, recommCode = "";
        long firstSeen;
    }

    private ApiServer(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"))).getAsJsonObject();
        key = new SecretKeySpec(readKey(Path.of("stubs/native/whitebox_key.h")), "AES");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (JsonElement group : data.getAsJsonArray("lines")) {
            for (JsonElement line : group.getAsJsonObject().getAsJsonArray("linelist")) {
                for (JsonElement n : line.getAsJsonObject().getAsJsonArray("nodes")) {
                    ServerSocket socket = new ServerSocket(0, 50, loopback);
                    nodePorts.put(n.getAsJsonObject().get("id").getAsInt(), socket.getLocalPort());
                    if (n.getAsJsonObject().get("open").getAsBoolean()) {
                        nodeSockets.add(socket);
                        Thread t = new Thread(() -> acceptLoop(socket), "node-" + socket.getLocalPort());
                        t.setDaemon(true);
                        t.start();
                    } else {
                        socket.close();
                    }
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/api/", this::api);
        http.createContext("/healthcheck/howareyou.txt", ex -> reply(ex, 200, "text/plain", "OK"));
        http.createContext("/pay", this::pay);
        http.createContext("/page/", this::page);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        last = server;
        return server;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 23518);
        System.out.println("API server stand-in listening on " + server.base);
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
        for (ServerSocket s : nodeSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public String baseUrl() {
        return base;
    }

    /** Test-only: records a paid order for the last started server (no HTTP route leads here). */
    public static void markPaid(String username, int productId) {
        last.paid(username, productId);
    }

    private synchronized void paid(String username, int productId) {
        Account a = accounts.get(username);
        JsonObject product = product(String.valueOf(productId));
        if (a == null || product == null) throw new IllegalArgumentException("no such account or product");
        int days = product.get("useDay").getAsInt();
        a.vipEndTime = Math.max(now(), a.vipEndTime) + days * 86400L;
        a.vipType = days >= 360 ? "year" : days >= 90 ? "quarter" : days >= 30 ? "month" : "week";
    }

    static byte[] readKey(Path file) throws IOException {
        Matcher m = Pattern.compile("#define\\s+WHITEBOX_KEY\\s+\"([^\"]{16})\"").matcher(Files.readString(file));
        if (!m.find()) throw new IOException("no 16-character WHITEBOX_KEY in " + file);
        return m.group(1).getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] crypt(String nonce, byte[] in) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(nonce.getBytes(StandardCharsets.US_ASCII)));
            return c.doFinal(in);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each open node port accepts every connection and closes it at once, so it answers a
     * reachability probe but carries no traffic, unlike a V2Ray VMess server, which relays the
     * client's traffic over the connection.
     */
    private static void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                socket.accept().close();
            } catch (IOException ignored) {
            }
        }
    }

    private void api(HttpExchange ex) throws IOException {
        String nonce = ex.getRequestHeaders().getFirst("nvalue");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod()) || nonce == null || nonce.length() != 16) {
            reply(ex, 400, "text/plain", "bad request");
            return;
        }
        JsonObject answer;
        try {
            JsonObject params = JsonParser.parseString(new String(crypt(nonce, body), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                answer = answer(ex.getRequestURI().getPath().substring("/api/".length()), params);
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", "bad request");
            return;
        }
        if (answer == null) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] out = crypt(nonce, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonObject answer(String path, JsonObject p) {
        if (!signed(p)) return status(403, "Bad signature");
        String token = str(p, "token");
        boolean accountCall = path.equals("user/login") || path.equals("user/signup");
        if (replacedTokens.contains(token) && !accountCall && !path.equals("system/conf")) {
            return status(KICKED, "Your account has signed in on another device");
        }
        Account user = accounts.get(tokens.get(token));
        Device device = device(str(p, "uuid"), str(p, "recomm_code"));
        switch (path) {
            case "system/conf": return ok(conf(p, user, device));
            case "line/list": return ok(lines(user));
            case "line/node": return node(user, str(p, "line_id"));
            case "member/detail": return user == null ? status(401, "Please log in") : ok(member(user));
            case "product/list": return ok(products());
            case "user/login": return login(p);
            case "user/signup": return signup(p, device);
            case "user/password": return changePassword(p);
            case "user/delete": return delete(p);
            case "share/info": return device == null ? status(400, "uuid required") : ok(share(device));
            default: return null;
        }
    }

    private static boolean signed(JsonObject p) {
        if (!p.has("sign")) return false;
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            if (!e.getKey().equals("sign")) sorted.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
        StringJoiner joined = new StringJoiner("&");
        sorted.forEach((k, v) -> joined.add(k + "=" + v));
        return md5(joined + SIGN_SECRET).equals(p.get("sign").getAsString());
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Device device(String uuid, String recommCode) {
        if (uuid.isBlank()) return null;
        Device d = devices.get(uuid);
        if (d == null) {
            d = new Device();
            d.code = newCode();
            d.firstSeen = now();
            devices.put(uuid, d);
        }
        if (d.recommCode.isEmpty() && !recommCode.isBlank() && !recommCode.equals(d.code)) d.recommCode = recommCode;
        return d;
    }

    private String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(chars.charAt((int) (Math.random() * chars.length())));
            if (devices.values().stream().noneMatch(d -> d.code.contentEquals(code))) return code.toString();
        }
    }

    private JsonObject conf(JsonObject p, Account user, Device device) {
        JsonObject r = new JsonObject();
        long requestTime = str(p, "request_time").isEmpty() ? System.currentTimeMillis() : Long.parseLong(str(p, "request_time"));
        JsonObject connect = new JsonObject();
        connect.addProperty("enable", Math.abs(System.currentTimeMillis() - requestTime) > 86_400_000L ? 0 : 1);
        r.add("connect", connect);
        if (user == null && device != null) {
            String uuid = str(p, "uuid");
            user = accounts.values().stream().filter(a -> uuid.equals(a.uuid)).findFirst().orElse(null);
        }
        if (user != null) {
            r.addProperty("token", user.token);
            r.add("userInfo", userInfo(user));
        }
        JsonElement upgrade = data.get("upgrade");
        if (upgrade != null && upgrade.isJsonObject() && !upgrade.getAsJsonObject().get("version").getAsString().equals(str(p, "version"))) {
            JsonObject u = new JsonObject();
            u.add("model", upgrade.getAsJsonObject().get("model"));
            u.add("tips", upgrade.getAsJsonObject().get("tips"));
            r.add("upgrade", u);
        }
        if (device != null) {
            long referrals = devices.values().stream().filter(d -> d.recommCode.equals(device.code)).count();
            JsonObject code = new JsonObject();
            code.addProperty("endTime", device.firstSeen + data.get("installReward").getAsLong());
            code.add("installReward", data.get("installReward"));
            code.addProperty("code", device.code);
            code.addProperty("recommCode", device.recommCode);
            code.add("proxyDisplay", data.get("proxyDisplay"));
            code.addProperty("recommNum", referrals);
            code.addProperty("recommInterval", referrals * data.get("referralReward").getAsLong());
            r.add("codeInfo", code);
        }
        r.add("onlineDomain", domains());
        r.add("healthcheckDomain", domains());
        JsonArray menus = new JsonArray();
        for (JsonElement m : data.getAsJsonArray("menuList")) {
            JsonObject menu = new JsonObject();
            menu.add("icon", m.getAsJsonObject().get("icon"));
            menu.addProperty("url", base + "page/" + m.getAsJsonObject().get("page").getAsString());
            menus.add(menu);
        }
        r.add("menuList", menus);
        r.add("notice", data.get("notice"));
        return r;
    }

    private JsonArray domains() {
        JsonObject domain = new JsonObject();
        domain.addProperty("domain", base);
        JsonArray list = new JsonArray();
        list.add(domain);
        return list;
    }

    private static boolean isVip(Account a) {
        return a != null && a.vipEndTime > now();
    }

    private JsonObject userInfo(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("username", a.username);
        u.addProperty("code", a.code);
        u.addProperty("vipType", a.vipType);
        u.addProperty("level", isVip(a) ? 2 : 1);
        u.addProperty("endTime", isVip(a) ? a.vipEndTime : a.endTime);
        return u;
    }

    private JsonObject member(Account a) {
        JsonObject r = new JsonObject();
        r.add("userInfo", userInfo(a));
        return r;
    }

    private JsonObject lines(Account user) {
        JsonArray groups = new JsonArray();
        for (JsonElement g : data.getAsJsonArray("lines")) {
            JsonArray list = new JsonArray();
            for (JsonElement l : g.getAsJsonObject().getAsJsonArray("linelist")) {
                JsonObject line = l.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("id", line.get("id"));
                item.add("name", line.get("name"));
                item.addProperty("enable", !line.get("vip").getAsBoolean() || isVip(user) ? 1 : 0);
                list.add(item);
            }
            JsonObject group = new JsonObject();
            group.add("country", g.getAsJsonObject().get("country"));
            group.add("linelist", list);
            groups.add(group);
        }
        JsonObject r = new JsonObject();
        r.add("vip", groups);
        return r;
    }

    private JsonObject node(Account user, String lineId) {
        for (JsonElement g : data.getAsJsonArray("lines")) {
            for (JsonElement l : g.getAsJsonObject().getAsJsonArray("linelist")) {
                JsonObject line = l.getAsJsonObject();
                if (!line.get("id").getAsString().equals(lineId)) continue;
                if (line.get("vip").getAsBoolean() && !isVip(user)) return status(402, "This line is for VIP members");
                JsonArray nodes = line.getAsJsonArray("nodes");
                int turn = nodeTurn.merge(line.get("id").getAsInt(), 1, Integer::sum) - 1;
                int nodeId = nodes.get(turn % nodes.size()).getAsJsonObject().get("id").getAsInt();
                JsonObject r = new JsonObject();
                r.addProperty("nodeid", nodeId);
                r.addProperty("nodedata", v2rayConfig(nodeId));
                return ok(r);
            }
        }
        return status(404, "No such line");
    }

    private String v2rayConfig(int nodeId) {
        JsonObject user = new JsonObject();
        user.addProperty("id", UUID.nameUUIDFromBytes(("node-" + nodeId).getBytes(StandardCharsets.UTF_8)).toString());
        user.addProperty("alterId", 0);
        JsonArray users = new JsonArray();
        users.add(user);
        JsonObject server = new JsonObject();
        server.addProperty("address", "127.0.0.1");
        server.addProperty("port", nodePorts.get(nodeId));
        server.add("users", users);
        JsonArray vnext = new JsonArray();
        vnext.add(server);
        JsonObject settings = new JsonObject();
        settings.add("vnext", vnext);
        JsonObject outbound = new JsonObject();
        outbound.addProperty("tag", "proxy");
        outbound.addProperty("protocol", "vmess");
        outbound.add("settings", settings);
        JsonArray outbounds = new JsonArray();
        outbounds.add(outbound);
        JsonObject config = new JsonObject();
        config.add("outbounds", outbounds);
        return gson.toJson(config);
    }

    private JsonObject product(String id) {
        for (JsonElement e : data.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject products() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("payUrl", base + "pay?product_id=" + item.get("id").getAsString());
            list.add(item);
        }
        JsonObject r = new JsonObject();
        r.add("vip", list);
        return r;
    }

    private void issueToken(Account a, String uuid) {
        if (a.token != null) {
            tokens.remove(a.token);
            replacedTokens.add(a.token);
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.uuid = uuid;
        tokens.put(a.token, a.username);
    }

    private JsonObject loginResult(Account a, Long registerReward) {
        JsonObject userInfo = userInfo(a);
        if (registerReward != null) userInfo.addProperty("registerReward", registerReward);
        JsonObject code = new JsonObject();
        code.addProperty("code", a.code);
        code.addProperty("recommCode", a.recommCode);
        JsonObject r = new JsonObject();
        r.addProperty("token", a.token);
        r.add("userInfo", userInfo);
        r.add("codeInfo", code);
        return ok(r);
    }

    private JsonObject login(JsonObject p) {
        Account a = accounts.get(str(p, "username"));
        if (a == null || !a.password.equals(str(p, "password"))) return status(401, "Wrong username or password");
        issueToken(a, str(p, "uuid"));
        return loginResult(a, null);
    }

    private JsonObject signup(JsonObject p, Device device) {
        String username = str(p, "username");
        if (username.isBlank() || str(p, "password").isEmpty()) return status(400, "Username and password are required");
        if (accounts.containsKey(username)) return status(409, "This username is already taken");
        Account a = new Account();
        a.username = username;
        a.password = str(p, "password");
        a.code = device != null ? device.code : newCode();
        a.recommCode = str(p, "recomm_code");
        long reward = data.get("registerReward").getAsLong();
        a.endTime = now() + reward;
        accounts.put(username, a);
        issueToken(a, str(p, "uuid"));
        return loginResult(a, reward);
    }

    private Account checkPassword(JsonObject p) {
        Account a = accounts.get(str(p, "username"));
        return a != null && a.password.equals(str(p, "password")) ? a : null;
    }

    private JsonObject changePassword(JsonObject p) {
        Account a = checkPassword(p);
        if (a == null) return status(401, "Wrong username or password");
        if (str(p, "newpassword").isEmpty()) return status(400, "The new password is empty");
        a.password = str(p, "newpassword");
        return status(200, "Password changed");
    }

    private JsonObject delete(JsonObject p) {
        Account a = checkPassword(p);
        if (a == null) return status(401, "Wrong username or password");
        accounts.remove(a.username);
        tokens.remove(a.token);
        return status(200, "Account deleted");
    }

    private JsonObject share(Device device) {
        JsonObject share = new JsonObject();
        String url = base + "page/share?code=" + device.code;
        share.addProperty("url", url);
        share.addProperty("content", data.getAsJsonObject("share").get("content").getAsString() + " " + device.code + " " + url);
        share.add("rule", data.getAsJsonObject("share").get("rule"));
        JsonObject code = new JsonObject();
        code.addProperty("code", device.code);
        JsonObject r = new JsonObject();
        r.add("share", share);
        r.add("code_info", code);
        return r;
    }

    private void pay(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String html;
        synchronized (this) {
            JsonObject product = product(q.getOrDefault("product_id", ""));
            if (product == null) {
                reply(ex, 404, "text/plain", "no such product");
                return;
            }
            Account user = accounts.get(tokens.get(q.getOrDefault("token", "")));
            html = "<html><body><h3>" + escape(product.get("tips").getAsString()) + "</h3><p>"
                    + escape(product.get("currency").getAsString()) + product.get("price").getAsString() + "</p><p>"
                    + (user == null ? "Please log in first." : "Account: " + escape(user.username))
                    + "</p><p>Status: unpaid</p></body></html>";
        }
        reply(ex, 200, "text/html; charset=utf-8", html);
    }

    private void page(HttpExchange ex) throws IOException {
        JsonElement html = data.getAsJsonObject("pages").get(ex.getRequestURI().getPath().substring("/page/".length()));
        if (html == null) reply(ex, 404, "text/plain", "not found");
        else reply(ex, 200, "text/html; charset=utf-8", html.getAsString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String str(JsonObject p, String name) {
        JsonElement e = p.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject ok(JsonObject result) {
        JsonObject r = status(200, "success");
        r.add("result", result);
        return r;
    }

    private static JsonObject status(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        return r;
    }
}
