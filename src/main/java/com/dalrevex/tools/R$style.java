/*
 * Lists four style resource IDs as compile-time constants, one apart, from 2132083640 to
 * 2132083643, covering activity styles and themes.
 */
package com.dalrevex.tools;

public final class R$style {
    public static final int mbridge_common_activity_style = 2132083640;
    public static final int mbridge_reward_theme = 2132083641;
    public static final int mbridge_transparent_common_activity_style = 2132083642;
    public static final int mbridge_transparent_theme = 2132083643;
}
