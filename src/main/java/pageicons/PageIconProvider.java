package pageicons;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter whose tabs show an icon drawable (which may come from another package); a null
 * drawable falls back to the resource id, 0 for none.
 */
public interface PageIconProvider {
    Drawable getPageIcon(int position);

    int getPageIconResId(int position);
}
