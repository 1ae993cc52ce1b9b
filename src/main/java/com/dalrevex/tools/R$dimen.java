/*
 * Holds eleven dimension resource IDs for an alert view's padding, button metrics, content sizes
 * and title size. The values rise by one per line from 2131165866 to 2131165876. All of them are
 * compile-time constants, so callers receive the literal numbers when they are compiled.
 */
package com.dalrevex.tools;

public final class R$dimen {
    public static final int mbridge_video_common_alertview_bg_padding = 2131165866;
    public static final int mbridge_video_common_alertview_button_height = 2131165867;
    public static final int mbridge_video_common_alertview_button_margintop = 2131165868;
    public static final int mbridge_video_common_alertview_button_radius = 2131165869;
    public static final int mbridge_video_common_alertview_button_textsize = 2131165870;
    public static final int mbridge_video_common_alertview_button_width = 2131165871;
    public static final int mbridge_video_common_alertview_content_margintop = 2131165872;
    public static final int mbridge_video_common_alertview_content_size = 2131165873;
    public static final int mbridge_video_common_alertview_contentview_maxwidth = 2131165874;
    public static final int mbridge_video_common_alertview_contentview_minwidth = 2131165875;
    public static final int mbridge_video_common_alertview_title_size = 2131165876;
}
