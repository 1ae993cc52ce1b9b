/*
 * Application base that holds the local-storage toggle and hands out SharedPreferences from either
 * the platform or PreferenceStore. getApplicationContext triggers a one-time initialize that sets
 * up MMKV under the files directory and loads the toggle. Every later change to the toggle is
 * written straight back to MMKV. The component base classes read this same toggle for their own
 * lookups.
 */
package com.cysabex.localpreferences.components;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

import prefstore.PreferenceStore;

public abstract class LocalPrefsApplication extends Application {
    private static LocalPrefsApplication instance;
    private static final String KEY_TOGGLE = "local_key_toggle";
    private volatile boolean initialized = false;
    private final Object initLock = new Object();
    private volatile boolean localModeEnabled = false;

    // 加载本地存储模式的开关状态
    private void loadToggleState() {
        // 从MMKV加载状态（如果存在）
        if (MMKV.defaultMMKV().contains(KEY_TOGGLE)) {
            // A saved value takes precedence, so after the first run the earlier decision is
            // reused rather than recomputed.
            localModeEnabled = MMKV.defaultMMKV().getBoolean(KEY_TOGGLE, false);
            return;
        }

        // MMKV中没有状态，加载默认SharedPreferences
        SharedPreferences defaultPrefs = getSharedPreferences(
                getPackageName() + "_preferences", MODE_PRIVATE);
        // At this point localModeEnabled is still false, so the getSharedPreferences call above
        // reads the platform file rather than PreferenceStore.
        if (defaultPrefs.getAll().size() == 0) {
            setLocalModeEnabled(true);
            return;
        }

        // 默认SharedPreferences中有数据，检查是否需要本地存储
        if (isLocalStorageRequired()) {
            setLocalModeEnabled(true);
        } else{
            setLocalModeEnabled(false);
        }
    }

    public void initialize() {
        // Double-checked locking: the volatile flag lets later calls skip the lock. The second
        // check stops two threads that both saw false from initialising MMKV twice.
        if (initialized) return;

        synchronized (initLock) {
            if (!initialized) {
                // 必要的初始化
                MMKV.initialize(getFilesDir().getAbsolutePath()+"/");
                loadToggleState();
                initialized = true;
            }
        }
    }

    public boolean getLocalModeEnabled() {
        return localModeEnabled;
    }

    public void setLocalModeEnabled(boolean state) {
        this.localModeEnabled = state;
        // 即时更新MMKV
        MMKV.defaultMMKV().putBoolean(KEY_TOGGLE, localModeEnabled);
    }

    protected abstract boolean isLocalStorageRequired();

    @Override
    public Context getApplicationContext() {
        Context context = super.getApplicationContext();
        initialize();
        instance = (LocalPrefsApplication) context;
        return context;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (!localModeEnabled) {
            return super.getSharedPreferences(name, mode);
        }

        // 不需要本地存储或该名称已处理时，直接返回本地存储实例
        if (!isLocalStorageRequired() || PreferenceStore.getInstance().hasMigrated(name)) {
            return PreferenceStore.getInstance().getPreferences(name, mode);
        }

        // 需要本地存储且该名称尚未处理时，基于原SharedPreferences创建
        SharedPreferences sourceSp = super.getSharedPreferences(name, mode);
        return PreferenceStore.getInstance().migrate(name, mode, sourceSp);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
