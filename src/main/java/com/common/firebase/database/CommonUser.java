/*
 * Keeps a process-wide view of the signed-in account. getCurrentUser lazily builds one instance
 * and makes sure two statically cached records from AccountLogger, a TFUserInfo and an
 * AccountKitInfo, are loaded. Getters backed by those records reload a record when it is null,
 * copy a field into an instance member, and return the last copied value if the record is still
 * missing. Credit, check-in, invite and avatar values live in the app's SharedPreferences; they
 * are read fresh by each getter and written with commit. clearCommonUser drops the instance and
 * both records, while resetCommonUser reloads the records in place.
 */
package com.common.firebase.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import base.time.format.TimeFormatter;

import com.google.gson.Gson;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.entity.TFUserInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CommonUser {
    public static final String TAG = "CommonUser";
    public static final boolean DBG = false;

    /**
     * Last successfully parsed balance; getDollars returns it when the stored string is not a
     * number.
     */
    private double mDollars = 0.0;
    private String mFreeNumber = null;
    private String mTFPhoneNumber = null;
    private String mTFCallNum = null;
    private String mTFVerifyNum = null;
    private String mTFDateExpired = null;
    private boolean mIsSubscribed = false;

    private String mRegUsername = null;
    private String mRegPasswd = null;
    private String mRegAreaCode = null;
    private String mRegPhoneNum = null;

    private String mUid = null;

    private Uri mUserPhotoUri = null;

    private String mLoginTime = null;

    /**
     * These check-in and invite members are overwritten by their getters from SharedPreferences on
     * every call and are not used otherwise.
     */
    private String mCheckTimes = "";
    private String mCheckCredit = "";
    private String mCurrentCredit = "";
    private boolean mCheckEnable = false;
    private String mInviteQquantity = "";

    private int mSustainedCount = 0;

    private String mInviteCredit = "";

    private String mInviteCode = "";

    private String mNumParam = "";

    private String mDisplayString = "";

    private String mQuickToken = "";

    private String mLoginType = "";

    /**
     * Set once in the constructor from AppPreferences and used by every preference getter and
     * setter.
     */
    private SharedPreferences mSharedPreferences = null;

    /**
     * Static, so the records outlive the singleton and are shared by any instance; null means not
     * loaded yet or no saved record.
     */
    private static TFUserInfo mUserInfo = null;
    private static AccountKitInfo mAccountKitInfo = null;

    /**
     * Turned into the default string "0" when a stored balance is missing.
     */
    public static final long UNKONW_VALUE = 0;

    /**
     * Volatile so the double-checked creation in getCurrentUser publishes a fully constructed
     * instance.
     */
    private static volatile CommonUser sCurrentUser = null;

    /**
     * The next getCurrentUser builds a new instance whose constructor reloads both records; an
     * instance obtained earlier sees null records until one of its getters reloads them.
     */
    public static void clearCommonUser() {
        mUserInfo = null;
        mAccountKitInfo = null;
        sCurrentUser = null;
    }

    public static CommonUser getCurrentUser() {
        if (sCurrentUser == null) {
            synchronized (CommonUser.class) {
                if (sCurrentUser == null) {
                    sCurrentUser = new CommonUser();
                }
            }
        }
        // Refills any static record that is still null, e.g. after sign-in finished since the
        // instance was built, at one AccountLogger call per missing record.
        if (mUserInfo == null ) {
            mUserInfo = AccountLogger.getUserInfo();
        }
        if (mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }
        return sCurrentUser;
    }

    /**
     * Private, so instances come only from getCurrentUser; the constructor also loads both
     * records.
     */
    private CommonUser() {
        mSharedPreferences = AppPreferences.getInstance().getPreferences();
        mUserInfo = AccountLogger.getUserInfo();
        mAccountKitInfo = AccountLogger.getAccountKitInfo();
    }

    /**
     * Formats the current time with TimeFormatter; the overload below formats a given millisecond
     * timestamp.
     */
    public static String getTimestampStr() {
        return TimeFormatter.format(System.currentTimeMillis());
    }

    public static String getTimestampStr(long timestamp) {
        return TimeFormatter.format(timestamp);
    }


    /**
     * Expects a JSON array of TFUserInfo, the shape written by refreshTFNumberAndExpired and
     * updateVerifyNum, and returns its first element. Null or empty input, an empty array, or any
     * Gson failure gives null; a failure also prints its stack trace.
     */
    private TFUserInfo parseInfo(final String infoGoogPlayStr) {
        TFUserInfo userInfo = null;
        try {
            if( !TextUtils.isEmpty(infoGoogPlayStr)) {
                Type typeInfoGoogPlayList = new UserListTypeToken(this).getType();
                Gson gson = new Gson();
                List<TFUserInfo> tfUserInfo = gson.fromJson(infoGoogPlayStr, typeInfoGoogPlayList);

                if ( (tfUserInfo != null) && (tfUserInfo.size() > 0) ) {
                    userInfo = tfUserInfo.get(0);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return userInfo;
    }


    /**
     * Picks the caller number from the number type. "buy" uses the purchased number, else the free
     * number, and can return null when both are missing. "verify" uses the verify number, and any
     * other non-empty type gives "anonymous". With no type, it tries the purchased number, then
     * the verify number, then "anonymous". The choice is also kept in mTFCallNum.
     */
    public String getCallNum(Context context) {
        String numberType = AppUtils.getCallNumberType(context);

        if( !TextUtils.isEmpty(numberType)  ) {
            if( TextUtils.equals(numberType,"buy")) {
                mTFCallNum = getTFPhoneNum();

                if( TextUtils.isEmpty(mTFCallNum) ) {
                    mTFCallNum = getFreeNumber();
                }


            } else if( TextUtils.equals(numberType,"verify") ) {
                mTFCallNum = getTFVerifyNum();
            } else {
                mTFCallNum = "anonymous";
            }

        } else {
            if ( !TextUtils.isEmpty(getTFPhoneNum())) {
                mTFCallNum = getTFPhoneNum();
            } else if (!TextUtils.isEmpty(getTFVerifyNum())) {
                mTFCallNum = getTFVerifyNum();

            } else {
                mTFCallNum = "anonymous";
            }
        }

        return mTFCallNum;
    }



    public String getCheckCredit() {
        mCheckCredit =  mSharedPreferences.getString("pref_textfun_check_credit","");
        return mCheckCredit;
    }


    public boolean getCheckEnable() {
        // Defaults to true when the preference was never written.
        mCheckEnable =  mSharedPreferences.getBoolean("pref_textfun_check_enable",true);
        return mCheckEnable;
    }

    public String getCheckTimes() {
        mCheckTimes =  mSharedPreferences.getString("pref_textfun_check_time","");
        return mCheckTimes;
    }

    public String getDisplayString() {
        if ( mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }
        if ( mAccountKitInfo != null) {
            mDisplayString = mAccountKitInfo.getDisplayString();
        }
        return mDisplayString;
    }

    public double getDollars() {
        // Stored as a string, "0" when absent. "1.25" gives 1.25, while "abc" keeps the previously
        // parsed value, which is 0.0 on a fresh instance.
        String pref = mSharedPreferences.getString("textfun_account_credit", String.valueOf(UNKONW_VALUE));
        try {
            mDollars = Double.valueOf(pref);
        } catch (NumberFormatException e) {
            /* Intentionally blank */
        }

        return mDollars;
    }

    public String getFreeNumber() {
        if( mUserInfo == null) {
            mUserInfo = AccountLogger.getUserInfo();
        }

        if ( mUserInfo != null) {
            mFreeNumber = mUserInfo.getFreeNumber();
        }

        return mFreeNumber;
    }


    public String getInviteCode() {
        mInviteCode = mSharedPreferences.getString("tf_account_invite_fri_code","");
        return mInviteCode;
    }


    public String getInviteCredit() {
        mInviteCredit = mSharedPreferences.getString("tf_account_friends_credits","");
        return mInviteCredit;
    }

    public String getInviteTotal() {
        mInviteQquantity = mSharedPreferences.getString("tf_account_friends_total","");
        return mInviteQquantity;
    }

    public String getLoginType() {
        if ( mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }

        if ( mAccountKitInfo != null) {
            mLoginType = mAccountKitInfo.getType();
        }
        return mLoginType;
    }

    public double getLuckEarnToday() {
        double luckEarnToday = 0;
        String dollars = mSharedPreferences.getString("pref_textfun_account_lucky_earn_today", String.valueOf(UNKONW_VALUE));
        try {
            // Unlike getDollars, an unparsable value gives 0 rather than an earlier value.
            luckEarnToday = Double.valueOf(dollars);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return luckEarnToday;
    }


    public String getNumParam() {
        if ( mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }

        if ( mAccountKitInfo != null) {
            mNumParam = mAccountKitInfo.getNumParam();
        }

        // An empty or missing num param falls back to getQuickToken, which may itself be empty.
        return TextUtils.isEmpty(mNumParam) ? getQuickToken() : mNumParam;
    }


    /**
     * When an AccountKitInfo is loaded, its token overwrites any value given to setQuickToken, so
     * a hand-set token is returned only while no record is loaded.
     */
    public String getQuickToken() {
        if ( mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }

        if ( mAccountKitInfo != null) {
            mQuickToken = mAccountKitInfo.getQuickToken();
        }
        return mQuickToken;
    }



    public String getRegArea() {
        if ( mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }

        if ( mAccountKitInfo != null) {
            mRegAreaCode = mAccountKitInfo.getArea();

        }
        return mRegAreaCode;
    }



    /**
     * SIP credentials come from the TFUserInfo record; if it cannot be loaded, the last read
     * value, initially null, is returned.
     */
    public String getSipPasswd() {
        if( mUserInfo == null) {
            mUserInfo = AccountLogger.getUserInfo();
        }

        if ( mUserInfo!= null) {
            mRegPasswd = mUserInfo.getPassword();

        }
        return mRegPasswd;
    }

    public String getSipUsername() {
        if( mUserInfo == null) {
            mUserInfo = AccountLogger.getUserInfo();
        }

        if ( mUserInfo!= null) {
            mRegUsername = mUserInfo.getUsername();
        }
        return mRegUsername;
    }

    public int getSustainedCount() {
        mSustainedCount =  mSharedPreferences.getInt("pref_textfun_check_sustained_time",0);
        return mSustainedCount;
    }

    public String getTFDateExpired() {
        if( mUserInfo == null) {
            mUserInfo = AccountLogger.getUserInfo();
        }

        if ( mUserInfo!= null) {
            mTFDateExpired = mUserInfo.getDate_expired();

        }
        return mTFDateExpired;
    }


    public String getTFPhoneNum() {
        if( mUserInfo == null) {
            mUserInfo = AccountLogger.getUserInfo();
        }

        if ( mUserInfo!= null) {
            mTFPhoneNumber = mUserInfo.getPhone_number();
        }
        return mTFPhoneNumber;
    }


    public boolean getTFSubscribed() {
        if( mUserInfo == null) {
            mUserInfo = AccountLogger.getUserInfo();
        }

        if ( mUserInfo!= null) {
            mIsSubscribed= mUserInfo.is_Subscribed();
        }
        return mIsSubscribed;
    }


    /**
     * The source record depends on getLoginType, so changing the login type switches where the
     * verify number comes from; a missing source record leaves the previous value.
     */
    public String getTFVerifyNum() {
        // Google and Facebook logins use the stored verify number, other logins the login area number
        if ( TextUtils.equals(getLoginType(), "google") || TextUtils.equals(getLoginType(), "facebook")) {
            if( mUserInfo == null) {
                mUserInfo = AccountLogger.getUserInfo();
            }

            if ( mUserInfo!= null) {
                mTFVerifyNum = mUserInfo.getVerify_num();
            }
        } else {
            if ( mAccountKitInfo == null) {
                mAccountKitInfo = AccountLogger.getAccountKitInfo();
            }

            if ( mAccountKitInfo != null) {
                mTFVerifyNum = mAccountKitInfo.getAreaNumber();
            }
        }


        return mTFVerifyNum;
    }

    public String getUid() {
        if ( mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }

        if ( mAccountKitInfo != null) {
            mUid = mAccountKitInfo.getTotalUid();

        }

        // Falls back to the quick token when the total uid is empty, in the same way as
        // getNumParam.
        return TextUtils.isEmpty(mUid) ? getQuickToken() : mUid;
    }

    /**
     * Parses once and caches. A missing preference parses "" into an empty, non-null Uri that is
     * cached too, so later changes are seen only through setUserPhotoUri.
     */
    public Uri getUserPhotoUri() {
        if (mUserPhotoUri == null) {
            String avatarUriStr = mSharedPreferences.getString("textfun_account_avartar", "");
            mUserPhotoUri = Uri.parse(avatarUriStr);
        }
        return mUserPhotoUri;
    }

    /**
     * Checks the static records without reloading them, so it can report false until a getter or
     * getCurrentUser has loaded both.
     */
    public boolean isEnable() {
        return (mUserInfo != null) && (mAccountKitInfo != null);
    }


    /**
     * Only tests whether AccountKitInfo is loaded, with no reload attempt.
     */
    public boolean isLogin() {
        return mAccountKitInfo != null;
    }


    /**
     * With no AccountKitInfo even after a reload attempt, the user counts as unlimited.
     */
    public boolean isUnlimitedUser() {
        if( mAccountKitInfo == null) {
            mAccountKitInfo = AccountLogger.getAccountKitInfo();
        }
        if ( mAccountKitInfo != null) {
            return mAccountKitInfo.isUnlimitedUser();
        } else {
            return true;
        }
    }


    /**
     * Edits the saved TFUserInfo, wraps it in a one-element list to match the array shape
     * parseInfo reads, and passes it through setUserInfo. Nothing happens when no record is saved.
     */
    public void refreshTFNumberAndExpired(String phoneNumber, String expireTime) {
        TFUserInfo userInfoTmp = AccountLogger.getUserInfo();
        if ( userInfoTmp != null) {
            userInfoTmp.setPhone_number(phoneNumber);
            userInfoTmp.setDate_expired(expireTime);

            List<TFUserInfo> userInfoList = new ArrayList<>();
            userInfoList.add( userInfoTmp);

            String infoStr = new Gson().toJson(userInfoList);
            setUserInfo(infoStr);
        }
    }



    /**
     * Replaces both cached records with fresh AccountLogger reads, even when they are already
     * loaded.
     */
    public void resetCommonUser() {
        mAccountKitInfo = AccountLogger.getAccountKitInfo();
        mUserInfo = AccountLogger.getUserInfo();
    }


    public void setCheckCredit(String value) {
        // commit writes synchronously before returning, as in every preference setter below.
        mSharedPreferences.edit().putString("pref_textfun_check_credit", value ).commit();
    }



    public void setCheckEnable(boolean enable) {
        mSharedPreferences.edit().putBoolean("pref_textfun_check_enable", enable ).commit();
    }


    public void setCheckTimes(String times) {
        mSharedPreferences.edit().putString("pref_textfun_check_time", times ).commit();
    }


    public void setDollars(String dollars) {
        mSharedPreferences.edit().putString("textfun_account_credit", dollars).commit();
    }

    public void setDollars(double dollars) {
        // The old balance is read before the new one is written. Crossing from above 0.05 to 0.05
        // or below, e.g. 0.10 to 0.03, sets the tap-to-get-credit flag, while 0.03 to 0.01 does
        // not.
        if (getDollars() > 0.05 && dollars <= 0.05) {
            mSharedPreferences.edit().putBoolean("pref_dial_show_tap_to_get_credit", true).commit();
        }
        setDollars(String.valueOf(dollars));
    }


    public void setInviteCode(String code) {
        mSharedPreferences.edit().putString("tf_account_invite_fri_code", code ).commit();
    }
    public void setInviteCredit(String fCredit) {
        mSharedPreferences.edit().putString("tf_account_friends_credits", fCredit ).commit();
    }

    public void setInviteTotal(String fTotal) {
        mSharedPreferences.edit().putString("tf_account_friends_total", fTotal ).commit();
    }

    public void setLuckEarnToday(String dollars) {
        mSharedPreferences.edit().putString("pref_textfun_account_lucky_earn_today", dollars).commit();
    }


    public void setLuckEarnToday(double dollars) {
        setLuckEarnToday(String.valueOf(dollars));
    }

    public void setQuickToken(String quickToken) {
        // Only the in-memory token changes; getQuickToken replaces it whenever an AccountKitInfo
        // is loaded.
        mQuickToken = quickToken;
    }

    public void setSustainedCount(int count) {
        mSharedPreferences.edit().putInt("pref_textfun_check_sustained_time", count ).commit();
    }


    public void setUserInfo(final String infoStr) {
        TFUserInfo userInfoBefore = AccountLogger.getUserInfo();

        // The in-memory record is replaced by the parsed value every time, becoming null for
        // unparsable input.
        mUserInfo = parseInfo(infoStr);

        try {
            // The string is saved only when nothing was saved before or when the parsed record's
            // compareTo against the saved one returns 0; otherwise mUserInfo and the saved record
            // can differ.
            if ( userInfoBefore == null
                    || (mUserInfo != null && mUserInfo.compareTo(userInfoBefore) == 0)) {

                AccountLogger.saveUserInfo(infoStr);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }


    public void setUserPhotoUri(Uri photoUri) {
        // A null photoUri throws on toString before anything is saved or cached.
        mSharedPreferences.edit().putString("textfun_account_avartar", photoUri.toString()).commit();
        mUserPhotoUri = photoUri;
    }


    /**
     * Follows the same read, edit, wrap and save path as refreshTFNumberAndExpired, changing only
     * the verify number.
     */
    public void updateVerifyNum(String strVerifyNum) {
        TFUserInfo userInfoTmp = AccountLogger.getUserInfo();
        if ( userInfoTmp != null) {
            userInfoTmp.setVerify_num(strVerifyNum);

            List<TFUserInfo> userInfoList = new ArrayList<>();
            userInfoList.add( userInfoTmp);
            String infoStr = new Gson().toJson(userInfoList);
            setUserInfo(infoStr);
        }
    }
}
