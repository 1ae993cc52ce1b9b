/*
 * Carries one shuffle_icon string behind a getter, with no setter here.
 */
package com.prinono.callfree.modules.entity;

public class ShuffleIconInfo {
    private String shuffle_icon;

    public String getshuffle_icon() {
        return shuffle_icon;
    }
}
