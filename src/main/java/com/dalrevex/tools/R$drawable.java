/*
 * Holds integer IDs for drawable resources in the form of an Android R.drawable table, covering
 * icons, button backgrounds, shapes, star ratings, sound frames and localized title images. A long
 * run of compile-time constants follows four blank finals, drawableFirst to drawableFourth, that
 * only the static initializer assigns. The two groups occupy separate value ranges, so an ID read
 * from one can never match a field of the other in this class.
 */
package com.dalrevex.tools;

public final class R$drawable {

    static {
        // The four blank finals are set to consecutive values 2131231412 through 2131231415, so
        // drawableSecond is drawableFirst + 1 and drawableFourth is drawableFirst + 3. Because
        // they are assigned here rather than at declaration they are not constant expressions:
        // reading one triggers initialization of this class, the value is fetched at run time, and
        // none of them may be used as a switch case label or annotation argument.
        drawableFirst = 2131231412;
        drawableSecond = 2131231413;
        drawableThird = 2131231414;
        drawableFourth = 2131231415;
    }
    /**
     * The lowest of these, 2131231412, is 45 above the largest constant in the class
     * (mbridge_video_common_half_star at 2131231367), so no value here repeats a constant.
     */
    public static final int drawableFirst;
    public static final int drawableSecond;
    public static final int drawableThird;
    public static final int drawableFourth;
    /**
     * From here to mbridge_video_common_half_star the IDs rise by exactly one per line, 2131231233
     * through 2131231367, 135 entries listed in name order. A field's position therefore follows
     * from subtracting 2131231233; for example 2131231263 minus 2131231233 is 30, the 31st entry,
     * mbridge_cm_highlight.
     */
    public static final int mbridge_banner_close = 2131231233;
    public static final int mbridge_bottom_media_control = 2131231234;
    public static final int mbridge_cm_alertview_bg = 2131231235;
    /**
     * The cancel and confirm alert backgrounds each take three adjacent values, a base ID followed
     * by its _nor and _pressed forms: 2131231236 to 2131231238 for cancel, 2131231239 to
     * 2131231241 for confirm.
     */
    public static final int mbridge_cm_alertview_cancel_bg = 2131231236;
    public static final int mbridge_cm_alertview_cancel_bg_nor = 2131231237;
    public static final int mbridge_cm_alertview_cancel_bg_pressed = 2131231238;
    public static final int mbridge_cm_alertview_confirm_bg = 2131231239;
    public static final int mbridge_cm_alertview_confirm_bg_nor = 2131231240;
    public static final int mbridge_cm_alertview_confirm_bg_pressed = 2131231241;
    /**
     * Backward, exits, forward and refresh follow a similar grouping with _nor and _selected
     * neighbours; backward and forward also carry a _disabled form, so those groups span four
     * values instead of three.
     */
    public static final int mbridge_cm_backward = 2131231242;
    public static final int mbridge_cm_backward_disabled = 2131231243;
    public static final int mbridge_cm_backward_nor = 2131231244;
    public static final int mbridge_cm_backward_selected = 2131231245;
    public static final int mbridge_cm_btn_shake = 2131231246;
    public static final int mbridge_cm_circle_50black = 2131231247;
    public static final int mbridge_cm_end_animation = 2131231248;
    public static final int mbridge_cm_exits = 2131231249;
    public static final int mbridge_cm_exits_nor = 2131231250;
    public static final int mbridge_cm_exits_selected = 2131231251;
    public static final int mbridge_cm_feedback_btn_bg = 2131231252;
    public static final int mbridge_cm_feedback_choice_btn_bg = 2131231253;
    public static final int mbridge_cm_feedback_choice_btn_bg_nor = 2131231254;
    public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 2131231255;
    public static final int mbridge_cm_feedback_dialog_view_bg = 2131231256;
    public static final int mbridge_cm_feedback_dialog_view_btn_bg = 2131231257;
    public static final int mbridge_cm_forward = 2131231258;
    public static final int mbridge_cm_forward_disabled = 2131231259;
    public static final int mbridge_cm_forward_nor = 2131231260;
    public static final int mbridge_cm_forward_selected = 2131231261;
    public static final int mbridge_cm_head = 2131231262;
    public static final int mbridge_cm_highlight = 2131231263;
    public static final int mbridge_cm_progress = 2131231264;
    public static final int mbridge_cm_progress_drawable = 2131231265;
    public static final int mbridge_cm_progress_icon = 2131231266;
    public static final int mbridge_cm_refresh = 2131231267;
    public static final int mbridge_cm_refresh_nor = 2131231268;
    public static final int mbridge_cm_refresh_selected = 2131231269;
    public static final int mbridge_cm_tail = 2131231270;
    public static final int mbridge_demo_star_nor = 2131231271;
    public static final int mbridge_demo_star_sel = 2131231272;
    public static final int mbridge_download_message_dialog_star_sel = 2131231273;
    public static final int mbridge_download_message_dilaog_star_nor = 2131231274;
    public static final int mbridge_finger_media_control = 2131231275;
    public static final int mbridge_icon_click_circle = 2131231276;
    public static final int mbridge_icon_click_hand = 2131231277;
    public static final int mbridge_icon_play_bg = 2131231278;
    public static final int mbridge_interstitial_close = 2131231279;
    public static final int mbridge_interstitial_over = 2131231280;
    public static final int mbridge_native_bg_loading_camera = 2131231281;
    public static final int mbridge_nativex_close = 2131231282;
    public static final int mbridge_nativex_cta_land_nor = 2131231283;
    public static final int mbridge_nativex_cta_land_pre = 2131231284;
    public static final int mbridge_nativex_cta_por_nor = 2131231285;
    public static final int mbridge_nativex_cta_por_pre = 2131231286;
    public static final int mbridge_nativex_full_land_close = 2131231287;
    public static final int mbridge_nativex_full_protial_close = 2131231288;
    public static final int mbridge_nativex_fullview_background = 2131231289;
    public static final int mbridge_nativex_pause = 2131231290;
    public static final int mbridge_nativex_play = 2131231291;
    public static final int mbridge_nativex_play_bg = 2131231292;
    public static final int mbridge_nativex_play_progress = 2131231293;
    /**
     * sound1 through sound8 hold eight consecutive values, 2131231294 to 2131231301, so the n-th
     * equals mbridge_nativex_sound1 + n - 1; for n = 4 that is 2131231294 + 3 = 2131231297, the
     * value of sound4.
     */
    public static final int mbridge_nativex_sound1 = 2131231294;
    public static final int mbridge_nativex_sound2 = 2131231295;
    public static final int mbridge_nativex_sound3 = 2131231296;
    public static final int mbridge_nativex_sound4 = 2131231297;
    public static final int mbridge_nativex_sound5 = 2131231298;
    public static final int mbridge_nativex_sound6 = 2131231299;
    public static final int mbridge_nativex_sound7 = 2131231300;
    public static final int mbridge_nativex_sound8 = 2131231301;
    public static final int mbridge_nativex_sound_animation = 2131231302;
    public static final int mbridge_nativex_sound_bg = 2131231303;
    public static final int mbridge_nativex_sound_close = 2131231304;
    public static final int mbridge_nativex_sound_open = 2131231305;
    public static final int mbridge_order_layout_list_bg = 2131231306;
    public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 2131231307;
    public static final int mbridge_reward_close = 2131231308;
    public static final int mbridge_reward_close_ec = 2131231309;
    public static final int mbridge_reward_end_close_shape_oval = 2131231310;
    public static final int mbridge_reward_end_land_shape = 2131231311;
    public static final int mbridge_reward_end_pager_logo = 2131231312;
    public static final int mbridge_reward_end_shape_oval = 2131231313;
    public static final int mbridge_reward_flag_cn = 2131231314;
    public static final int mbridge_reward_flag_en = 2131231315;
    public static final int mbridge_reward_more_offer_default_bg = 2131231316;
    public static final int mbridge_reward_notice = 2131231317;
    public static final int mbridge_reward_popview_close = 2131231318;
    public static final int mbridge_reward_shape_choice = 2131231319;
    public static final int mbridge_reward_shape_choice_rl = 2131231320;
    public static final int mbridge_reward_shape_end_pager = 2131231321;
    public static final int mbridge_reward_shape_mf_selector = 2131231322;
    public static final int mbridge_reward_shape_mof_like_normal = 2131231323;
    public static final int mbridge_reward_shape_mof_like_pressed = 2131231324;
    public static final int mbridge_reward_shape_order = 2131231325;
    public static final int mbridge_reward_shape_order_history = 2131231326;
    public static final int mbridge_reward_shape_progress = 2131231327;
    public static final int mbridge_reward_shape_videoend_buttonbg = 2131231328;
    public static final int mbridge_reward_sound_close = 2131231329;
    public static final int mbridge_reward_sound_open = 2131231330;
    /**
     * The two_title images come in _land and _por pairs for seven languages, each pair on adjacent
     * values (arabia at 2131231331 and 2131231332); the zh and zh_trad entries that close the
     * group have no orientation suffix, so they have one value each rather than a pair.
     */
    public static final int mbridge_reward_two_title_arabia_land = 2131231331;
    public static final int mbridge_reward_two_title_arabia_por = 2131231332;
    public static final int mbridge_reward_two_title_en_land = 2131231333;
    public static final int mbridge_reward_two_title_en_por = 2131231334;
    public static final int mbridge_reward_two_title_france_land = 2131231335;
    public static final int mbridge_reward_two_title_france_por = 2131231336;
    public static final int mbridge_reward_two_title_germany_land = 2131231337;
    public static final int mbridge_reward_two_title_germany_por = 2131231338;
    public static final int mbridge_reward_two_title_japan_land = 2131231339;
    public static final int mbridge_reward_two_title_japan_por = 2131231340;
    public static final int mbridge_reward_two_title_korea_land = 2131231341;
    public static final int mbridge_reward_two_title_korea_por = 2131231342;
    public static final int mbridge_reward_two_title_russian_land = 2131231343;
    public static final int mbridge_reward_two_title_russian_por = 2131231344;
    public static final int mbridge_reward_two_title_zh = 2131231345;
    public static final int mbridge_reward_two_title_zh_trad = 2131231346;
    public static final int mbridge_reward_user = 2131231347;
    public static final int mbridge_reward_vast_end_close = 2131231348;
    public static final int mbridge_reward_vast_end_ok = 2131231349;
    public static final int mbridge_reward_video_icon = 2131231350;
    public static final int mbridge_reward_video_progress_bg = 2131231351;
    public static final int mbridge_reward_video_progressbar_bg = 2131231352;
    public static final int mbridge_reward_video_time_count_num_bg = 2131231353;
    public static final int mbridge_shape_btn = 2131231354;
    public static final int mbridge_shape_line = 2131231355;
    public static final int mbridge_shape_splash_corners_14 = 2131231356;
    public static final int mbridge_slide_hand = 2131231357;
    public static final int mbridge_slide_rightarrow = 2131231358;
    public static final int mbridge_splash_adchoice = 2131231359;
    public static final int mbridge_splash_button_bg_gray = 2131231360;
    public static final int mbridge_splash_button_bg_gray_55 = 2131231361;
    public static final int mbridge_splash_button_bg_green = 2131231362;
    public static final int mbridge_splash_close_bg = 2131231363;
    public static final int mbridge_splash_notice = 2131231364;
    /**
     * The three star drawables end the constant run; full_star, full_while_star and half_star take
     * 2131231365 to 2131231367.
     */
    public static final int mbridge_video_common_full_star = 2131231365;
    public static final int mbridge_video_common_full_while_star = 2131231366;
    public static final int mbridge_video_common_half_star = 2131231367;
}
