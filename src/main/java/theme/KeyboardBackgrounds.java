/*
 * Builds the state-dependent background for keyboard keys from drawables that a theme package
 * supplies by name. The string constants are lookup names, not resource ids. getKeyBackground
 * fetches each drawable through EmojiPackLoader.getDrawable, using the package from getGoThemePkg,
 * and puts them in one StateListDrawable. Empty keys are the exception: they use the app's own
 * transparent drawable. StateListDrawable picks the first entry whose states the key's current
 * state contains, so the order of the addState calls decides which image a key shows.
 */
package theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import call.free.international.phone.call.R;

public class KeyboardBackgrounds {

    /**
     * Lookup names passed to the theme package; the btn_keyboard_key_* entries below are the ones
     * getKeyBackground resolves.
     */
    public static final String KEYBOARD_BACKGROUND = "background";
    public static final String KEYBOARD_POPUP_PANEL_BACKGROUND = "keyboard_popup_panel_background";
    public static final String KEYBOARD_KEYBOARD_SUGGEST_STRIP = "keyboard_suggest_strip";
    public static final String KEYBOARD_KEYBOARD_KEY_FEEDBACK_BACKGROUND = "keyboard_key_feedback_background";

    public static final String KEYBOARD_SYM_KEYBOARD_EMOJI = "sym_keyboard_emoji";
    public static final String KEYBOARD_SYM_KEYBOARD_MIC = "sym_keyboard_mic";
    public static final String KEYBOARD_SYM_KEYBOARD_RETURN = "sym_keyboard_return";
    public static final String KEYBOARD_SYM_KEYBOARD_SEARCH = "sym_keyboard_search";
    public static final String KEYBOARD_SYM_KEYBOARD_SPACE = "sym_keyboard_space";

    public static final String KEYBOARD_SYM_KEYBOARD_SHIFT = "sym_keyboard_shift";
    public static final String KEYBOARD_SYM_KEYBOARD_SHIFT_LOCKED = "sym_keyboard_shift_locked";

    public static final String KEYBOARD_SYM_KEYBOARD_DELETE = "sym_keyboard_delete";
    public static final String KEYBOARD_SYM_KEYBOARD_SETUP = "sym_keyboard_setup";
    public static final String KEYBOARD_SYM_KEYBOARD_LANGUAGE_SWITCH = "sym_keyboard_language_switch";
    public static final String KEYBOARD_SYM_KEYBOARD_BACK_MAIN = "sym_keyboard_back_main";
    public static final String KEYBOARD_TOPMENU_VOICE = "topmenu_voice";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_NORMAL = "btn_keyboard_key_normal";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_PRESSED = "btn_keyboard_key_pressed";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_FUNC_NORMAL = "btn_keyboard_key_func_normal";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_FUNC_PRESSED = "btn_keyboard_key_func_pressed";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_ON = "btn_keyboard_key_normal_on";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_OFF = "btn_keyboard_key_normal_off";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_ON = "btn_keyboard_key_pressed_on";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_OFF = "btn_keyboard_key_pressed_off";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_ACTION_PRESSED = "btn_keyboard_key_regular_action_bg_pressed";

    public static final String KEYBOARD_BTN_KEYBOARD_KEY_ACTION_NORMAL = "btn_keyboard_key_regular_action_bg";

    /**
     * Color entry names, kept as plain strings in the same way as the drawable names above.
     */
    public static final String COLOR_GESTURE_TRAIL = "gesture_trail_color";
    public static final String COLOR_KEY_PREVIEW_TEXT_COLOR = "key_preview_text_color";

    public static final String COLOR_HINT_LABEL = "hint_label_color";
    public static final String COLOR_KEYTEXTCOLOR = "keyTextColor";
    public static final String COLOR_KEYTEXT_123_COLOR = "keyText123Color";
    public static final String COLOR_CANDIDATE_NORMAL = "candidate_normal";

    public static final String COLOR_EMOJI_CONTAINER_BOTTOM_BG = "key_bottom_button_bg_color";
    public static final String COLOR_EMOJI_CONTAINER_BOTTOM_BTN_SELECTED_BG = "key_bottom_button_bg_selected_color";

    public static final String KEYBOARD_THEME_PREVIEW = "preview_img";

    /**
     * Returns a new StateListDrawable on each call, and calls getGoThemePkg again for every entry.
     * Entries go from most specific to least specific. For example, a pressed checkable key that
     * is checked matches the PRESSED_ON entry before it can reach the broader checkable or plain
     * pressed entries.
     */
    public static StateListDrawable getKeyBackground(Context context) {
        StateListDrawable bg = new StateListDrawable();
        // The pressed entry must come before the state_single-only entry below, because that entry
        // also matches a pressed key and would hide this image. Keys that are both single and
        // active take these images, since these entries come first.
        bg.addState(new int[] { android.R.attr.state_single,
                        android.R.attr.state_pressed },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_FUNC_PRESSED));
        bg.addState(new int[] { android.R.attr.state_single },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_FUNC_NORMAL));

        // Action keys follow the same pattern: the pressed entry first, then the resting entry.
        bg.addState(new int[] { android.R.attr.state_active,
                        android.R.attr.state_pressed },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_ACTION_PRESSED));
        bg.addState(new int[] { android.R.attr.state_active },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_ACTION_NORMAL));

        // For checkable keys the checked state picks ON or OFF. A key with {checkable, checked,
        // pressed} also satisfies the next set, so this entry has to stay above it.
        bg.addState(new int[] { android.R.attr.state_checkable,
                        android.R.attr.state_checked,
                        android.R.attr.state_pressed },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_ON));
        bg.addState(new int[] { android.R.attr.state_checkable,
                        android.R.attr.state_pressed },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_OFF));
        // Reached only by checkable keys that are not pressed, because the two pressed variants
        // above are tested first.
        bg.addState(new int[] { android.R.attr.state_checkable,
                        android.R.attr.state_checked },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_ON));
        bg.addState(new int[] { android.R.attr.state_checkable },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_OFF));

        // Empty keys use the app's own transparent background
        Drawable buttonView = context.getResources().getDrawable(R.drawable.btn_keyboard_transparent);
        // Placed before the generic pressed entry, so an empty key stays transparent even while it
        // is pressed.
        bg.addState(new int[] { android.R.attr.state_empty },
                buttonView);

        // Catches a pressed key with none of the single, active, checkable or empty states.
        bg.addState(new int[] { android.R.attr.state_pressed },
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_PRESSED));
        // The empty state set matches every state, so it serves as the default and must stay last.
        // Any entry added after it would never be chosen.
        bg.addState(new int[] {},
                EmojiPackLoader.getDrawable(context, EmojiPackLoader.getGoThemePkg(context), KEYBOARD_BTN_KEYBOARD_KEY_NORMAL));
        return bg;
    }


}
