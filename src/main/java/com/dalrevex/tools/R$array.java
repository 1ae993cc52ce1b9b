/*
 * Holds one array resource ID, set at class initialization rather than as a constant.
 */
package com.dalrevex.tools;

public final class R$array {

    static {
        arrayResource = 2130903099;
    }
    public static final int arrayResource;
}
