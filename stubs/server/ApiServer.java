/*
 * Stand-in for the app's own server: every https://*.example/*.php endpoint that the app calls
 * through NetHunter, served over plain HTTP on loopback (the JDK's com.sun.net.httpserver). The
 * app reaches it when the system property "callfree.api.host" holds "127.0.0.1:<port>"
 * (ApiHostInterceptor); the request path picks the endpoint. Each request must carry the app's own
 * signature: the Randkey header MD5(Uid + Timestamp + key) and the "md5" field MD5(the values of the
 * endpoint's signed fields in order [+ the account's credential] + fingerprint + key), with the key
 * from the same setting the CipherUtils stand-in reads ("callfree.cipher.key") and the fingerprint
 * given to start(). Replies are the {ret, msg, data} envelope NetHunter reads, ret 200 on success.
 * The work itself (accounts, tokens, credit, SMS, calls, recordings, numbers, purchases, rates) is
 * done by Backend, with all state in memory.
 *
 * Use from a test: set "callfree.cipher.key" before the app starts (the app reads its key once);
 * ApiServer.start(fingerprint) returns the port; set "callfree.api.host" to ApiServer.getHost();
 * ApiServer.stop() ends it and drops the state. The test-only calls below stand for what reaches the
 * server from outside the app (the store's record of a purchase, the VoIP provider's call reports,
 * rate changes, time passing) or let a test read what the server holds.
 */
package server;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApiServer {
    /** The setting that points the app's API hosts at this server (read by ApiHostInterceptor). */
    public static final String HOST_PROPERTY = "callfree.api.host";
    /** The setting that holds the API key (read by the CipherUtils stand-in too). */
    public static final String KEY_PROPERTY = "callfree.cipher.key";

    private static HttpServer httpServer;
    private static Backend backend;

    private ApiServer() {
    }

    /** Starts with an empty fingerprint, which is what an app with no signing certificate sends. */
    public static synchronized int start() {
        return start("");
    }

    /**
     * Starts a fresh server on a free loopback port and returns the port. The fingerprint is the
     * app's certificate fingerprint that requests mix into their hash (CipherUtils.getFingerPrint).
     */
    public static synchronized int start(String appFingerprint) {
        stop();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            Backend state = new Backend();
            String print = appFingerprint == null ? "" : appFingerprint;
            // Each handler holds its own server's state, so it never waits on this class's lock.
            for (Map.Entry<String, Backend.Endpoint> entry : state.endpoints().entrySet()) {
                Backend.Endpoint endpoint = entry.getValue();
                server.createContext(entry.getKey(), exchange -> serve(exchange, endpoint, state, print));
            }
            backend = state;
            httpServer = server;
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the API server", e);
        }
    }

    public static synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
            backend = null;
        }
    }

    public static synchronized int getPort() {
        return running().getAddress().getPort();
    }

    /** "127.0.0.1:port", the value for HOST_PROPERTY. */
    public static synchronized String getHost() {
        return running().getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    // ---- Test-only calls ----

    /**
     * The store's record of a purchase, which the server checks iap.php, restore.php and
     * subscription.php against: only a registered token with its product and order is granted.
     * A subscription runs one month (subscription_callfree_1200) or one year (_4200) from now.
     */
    public static void registerPurchase(String productId, String orderId, String purchaseToken) {
        backend().registerPurchase(productId, orderId, purchaseToken);
    }

    /** The sign-in code last issued to that number by requestCode.php, or null. */
    public static String getIssuedCode(String area, String num) {
        return backend().issuedCode(area, num);
    }

    /** How many requests to that path (as "/iap.php") the server has answered, granted or refused. */
    public static int getAnswered(String path) {
        Backend state = backend();
        synchronized (state) {
            return state.answered.getOrDefault(path, 0);
        }
    }

    /** The account's credit balance; throws when the uid has no account. */
    public static double getCredit(String uid) {
        return backend().credit(uid);
    }

    /** Messages that twSendSms.php accepted, oldest first. */
    public static List<Backend.SentSms> getSentMessages() {
        return backend().sentMessages();
    }

    /**
     * The VoIP provider reports a call of the account: returns its call id. Refused
     * (IllegalStateException) with no account, no rate for the other party, or credit below one
     * minute of it.
     */
    public static String startCall(String uid, String fromNum, String toNum, boolean incoming) {
        return backend().startCall(uid, fromNum, toNum, incoming);
    }

    /**
     * The VoIP provider reports the end of a call: it is billed per started minute at the rate of the
     * other party, at most the credit left. A recording URL, when given, is listed by getRecordList.
     */
    public static void endCall(String callId, int seconds, String recordingUrl) {
        backend().endCall(callId, seconds, recordingUrl);
    }

    /**
     * Moves the server's clock ahead (sign-in codes expire after 10 minutes, daily limits start again
     * the next UTC day, subscriptions end after their month or year).
     */
    public static void advanceClock(long millis) {
        backend().advanceClock(millis);
    }

    /** Sets a call rate row; it gets a new version, so the app's next getCallFee.php fetches it. */
    public static void putCallRate(String code, String country, double outPerMin, double inPerMin) {
        backend().rates().putCallRate(code, country, outPerMin, inPerMin);
    }

    /** Sets an SMS rate row (keyed by description); it gets a new version like putCallRate. */
    public static void putSmsRate(String iso, String countryCode, String country, String description,
                                  double price, double inPrice) {
        backend().rates().putSmsRate(iso, countryCode, country, description, price, inPrice);
    }

    // ---- HTTP ----

    private static HttpServer running() {
        if (httpServer == null) {
            throw new IllegalStateException("the API server is not running");
        }
        return httpServer;
    }

    private static synchronized Backend backend() {
        running();
        return backend;
    }

    private static void serve(HttpExchange exchange, Backend.Endpoint endpoint, Backend state, String fingerprint)
            throws IOException {
        String json;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Backend.ApiError(Backend.ERROR_PARAM, "POST only");
            }
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String uid = exchange.getRequestHeaders().getFirst("Uid");
            uid = uid == null ? "" : uid;
            synchronized (state) {
                checkSignature(exchange, endpoint, form, uid, state, fingerprint);
                json = Backend.ok(endpoint.handler.handle(uid, form));
            }
        } catch (Backend.ApiError e) {
            json = Backend.error(e);
        } catch (RuntimeException e) {
            json = Backend.error(new Backend.ApiError(Backend.ERROR_PARAM, "bad request: " + e));
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
        synchronized (state) {
            state.answered.merge(exchange.getHttpContext().getPath(), 1, Integer::sum);
        }
    }

    /** The same hashes ParamsBuilder builds, recomputed from the request. */
    private static void checkSignature(HttpExchange exchange, Backend.Endpoint endpoint, Map<String, String> form,
                                       String uid, Backend state, String fingerprint) throws Backend.ApiError {
        String key = System.getProperty(KEY_PROPERTY, "");
        String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
        String randkey = exchange.getRequestHeaders().getFirst("Randkey");
        if (timestamp == null || randkey == null || !randkey.equals(md5(uid + timestamp + key))) {
            throw new Backend.ApiError(Backend.ERROR_SIGN, "Signature error");
        }
        StringBuilder signed = new StringBuilder();
        for (String name : endpoint.signedFields) {
            String value = form.get(name);
            if (value != null) {
                signed.append(value);
            }
        }
        if (endpoint.withCredential) {
            signed.append(state.credentialOf(uid));
        }
        signed.append(fingerprint).append(key);
        if (!md5(signed.toString()).equals(form.get("md5"))) {
            throw new Backend.ApiError(Backend.ERROR_SIGN, "Signature error");
        }
        String uidField = form.get("uid");
        if (uidField != null && !uidField.equals(uid)) {
            throw new Backend.ApiError(Backend.ERROR_SIGN, "Uid does not match");
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
