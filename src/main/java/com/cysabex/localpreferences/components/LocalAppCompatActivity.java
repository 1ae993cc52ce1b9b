/*
 * Makes an activity's getSharedPreferences follow the application's toggle. While local mode is
 * off, it returns the platform file. If storage is not required or the name was already migrated,
 * it returns the PreferenceStore copy. Otherwise it migrates the platform file into
 * PreferenceStore once and returns the result.
 */
package com.cysabex.localpreferences.components;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import prefstore.PreferenceStore;

public abstract class LocalAppCompatActivity extends AppCompatActivity {
    private LocalPrefsApplication getLocalApplication() {
        return (LocalPrefsApplication) getApplication();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (!getLocalApplication().getLocalModeEnabled()) {
            return super.getSharedPreferences(name, mode);
        }

        // 不需要本地存储或该名称已处理时，直接返回本地存储实例
        if (!getLocalApplication().isLocalStorageRequired() || PreferenceStore.getInstance().hasMigrated(name)) {
            return PreferenceStore.getInstance().getPreferences(name, mode);
        }

        // 需要本地存储且该名称尚未处理时，基于原SharedPreferences创建
        SharedPreferences sourceSp = super.getSharedPreferences(name, mode);
        return PreferenceStore.getInstance().migrate(name, mode, sourceSp);
    }
}
