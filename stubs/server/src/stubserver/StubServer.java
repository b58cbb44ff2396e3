// Stand-in for the app's server: the HTTP API and the push websocket on 127.0.0.1, with its state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Error codes it answers: 1 missing parameter, 2 unknown token or user, 3 wrong PIN or code,
 * 4 unknown SIM code, 5 unknown order, 6 unknown package/bundle/number/caller id or nothing to act
 * on, 23 card declined (not paid), 100 clock skew (with a Date header), 401 bad WSSE, 404 no such path.
 */
public class StubServer {

    private static final Gson GSON = new Gson();
    private static final long DAY = 86400;

    private final HttpServer mHttp;
    private final PushServer mPush;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final JsonObject mCountries = load("countries.json");
    private final JsonObject mCurrencies = load("currencies.json");
    private final JsonObject mCatalog = load("catalog.json");
    private final Map<String, Account> mByToken = new HashMap<>();
    private final Map<String, Account> mByPhone = new HashMap<>();
    private final Map<String, String> mSms = new HashMap<>();
    private final Random mRandom = new SecureRandom();
    private long mNextUserId = 1001;
    private int mNextId = 1;
    private boolean mPaid;

    static class Failure extends RuntimeException {
        final int code;

        Failure(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    private StubServer(int port) throws IOException, InterruptedException {
        mPush = new PushServer(this);
        mPush.startAndWait();
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(mExecutor);
        mHttp.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stubserver HTTP " + server.getUrl());
        System.out.println("stubserver push " + server.getPushUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public String getPushUrl() {
        return "ws://127.0.0.1:" + mPush.getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
        try {
            mPush.stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Text of the last SMS "sent" to that number, null if none. */
    public synchronized String lastSms(String phoneNumber) {
        return mSms.get(digits(phoneNumber));
    }

    public synchronized void setPaid(boolean paid) {
        mPaid = paid;
    }

    public synchronized Account getAccount(String phoneNumber) {
        return mByPhone.get(digits(phoneNumber));
    }

    /**
     * A registered and validated account (token and secret). With withSim it is paired to a new SIM of
     * its country, made known here, so the SIMs of the data stay free for pairing by hand.
     */
    public synchronized Account createAccount(String phoneNumber, boolean withSim) {
        register(phoneNumber);
        Account a = getAccount(phoneNumber);
        a.secret = hex(20);
        if (withSim) {
            a.iccid = String.format("8900%015d", a.id);
            mCatalog.getAsJsonObject("sims").addProperty(a.iccid, a.country);
        }
        return a;
    }

    /** Stores an answer from support and pushes it to the user's socket as a support_answer. */
    public synchronized void addSupportAnswer(String phoneNumber, String text) {
        Account a = getAccount(phoneNumber);
        Account.Message m = addMessage(a, text, true);
        JsonObject old = new JsonObject();
        old.addProperty("id", m.id);
        old.addProperty("time", m.time);
        old.addProperty("answer", 1);
        old.addProperty("flash", 0);
        old.addProperty("body", text);
        JsonObject data = new JsonObject();
        data.addProperty("type", "support_answer");
        data.add("message", old);
        int id = mNextId++;
        JsonObject frame = new JsonObject();
        frame.addProperty("action", "message");
        frame.addProperty("id", id);
        frame.addProperty("data", data.toString());
        mPush.deliver(a, id, frame.toString());
    }

    //--- HTTP ---//

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawQuery();
        if (method.equals("POST")) {
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            raw = in.hasNext() ? in.next() : "";
        }
        int status = 200;
        String body;
        try {
            synchronized (this) {
                body = route(method, ex.getRequestURI().getPath(), parseForm(raw), ex.getRequestHeaders().getFirst("X-WSSE")).toString();
            }
        } catch (Failure f) {
            status = f.code == 401 || f.code == 404 ? f.code : 200;
            body = "{\"error\":" + f.code + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String method, String path, Map<String, String> p, String wsse) {
        String key = method + " " + path;
        if (path.startsWith("/rsim/account/iccid/")) {
            String country = simCountry(path.substring("/rsim/account/iccid/".length()));
            JsonObject o = new JsonObject();
            o.addProperty("valid", country != null);
            o.addProperty("country", country);
            return o;
        }
        switch (key) {
            case "POST /rsim/account/register":
                return register(require(p, "phone_number"));
            case "POST /rsim/account/validate": {
                Account a = byToken(require(p, "token"));
                if (!require(p, "code").equals(a.pin)) throw new Failure(3);
                a.secret = hex(20);
                JsonObject o = new JsonObject();
                o.addProperty("secret", a.secret);
                o.add("status", status(a));
                return o;
            }
            case "POST /rsim/account/pin-call": {
                Account a = byToken(require(p, "token"));
                System.out.println("stubserver CALL to +" + a.phoneNumber + ": your Roamer SIM code is " + a.pin);
                return new JsonObject();
            }
            case "GET /rsim/update/country":
                return mCountries;
            case "GET /update/currency":
                return mCurrencies;
            case "GET /rsim/update/packages":
                return wrap("packages", mCatalog.get("credit_packages"));
            case "GET /rsim/bundle":
                return wrap("bundles", perCountry("bundles", require(p, "country")));
            case "GET /rsim/order/track": {
                JsonElement shipped = mCatalog.getAsJsonObject("orders").get(p.get("order_id"));
                if (shipped == null) throw new Failure(5);
                return wrap("status", shipped);
            }
            case "POST /payment/stripe/charge": {
                Account a = accountById(require(p, "user_id"));
                if (a == null) throw new Failure(2);
                return charge(a, path, p);
            }
        }
        Account a = authorise(wsse);
        switch (key) {
            case "GET /rsim/account":
            case "POST /rsim/account/refresh":
                return status(a);
            case "POST /rsim/account/unlink":
                a.iccid = null;
                return new JsonObject();
            case "POST /account/set-email":
                a.email = require(p, "email");
                return new JsonObject();
            case "POST /rsim/account/country":
                a.country = require(p, "country");
                return new JsonObject();
            case "POST /rsim/account/logout":
                return new JsonObject();
            case "POST /rsim/account/login": {
                String iccid = require(p, "iccid");
                if (simCountry(iccid) == null) throw new Failure(4);
                a.iccid = iccid;
                if (p.get("country") != null && !p.get("country").isEmpty()) a.country = p.get("country");
                return wrap("status", status(a));
            }
            case "POST /caller-id/register": {
                Account.CallerId c = new Account.CallerId();
                c.id = "c" + mNextId++;
                c.number = digits(require(p, "number"));
                c.is_deletable = true;
                c.pin = pin();
                a.pendingCallerIds.add(c);
                sms(c.number, "Roamer code: " + c.pin);
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                return o;
            }
            case "POST /caller-id/validate": {
                Account.CallerId c = callerId(a.pendingCallerIds, require(p, "id"));
                if (!require(p, "code").equals(c.pin)) throw new Failure(3);
                a.pendingCallerIds.remove(c);
                a.callerIds.add(c);
                return status(a);
            }
            case "POST /caller-id/update": {
                String id = require(p, "id");
                if (!id.equals("hidn") && !id.equals("home")) callerId(a.callerIds, id);
                a.activeCallerId = id;
                return status(a);
            }
            case "POST /caller-id/delete": {
                String id = require(p, "id");
                a.callerIds.remove(callerId(a.callerIds, id));
                if (id.equals(a.activeCallerId)) a.activeCallerId = "home";
                return status(a);
            }
            case "GET /rsim/did/packages":
                return wrap("packages", perCountry("did_packages", require(p, "country")));
            case "POST /rsim/did/auto-renew": {
                int id = Integer.parseInt(require(p, "did_id"));
                Account.Did did = null;
                for (Account.Did d : a.dids) if (d.id == id) did = d;
                if (did == null) throw new Failure(6);
                did.auto_renew = Integer.parseInt(require(p, "state"));
                return status(a);
            }
            case "GET /rsim/park/packages":
                return wrap("packages", perCountry("park_packages", require(p, "country")));
            case "POST /rsim/park/request": {
                String country = require(p, "country");
                JsonObject pack = find("park_packages", country, require(p, "package_id"));
                a.park = new Account.Park();
                a.park.status = 1;
                a.park.country = country;
                a.park.proxy = prefix(country) + (300000000 + a.id);
                a.park.package_id = pack.get("id").getAsInt();
                a.park.price = pack.get("price").getAsDouble();
                a.park.duration = pack.get("duration").getAsInt();
                return status(a);
            }
            case "POST /rsim/park/check":
                require(p, "phone_number");
                if (a.park == null || a.park.status != 1) throw new Failure(6);
                if (a.park.package_id == 0) activatePark(a.park);
                return status(a);
            case "POST /rsim/park/delete":
                a.park = null;
                return new JsonObject();
            case "POST /rsim/park/auto-renew":
                if (a.park == null) throw new Failure(6);
                a.park.auto_renew = Integer.parseInt(require(p, "state"));
                return wrap("park", GSON.toJsonTree(a.park));
            case "GET /message": {
                long last = Long.parseLong(p.containsKey("last_id") ? p.get("last_id") : "0");
                JsonArray list = new JsonArray();
                for (Account.Message m : a.messages) if (m.id > last) list.add(GSON.toJsonTree(m));
                return wrap("messages", list);
            }
            case "POST /message": {
                Account.Message m = addMessage(a, require(p, "message"), false);
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("time", m.time);
                return o;
            }
            case "POST /payment/stripe/charge/bundle":
            case "POST /payment/stripe/charge/rsim-did":
            case "POST /payment/stripe/charge/rsim-park":
                return charge(a, path, p);
        }
        throw new Failure(404);
    }

    private JsonObject register(String phoneNumber) {
        String phone = digits(phoneNumber);
        if (phone.length() < 6) throw new Failure(1);
        Account a = mByPhone.get(phone);
        if (a == null) {
            a = new Account();
            a.id = mNextUserId++;
            a.phoneNumber = phone;
            a.country = countryOfNumber(phone);
            mByPhone.put(phone, a);
        } else {
            mByToken.remove(a.token);
        }
        a.token = hex(16);
        a.pin = pin();
        mByToken.put(a.token, a);
        sms(phone, "Roamer SIM code: " + a.pin);
        JsonObject o = new JsonObject();
        o.addProperty("token", a.token);
        o.addProperty("user_id", a.id);
        return o;
    }

    /** Card charges: declined (23) unless setPaid(true); when paid, does what was bought. */
    private JsonObject charge(Account a, String path, Map<String, String> p) {
        if (!mPaid) {
            System.out.println("stubserver card declined (not paid): " + path);
            throw new Failure(23);
        }
        long now = now();
        if (path.endsWith("/charge")) {
            a.balance += Double.parseDouble(require(p, "amount"));
            a.balanceMax = Math.max(a.balanceMax, a.balance);
        } else if (path.endsWith("/bundle")) {
            String id = require(p, "bundle_id"), country = null;
            for (String iso : mCatalog.getAsJsonObject("bundles").keySet()) {
                for (JsonElement e : perCountry("bundles", iso)) {
                    if (e.getAsJsonObject().get("id").getAsString().equals(id)) country = iso;
                }
            }
            JsonObject pack = find("bundles", country, id);
            Account.Bundle b = new Account.Bundle();
            b.id = mNextId++;
            b.bundle_id = pack.get("id").getAsInt();
            b.package_data = b.data_left = pack.get("amount").getAsInt();
            b.duration = pack.get("duration").getAsInt();
            b.price = pack.get("price").getAsDouble();
            b.country = country;
            b.active = true;
            for (Account.Bundle other : a.bundles) b.active &= !other.active;
            b.expires_at = b.active ? now + b.duration * DAY : 0;
            a.bundles.add(b);
        } else if (path.endsWith("/rsim-did")) {
            String country = require(p, "country");
            JsonObject pack = find("did_packages", country, require(p, "package_id"));
            Account.Did d = new Account.Did();
            d.id = mNextId++;
            d.country = country;
            d.number = prefix(country) + (200000000 + d.id);
            d.duration = pack.get("duration").getAsInt();
            d.expires_at = now + d.duration * DAY;
            d.auto_renew = Integer.parseInt(require(p, "auto_renew"));
            a.dids.add(d);
        } else {
            String country = require(p, "country");
            JsonObject pack = find("park_packages", country, require(p, "package_id"));
            if (a.park == null) {
                a.park = new Account.Park();
                a.park.proxy = prefix(country) + (300000000 + a.id);
            }
            a.park.country = country;
            a.park.package_id = pack.get("id").getAsInt();
            a.park.price = pack.get("price").getAsDouble();
            a.park.duration = pack.get("duration").getAsInt();
            a.park.auto_renew = Integer.parseInt(require(p, "auto_renew"));
            activatePark(a.park);
        }
        if (a.customerId == null) a.customerId = "cus_" + hex(8);
        System.out.println("stubserver card charged: " + path);
        JsonObject o = new JsonObject();
        o.addProperty("customer_id", a.customerId);
        return o;
    }

    private JsonObject status(Account a) {
        JsonObject user = new JsonObject();
        user.addProperty("id", a.id);
        user.addProperty("balance", a.balance);
        user.addProperty("balance_max", a.balanceMax);
        user.addProperty("admin", a.admin);
        user.addProperty("email", a.email);
        user.addProperty("iccid", a.iccid);
        user.addProperty("location", a.country);
        user.addProperty("country", a.country);
        user.addProperty("phone_number", a.iccid == null ? null : prefix(simCountry(a.iccid)) + a.iccid.substring(a.iccid.length() - 8));
        user.addProperty("home_number", a.phoneNumber);
        JsonObject country = a.country == null ? null : countryData(a.country);
        user.addProperty("vat", country == null ? 0 : country.get("vat").getAsDouble());

        JsonArray callerIds = new JsonArray();
        callerIds.add(GSON.toJsonTree(newCallerId(a, "hidn", "")));
        callerIds.add(GSON.toJsonTree(newCallerId(a, "home", a.phoneNumber)));
        for (Account.CallerId c : a.callerIds) {
            c.active = c.id.equals(a.activeCallerId);
            callerIds.add(GSON.toJsonTree(c));
        }
        JsonObject config = new JsonObject();
        config.addProperty("push_server_url", getPushUrl());
        config.addProperty("disable_iccid_check", false);
        config.addProperty("support_chat", true);
        JsonObject updates = new JsonObject();
        updates.add("country", mCountries.get("version"));
        updates.add("currency", mCurrencies.get("version"));

        JsonObject s = new JsonObject();
        s.add("user", user);
        s.add("dids", GSON.toJsonTree(a.dids));
        s.add("caller_ids", callerIds);
        if (a.park != null) s.add("park", GSON.toJsonTree(a.park));
        s.add("bundles", GSON.toJsonTree(a.bundles));
        s.add("promo_codes", GSON.toJsonTree(a.promoCodes));
        s.add("app_config", config);
        s.add("updates", updates);
        return s;
    }

    /** Checks X-WSSE against the secret issued to the token's account. */
    private Account authorise(String wsse) {
        if (wsse == null) throw new Failure(401);
        Map<String, String> f = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(wsse);
        while (m.find()) f.put(m.group(1), m.group(2));
        Account a = mByToken.get(f.get("Username"));
        if (a == null || a.secret == null || f.get("Nonce") == null || f.get("Created") == null) throw new Failure(401);
        String nonce = new String(Base64.getDecoder().decode(f.get("Nonce")), StandardCharsets.UTF_8);
        String digest = Base64.getEncoder().encodeToString(sha512(nonce + f.get("Created") + a.secret).getBytes(StandardCharsets.UTF_8));
        if (!digest.equals(f.get("PasswordDigest"))) throw new Failure(401);
        SimpleDateFormat w3c = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        w3c.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (Math.abs(w3c.parse(f.get("Created")).getTime() / 1000 - now()) > 300) throw new Failure(100);
        } catch (java.text.ParseException e) {
            throw new Failure(401);
        }
        return a;
    }

    //--- helpers ---//

    Account accountById(String id) {
        for (Account a : mByPhone.values()) if (String.valueOf(a.id).equals(id)) return a;
        return null;
    }

    private Account byToken(String token) {
        Account a = mByToken.get(token);
        if (a == null) throw new Failure(2);
        return a;
    }

    private Account accountBySim(String iccid) {
        for (Account a : mByPhone.values()) if (iccid.equals(a.iccid)) return a;
        return null;
    }

    private Account.Message addMessage(Account a, String text, boolean incoming) {
        Account.Message m = new Account.Message();
        m.id = mNextId++;
        m.time = now();
        m.message = text;
        m.incoming = incoming;
        a.messages.add(m);
        return m;
    }

    private static Account.CallerId newCallerId(Account a, String id, String number) {
        Account.CallerId c = new Account.CallerId();
        c.id = id;
        c.number = number;
        c.active = id.equals(a.activeCallerId);
        return c;
    }

    private static Account.CallerId callerId(Iterable<Account.CallerId> list, String id) {
        for (Account.CallerId c : list) if (c.id.equals(id)) return c;
        throw new Failure(6);
    }

    private static void activatePark(Account.Park park) {
        park.status = 2;
        park.expires_at = now() + park.duration * DAY;
    }

    private void sms(String phone, String text) {
        mSms.put(phone, text);
        System.out.println("stubserver SMS to +" + phone + ": " + text);
    }

    private JsonArray perCountry(String list, String country) {
        JsonElement e = country == null ? null : mCatalog.getAsJsonObject(list).get(country);
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }

    private JsonObject find(String list, String country, String id) {
        for (JsonElement e : perCountry(list, country)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new Failure(6);
    }

    private JsonObject countryData(String iso) {
        for (JsonElement e : mCountries.getAsJsonArray("countries")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(iso)) return e.getAsJsonObject();
        }
        return null;
    }

    private String prefix(String iso) {
        JsonObject c = countryData(iso);
        return c == null ? "" : c.get("prefix").getAsString();
    }

    private String countryOfNumber(String phone) {
        String best = null;
        int length = 0;
        for (JsonElement e : mCountries.getAsJsonArray("countries")) {
            String prefix = e.getAsJsonObject().get("prefix").getAsString();
            if (phone.startsWith(prefix) && prefix.length() > length) {
                length = prefix.length();
                best = e.getAsJsonObject().get("code").getAsString();
            }
        }
        return best;
    }

    private String simCountry(String iccid) {
        JsonElement e = mCatalog.getAsJsonObject("sims").get(iccid);
        return e == null ? null : e.getAsString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static String require(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Failure(1);
        return v;
    }

    private String pin() {
        return String.format("%04d", mRandom.nextInt(10000));
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", mRandom.nextInt(256)));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static String sha512(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    private static JsonObject load(String file) {
        return JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("/stubserver/" + file), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
