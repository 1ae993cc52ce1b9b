package call.free.international.phone.callfree.module.mine.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import app.messaging.SmsMessage2;
import call.free.international.phone.call.R;
import util.DateFormatter;

/**
 * Chat bubble styles. Index i of both arrays is style i, as stored under
 * "pref_bubble_style_index".
 */
public class WallpaperUtils {

    public static final int[] SEND_STYLE_DRAWABLE_ID_ARRAY = {
            R.drawable.bubble_send_style_0, R.drawable.bubble_send_style_1, R.drawable.bubble_send_style_2};

    public static final int[] RECE_STYLE_DRAWABLE_ID_ARRAY = {
            R.drawable.bubble_rece_style_0, R.drawable.bubble_rece_style_1, R.drawable.bubble_rece_style_2};

    /**
     * The cells of the bubble style grid; cell i previews style i.
     */
    public static final int[] BUBBLE_DRAWABLE_ID_ARRAY = {
            R.drawable.bubble_send_style_0, R.drawable.bubble_send_style_1, R.drawable.bubble_send_style_2};

    /**
     * Colour keys whose value -1 stands for "the default colour".
     */
    private static final String[] COLOR_KEYS = {
            "pref_rece_bubble_background_color", "pref_bubble_background_color",
            "pref_compose_rece_text_sms_color", "pref_compose_send_text_sms_color"};

    /**
     * Ids of the preview messages; each preview row gets its own, so a row is never taken for
     * the message it showed before.
     */
    private static long sPreviewId = -1;

    /**
     * The saved bubble style; no saved style or the default (-1) is style 0.
     */
    public static int getSelectedStylePosition(Context context) {
        int index = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_bubble_style_index", 0);
        return index < 0 || index >= BUBBLE_DRAWABLE_ID_ARRAY.length ? 0 : index;
    }

    /**
     * A received preview message with the given text.
     */
    public static SmsMessage2 buildInBoxItem(Context context, String body) {
        return buildItem(context, body, Sms.MESSAGE_TYPE_INBOX);
    }

    /**
     * A sent preview message with the given text.
     */
    public static SmsMessage2 buildOutBoxItem(Context context, String body) {
        return buildItem(context, body, Sms.MESSAGE_TYPE_SENT);
    }

    private static synchronized SmsMessage2 buildItem(Context context, String body, int boxType) {
        SmsMessage2 item = new SmsMessage2(context, "sms", sPreviewId--, boxType);
        item.body = body;
        item.date = System.currentTimeMillis();
        item.dateText = DateFormatter.formatDate(context, item.date, true);
        return item;
    }

    /**
     * Brings the custom look in step with the values after one was changed or reset: a colour or
     * style set back to the default (-1) is removed, so readers fall back to their defaults, and
     * "pref_key_use_custom_settings" is on while any colour, style, text size or font is still
     * set. prefs null means the default preferences, where the settings pages write.
     */
    public static void updateCustomDefine(Context context, SharedPreferences prefs) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = prefs.edit();
        boolean custom = false;
        for (String key : COLOR_KEYS) {
            if (prefs.getInt(key, -1) == -1) {
                editor.remove(key);
            } else {
                custom = true;
            }
        }
        if (prefs.getInt("pref_bubble_style_index", -1) <= 0) {
            editor.remove("pref_bubble_style_index");
        } else {
            custom = true;
        }
        custom |= prefs.getFloat("pref_compose_send_text_size", -1) > 0
                || !TextUtils.isEmpty(prefs.getString("pref_key_use_app_font", null))
                || !TextUtils.isEmpty(prefs.getString("pref_key_select_font_file", null));
        editor.putBoolean("pref_key_use_custom_settings", custom).commit();
    }
}
