/*
 * Holds integer IDs for string resources in the form of an Android R.string table: five blank
 * finals set in the static initializer, then compile-time constants one apart. The blank finals
 * all lie above the constant run, so no two fields share a value. Reading any of stringResource1
 * to stringResource5 first initializes the class, while the constants are copied into callers at
 * compile time.
 */
package com.dalrevex.tools;

public final class R$string {

    static {
        // Values skip 2132018241 to 2132018245 between stringResource3 and stringResource4, so the
        // five do not form one unbroken run.
        stringResource1 = 2132018238;
        stringResource2 = 2132018239;
        stringResource3 = 2132018240;
        stringResource4 = 2132018246;
        stringResource5 = 2132018247;
    }
    public static final int stringResource1;
    public static final int stringResource2;
    public static final int stringResource3;
    public static final int stringResource4;
    public static final int stringResource5;
    /**
     * Constants from here to mbridge_reward_viewed_text_str run 2132017998 through 2132018015, 18
     * entries, the last of them 223 below stringResource1.
     */
    public static final int mbridge_cm_feedback_btn_text = 2132017998;
    public static final int mbridge_cm_feedback_dialog_close_close = 2132017999;
    public static final int mbridge_cm_feedback_dialog_close_submit = 2132018000;
    public static final int mbridge_cm_feedback_dialog_content_balck_screen = 2132018001;
    public static final int mbridge_cm_feedback_dialog_content_cnr = 2132018002;
    public static final int mbridge_cm_feedback_dialog_content_other = 2132018003;
    public static final int mbridge_cm_feedback_dialog_content_stuck = 2132018004;
    public static final int mbridge_cm_feedback_dialog_title = 2132018005;
    public static final int mbridge_reward_appdesc = 2132018006;
    public static final int mbridge_reward_apptitle = 2132018007;
    public static final int mbridge_reward_clickable_cta_btntext = 2132018008;
    public static final int mbridge_reward_endcard_ad = 2132018009;
    public static final int mbridge_reward_endcard_vast_notice = 2132018010;
    public static final int mbridge_reward_heat_count_unit = 2132018011;
    public static final int mbridge_reward_install = 2132018012;
    public static final int mbridge_reward_video_view_reward_time_complete = 2132018013;
    public static final int mbridge_reward_video_view_reward_time_left = 2132018014;
    public static final int mbridge_reward_viewed_text_str = 2132018015;
}
