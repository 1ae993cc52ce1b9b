/*
 * Part of the stand-in for the app's own server (see ApiServer): its rate table. Call rates per
 * country calling code (per minute, out and in) and SMS rates per operator description (per
 * message), each row with the version in which it last changed; getCallFee.php hands out the rows
 * newer than the versions the app holds. The starting rows are this stand-in's own, at version 2
 * (the app counts from version 1).
 */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RateTable {
    static final class CallRate {
        final String code;
        final String country;
        final double outPerMin;
        final double inPerMin;
        final int version;

        CallRate(String code, String country, double outPerMin, double inPerMin, int version) {
            this.code = code;
            this.country = country;
            this.outPerMin = outPerMin;
            this.inPerMin = inPerMin;
            this.version = version;
        }
    }

    static final class SmsRate {
        final String iso;
        final String countryCode;
        final String country;
        final String description;
        final double price;
        final double inPrice;
        final int version;

        SmsRate(String iso, String countryCode, String country, String description, double price, double inPrice,
                int version) {
            this.iso = iso;
            this.countryCode = countryCode;
            this.country = country;
            this.description = description;
            this.price = price;
            this.inPrice = inPrice;
            this.version = version;
        }
    }

    private final Map<String, CallRate> callRates = new LinkedHashMap<>();
    private final Map<String, SmsRate> smsRates = new LinkedHashMap<>();
    private int callVersion = 2;
    private int smsVersion = 2;

    RateTable() {
        addCall("1", "United States/Canada", 0.01);
        addCall("44", "United Kingdom", 0.02);
        addCall("49", "Germany", 0.025);
        addCall("33", "France", 0.025);
        addCall("52", "Mexico", 0.03);
        addCall("86", "China", 0.02);
        addCall("91", "India", 0.015);
        addCall("63", "Philippines", 0.12);
        addCall("234", "Nigeria", 0.09);
        addSms("US", "1", "United States", "United States - All", 0.01);
        addSms("CA", "1", "Canada", "Canada - All", 0.01);
        addSms("GB", "44", "United Kingdom", "United Kingdom - All", 0.04);
        addSms("DE", "49", "Germany", "Germany - All", 0.08);
        addSms("FR", "33", "France", "France - All", 0.07);
        addSms("MX", "52", "Mexico", "Mexico - All", 0.03);
        addSms("CN", "86", "China", "China - All", 0.03);
        addSms("IN", "91", "India", "India - All", 0.02);
        addSms("PH", "63", "Philippines", "Philippines - All", 0.05);
        addSms("NG", "234", "Nigeria", "Nigeria - All", 0.06);
    }

    private void addCall(String code, String country, double outPerMin) {
        callRates.put(code, new CallRate(code, country, outPerMin, 0.02, callVersion));
    }

    private void addSms(String iso, String code, String country, String description, double price) {
        smsRates.put(description, new SmsRate(iso, code, country, description, price, 0, smsVersion));
    }

    synchronized void putCallRate(String code, String country, double outPerMin, double inPerMin) {
        callVersion++;
        callRates.put(code, new CallRate(code, country, outPerMin, inPerMin, callVersion));
    }

    synchronized void putSmsRate(String iso, String countryCode, String country, String description, double price,
                                 double inPrice) {
        smsVersion++;
        smsRates.put(description, new SmsRate(iso, countryCode, country, description, price, inPrice, smsVersion));
    }

    /** The row with the longest code that the number's digits start with, or null. */
    synchronized CallRate callRateFor(String number) {
        String digits = Backend.digits(number);
        CallRate best = null;
        for (CallRate rate : callRates.values()) {
            if (!digits.isEmpty() && digits.startsWith(rate.code)
                    && (best == null || rate.code.length() > best.code.length())) {
                best = rate;
            }
        }
        return best;
    }

    /** The cheapest row among those with the longest matching country code, or null. */
    synchronized SmsRate smsRateFor(String number) {
        String digits = Backend.digits(number);
        SmsRate best = null;
        for (SmsRate rate : smsRates.values()) {
            if (digits.isEmpty() || !digits.startsWith(rate.countryCode)) {
                continue;
            }
            if (best == null || rate.countryCode.length() > best.countryCode.length()
                    || (rate.countryCode.length() == best.countryCode.length() && rate.price < best.price)) {
                best = rate;
            }
        }
        return best;
    }

    /** Call rows newer than the version, in the form the app's CallRate reads. */
    synchronized List<Map<String, Object>> callRatesAfter(int version) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (CallRate rate : callRates.values()) {
            if (rate.version > version) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("version", rate.version);
                row.put("countryCode", rate.code);
                row.put("outPerMin", rate.outPerMin);
                row.put("inPerMin", rate.inPerMin);
                rows.add(row);
            }
        }
        // Oldest change first: the app keeps the version of the last row it writes.
        rows.sort(Comparator.comparingInt(row -> (Integer) row.get("version")));
        return rows;
    }

    /** SMS rows newer than the version, in the form the app's MsgRate reads. */
    synchronized List<Map<String, Object>> smsRatesAfter(int version) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SmsRate rate : smsRates.values()) {
            if (rate.version > version) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("version", rate.version);
                row.put("description", rate.description);
                row.put("price", rate.price);
                row.put("insmsper", rate.inPrice);
                rows.add(row);
            }
        }
        // Oldest change first: the app keeps the version of the last row it writes.
        rows.sort(Comparator.comparingInt(row -> (Integer) row.get("version")));
        return rows;
    }
}
