/*
 * Holds one eagerly created shared instance and a static factory that returns the fixed
 * KotlinVersion 2.1.0.
 */
package app.core;

import kotlin.KotlinVersion;

final class Defaults {
    public static final Defaults INSTANCE;

    private Defaults() {
    }

    public static final KotlinVersion defaultConfig() {
        return new KotlinVersion(2, 1, 0);
    }

    static {
        Defaults defaults = new Defaults();
        INSTANCE = defaults;
    }
}
