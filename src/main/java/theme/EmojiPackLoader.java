/*
 * Reads resources by name from other installed packages (keyboard theme packs) and keeps the
 * package-name rules that decide which packages count as themes. Each lookup gets the package's
 * Resources from PackageManager, resolves a fully qualified "package:type/name" to an id, and
 * returns a fallback when the package is not installed or the name is unknown: null, 0,
 * transparent or true. The two static lists are shared state that init() fills, so init() must run
 * before isSupportedThemePkg. PreferenceHelper holds the chosen theme package under
 * "keyboard_theme_pkg" and a comma-joined package list under "keyboard_theme_pkgs_installed".
 */
package theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.util.image.BitmapUtils;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import java.util.ArrayList;

public class EmojiPackLoader {
    private static final String TAG = EmojiPackLoader.class.getSimpleName();
    private static final String TARGET_RESOURCE_NAME = "btn_compose_back";

    /**
     * Package-name fragments that mark a theme pack; filled only by init().
     */
    private static final ArrayList<String> KEYBOARD_THEME_PACKAGE_PREFIX_LIST = new ArrayList<String>();

    /**
     * Packages excluded from isSupportedThemePkg and appended to the stored list by
     * removeLocalTheme.
     */
    private static final ArrayList<String> UNCHECK_PACKAGE_LIST = new ArrayList<String>();

    /**
     * Clearing before adding keeps repeated calls from duplicating the prefixes.
     */
    public static void init(){
        KEYBOARD_THEME_PACKAGE_PREFIX_LIST.clear();
        KEYBOARD_THEME_PACKAGE_PREFIX_LIST.add("com.kkkeyboard.emoji.keyboard.theme.");
        KEYBOARD_THEME_PACKAGE_PREFIX_LIST.add("com.kkkeyboard.emoji.message.theme.");
        UNCHECK_PACKAGE_LIST.clear();
    }


    /**
     * Reads the stored string and writes it back with "pkg," added for each excluded package, so
     * "" becomes "a.b,". Each call appends again, so a package can appear more than once.
     */
    public static void removeLocalTheme(Context mContext){
        for (String pkg:UNCHECK_PACKAGE_LIST){
            PreferenceHelper.getInstance().putString("keyboard_theme_pkgs_installed",
                    PreferenceHelper.getInstance().getString("keyboard_theme_pkgs_installed", "") + pkg + ",");
        }
    }

    /**
     * Uses contains, so a fragment anywhere in the name matches, not only at the start. Before
     * init() the fragment list is empty and every package gives false; a null pkg throws.
     */
    public static boolean isSupportedThemePkg(String pkg){
        for(String theme_prefix:KEYBOARD_THEME_PACKAGE_PREFIX_LIST)
            if(pkg.contains(theme_prefix) && !UNCHECK_PACKAGE_LIST.contains(pkg))
                return true;
        return false;
    }

    /**
     * A package counts as a valid theme only if it ships a drawable named textfun_preview_img.
     */
    public static boolean validThemePackage(Context context, String packageName) {
        Drawable drawable = getDrawable(context, packageName, "textfun_preview_img");
        return drawable != null;
    }

    public static Drawable getDrawable(Context context, String packageName, String name) {
        Drawable d = null;

        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            // The qualified name carries package and type, so getIdentifier needs no defaults; it
            // returns 0 when nothing matches.
            int resId = res.getIdentifier(packageName + ":drawable/" + name, null, null);
            if (resId != 0) {
                d = res.getDrawable(resId);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return d;
    }

    public static Drawable getDrawableWithMinSize(Context context, String packageName, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":drawable/" + name, null, null);
            if (resId != 0) {
                Drawable d = res.getDrawable(resId);
                // Bounds set to the drawable's minimum size let callers draw it directly without
                // sizing it themselves.
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                return d;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes with the caller's options. Unlike the other drawable loaders, an OutOfMemoryError is
     * not caught here and reaches the caller.
     */
    public static Bitmap getDrawable(Context context, String packageName, String name, BitmapFactory.Options opt) {

        Bitmap img = null;
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":drawable/" + name, null, null);
            if (resId != 0) {
                img = BitmapFactory.decodeResource(res, resId, opt);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return img;
    }

    public static Bitmap getDrawable(Context context, String packageName, String name, int maxWidth, int maxHeight) {
        Bitmap img = null;
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":drawable/" + name, null, null);
            if (resId != 0) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The first pass only measures the image into opt.outWidth and outHeight and
                // allocates no pixels.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, resId, opt);
                // A sample size of 2 decodes an 800x600 image as 400x300, which keeps large theme
                // images within the requested maximum.
                opt.inSampleSize = BitmapUtils.calculateSampleSize(opt, maxWidth, maxHeight);
                opt.inJustDecodeBounds = false;
                img = BitmapFactory.decodeResource(res, resId, opt);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * The id belongs to that package's resource table and only resolves through that package's
     * Resources.
     */
    public static int getDrawableId(Context context, String packageName, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":drawable/" + name, null, null);
            if (resId != 0) {
                return resId;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Color.TRANSPARENT is 0, so a missing color cannot be told from a real transparent one.
     */
    public static int getColor(Context context, String packageName, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":color/" + name, null, null);
            if (resId != 0) {
                return res.getColor(resId);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return Color.TRANSPARENT;
    }

    public static float getDimen(Context context, String packageName, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":dimen/" + name, null, null);
            if (resId != 0) {
                // getDimension converts to pixels with the theme package's display metrics.
                return res.getDimension(resId);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean getBoolean(Context context, String packageName, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":bool/" + name, null, null);
            if (resId != 0) {
                return res.getBoolean(resId);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing bool reads as true, so absent flags count as enabled.
        return true;
    }

    public static float getFraction(Context context, String packageName, String name, int base, int pbase) {
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":fraction/" + name, null, null);
            if (resId != 0) {
                // base scales plain fractions and pbase the "%p" ones: "50%" with base 200 gives
                // 100, and "50%p" with pbase 400 gives 200.
                return res.getFraction(resId, base, pbase);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0f;
    }

    public static int getStyle(Context context, String packageName, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":style/" + name, null, null);
            if (resId != 0) {
                return resId;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * ret stays null, so a missing package or array gives null rather than an empty array.
     */
    public static String[] getStringArray(Context context, String packageName, String name) {
        String[] ret = null;
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int resId = res.getIdentifier(packageName + ":array/" + name, null, null);
            if (resId != 0) {
                return res.getStringArray(resId);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * True whenever any theme package name is stored; context is not read.
     */
    public static boolean isGoKeyboardTheme(Context context) {
        return !PreferenceHelper.getInstance().getPrefs().getString("keyboard_theme_pkg", "").equals("");
    }
    /**
     * The stored theme package, or "" when none is set.
     */
    public static String getGoThemePkg(Context context) {
        return PreferenceHelper.getInstance().getPrefs().getString("keyboard_theme_pkg", "");
    }

}
