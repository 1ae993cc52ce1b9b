/*
 * Builds a signed okhttp form POST. Values from checkParam, checkFingerprint and
 * checkFingerprintWithCredential are appended in call order to a verification string. build then
 * appends the API key, sends the MD5 of that string as the md5 form field, and adds Timestamp and
 * Randkey headers. It also logs the request with its unhashed string through LogDispatcher.
 * Reordering check calls changes the md5.
 */
package com.cysabex.nethunter.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.tool.LogDispatcher;
import com.cysabex.nethunter.tool.RequestInfo;

import okhttp3.FormBody;
import okhttp3.Request;

public class ParamsBuilder {
    /**
     * Created lazily; holds the signed values concatenated with no separator.
     */
    private StringBuilder mVerificationCode;
    FormBody.Builder mRequestBodyBuilder = null;
    Request.Builder mRequestBuilder = null;
    private String mUrl = "";
    private String mUid = "";
    private boolean mFingerPrintEnable = false;

    public ParamsBuilder() {
        mRequestBodyBuilder = new FormBody.Builder();
        mRequestBuilder = new Request.Builder();
    }
    private void initVerificationCodeIfNecessary() {
        if (mVerificationCode == null) {
            mVerificationCode = new StringBuilder();
        }
    }

    public ParamsBuilder addHeader(@NonNull String key, String value) {
        mRequestBuilder.addHeader(key, value);
        return this;
    }

    /**
     * Sent in the body but left out of the md5.
     */
    public ParamsBuilder addParam(@NonNull String key, String value) {
        mRequestBodyBuilder.add(key, value);
        return this;
    }

    /**
     * The uid is also the first part of the Randkey hash; without this call that part is empty.
     */
    public ParamsBuilder addUid(String uid) {
        mRequestBuilder.addHeader("Uid", uid);
        this.mUid = uid;
        return this;
    }

    /**
     * Example: checkParam("a","1") then checkParam("b","2") with API key K signs "12K". build
     * appends the key and adds md5 on each call, so call it once per builder.
     */
    public Request build() {
        if (TextUtils.isEmpty(mUrl)) {
            throw new IllegalArgumentException("The url of request can not be null or empty");
        }

        initVerificationCodeIfNecessary();
        mVerificationCode.append(NetHunter.getInstance().getApiKey());
        String origStr = mVerificationCode.toString();
        String md5 = NetTool.translateMd5(origStr);
        mRequestBodyBuilder.add("md5", md5);

        String currentDate = NetTool.getCurrentDate();

        FormBody mRequestBody = mRequestBodyBuilder.build();

        mRequestBuilder.url(mUrl)
                .post(mRequestBody)
                .addHeader("Timestamp", currentDate)
                .addHeader("Randkey", NetTool.translateMd5(mUid + currentDate + NetHunter.getInstance().getApiKey()));
        Request request = mRequestBuilder.build();

        RequestInfo info = new RequestInfo();
        info.setRequest(request);
        info.setOriginalStr(origStr);
        LogDispatcher.Companion.getInstance().addRequest(info);

        return request;
    }

    public ParamsBuilder url(@NonNull String url) {
        this.mUrl = url;
        return this;
    }

    public ParamsBuilder checkParam(@NonNull String key, String value) {
        initVerificationCodeIfNecessary();
        // A null value is skipped from both the signature and the body.
        if (value != null) {
            mVerificationCode.append(value);
            mRequestBodyBuilder.add(key, value);
        }
        return this;
    }

    public ParamsBuilder checkFingerprint() {
        initVerificationCodeIfNecessary();
        // The fingerprint is signed but never sent as a form field.
        mVerificationCode.append(NetHunter.getInstance().getFingerprint());
        return this;
    }

    public ParamsBuilder checkFingerprintWithCredential(String credential) {
        initVerificationCodeIfNecessary();
        mVerificationCode.append(credential);
        mVerificationCode.append(NetHunter.getInstance().getFingerprint());
        return this;
    }
}
