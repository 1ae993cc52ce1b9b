/*
 * Declares hooks mirroring an activity's lifecycle stages and configuration changes, for an
 * implementer to handle.
 */
package com.welveren.theme;

import android.content.res.Configuration;

public interface ActivityLife {
    void doResume();
    void doPause();
    void doCreate();
    void doDestroy();
    void doStart();
    void doStop();
    void doConfigurationChanged(Configuration newConfig);
}
