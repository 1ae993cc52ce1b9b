/*
 * Holds one user's account details, such as identifiers, phone number, credentials, timestamps and
 * voice, SMS and MMS flags, behind plain getters and setters. String fields start as empty strings
 * rather than null, so toString and compareTo work without null checks unless a setter stores
 * null. compareTo tests field-by-field equality and returns 1 or 0.
 */
package com.prinono.callfree.modules.entity;

@SuppressWarnings({"unused", "WeakerAccess", "SpellCheckingInspection"})
public class TFUserInfo implements Comparable<TFUserInfo> {
    private String sid = "";
    // Read through getFreeNumber; no setter in this class writes it.
    private String gift_twmdn = "";
    private String phone_number = "";
    private String friendly_name = "";
    private String endpoint_id = "";
    private String username = "";
    private String password = "";
    private String date_created = "";
    private String date_updated = "";
    private String date_expired = "";
    private String verify_num = "";
    private boolean voice;
    private boolean sms;
    private boolean mms;
    // Read through is_Subscribed and written through setSubscribed; it is left out of both
    // toString and compareTo.
    private boolean is_subscribed = false;

    public String getDate_created() {
        return date_created;
    }

    public String getDate_expired() {
        return date_expired;
    }

    public String getDate_updated() {
        return date_updated;
    }

    public String getEndpoint_id() {
        return endpoint_id;
    }

    public String getFreeNumber() {
        return gift_twmdn;
    }

    public String getFriendly_name() {
        return friendly_name;
    }

    public boolean getMms() {
        return mms;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getSid() {
        return sid;
    }

    public boolean getSms() {
        return sms;
    }

    public String getUsername() {
        return username;
    }

    public String getVerify_num() {
        return verify_num;
    }

    public boolean getVoice() {
        return voice;
    }

    public boolean is_Subscribed() {
        return is_subscribed;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public void setDate_expired(String date_expired) {
        this.date_expired = date_expired;
    }

    public void setDate_updated(String date_updated) {
        this.date_updated = date_updated;
    }

    public void setEndpoint_id(String endpoint_id) {
        this.endpoint_id = endpoint_id;
    }

    public void setFriendly_name(String friendly_name) {
        this.friendly_name = friendly_name;
    }

    public void setMms(boolean mms) {
        this.mms = mms;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public void setSubscribed(boolean subscribed) {
        this.is_subscribed = subscribed;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVerify_num(String verify_num) {
        this.verify_num = verify_num;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    @Override
    public String toString() {
        // Includes every field except gift_twmdn, date_expired and is_subscribed, with password
        // included as stored.
        return "TFUserInfo{" +
                "sid='" + sid + '\'' +
                ", phone_number='" + phone_number + '\'' +
                ", friendly_name='" + friendly_name + '\'' +
                ", endpoint_id='" + endpoint_id + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", date_created='" + date_created + '\'' +
                ", date_updated='" + date_updated + '\'' +
                ", verify_num='" + verify_num + '\'' +
                ", voice=" + voice +
                ", sms=" + sms +
                ", mms=" + mms +
                '}';
    }

    @Override
    public int compareTo(TFUserInfo anotherUser) {
        // Returns 1 only when the other user is non-null and every compared field matches. The
        // compared fields are every string except gift_twmdn, plus the voice, sms and mms flags;
        // is_subscribed is ignored. Any difference, or a null argument, gives 0.
        try {
            if (anotherUser != null && anotherUser.getSid().equals(sid) &&
                    anotherUser.getPhone_number().equals(phone_number) &&
                    anotherUser.getFriendly_name().equals(friendly_name) &&
                    anotherUser.getEndpoint_id().equals(endpoint_id) &&
                    anotherUser.getUsername().equals(username) &&
                    anotherUser.getPassword().equals(password) &&
                    anotherUser.getDate_created().equals(date_created) &&
                    anotherUser.getDate_updated().equals(date_updated) &&
                    anotherUser.getDate_expired().equals(date_expired) &&
                    anotherUser.getVerify_num().equals(verify_num) &&
                    anotherUser.getVoice() == voice &&
                    anotherUser.getSms() == sms &&
                    anotherUser.getMms() == mms) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
