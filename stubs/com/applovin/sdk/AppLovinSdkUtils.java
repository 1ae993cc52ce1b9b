/*
 * Stand-in for the AppLovin MAX SDK: device and size helpers.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

    /** A device whose smallest screen width is at least 600 dp counts as a tablet. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** An ad size in dp. */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
