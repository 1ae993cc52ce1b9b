/*
 * Small static helpers around emoji: hex encoding of bytes and of a bundled PNG, reading emoji
 * settings from the AppPrefs shared preferences, and setting an emoji image on an ImageView. Each
 * method stands on its own.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.emoji.EmojiDrawableLoader;

import java.io.ByteArrayOutputStream;

public abstract class EmojiUtils {
    public static final byte[] algorithmNameBytes = new byte[]{(byte) 65, (byte) 69, (byte) 83};

    /**
     * Produces lowercase hex, two characters per byte: -1 becomes 255 and "ff", and 5 becomes "5",
     * padded to "05".
     */
    public static String bytesToHex(byte[] bArr) {
        StringBuffer stringBuffer = new StringBuffer(bArr.length * 2);
        for (int i = 0; i < bArr.length; i++) {
            int i2;
            if (bArr[i] < (byte) 0) {
                i2 = bArr[i] + 256;
            } else {
                i2 = bArr[i];
            }
            String toHexString = Integer.toHexString(i2);
            if (toHexString.length() % 2 == 1) {
                toHexString = "0" + toHexString;
            }
            stringBuffer.append(toHexString);
        }
        return stringBuffer.toString();
    }

    public static void initEmojiOneStyleVersion(Context context) {
        // The version code is stored once, while the saved value is still 0; commit writes
        // synchronously.
        if (CommonTools.isPackageInstalled(context, "com.emojifamily.emoji.keyboard.style.coloremoji")) {
            SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
            int i = prefs.getInt("emoji_one_style_version", 0);
            if (i == 0) {
                i = CommonTools.getVersionCode(context, "com.emojifamily.emoji.keyboard.style.coloremoji");
                prefs.edit().putInt("emoji_one_style_version", i).commit();
            }
        }
    }

    /**
     * Returns characters 3 through 18, sixteen in all; a string shorter than 19 characters throws.
     */
    public static String extractCode(Context context, String str) {
        context.getResources();
        return str.substring(3, 19);
    }

    public static int getEmojiStyle(Context context) {
        // The style is stored as a string; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(AppPrefs.getInstance().getPrefs().getString("kbd_emoji_style", "0"));
    }

    public static String getEmojiPngHex(Context context, int i) {
        Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), R.drawable.emoji_1f199);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        decodeResource.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return bytesToHex(byteArrayOutputStream.toByteArray());
    }

    public static void setEmojiImage(Context context, String str, ImageView imageView) {
        String charSequence = "";
        // A NumberFormatException from the split leaves the key empty, so the placeholder is
        // shown.
        if (str != null) {
            try {
                charSequence = TextSplitUtils.getFirstPart(str);
            } catch (NumberFormatException unused) {
            }
        }
        if (TextUtils.isEmpty(charSequence)) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_drawable));
        } else {
            // This loader is the one imported from the keyboard emoji package, not the
            // tools-package class in this document.
            imageView.setImageDrawable(EmojiDrawableLoader.getInstance(context.getApplicationContext()).getDrawable(charSequence));
        }
    }
}
