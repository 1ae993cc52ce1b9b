/*
 * Holds integer IDs for color resources in the form of an Android R.color table, for code that
 * resolves colors by ID. Nearly all fields are compile-time constants whose values climb by one
 * per line, while colorResource is a blank final filled in by the static initializer. Nothing here
 * is mutable or calls anything, so the only run-time step is class initialization, which sets
 * colorResource before any read of it completes.
 */
package com.dalrevex.tools;

public final class R$color {

    static {
        // Assigning the value here, above the declaration, is legal Java because the field is only
        // written by simple name, not read. It also keeps colorResource out of the constant
        // expressions: callers load 2131100174 from this class at run time instead of having it
        // copied into their own code, and it cannot appear as a switch case label.
        colorResource = 2131100174;
    }
    public static final int colorResource;
    /**
     * From here to mbridge_white the IDs rise by exactly one per line, 2131100029 through
     * 2131100086, which is 58 entries in name order; colorResource at 2131100174 lies 88 above the
     * end of that run, so it equals none of them. As constants with initializers, these values are
     * copied into any code that reads them when that code is compiled, so editing a number here
     * has no effect on callers until they are compiled again.
     */
    public static final int mbridge_black = 2131100029;
    public static final int mbridge_black_66 = 2131100030;
    public static final int mbridge_black_alpha_50 = 2131100031;
    public static final int mbridge_cm_feedback_dialog_chice_bg_pressed = 2131100032;
    public static final int mbridge_cm_feedback_rb_text_color_color_list = 2131100033;
    public static final int mbridge_color_999999 = 2131100034;
    public static final int mbridge_color_cc000000 = 2131100035;
    public static final int mbridge_common_white = 2131100036;
    public static final int mbridge_cpb_blue = 2131100037;
    public static final int mbridge_cpb_blue_dark = 2131100038;
    public static final int mbridge_cpb_green = 2131100039;
    public static final int mbridge_cpb_green_dark = 2131100040;
    public static final int mbridge_cpb_grey = 2131100041;
    public static final int mbridge_cpb_red = 2131100042;
    public static final int mbridge_cpb_red_dark = 2131100043;
    public static final int mbridge_cpb_white = 2131100044;
    public static final int mbridge_dd_grey = 2131100045;
    public static final int mbridge_ee_grey = 2131100046;
    public static final int mbridge_interstitial_black = 2131100047;
    public static final int mbridge_interstitial_white = 2131100048;
    public static final int mbridge_more_offer_list_bg = 2131100049;
    public static final int mbridge_nativex_cta_txt_nor = 2131100050;
    public static final int mbridge_nativex_cta_txt_pre = 2131100051;
    public static final int mbridge_nativex_land_cta_bg_nor = 2131100052;
    public static final int mbridge_nativex_por_cta_bg_nor = 2131100053;
    public static final int mbridge_nativex_por_cta_bg_pre = 2131100054;
    public static final int mbridge_nativex_sound_bg = 2131100055;
    public static final int mbridge_purple_200 = 2131100056;
    public static final int mbridge_purple_500 = 2131100057;
    public static final int mbridge_purple_700 = 2131100058;
    public static final int mbridge_reward_black = 2131100059;
    public static final int mbridge_reward_cta_bg = 2131100060;
    public static final int mbridge_reward_desc_textcolor = 2131100061;
    public static final int mbridge_reward_endcard_hor_bg = 2131100062;
    public static final int mbridge_reward_endcard_land_bg = 2131100063;
    public static final int mbridge_reward_endcard_line_bg = 2131100064;
    public static final int mbridge_reward_endcard_vast_bg = 2131100065;
    public static final int mbridge_reward_kiloo_background = 2131100066;
    public static final int mbridge_reward_layer_text_bg = 2131100067;
    public static final int mbridge_reward_minicard_bg = 2131100068;
    public static final int mbridge_reward_six_black_transparent = 2131100069;
    public static final int mbridge_reward_six_black_transparent1 = 2131100070;
    public static final int mbridge_reward_six_black_transparent2 = 2131100071;
    public static final int mbridge_reward_title_textcolor = 2131100072;
    public static final int mbridge_reward_white = 2131100073;
    public static final int mbridge_teal_200 = 2131100074;
    public static final int mbridge_teal_700 = 2131100075;
    public static final int mbridge_video_common_alertview_bg = 2131100076;
    public static final int mbridge_video_common_alertview_cancel_button_bg_default = 2131100077;
    public static final int mbridge_video_common_alertview_cancel_button_bg_pressed = 2131100078;
    public static final int mbridge_video_common_alertview_cancel_button_textcolor = 2131100079;
    public static final int mbridge_video_common_alertview_confirm_button_bg_default = 2131100080;
    public static final int mbridge_video_common_alertview_confirm_button_bg_pressed = 2131100081;
    public static final int mbridge_video_common_alertview_confirm_button_textcolor = 2131100082;
    public static final int mbridge_video_common_alertview_content_textcolor = 2131100083;
    public static final int mbridge_video_common_alertview_feedback_rb_bg = 2131100084;
    public static final int mbridge_video_common_alertview_title_textcolor = 2131100085;
    public static final int mbridge_white = 2131100086;
}
