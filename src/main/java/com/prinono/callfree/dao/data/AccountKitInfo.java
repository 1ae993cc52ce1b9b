/*
 * Holds the signed-in account's identity fields and derives display and request values from them
 * based on the account type. Any type other than "google" or "facebook" counts as a phone login,
 * which picks the number fields over the uid or email. Reading the type can rewrite a "device"
 * account to "phone", so every derived getter that goes through isPhoneLogin may cause that
 * rewrite and a log line.
 */
package com.prinono.callfree.dao.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.PhoneFormatter;

public class AccountKitInfo {
    String Uid;
    String Area;
    String AreaNumber;
    String Number;
    String Type;
    String Email;
    String QuickToken;

    public String getArea() {
        return Area;
    }

    public String getAreaNumber() {
        return AreaNumber;
    }

    public String getDisplayString() {
        // Prepends a plus sign to the combined area number before formatting, so an AreaNumber of
        // 15551234567 is formatted from +15551234567; accounts that are not phone logins show the
        // email instead.
        return isPhoneLogin() ? PhoneFormatter.format("+" + getAreaNumber()) : getEmail();
    }

    public String getEmail() {
        return Email;
    }

    public String getNumParam() {
        return isPhoneLogin() ? getNumber() : getUid();
    }

    public String getNumber() {
        return Number;
    }

    public String getQuickToken(){
        return QuickToken;
    }

    /**
     * Unlike getNumParam, a phone login here yields the area-prefixed number rather than the bare
     * one.
     */
    public String getTotalUid() {
        return isPhoneLogin() ? getAreaNumber() : getUid();
    }

    /**
     * Has a side effect: a "device" type that has both area and number set is rewritten to "phone"
     * and logged without the quick token, so later reads return "phone".
     */
    public String getType() {
        if(TextUtils.equals(Type,"device") &&
                !TextUtils.isEmpty(getArea()) && !TextUtils.isEmpty(getNumber())){
            setType("phone");
            AccountLogger.log(toString());
        }
        return Type;
    }

    public String getUid() {
        return Uid;
    }

    public boolean isPhoneLogin() {
        // Compares against the value getType returns, which may first rewrite "device" to "phone";
        // a null type counts as a phone login because it matches neither string.
        return !TextUtils.equals(getType(), "google") && !TextUtils.equals(getType(),"facebook");
    }

    public boolean isUnlimitedUser(){
        // Returns false only when area or number is empty and a quick token is present; a complete
        // area and number pair, or a missing token, gives true.
        if(TextUtils.isEmpty(getArea()) || TextUtils.isEmpty(getNumber())) {
            if(!TextUtils.isEmpty(getQuickToken())){
                return false;
            } else  return true;
        }
        return true;
    }

    public void setArea(String area) {
        Area = area;
    }

    public void setAreaNumber(String areaNumber) {
        AreaNumber = areaNumber;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public void setQuickToken(String QucikToken){
        this.QuickToken = QucikToken;
    }

    public void setType(String type) {
        Type = type;
    }

    public void setUid(String uid) {
        Uid = uid;
    }

    @Override
    public String toString() {
        return "AccountKitInfo{" +
                "Uid='" + Uid + '\'' +
                ", Area='" + Area + '\'' +
                ", AreaNumber='" + AreaNumber + '\'' +
                ", Number='" + Number + '\'' +
                ", Type='" + Type + '\'' +
                ", Email='" + Email + '\'' +
                '}';
    }
}
