/*
 * Part of the stand-in for the app's own server (see ApiServer): the endpoints and their state, in
 * memory. Accounts by uid (device login creates one with no credit), tokens and credentials, the
 * credit balance (ads, the lucky wheel and credit purchases add to it; SMS and calls take from it),
 * SMS sending priced from the server's own RateTable, call reports and recordings, the free-number
 * pool and subscriptions, credit purchases and their records, and sign-in by SMS code (a plain
 * stand-in: a random code per number, logged, daily limit and expiry). Purchases are granted only
 * for tokens that a test registered as the store's record (ApiServer.registerPurchase).
 *
 * Error codes: those the app handles (10212 limit, 10103 wrong code, 10104 expired code, 10209
 * subscription on another account, 20203 subscription without a number, and the messages
 * "Subscription expired" / "Bind failed" that PickNumberActivity reads) and this stand-in's own
 * for the rest (ERROR_* below); every code other than 200 reaches the app's onError.
 */
package server;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Logger;

public final class Backend {
    static final int OK = 200;
    static final int ERROR_SIGN = 10001;
    static final int ERROR_PARAM = 10002;
    static final int ERROR_NO_ACCOUNT = 10201;
    static final int ERROR_LIMIT = 10212;
    static final int ERROR_WRONG_CODE = 10103;
    static final int ERROR_EXPIRED_CODE = 10104;
    static final int ERROR_OTHER_ACCOUNT = 10209;
    static final int ERROR_PICK_NUMBER = 20203;
    static final int ERROR_NO_CREDIT = 10301;
    static final int ERROR_NO_RATE = 10302;
    static final int ERROR_PURCHASE = 10401;
    static final int ERROR_SUB_EXPIRED = 10402;
    static final int ERROR_BIND = 10403;
    static final int ERROR_NO_CALL = 10404;
    static final int ERROR_REDEEMED = 10405;

    /** Codes one number may be sent per day, as the app's own default limit. */
    static final int CODE_DAILY_LIMIT = 3;
    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final int AD_REWARD_DAILY_LIMIT = 20;
    static final int LUCK_DRAW_DAILY_LIMIT = 10;
    static final int NUMBERS_PER_SEARCH = 10;

    private static final String PRODUCT_CREDIT = "iap_callfree_1000";
    private static final String PRODUCT_MONTHLY = "subscription_callfree_1200";
    private static final String PRODUCT_YEARLY = "subscription_callfree_4200";
    /** Credit (in dollars) that a credit purchase adds, and what it costs in hundredths. */
    private static final double PRODUCT_CREDIT_AMOUNT = 10.0;
    private static final int PRODUCT_CREDIT_PRICE = 1000;

    private static final Logger LOG = Logger.getLogger(ApiServer.class.getName());
    private static final Gson GSON = new Gson();

    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Handler {
        Object handle(String uid, Map<String, String> form) throws ApiError;
    }

    static final class Endpoint {
        final String[] signedFields;
        final boolean withCredential;
        final Handler handler;

        Endpoint(boolean withCredential, Handler handler, String... signedFields) {
            this.signedFields = signedFields;
            this.withCredential = withCredential;
            this.handler = handler;
        }
    }

    /** A message that twSendSms.php accepted. */
    public static final class SentSms {
        public final String uid;
        public final String from;
        public final String to;
        public final String body;
        public final double cost;

        SentSms(String uid, String from, String to, String body, double cost) {
            this.uid = uid;
            this.from = from;
            this.to = to;
            this.body = body;
            this.cost = cost;
        }
    }

    private static final class Account {
        final String uid;
        final String inviteCode;
        String area = "";
        String pushToken = "";
        boolean isNewUser = true;
        double credit;
        String token = "";
        String credential = "";
        String bindAreaNumber = "";
        String subNumber;
        String subExpired;
        String day = "";
        int adRewardsToday;
        double adCreditToday;
        int luckDrawsToday;
        double luckCreditToday;
        final List<Map<String, Object>> recharges = new ArrayList<>();
        final List<Map<String, Object>> recordings = new ArrayList<>();

        Account(String uid, String inviteCode) {
            this.uid = uid;
            this.inviteCode = inviteCode;
        }
    }

    private static final class Purchase {
        final String productId;
        final String orderId;
        final long purchaseTime;
        String uid;
        String number;
        boolean redeemed;

        Purchase(String productId, String orderId, long purchaseTime) {
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
        }
    }

    private static final class Call {
        final String id = UUID.randomUUID().toString();
        final String uid;
        final String from;
        final String to;
        final boolean incoming;
        final long startTime;
        int seconds = -1;
        double cost;

        Call(String uid, String from, String to, boolean incoming, long startTime) {
            this.uid = uid;
            this.from = from;
            this.to = to;
            this.incoming = incoming;
            this.startTime = startTime;
        }

        String party() {
            return incoming ? from : to;
        }
    }

    private static final class IssuedCode {
        final String code;
        final long issuedAt;

        IssuedCode(String code, long issuedAt) {
            this.code = code;
            this.issuedAt = issuedAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String applicationKey = UUID.randomUUID().toString();
    private final RateTable rates = new RateTable();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<SentSms> sent = new ArrayList<>();
    /** Requests answered, granted or refused, by path; guarded by this object, as the handlers are. */
    final Map<String, Integer> answered = new HashMap<>();
    private final Map<String, IssuedCode> codes = new HashMap<>();
    private final Map<String, Integer> codesSentToday = new HashMap<>();
    /** Numbers offered by a search, to the uid they were offered to; a taken number leaves. */
    private final Map<String, String> offeredNumbers = new HashMap<>();
    private final Map<String, String> takenNumbers = new HashMap<>();
    /** How far a test has moved the server's clock ahead of the real time. */
    private long clockOffset;

    Map<String, Endpoint> endpoints() {
        Map<String, Endpoint> map = new LinkedHashMap<>();
        map.put("/deviceLoginAcct.php", new Endpoint(false, this::deviceLogin, "area", "token", "uid"));
        map.put("/getToken.php", new Endpoint(false, this::getToken, "area", "uid"));
        map.put("/bindNumberNew.php", new Endpoint(false, this::bindNumber, "area", "uid", "number"));
        map.put("/getCreditRecord.php", new Endpoint(false, this::creditRecords, "area", "uid"));
        map.put("/requestCode.php", new Endpoint(false, this::requestCode, "area", "num"));
        map.put("/verifyCode.php", new Endpoint(false, this::verifyCode, "area", "num", "code"));
        map.put("/interstitial.php", new Endpoint(true, this::adReward,
                "area", "uid", "time", "sku", "dollar", "packagename"));
        map.put("/video.php", new Endpoint(true, this::adReward,
                "area", "uid", "time", "sku", "dollar", "packagename"));
        map.put("/luckDraw.php", new Endpoint(true, this::luckDraw, "area", "uid", "time", "dollar", "timezone"));
        map.put("/getLastCall.php", new Endpoint(false, this::lastCall, "area", "uid", "fromNum", "toNum", "flag"));
        map.put("/getRecordList.php", new Endpoint(false, this::recordList, "area", "uid"));
        map.put("/deleteRecord.php", new Endpoint(false, this::deleteRecords, "area", "uid"));
        map.put("/iap.php", new Endpoint(false, this::creditPurchase,
                "area", "uid", "order", "package", "num", "product", "token"));
        map.put("/restore.php", new Endpoint(false, this::restore,
                "area", "uid", "order", "package", "num", "product", "token"));
        map.put("/twSearchNum.php", new Endpoint(false, this::searchNumbers, "area_code", "country", "beta",
                "excludealladdressrequired", "excludeforeignaddressrequired", "excludelocaladdressrequired",
                "mmsenabled", "smsenabled", "voiceenabled"));
        map.put("/subscription.php", new Endpoint(false, this::subscribe,
                "uid", "order", "package", "num", "product", "token"));
        map.put("/twSendSms.php", new Endpoint(true, this::sendSms, "from", "to", "body"));
        map.put("/getCallFee.php", new Endpoint(false, this::callFee, "call_version", "new_msg_version"));
        return map;
    }

    static String ok(Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("ret", OK);
        envelope.put("msg", "success");
        envelope.put("data", data);
        return GSON.toJson(envelope);
    }

    static String error(ApiError e) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("ret", e.code);
        envelope.put("msg", e.getMessage());
        return GSON.toJson(envelope);
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    RateTable rates() {
        return rates;
    }

    /** The credential the account's signed requests mix in: the last one getToken.php issued. */
    synchronized String credentialOf(String uid) {
        Account account = accounts.get(uid);
        return account == null ? "" : account.credential;
    }

    // ---- Accounts and tokens ----

    private Object deviceLogin(String uid, Map<String, String> form) throws ApiError {
        require(form, "area", "token");
        if (uid.isEmpty()) {
            throw new ApiError(ERROR_PARAM, "Missing uid");
        }
        Account account = accounts.get(uid);
        if (account == null) {
            account = new Account(uid, randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6));
            accounts.put(uid, account);
        } else {
            account.isNewUser = false;
        }
        account.area = form.get("area");
        account.pushToken = form.get("token");
        return userData(account);
    }

    private Object getToken(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        account.token = randomCode("0123456789abcdef", 32);
        account.credential = randomCode("0123456789abcdef", 32);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", account.token);
        data.put("credential", account.credential);
        data.put("provider", "sinch");
        data.put("application_key", applicationKey);
        return data;
    }

    private Object bindNumber(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        String number = digits(require(form, "number"));
        if (number.isEmpty()) {
            throw new ApiError(ERROR_PARAM, "Bad number");
        }
        account.bindAreaNumber = number;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", uid);
        data.put("bindAreaNumber", number);
        return data;
    }

    private Map<String, Object> userData(Account account) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("UID", account.uid);
        data.put("credit", account.credit);
        data.put("isNewUser", account.isNewUser);
        data.put("checkInEnable", true);
        data.put("consistentTimes", 0);
        data.put("inviteCode", account.inviteCode);
        data.put("bindAreaNumber", account.bindAreaNumber);
        data.put("region", account.area);
        if (account.subNumber != null) {
            Map<String, Object> subscriber = new LinkedHashMap<>();
            subscriber.put("number", account.subNumber);
            subscriber.put("expired", account.subExpired);
            data.put("subscriberItem", subscriber);
        }
        return data;
    }

    // ---- Sign-in by SMS code ----

    private Object requestCode(String uid, Map<String, String> form) throws ApiError {
        String number = digits(require(form, "area")) + "-" + digits(require(form, "num"));
        long now = now();
        String dayKey = day(now) + ":" + number;
        int sentToday = codesSentToday.getOrDefault(dayKey, 0);
        if (sentToday >= CODE_DAILY_LIMIT) {
            throw new ApiError(ERROR_LIMIT, "Too many codes for this number today");
        }
        String code = randomCode("0123456789", 6);
        codes.put(number, new IssuedCode(code, now));
        codesSentToday.put(dayKey, sentToday + 1);
        // The code only goes to the log and no SMS is sent to the number, unlike real sign-in by
        // SMS code, so a test reads it back through ApiServer.getIssuedCode.
        LOG.info("sign-in code for +" + number + ": " + code);
        return new LinkedHashMap<>();
    }

    private Object verifyCode(String uid, Map<String, String> form) throws ApiError {
        String number = digits(require(form, "area")) + "-" + digits(require(form, "num"));
        IssuedCode issued = codes.get(number);
        if (issued == null || !issued.code.equals(form.get("code"))) {
            throw new ApiError(ERROR_WRONG_CODE, "Wrong code");
        }
        if (now() - issued.issuedAt > CODE_TTL_MS) {
            codes.remove(number);
            throw new ApiError(ERROR_EXPIRED_CODE, "Code expired");
        }
        codes.remove(number);
        return new LinkedHashMap<>();
    }

    synchronized String issuedCode(String area, String num) {
        IssuedCode issued = codes.get(digits(area) + "-" + digits(num));
        return issued == null ? null : issued.code;
    }

    // ---- Credit earned ----

    private Object adReward(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        require(form, "sku");
        double dollar = amount(form, "dollar");
        rollDay(account);
        if (account.adRewardsToday >= AD_REWARD_DAILY_LIMIT) {
            throw new ApiError(ERROR_LIMIT, "Credit add limit exceeded");
        }
        account.adRewardsToday++;
        account.adCreditToday = round(account.adCreditToday + dollar);
        account.credit = round(account.credit + dollar);
        return creditData(account.credit, account.adCreditToday);
    }

    private Object luckDraw(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        double dollar = amount(form, "dollar");
        rollDay(account);
        if (account.luckDrawsToday >= LUCK_DRAW_DAILY_LIMIT) {
            throw new ApiError(ERROR_LIMIT, "Lucky draw limit exceeded");
        }
        account.luckDrawsToday++;
        account.luckCreditToday = round(account.luckCreditToday + dollar);
        account.credit = round(account.credit + dollar);
        return creditData(account.credit, account.luckCreditToday);
    }

    private static Map<String, Object> creditData(double credit, double today) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("credit", credit);
        data.put("todayCredit", String.valueOf(today));
        return data;
    }

    private void rollDay(Account account) {
        String today = day(now());
        if (!today.equals(account.day)) {
            account.day = today;
            account.adRewardsToday = 0;
            account.adCreditToday = 0;
            account.luckDrawsToday = 0;
            account.luckCreditToday = 0;
        }
    }

    synchronized double credit(String uid) {
        Account account = accounts.get(uid);
        if (account == null) {
            throw new IllegalStateException("no account for uid " + uid);
        }
        return account.credit;
    }

    // ---- SMS ----

    private Object sendSms(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        String from = require(form, "from");
        String to = require(form, "to");
        String body = require(form, "body");
        if (!from.equals(uid) && !(account.subNumber != null && digits(from).equals(account.subNumber))) {
            throw new ApiError(ERROR_PARAM, "Sender is not this account");
        }
        if (digits(to).isEmpty() || body.isEmpty()) {
            throw new ApiError(ERROR_PARAM, "Missing recipient or body");
        }
        RateTable.SmsRate rate = rates.smsRateFor(to);
        if (rate == null) {
            throw new ApiError(ERROR_NO_RATE, "No rate for this destination");
        }
        if (account.credit < rate.price) {
            throw new ApiError(ERROR_NO_CREDIT, "Insufficient credit");
        }
        account.credit = round(account.credit - rate.price);
        sent.add(new SentSms(uid, from, to, body, rate.price));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("credit", account.credit);
        return data;
    }

    synchronized List<SentSms> sentMessages() {
        return new ArrayList<>(sent);
    }

    // ---- Calls and recordings ----

    synchronized String startCall(String uid, String fromNum, String toNum, boolean incoming) {
        Account account = accounts.get(uid);
        if (account == null) {
            throw new IllegalStateException("no account for uid " + uid);
        }
        Call call = new Call(uid, digits(fromNum), digits(toNum), incoming, now());
        RateTable.CallRate rate = rates.callRateFor(call.party());
        if (rate == null) {
            throw new IllegalStateException("no call rate for " + call.party());
        }
        if (account.credit < (incoming ? rate.inPerMin : rate.outPerMin)) {
            throw new IllegalStateException("insufficient credit");
        }
        calls.add(call);
        return call.id;
    }

    synchronized void endCall(String callId, int seconds, String recordingUrl) {
        for (Call call : calls) {
            if (call.id.equals(callId) && call.seconds < 0) {
                Account account = accounts.get(call.uid);
                RateTable.CallRate rate = rates.callRateFor(call.party());
                long minutes = (Math.max(seconds, 0) + 59) / 60;
                double cost = round(minutes * (call.incoming ? rate.inPerMin : rate.outPerMin));
                call.cost = Math.min(cost, account.credit);
                call.seconds = Math.max(seconds, 0);
                account.credit = round(account.credit - call.cost);
                if (recordingUrl != null) {
                    Map<String, Object> record = new LinkedHashMap<>();
                    record.put("CallUUID", call.id);
                    record.put("RecordingDuration", call.seconds);
                    record.put("RecordingUrl", recordingUrl);
                    record.put("ToNum", call.to);
                    record.put("StartTime", call.startTime / 1000);
                    account.recordings.add(record);
                }
                return;
            }
        }
        throw new IllegalStateException("no call in progress with id " + callId);
    }

    private Object lastCall(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        String flag = require(form, "flag");
        boolean incoming = "incoming".equals(flag);
        String party = digits(incoming ? form.get("fromNum") : form.get("toNum"));
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            if (call.uid.equals(uid) && call.incoming == incoming && call.party().equals(party)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("callStatus", call.seconds < 0 ? "ringing" : "completed");
                data.put("cost", call.seconds < 0 ? 0d : call.cost);
                data.put("credit", account.credit);
                data.put("duration", Math.max(call.seconds, 0));
                return data;
            }
        }
        throw new ApiError(ERROR_NO_CALL, "No such call");
    }

    private Object recordList(String uid, Map<String, String> form) throws ApiError {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("records", new ArrayList<>(account(uid).recordings));
        return data;
    }

    private Object deleteRecords(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        String[] ids = GSON.fromJson(require(form, "uuid_list"), String[].class);
        if (ids == null) {
            throw new ApiError(ERROR_PARAM, "Missing uuid_list");
        }
        List<String> idList = List.of(ids);
        account.recordings.removeIf(record -> idList.contains((String) record.get("CallUUID")));
        return new LinkedHashMap<>();
    }

    // ---- Purchases, numbers and subscriptions ----

    synchronized void registerPurchase(String productId, String orderId, String purchaseToken) {
        purchases.put(purchaseToken, new Purchase(productId, orderId, now()));
    }

    /** The registered purchase that the request names (token, product and order must all match). */
    private Purchase purchase(Map<String, String> form, boolean subscription) throws ApiError {
        Purchase purchase = purchases.get(form.get("token"));
        if (purchase == null || !purchase.productId.equals(form.get("product"))
                || !purchase.orderId.equals(form.get("order"))
                || subscription != (purchase.productId.equals(PRODUCT_MONTHLY) || purchase.productId.equals(PRODUCT_YEARLY))) {
            throw new ApiError(ERROR_PURCHASE, "Purchase not verified");
        }
        return purchase;
    }

    private Object creditPurchase(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        Purchase purchase = purchase(form, false);
        if (!purchase.productId.equals(PRODUCT_CREDIT)) {
            throw new ApiError(ERROR_PURCHASE, "Purchase not verified");
        }
        if (purchase.redeemed) {
            throw new ApiError(ERROR_REDEEMED, "Purchase already redeemed");
        }
        purchase.redeemed = true;
        purchase.uid = uid;
        account.credit = round(account.credit + PRODUCT_CREDIT_AMOUNT);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("date_created", format(now(), "yyyy-MM-dd HH:mm:ss"));
        record.put("credit", String.valueOf(PRODUCT_CREDIT_AMOUNT));
        record.put("coins", String.valueOf(PRODUCT_CREDIT_PRICE));
        account.recharges.add(0, record);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("credit", account.credit);
        return data;
    }

    private Object creditRecords(String uid, Map<String, String> form) throws ApiError {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("records", new ArrayList<>(account(uid).recharges));
        return data;
    }

    /** A subscription that the store knows, still running and not bound to another account. */
    private Purchase liveSubscription(String uid, Map<String, String> form) throws ApiError {
        Purchase purchase = purchase(form, true);
        if (now() > expiry(purchase)) {
            throw new ApiError(ERROR_SUB_EXPIRED, "Subscription expired");
        }
        if (purchase.uid != null && !purchase.uid.equals(uid)) {
            throw new ApiError(ERROR_OTHER_ACCOUNT, "Subscription is bound to another device");
        }
        return purchase;
    }

    private Object restore(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        Purchase purchase = liveSubscription(uid, form);
        if (purchase.number == null) {
            throw new ApiError(ERROR_PICK_NUMBER, "Pick a number for this subscription");
        }
        account.subNumber = purchase.number;
        account.subExpired = format(expiry(purchase), "yyyy-MM-dd");
        return userData(account);
    }

    private Object subscribe(String uid, Map<String, String> form) throws ApiError {
        Account account = account(uid);
        Purchase purchase = liveSubscription(uid, form);
        String number = digits(require(form, "num"));
        if (purchase.number != null && !purchase.number.equals(number)) {
            throw new ApiError(ERROR_PARAM, "This subscription already has a number");
        }
        if (purchase.number == null) {
            if (!uid.equals(offeredNumbers.get(number)) || takenNumbers.containsKey(number)) {
                throw new ApiError(ERROR_BIND, "Bind failed: number not available");
            }
            offeredNumbers.remove(number);
            takenNumbers.put(number, uid);
            purchase.uid = uid;
            purchase.number = number;
        }
        account.subNumber = number;
        account.subExpired = format(expiry(purchase), "yyyy-MM-dd");
        return userData(account);
    }

    private static long expiry(Purchase purchase) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTimeInMillis(purchase.purchaseTime);
        calendar.add(purchase.productId.equals(PRODUCT_YEARLY) ? Calendar.YEAR : Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /** Free US/Canada numbers for a valid area code ([2-9]XX, not X11), written 1 + 10 digits. */
    private Object searchNumbers(String uid, Map<String, String> form) throws ApiError {
        String areaCode = require(form, "area_code");
        String country = form.getOrDefault("country", "US");
        if (!areaCode.matches("[2-9][0-9][0-9]") || areaCode.endsWith("11")
                || !(country.equals("US") || country.equals("CA"))) {
            throw new ApiError(ERROR_PARAM, "No numbers for this area code");
        }
        List<String> numbers = new ArrayList<>();
        while (numbers.size() < NUMBERS_PER_SEARCH) {
            String number = "1" + areaCode + (2 + random.nextInt(8)) + randomCode("0123456789", 6);
            if (!takenNumbers.containsKey(number) && !numbers.contains(number)) {
                numbers.add(number);
                offeredNumbers.put(number, uid);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("numbers", numbers);
        return data;
    }

    // ---- Rates ----

    private Object callFee(String uid, Map<String, String> form) throws ApiError {
        int callVersion;
        int smsVersion;
        try {
            callVersion = Integer.parseInt(require(form, "call_version"));
            smsVersion = Integer.parseInt(require(form, "new_msg_version"));
        } catch (NumberFormatException e) {
            throw new ApiError(ERROR_PARAM, "Bad version");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("callRateList", rates.callRatesAfter(callVersion));
        data.put("smsRateList", rates.smsRatesAfter(smsVersion));
        return data;
    }

    // ---- Helpers ----

    synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private Account account(String uid) throws ApiError {
        Account account = accounts.get(uid);
        if (account == null) {
            throw new ApiError(ERROR_NO_ACCOUNT, "No account, log in first");
        }
        return account;
    }

    private static String require(Map<String, String> form, String... names) throws ApiError {
        String value = null;
        for (String name : names) {
            value = form.get(name);
            if (value == null) {
                throw new ApiError(ERROR_PARAM, "Missing " + name);
            }
        }
        return value;
    }

    private static double amount(Map<String, String> form, String name) throws ApiError {
        try {
            double value = Double.parseDouble(require(form, name));
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
                throw new NumberFormatException(name);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new ApiError(ERROR_PARAM, "Bad " + name);
        }
    }

    private static double round(double value) {
        return Math.round(value * 1_000_000d) / 1_000_000d;
    }

    private String randomCode(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static String day(long millis) {
        return format(millis, "yyyyMMdd");
    }

    /** Dates in UTC from a time of the server's clock. */
    private static String format(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
