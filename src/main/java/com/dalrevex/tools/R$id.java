/*
 * Holds integer IDs for view resources in the form of an Android R.id table, named for close
 * buttons, players, progress bars, text fields and containers. Seventeen fields, viewId1 through
 * viewId17, are blank finals that only the static initializer assigns; the rest are compile-time
 * constants climbing by one per line. The two groups' values do not overlap and none repeats
 * within a group, so a given ID matches at most one field of this class.
 */
package com.dalrevex.tools;

public final class R$id {

    static {
        // Java accepts these writes ahead of the declarations because each field is only assigned
        // by simple name. Setting them here leaves them as blank finals rather than constants, so
        // they are read from this class at run time, reading any one first initializes the class,
        // and none can be a case label: a switch over a view's ID has to test viewId1 to viewId17
        // with if/else comparisons instead.
        viewId1 = 2131427442;
        viewId2 = 2131427577;
        viewId3 = 2131428082;
        // The values ascend across the whole block but with uneven gaps, so no field follows from
        // another by a fixed step: viewId4 to viewId5 is +1 (2131428258 to 2131428259) while
        // viewId5 to viewId6 is +331 (to 2131428590).
        viewId4 = 2131428258;
        viewId5 = 2131428259;
        viewId6 = 2131428590;
        viewId7 = 2131428674;
        viewId8 = 2131428675;
        viewId9 = 2131428677;
        viewId10 = 2131428680;
        viewId11 = 2131428681;
        viewId12 = 2131428682;
        viewId13 = 2131428684;
        viewId14 = 2131428686;
        viewId15 = 2131428862;
        viewId16 = 2131429435;
        viewId17 = 2131429437;
    }
    /**
     * viewId1 to viewId5 all lie below the constant run that starts at 2131428366, and viewId6 to
     * viewId17 all lie above its end at 2131428521; this split is what keeps every value in the
     * class distinct.
     */
    public static final int viewId1;
    public static final int viewId2;
    public static final int viewId3;
    public static final int viewId4;
    public static final int viewId5;
    public static final int viewId6;
    public static final int viewId7;
    public static final int viewId8;
    public static final int viewId9;
    public static final int viewId10;
    public static final int viewId11;
    public static final int viewId12;
    public static final int viewId13;
    public static final int viewId14;
    public static final int viewId15;
    public static final int viewId16;
    public static final int viewId17;
    /**
     * From here to mbridge_windwv_content_rl the IDs rise by exactly one per line, 2131428366
     * through 2131428521, 156 entries. Being constants, they are copied into callers at compile
     * time and may be used as switch case labels, unlike viewId1 to viewId17. Subtracting
     * 2131428366 gives a field's position; for example 2131428446 minus 2131428366 is 80, the 81st
     * entry, mbridge_playercommon_rl_root.
     */
    public static final int mbridge_animation_click_view = 2131428366;
    public static final int mbridge_bottom_finger_bg = 2131428367;
    public static final int mbridge_bottom_icon_iv = 2131428368;
    public static final int mbridge_bottom_item_rl = 2131428369;
    public static final int mbridge_bottom_iv = 2131428370;
    public static final int mbridge_bottom_play_bg = 2131428371;
    public static final int mbridge_bottom_ration = 2131428372;
    public static final int mbridge_bottom_title_tv = 2131428373;
    public static final int mbridge_bt_container = 2131428374;
    public static final int mbridge_bt_container_root = 2131428375;
    public static final int mbridge_center_view = 2131428376;
    public static final int mbridge_choice_frl = 2131428377;
    public static final int mbridge_choice_one_countdown_tv = 2131428378;
    public static final int mbridge_cta_layout = 2131428379;
    public static final int mbridge_ec_layout_center = 2131428380;
    public static final int mbridge_ec_layout_top = 2131428381;
    public static final int mbridge_full_animation_content = 2131428382;
    public static final int mbridge_full_animation_player = 2131428383;
    public static final int mbridge_full_iv_close = 2131428384;
    public static final int mbridge_full_pb_loading = 2131428385;
    public static final int mbridge_full_player_parent = 2131428386;
    public static final int mbridge_full_rl_close = 2131428387;
    public static final int mbridge_full_rl_playcontainer = 2131428388;
    public static final int mbridge_full_tv_display_content = 2131428389;
    public static final int mbridge_full_tv_display_description = 2131428390;
    public static final int mbridge_full_tv_display_icon = 2131428391;
    public static final int mbridge_full_tv_display_title = 2131428392;
    public static final int mbridge_full_tv_feeds_star = 2131428393;
    public static final int mbridge_full_tv_install = 2131428394;
    public static final int mbridge_interstitial_iv_close = 2131428395;
    public static final int mbridge_interstitial_pb = 2131428396;
    public static final int mbridge_interstitial_wv = 2131428397;
    public static final int mbridge_iv_adbanner = 2131428398;
    public static final int mbridge_iv_adbanner_bg = 2131428399;
    public static final int mbridge_iv_appicon = 2131428400;
    public static final int mbridge_iv_close = 2131428401;
    public static final int mbridge_iv_flag = 2131428402;
    public static final int mbridge_iv_icon = 2131428403;
    public static final int mbridge_iv_iconbg = 2131428404;
    public static final int mbridge_iv_link = 2131428405;
    public static final int mbridge_iv_logo = 2131428406;
    public static final int mbridge_iv_pause = 2131428407;
    public static final int mbridge_iv_play = 2131428408;
    public static final int mbridge_iv_playend_pic = 2131428409;
    public static final int mbridge_iv_sound = 2131428410;
    public static final int mbridge_iv_sound_animation = 2131428411;
    public static final int mbridge_iv_vastclose = 2131428412;
    public static final int mbridge_iv_vastok = 2131428413;
    public static final int mbridge_layout_bottomLayout = 2131428414;
    public static final int mbridge_ll_loading = 2131428415;
    public static final int mbridge_ll_playerview_container = 2131428416;
    public static final int mbridge_lv_desc_tv = 2131428417;
    public static final int mbridge_lv_icon_iv = 2131428418;
    public static final int mbridge_lv_item_rl = 2131428419;
    public static final int mbridge_lv_iv = 2131428420;
    public static final int mbridge_lv_iv_bg = 2131428421;
    public static final int mbridge_lv_iv_burl = 2131428422;
    public static final int mbridge_lv_iv_cover = 2131428423;
    public static final int mbridge_lv_sv_starlevel = 2131428424;
    public static final int mbridge_lv_title_tv = 2131428425;
    public static final int mbridge_lv_tv_install = 2131428426;
    public static final int mbridge_more_offer_ll_item = 2131428427;
    public static final int mbridge_moreoffer_hls = 2131428428;
    public static final int mbridge_my_big_img = 2131428429;
    public static final int mbridge_native_ec_controller = 2131428430;
    public static final int mbridge_native_ec_layer_layout = 2131428431;
    public static final int mbridge_native_ec_layout = 2131428432;
    public static final int mbridge_native_endcard_feed_btn = 2131428433;
    public static final int mbridge_native_order_camp_controller = 2131428434;
    public static final int mbridge_native_order_camp_feed_btn = 2131428435;
    public static final int mbridge_native_pb = 2131428436;
    public static final int mbridge_native_rl_root = 2131428437;
    public static final int mbridge_nativex_webview_layout = 2131428438;
    public static final int mbridge_nativex_webview_layout_webview = 2131428439;
    public static final int mbridge_order_view_h_lv = 2131428440;
    public static final int mbridge_order_view_iv_close = 2131428441;
    public static final int mbridge_order_view_lv = 2131428442;
    public static final int mbridge_order_viewed_tv = 2131428443;
    public static final int mbridge_playercommon_ll_loading = 2131428444;
    public static final int mbridge_playercommon_ll_sur_container = 2131428445;
    public static final int mbridge_playercommon_rl_root = 2131428446;
    /**
     * mbridge_progress, mbridge_progressBar and mbridge_progressBar1 take three adjacent values,
     * 2131428447 to 2131428449, for three distinct IDs told apart only by letter case and a
     * trailing digit.
     */
    public static final int mbridge_progress = 2131428447;
    public static final int mbridge_progressBar = 2131428448;
    public static final int mbridge_progressBar1 = 2131428449;
    public static final int mbridge_reward_bottom_widget = 2131428450;
    public static final int mbridge_reward_choice_one_like_iv = 2131428451;
    public static final int mbridge_reward_click_tv = 2131428452;
    public static final int mbridge_reward_cta_layout = 2131428453;
    public static final int mbridge_reward_desc_tv = 2131428454;
    public static final int mbridge_reward_end_card_item_iv = 2131428455;
    public static final int mbridge_reward_end_card_item_title_tv = 2131428456;
    public static final int mbridge_reward_end_card_like_tv = 2131428457;
    public static final int mbridge_reward_end_card_more_offer_rl = 2131428458;
    public static final int mbridge_reward_end_card_offer_title_rl = 2131428459;
    public static final int mbridge_reward_icon_riv = 2131428460;
    public static final int mbridge_reward_logo_iv = 2131428461;
    public static final int mbridge_reward_popview = 2131428462;
    public static final int mbridge_reward_root_container = 2131428463;
    public static final int mbridge_reward_segment_progressbar = 2131428464;
    public static final int mbridge_reward_stars_mllv = 2131428465;
    public static final int mbridge_reward_title_tv = 2131428466;
    public static final int mbridge_rl_content = 2131428467;
    public static final int mbridge_rl_mediaview_root = 2131428468;
    public static final int mbridge_rl_playing_close = 2131428469;
    public static final int mbridge_sound_switch = 2131428470;
    public static final int mbridge_sv_starlevel = 2131428471;
    public static final int mbridge_tag_icon = 2131428472;
    public static final int mbridge_tag_title = 2131428473;
    public static final int mbridge_temp_container = 2131428474;
    public static final int mbridge_textView = 2131428475;
    public static final int mbridge_text_layout = 2131428476;
    public static final int mbridge_textureview = 2131428477;
    public static final int mbridge_title_layout = 2131428478;
    public static final int mbridge_top_control = 2131428479;
    /**
     * The top_ group mirrors the bottom_ group at 2131428367 to 2131428373 suffix for suffix;
     * adding 113 to a bottom_ ID gives its top_ counterpart, for example 2131428370 (bottom_iv) +
     * 113 = 2131428483 (top_iv).
     */
    public static final int mbridge_top_finger_bg = 2131428480;
    public static final int mbridge_top_icon_iv = 2131428481;
    public static final int mbridge_top_item_rl = 2131428482;
    public static final int mbridge_top_iv = 2131428483;
    public static final int mbridge_top_play_bg = 2131428484;
    public static final int mbridge_top_ration = 2131428485;
    public static final int mbridge_top_title_tv = 2131428486;
    public static final int mbridge_tv_appdesc = 2131428487;
    public static final int mbridge_tv_apptitle = 2131428488;
    public static final int mbridge_tv_count = 2131428489;
    public static final int mbridge_tv_cta = 2131428490;
    public static final int mbridge_tv_desc = 2131428491;
    public static final int mbridge_tv_install = 2131428492;
    public static final int mbridge_tv_number = 2131428493;
    public static final int mbridge_tv_number_layout = 2131428494;
    public static final int mbridge_tv_reward_status = 2131428495;
    public static final int mbridge_tv_title = 2131428496;
    public static final int mbridge_tv_vasttag = 2131428497;
    public static final int mbridge_tv_vasttitle = 2131428498;
    public static final int mbridge_vec_btn = 2131428499;
    public static final int mbridge_vec_iv_close = 2131428500;
    public static final int mbridge_vec_iv_icon = 2131428501;
    public static final int mbridge_vec_tv_desc = 2131428502;
    public static final int mbridge_vec_tv_title = 2131428503;
    public static final int mbridge_vfpv = 2131428504;
    public static final int mbridge_vfpv_fl = 2131428505;
    /**
     * The six alert-view IDs from here to mbridge_video_common_alertview_titleview are adjacent,
     * 2131428506 to 2131428511, and name the cancel and confirm buttons, the content view, its
     * scroll view, a line view and the title.
     */
    public static final int mbridge_video_common_alertview_cancel_button = 2131428506;
    public static final int mbridge_video_common_alertview_confirm_button = 2131428507;
    public static final int mbridge_video_common_alertview_contentview = 2131428508;
    public static final int mbridge_video_common_alertview_contentview_scrollview = 2131428509;
    public static final int mbridge_video_common_alertview_line = 2131428510;
    public static final int mbridge_video_common_alertview_titleview = 2131428511;
    public static final int mbridge_video_progress_bar = 2131428512;
    public static final int mbridge_video_templete_container = 2131428513;
    public static final int mbridge_video_templete_progressbar = 2131428514;
    public static final int mbridge_video_templete_videoview = 2131428515;
    public static final int mbridge_video_templete_webview_parent = 2131428516;
    public static final int mbridge_videoview_bg = 2131428517;
    public static final int mbridge_view_cover = 2131428518;
    public static final int mbridge_viewgroup_ctaroot = 2131428519;
    public static final int mbridge_windwv_close = 2131428520;
    public static final int mbridge_windwv_content_rl = 2131428521;
}
