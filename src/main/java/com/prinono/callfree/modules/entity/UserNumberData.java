/*
 * Holds one phone number record together with a result, message and credit. It keeps the number in
 * two separate fields, voice and SMS handler URLs with their methods and fallbacks, status
 * callback settings, identifiers and capability flags. Every member is a plain getter or setter
 * with no checks, conversions or links between fields.
 */
package com.prinono.callfree.modules.entity;

public class UserNumberData {

    /**
     * Boolean flags default to false, so an unset capability reads the same as an explicit false.
     */
    private boolean mms;
    /**
     * phone_number and PhoneNumber are independent fields; setting one leaves the other untouched,
     * so code must read whichever one was filled.
     */
    private String phone_number;
    private boolean voice_caller_id_lookup;
    private String PhoneNumber;
    /**
     * voice_application_sid and sms_application_sid are stored apart from the URL fields, and
     * setting one never clears another.
     */
    private String voice_application_sid;
    private String voice_fallback_url;
    private String voice_method;
    private String voice_url;
    /**
     * result, message and credit are kept as raw strings; callers parse or compare them, and each
     * may be null.
     */
    private String result;
    private String message;
    private String credit;
    private String sid;
    private boolean sms;
    private String account_sid;
    private String sms_application_sid;
    private String voice_fallback_method;
    private String sms_fallback_url;
    private String status_callback;
    private String sms_fallback_method;
    private String sms_method;
    private String sms_url;
    private String status_callback_method;
    private String friendly_name;
    /**
     * api_version and uri are stored verbatim with no format check.
     */
    private String api_version;
    private boolean voice;
    private String uri;

    /**
     * Writes only PhoneNumber; phone_number keeps its earlier value, for example null on a fresh
     * object.
     */
    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }

    public void setAccount_sid(String account_sid) {
        this.account_sid = account_sid;
    }

    public String getAccount_sid() {
        return account_sid;
    }

    public void setFriendly_name(String friendly_name) {
        this.friendly_name = friendly_name;
    }

    public String getFriendly_name() {
        return friendly_name;
    }

    /**
     * Writes only phone_number, the counterpart of setPhoneNumber. On a fresh object,
     * getPhoneNumber still returns null after calling setPhone_number.
     */
    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setVoice_url(String voice_url) {
        this.voice_url = voice_url;
    }

    public String getVoice_url() {
        return voice_url;
    }

    public void setVoice_method(String voice_method) {
        this.voice_method = voice_method;
    }

    public String getVoice_method() {
        return voice_method;
    }

    public void setVoice_fallback_url(String voice_fallback_url) {
        this.voice_fallback_url = voice_fallback_url;
    }

    public String getVoice_fallback_url() {
        return voice_fallback_url;
    }

    public void setVoice_fallback_method(String voice_fallback_method) {
        this.voice_fallback_method = voice_fallback_method;
    }

    public String getVoice_fallback_method() {
        return voice_fallback_method;
    }

    public void setVoice_caller_id_lookup(boolean voice_caller_id_lookup) {
        this.voice_caller_id_lookup = voice_caller_id_lookup;
    }

    /**
     * Returns the primitive flag, so an absent value cannot be told apart from false.
     */
    public boolean getVoice_caller_id_lookup() {
        return voice_caller_id_lookup;
    }

    public void setVoice_application_sid(String voice_application_sid) {
        this.voice_application_sid = voice_application_sid;
    }

    public String getVoice_application_sid() {
        return voice_application_sid;
    }

    public void setSms_url(String sms_url) {
        this.sms_url = sms_url;
    }

    public String getSms_url() {
        return sms_url;
    }

    public void setSms_method(String sms_method) {
        this.sms_method = sms_method;
    }

    public String getSms_method() {
        return sms_method;
    }

    public void setSms_fallback_url(String sms_fallback_url) {
        this.sms_fallback_url = sms_fallback_url;
    }

    public String getSms_fallback_url() {
        return sms_fallback_url;
    }

    public void setSms_fallback_method(String sms_fallback_method) {
        this.sms_fallback_method = sms_fallback_method;
    }

    public String getSms_fallback_method() {
        return sms_fallback_method;
    }

    public void setSms_application_sid(String sms_application_sid) {
        this.sms_application_sid = sms_application_sid;
    }

    public String getSms_application_sid() {
        return sms_application_sid;
    }

    public void setStatus_callback(String status_callback) {
        this.status_callback = status_callback;
    }

    public String getStatus_callback() {
        return status_callback;
    }

    public void setStatus_callback_method(String status_callback_method) {
        this.status_callback_method = status_callback_method;
    }

    public String getStatus_callback_method() {
        return status_callback_method;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    /**
     * voice, sms and mms are separate flags, and nothing here keeps them consistent with the
     * matching URL fields; for example, voice can be true while voice_url is null.
     */
    public boolean getVoice() {
        return voice;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public boolean getSms() {
        return sms;
    }

    public void setMms(boolean mms) {
        this.mms = mms;
    }

    public boolean getMms() {
        return mms;
    }

    /**
     * Credit is text, not a number: a value such as 12.50 must be parsed by the caller, and no
     * format is enforced.
     */
    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }
}
