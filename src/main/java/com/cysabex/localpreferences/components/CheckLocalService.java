/*
 * Recomputes the LocalPrefsApplication local-storage toggle on a worker thread and saves it
 * through setLocalModeEnabled. An empty default preferences file forces the mode on; otherwise the
 * application's isLocalStorageRequired decides. Unlike loadToggleState, it ignores any toggle
 * already saved in MMKV and overwrites it.
 */
package com.cysabex.localpreferences.components;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

@Deprecated
public class CheckLocalService extends IntentService{
    public CheckLocalService() {
        super("CheckLocalService");
    }

    /**
     * The cast throws ClassCastException unless the manifest application extends
     * LocalPrefsApplication.
     */
    private LocalPrefsApplication getLocalApplication() {
        return (LocalPrefsApplication) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the saved toggle as it was.
        if (intent != null) {
            // 获取默认SharedPreferences实例
            SharedPreferences defaultPrefs = getSharedPreferences(
                getPackageName() + "_preferences", MODE_PRIVATE);

            // 检查SharedPreferences是否为空
            if (defaultPrefs.getAll().size() == 0) {
                // SharedPreferences为空，强制开启本地存储模式
                getLocalApplication().setLocalModeEnabled(true);
                return;
            }

            // SharedPreferences中有数据，检查是否需要本地存储
            if (getLocalApplication().isLocalStorageRequired()) {
                getLocalApplication().setLocalModeEnabled(true);
            } else{
                getLocalApplication().setLocalModeEnabled(false);
            }
        }
    }
}
