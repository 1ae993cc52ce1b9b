package font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * Loads the typeface of a font item: an asset of the app packageName when it is given, else the
 * file at path. Returns null when it cannot be loaded.
 */
public final class FontLoader {

    private FontLoader() {
    }

    public static Typeface load(Context context, String packageName, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                return Typeface.createFromAsset(packageContext.getAssets(), path);
            }
            return Typeface.createFromFile(path);
        } catch (Exception e) {
            return null;
        }
    }
}
