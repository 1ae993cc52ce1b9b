/*
 * Holds the IDs of two animation resources as compile-time constants with adjacent values.
 */
package com.dalrevex.tools;

public final class R$anim {
    public static final int mbridge_reward_activity_open = 2130772003;
    public static final int mbridge_reward_activity_stay = 2130772004;
}
