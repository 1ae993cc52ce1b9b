/*
 * Listens for package broadcasts about three add-on style packages and keeps the keyboard's emoji
 * preferences consistent with what is installed. When the package behind the currently chosen
 * "kbd_emoji_style" value is fully removed, the style is reset to "0". For one of the packages, it
 * also stores the installed version code on add or replace and drops that value on removal.
 */
package com.prinono.callfree.modules.msg.keyboard.art;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;

public class ArtReceiver extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {		
		final String action = intent.getAction();
		String packageNames = intent.getDataString();
		// The data string of a package broadcast has the form "package:<name>", so the part after
		// the colon is the package name.
		String packageName = packageNames.split(":")[1];
		SharedPreferences pref = AppPrefs.getInstance().getPrefs();
		SharedPreferences.Editor editor = pref.edit();
		// Fall back to the default emoji style when the selected style package goes away
		if (packageName.contains("com.emojifamily.emoji.keyboard.style.happyemoji") &&
                action.equals(Intent.ACTION_PACKAGE_REMOVED) &&
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// The style is stored as a string and parsed as an int, so a non-numeric stored value
			// throws NumberFormatException here.
			if (Integer.parseInt(pref.getString("kbd_emoji_style", "0")) == 4) {
                editor.putString("kbd_emoji_style", "0");
                editor.commit();
			}
		} else if (packageName.contains("com.emojifamily.emoji.keyboard.style.coloremoji")) {
            int emojiStyle = Integer.parseInt(pref.getString("kbd_emoji_style", "0"));
		    if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
		        if (emojiStyle == 5 && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    editor.putString("kbd_emoji_style", "0");
                }
                // The version entry is removed on every removal, including one during an update;
                // in that case the replace or add broadcast that follows writes it again.
                editor.remove("emoji_one_style_version");
            }
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED) ||
                    action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                editor.putInt("emoji_one_style_version", CommonTools.getVersionCode(context, "com.emojifamily.emoji.keyboard.style.coloremoji"));
            }
            // A single commit writes any reset and version change made in this branch together.
            editor.commit();
		} else if (packageName.contains("com.emojifamily.emoji.keyboard.font.twitteremoji")) {
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED) &&
                    !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) &&
                    Integer.parseInt(pref.getString("kbd_emoji_style", "0")) == 3) {
                editor.putString("kbd_emoji_style", "0");
                editor.commit();
            }
		}
	}
}
