/*
 * Applies the current theme to views, menu items and the status bar, and loads named resources
 * from other installed packages. The theme is either an external package, whose name is stored
 * under "keyboard_theme_pkg" in the default shared preferences, or a local theme numbered by
 * "keyboard_theme_id" when that package name is empty. A preference tree is inflated once at
 * construction and looked up by each ThemeAttrs key. For an external package the matching
 * preference applies the package's values; otherwise the ThemeAttrs resource ids for the local
 * theme are used, and for views the ThemeAttrs custom values are then applied on top. Registered
 * listeners are told to redraw through refreshThemeUI.
 */
package com.welveren.theme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinono.callfree.R;
import com.prinono.callfree.utils.ActivityUtils;
import com.prinono.callfree.utils.StatusBarHelper;
import com.prinono.callfree.modules.theme.ThemeAttrs;
import com.prinono.callfree.modules.settings.wallpaper.WallpaperRedPoints;
import com.welveren.theme.config.MenuItemPreference;
import com.welveren.theme.config.PreferenceGroup;
import com.welveren.theme.config.PreferenceInflater;
import com.welveren.theme.config.TextViewPreference;
import com.welveren.theme.config.ViewPreference;
import com.welveren.theme.font.FontCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ThemeManager {
    private static final String TAG = ThemeManager.class.getSimpleName();
    /**
     * XML resource inflated into the preference tree whose entries are found by ThemeAttrs key.
     */
    private static final int PERFERENCE_RES_ID = R.xml.theme_preferences;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ThemeManager mThemeManager;
    protected Context mContext;
    protected PreferenceGroup mPreferenceGroup = null;
    /**
     * Local theme number, re-read from preferences at the start of each refresh;
     * resetItemAsDefault and resetLocalTheme read it, so they must run only after their caller has
     * parsed it.
     */
    private int mLocalThemeId = 0;
    /**
     * Screen density, used to turn a pixel text size into the scaled-pixel unit that
     * setTextSize(float) takes.
     */
    private float mDensity;
    private Resources mResources;
    /**
     * Listeners in registration order, which is also the order refreshThemeUI calls them.
     */
    private List<ThemeUpdateListener> mThemeUpdateListeners = new ArrayList<>();

    /**
     * Builds the preference tree once; the root of the inflated XML must be a PreferenceGroup or
     * the cast throws ClassCastException.
     */
    protected ThemeManager(Context context) {
        mContext = context;
        mResources = mContext.getResources();
        mDensity = mResources.getDisplayMetrics().density;
        PreferenceInflater inflater = new PreferenceInflater(mContext);
        mPreferenceGroup = (PreferenceGroup) inflater.inflate(PERFERENCE_RES_ID);
    }

    /**
     * The context passed by the first caller is the one kept; contexts passed later are ignored
     * once the instance exists.
     */
    public static ThemeManager getInstance(Context context) {
        if (mThemeManager == null) {
            synchronized (ThemeManager.class) {
                if (mThemeManager == null) {
                    mThemeManager = new ThemeManager(context);
                }
            }
        }
        return mThemeManager;
    }

    /**
     * A listener already in the list (by equals) is not added again, so each listener is called at
     * most once per refresh.
     */
    public void addThemeUpdateListener(ThemeUpdateListener themeUpdateListener) {
        if (!mThemeUpdateListeners.contains(themeUpdateListener)) {
            mThemeUpdateListeners.add(themeUpdateListener);
        }
    }

    public void removeThemeUpdateListener(ThemeUpdateListener themeUpdateListener) {
        if (mThemeUpdateListeners.contains(themeUpdateListener)) {
            mThemeUpdateListeners.remove(themeUpdateListener);
        }
    }

    public void clearThemeUpdateListener(){
        mThemeUpdateListeners.clear();
    }

    /**
     * The loop walks the live list, so a listener must not add or remove listeners inside its
     * callback, or the ArrayList iterator throws ConcurrentModificationException.
     */
    public void refreshThemeUI() {
        for (ThemeUpdateListener themeUpdateListener : mThemeUpdateListeners) {
            themeUpdateListener.refreshThemeUI();
        }
    }

    /**
     * Reads the theme package once and applies each ThemeAttrs entry to the menu in array order.
     */
    public void refreshUIFromConfig(Menu menu, ThemeAttrs[] themeAttrsList) {
        String pkgName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("keyboard_theme_pkg", "");

        for (ThemeAttrs themeAttrs : themeAttrsList) {
            refreshMenu(menu, themeAttrs, pkgName);
        }
    }

    private void refreshMenu(Menu menu, ThemeAttrs themeAttrs, String pkgName) {
        // Integer.parseInt throws NumberFormatException if the stored theme id is not a decimal
        // number.
        mLocalThemeId = Integer
                .parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("keyboard_theme_id", "0"));

        String key = themeAttrs.getKey();
        int id = themeAttrs.getId();
        // The key must map to a MenuItemPreference (or to nothing, giving null), otherwise the
        // cast throws.
        MenuItemPreference viewPreference = (MenuItemPreference) mPreferenceGroup.findPreference(key);
        // For menus the ThemeAttrs id is a position, not a resource id; positions at or past
        // menu.size() are skipped, e.g. id 3 in a three-item menu does nothing.
        if (id < menu.size()) {
            MenuItem menuItem = menu.getItem(id);

            if (viewPreference != null && menuItem != null && pkgName != null) {
                // A non-empty package name selects the external theme; the empty default selects
                // the local theme resources.
                if (!pkgName.equals("")) {
                    viewPreference.updateView(menuItem, pkgName);
                } else {
                    resetItemAsDefault(menuItem, themeAttrs);
                }

                // Runs after the icon has been set above, so the red point is layered over the
                // icon that was just applied.
                if (WallpaperRedPoints.pointKeys.keySet().contains(themeAttrs.getKey())) {
                    addMenuRedPoint(menuItem, themeAttrs.getKey());
                }

            }
        }
    }

    /**
     * When the flag mapped from this preference key is true, the current icon becomes the bottom
     * layer and the red-point drawable the top layer of a LayerDrawable; both layers are drawn
     * over the full icon bounds.
     */
    private void addMenuRedPoint(MenuItem menuItem, String pref_key) {

        String red_point_key = WallpaperRedPoints.pointKeys.get(pref_key);
        boolean isHas = PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean(red_point_key, false);
        if (isHas) {
            Drawable drawableRedPoint = mResources.getDrawable(R.drawable.ic_search_red);
            Drawable[] array = new Drawable[2];
            array[0] = menuItem.getIcon();
            array[1] = drawableRedPoint;
            LayerDrawable layerDrawable = new LayerDrawable(array);
            menuItem.setIcon(layerDrawable);
        }
    }

    /**
     * A value of -1 from ThemeAttrs means this theme defines nothing for that attribute, and the
     * step is skipped.
     */
    private void resetItemAsDefault(MenuItem menuItem, ThemeAttrs themeAttrs) {
        int iconResId = themeAttrs.getIconRes(mLocalThemeId);
        if (iconResId != -1) {
            menuItem.setIcon(iconResId);
        }

        int tintResId = themeAttrs.getIconTintRes(mLocalThemeId);
        if (tintResId != -1) {
            // The tint is applied to whatever icon the item holds after the optional setIcon
            // above, so it also tints an icon left from before.
            menuItem.getIcon().setColorFilter(mResources.getColor(tintResId), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * View variant: each ThemeAttrs id is a view id searched under convertView, and ids not found
     * there are skipped.
     */
    public void refreshUIFromConfig(View convertView, ThemeAttrs[] themeAttrsList) {
        String pkgName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("keyboard_theme_pkg", "");

        for (ThemeAttrs themeAttrs : themeAttrsList) {
            refreshView(convertView, themeAttrs, pkgName);
        }
    }

    /**
     * Does nothing before API 21. A local theme uses its background color; an external one uses
     * its "msg_color_primary_dark" color.
     */
    public void refreshStatusBarColor(Activity activity, ThemeAttrs themeAttrs) {
        if (Build.VERSION.SDK_INT >= 21) {
            mLocalThemeId = Integer
                    .parseInt(PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("keyboard_theme_id", "0"));

            String pkgName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("keyboard_theme_pkg", "");
            int defaultColor;
            if (pkgName.equals("")) {
                defaultColor = mResources.getColor(themeAttrs.getBackgroundColorRes(mLocalThemeId));
            } else {
                defaultColor = ThemeCompatUtil.getColor(activity, pkgName, "msg_color_primary_dark");
            }
            // A result of 0, which is also fully transparent black, falls back to theme 0's
            // background color.
            defaultColor = (0 == defaultColor) ? mResources.getColor(themeAttrs.getBackgroundColorRes(0)) : defaultColor;

            StatusBarHelper.setStatusBarColor(activity, defaultColor);
        }
    }

    /**
     * Same as one refreshUIFromConfig pass, but for a single view that is itself searched for the
     * ThemeAttrs id.
     */
    public void refreshSingleView(View view, ThemeAttrs themeAttrs) {
        String pkgName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("keyboard_theme_pkg", "");
        refreshView(view, themeAttrs, pkgName);
    }

    private void refreshView(View convertView, ThemeAttrs themeAttrs, String pkgName) {
        mLocalThemeId = Integer
                .parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("keyboard_theme_id", "0"));

        String key = themeAttrs.getKey();
        int id = themeAttrs.getId();
        // The key must map to a ViewPreference or to nothing; any other preference type makes the
        // cast throw.
        ViewPreference viewPreference = (ViewPreference) mPreferenceGroup.findPreference(key);

        View view = convertView.findViewById(id);
        if (viewPreference != null && view != null && pkgName != null) {
            if (!pkgName.equals("")) {
                viewPreference.updateView(view, pkgName);
            } else {
                resetLocalTheme(view, themeAttrs);
            }
            // Custom values are applied after the theme in both branches, so where both set the
            // same property the custom value wins.
            resetUIAsCostumer(viewPreference, view, themeAttrs);
        }
    }

    /**
     * Step order matters: a background color replaces a background resource set just before it,
     * and the background tint then colors whichever background the view ends up with.
     */
    private void resetLocalTheme(View view, ThemeAttrs themeAttrs) {
        int backgroundResId = themeAttrs.getBackgroundRes(mLocalThemeId);
        if (backgroundResId != -1) {
            view.setBackgroundResource(backgroundResId);
        }

        int backgroundColorId = themeAttrs.getBackgroundColorRes(mLocalThemeId);
        if (backgroundColorId != -1) {
            view.setBackgroundColor(mResources.getColor(backgroundColorId));
        }

        // An ImageView color filter stays on the view, so it still applies to an image set later
        // by setImageResource.
        int imageTintId = themeAttrs.getImageTintRes(mLocalThemeId);
        if (imageTintId != -1) {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                imageView.setColorFilter(mResources.getColor(imageTintId));
            }
        }

        int backgroundTintId = themeAttrs.getBackgroundTintRes(mLocalThemeId);
        if (backgroundTintId != -1) {
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                drawable.setColorFilter(mResources.getColor(backgroundTintId), PorterDuff.Mode.SRC_IN);
            }
        }
        int imageResId = themeAttrs.getImageResId(mLocalThemeId);
        if (imageResId != -1) {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                imageView.setImageResource(imageResId);
            }
        }

        int textColor = themeAttrs.getTextColorRes(mLocalThemeId);
        if (textColor != -1) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextColor(mResources.getColor(textColor));
            }
        }

        int linkTextColor = themeAttrs.getLinkColorRes(mLocalThemeId);
        if (linkTextColor != -1) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setLinkTextColor(mResources.getColor(linkTextColor));
            }
        }

        // The drawable goes into the fourth, bottom slot of the compound drawables.
        int drawableResId = themeAttrs.getDrawableRes(mLocalThemeId);
        if (drawableResId != -1) {

            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                Drawable right_drawable = mResources.getDrawable(drawableResId);

                if (right_drawable != null) {
                    // setCompoundDrawables uses the bounds exactly as given, so they are set to
                    // the drawable's minimum size first, otherwise it would be drawn with its
                    // current bounds, possibly empty.
                    right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
                    textView.setCompoundDrawables(null, null, null, right_drawable);
                }

            }
        }
        int textSizeId = themeAttrs.getTextSizeRes(mLocalThemeId);
        if (textSizeId != -1) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // getDimension already returns pixels for the current density, hence the pixel
                // unit here.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mResources.getDimension(textSizeId));
            }
        }

    }

    /**
     * Applies the custom values held in ThemeAttrs on top of the theme, using -1 or null to mean
     * unset; returns true only when a wallpaper bitmap was set as the background.
     */
    private boolean resetUIAsCostumer(final ViewPreference viewPreference, View view, ThemeAttrs themeAttrs) {
        boolean updated = false;

        Bitmap previewImage = themeAttrs.getPreviewImage();
        if (previewImage != null) {
        }

        int previewColor = themeAttrs.getPreviewColor();
        if (previewColor != -1) {
        }

        int textColor = themeAttrs.getTextColor();
        if (textColor != -1) {
            if (view instanceof TextView) {
                textColor = themeAttrs.getTextColor();
                TextView textView = (TextView) view;
                textView.setTextColor(textColor);
            }

            // The preference gets false when a custom text color was set on the view and true when
            // none is given.
            if (viewPreference instanceof TextViewPreference) {
                ((TextViewPreference) viewPreference).setTextColor(false);
            }
        } else {
            if (viewPreference instanceof TextViewPreference) {
                ((TextViewPreference) viewPreference).setTextColor(true);
            }
        }

        String typefaceName = themeAttrs.getTypefaceName();
        if (typefaceName != null) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                typefaceName = themeAttrs.getTypefaceName();

                textView.setTypeface(FontCache.get(mContext, null, typefaceName));
            }
        }

        int backgroundResId = themeAttrs.getBackgroundResId();
        if (backgroundResId != -1) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setBackgroundResource(backgroundResId);
            }
        }

        // Applied after typefaceName, so when both are set the font spec's typeface wins; a spec
        // like "a:b" becomes FontCache.get(mContext, "a", "b"), and any spec that does not split
        // into exactly two parts is ignored.
        String fontSpec = themeAttrs.getFontSpec();
        if (fontSpec != null) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                String[] fontArgs = TextUtils.split(fontSpec, ":");

                if (fontArgs.length == 2) {
                    textView.setTypeface(FontCache.get(mContext, fontArgs[0], fontArgs[1]));
                }
            }
        }

        float textSize = themeAttrs.getTextSize();
        if (textSize != -1) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // setTextSize(float) takes scaled pixels, so a stored size of 48 px at density 3.0
                // is passed as 16.
                textView.setTextSize(textSize / mDensity);
            }
        }

        String wallpaperPath = themeAttrs.getWallpaperPath();
        if (wallpaperPath != null) {
            Bitmap bitmap = null;
            // A path containing this marker names a drawable in this app's package, taken from the
            // text after the first colon; any other path is read as a file and skipped if it does
            // not exist.
            if (wallpaperPath.contains("kk_build_in_wallpaper_url:")) {
                String path_end[] = wallpaperPath.split(":");
                int identifier = mResources.getIdentifier(path_end[1], "drawable", mContext.getPackageName());
                int[] screenSize = ActivityUtils.getScreenSize(mContext);
                int reqiredWidth = screenSize[0];
                int reqiredHeight = screenSize[1];
                // Both branches decode at a sample size fitted to the screen size to limit memory
                // use.
                bitmap = ActivityUtils.decodeSampledBitmap(mResources, identifier, reqiredWidth, reqiredHeight);
            } else {
                File file = new File(wallpaperPath);
                if (file.exists()) {
                    int[] screenSize = ActivityUtils.getScreenSize(mContext);
                    bitmap = ActivityUtils.decodeSampledBitmap(wallpaperPath, screenSize[0], screenSize[1]);
                }
            }

            if (bitmap != null) {
                Drawable front = new BitmapDrawable(bitmap);
                view.setBackgroundDrawable(front);
                updated = true;
            }
        }

        // Runs after the wallpaper step, so the tint colors the wallpaper when one was set.
        int tintColor = themeAttrs.getTintColor();
        if (tintColor != -1) {
            Drawable drawableFront = view.getBackground();
            if (drawableFront != null) {
                drawableFront.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }

        return updated;
    }

    ////////////////////////////External theme APIs begin////////////////////////////
    public Drawable getDrawable(String packageName, String imageName) {
        // Resolves "package:drawable/name" in the other package's resources; identifier 0 means no
        // such drawable, and a missing package or OutOfMemoryError also yields null.
        Drawable returnDrawable = null;
        try {
            Resources resources = mContext.getPackageManager().getResourcesForApplication(packageName);
            String resourceName;
            int packageResourceId;
            resourceName = packageName + ":drawable/" + imageName;
            packageResourceId = resources.getIdentifier(resourceName, null, null);
            if(packageResourceId != 0) {
                returnDrawable = resources.getDrawable(packageResourceId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return returnDrawable;
    }

    /**
     * The first decode reads the stream with the caller's options, for example to fill outWidth
     * and outHeight when inJustDecodeBounds is set; the second decode uses the same options, so it
     * returns null if inJustDecodeBounds is still true.
     */
    public Bitmap getDrawable(String packageName, String imageName, BitmapFactory.Options options) {
        Bitmap returnDrawable = null;
        try {
            Resources resources = mContext.getPackageManager().getResourcesForApplication(packageName);
            String resourceName;
            int packageResourceId;
            resourceName = packageName + ":drawable/" + imageName;
            packageResourceId = resources.getIdentifier(resourceName, null, null);
            if(packageResourceId != 0) {
                // The stream is closed in the finally block even if decoding throws.
                InputStream is = resources.openRawResource(packageResourceId);
                try {
                    BitmapFactory.decodeStream(is, null, options);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                returnDrawable = BitmapFactory.decodeResource(resources, packageResourceId, options);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return returnDrawable;
    }
    //requiredWidth and requiredHeight is in pixel unit
    public Bitmap getDrawable(String packageName, String imageName, int requiredWidth, int requiredHeight) {
        // Decodes the named drawable of another package scaled down toward the given pixel size;
        // returns null if the package or drawable is missing or memory runs out.
        Bitmap returnDrawable = null;
        try {
            Resources resources = mContext.getPackageManager().getResourcesForApplication(packageName);
            String resourceName;
            int packageResourceId;
            resourceName = packageName + ":drawable/" + imageName;
            packageResourceId = resources.getIdentifier(resourceName, null, null);
            if(packageResourceId != 0) {
                returnDrawable = ActivityUtils.decodeSampledBitmap(resources, packageResourceId , requiredWidth, requiredHeight);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return returnDrawable;
    }
    /**
     * Returns 0 when the package or color is missing, which cannot be told apart from a real fully
     * transparent black color.
     */
    public int getColor(String packageName, String colorTagName){
        int color = 0;
        try {
            Resources resources = mContext.getPackageManager().getResourcesForApplication(packageName);
            String resourceName;
            int packageResourceId;
            resourceName = packageName + ":color/" + colorTagName;
            packageResourceId = resources.getIdentifier(resourceName, null, null);
            if(packageResourceId != 0) {
                color = resources.getColor(packageResourceId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return color;

    }
    /**
     * True whenever a non-empty theme package name is stored, whether or not that package is
     * installed.
     */
    public boolean isExternalTheme() {
        return !PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("keyboard_theme_pkg", "").equals("");
    }
    public String getThemePkg() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("keyboard_theme_pkg", "");
    }

    /**
     * Width in pixels for the current configuration, so it changes with rotation.
     */
    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context mContext) {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    ///////////////////////////External theme APIs end////////////////////////

    public interface ThemeUpdateListener {
        /**
         * Called for each registered listener, in order, by ThemeManager.refreshThemeUI.
         */
        void refreshThemeUI();
    }

}
