/*
 * Holds integer IDs for layout resources in the form of an Android R.layout table. Nine fields,
 * layoutResource1 to layoutResource9, are blank finals assigned only in the static initializer;
 * the remaining fields are compile-time constants rising by one per line. Every value in the class
 * is distinct because the blank finals fall below or above the constant run.
 */
package com.dalrevex.tools;

public final class R$layout {

    static {
        // The nine values ascend in two clusters, 2131624171 to 2131624174 and 2131624330 to
        // 2131624336, with 2131624333 and 2131624334 skipped between layoutResource7 and
        // layoutResource8. Assigned here, they are not constant expressions, so callers read them
        // at run time and cannot use them as case labels.
        layoutResource1 = 2131624171;
        layoutResource2 = 2131624172;
        layoutResource3 = 2131624173;
        layoutResource4 = 2131624174;
        layoutResource5 = 2131624330;
        layoutResource6 = 2131624331;
        layoutResource7 = 2131624332;
        layoutResource8 = 2131624335;
        layoutResource9 = 2131624336;
    }
    public static final int layoutResource1;
    public static final int layoutResource2;
    public static final int layoutResource3;
    public static final int layoutResource4;
    public static final int layoutResource5;
    public static final int layoutResource6;
    public static final int layoutResource7;
    public static final int layoutResource8;
    public static final int layoutResource9;
    /**
     * From here to mbridge_same_choice_one_layout_portrait the IDs run 2131624214 through
     * 2131624250, 37 entries one apart; they lie between the two layoutResource clusters, 40 above
     * layoutResource4 and 80 below layoutResource5.
     */
    public static final int mbridge_bt_container = 2131624214;
    public static final int mbridge_cm_alertview = 2131624215;
    public static final int mbridge_cm_feedbackview = 2131624216;
    public static final int mbridge_cm_loading_layout = 2131624217;
    public static final int mbridge_interstitial_activity = 2131624218;
    public static final int mbridge_more_offer_activity = 2131624219;
    public static final int mbridge_nativex_fullbasescreen = 2131624220;
    public static final int mbridge_nativex_fullscreen_top = 2131624221;
    public static final int mbridge_nativex_mbmediaview = 2131624222;
    public static final int mbridge_nativex_playerview = 2131624223;
    public static final int mbridge_order_layout_item = 2131624224;
    public static final int mbridge_order_layout_list_landscape = 2131624225;
    public static final int mbridge_order_layout_list_portrait = 2131624226;
    public static final int mbridge_playercommon_player_view = 2131624227;
    public static final int mbridge_reward_activity_video_templete = 2131624228;
    public static final int mbridge_reward_activity_video_templete_transparent = 2131624229;
    public static final int mbridge_reward_clickable_cta = 2131624230;
    public static final int mbridge_reward_end_card_layout_landscape = 2131624231;
    public static final int mbridge_reward_end_card_layout_portrait = 2131624232;
    public static final int mbridge_reward_end_card_more_offer_item = 2131624233;
    public static final int mbridge_reward_endcard_h5 = 2131624234;
    public static final int mbridge_reward_endcard_native_half_landscape = 2131624235;
    public static final int mbridge_reward_endcard_native_half_portrait = 2131624236;
    public static final int mbridge_reward_endcard_native_hor = 2131624237;
    public static final int mbridge_reward_endcard_native_land = 2131624238;
    public static final int mbridge_reward_endcard_vast = 2131624239;
    public static final int mbridge_reward_layer_floor = 2131624240;
    public static final int mbridge_reward_layer_floor_302 = 2131624241;
    public static final int mbridge_reward_layer_floor_802 = 2131624242;
    public static final int mbridge_reward_layer_floor_904 = 2131624243;
    public static final int mbridge_reward_layer_floor_bottom = 2131624244;
    public static final int mbridge_reward_more_offer_view = 2131624245;
    public static final int mbridge_reward_videoend_cover = 2131624246;
    public static final int mbridge_reward_videoview_item = 2131624247;
    public static final int mbridge_reward_view_tag_item = 2131624248;
    public static final int mbridge_same_choice_one_layout_landscape = 2131624249;
    public static final int mbridge_same_choice_one_layout_portrait = 2131624250;
}
