/*
 * Holds one wallpaper entry as plain public fields; the URL and name start as empty strings rather
 * than null.
 */
package call.free.international.phone.callfree.module.mine.wallpaper;

/**
 * Entity representing wallpaper item data.
 */
public class WallpaperItem {
    public boolean mIsSelected;
    public String mUrl = "";
    public String mName = "";
    public boolean mDirty;
    public int mGridType;
}
