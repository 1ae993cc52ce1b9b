/*
 * Maps pager positions 0, 1 and 2 to the color, font and font-size setting pages and to their
 * titles, with a fixed count of three. Positions outside that range give a null title and a null
 * fragment.
 */
package call.free.international.phone.callfree.module.mine.wallpaper;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.mine.SettingPageAdapter;

import java.util.Locale;

/**
 * Adapter class for wallpaper fragments.
 */
public class WallpaperSettingAdapter extends SettingPageAdapter {

    public enum WallpaperPage {
        color, font, fontsize
    }

    public WallpaperSettingAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale.getDefault();
        // These titles are the strings that the activity's page listener compares against.
        switch (position) {
            case 0:
                return mContext.getResources().getString(R.string.fragment_color_manager_title);
            case 1:
                return mContext.getResources().getString(R.string.fragment_font_manager_title);
            case 2:
                return mContext.getResources().getString(R.string.fragment_font_size_manager_title);
        }
        return null;
    }

    @Override
    public BaseFragment getItem(int position) {
        // Each call returns a newly built fragment.
        switch (position) {
            case 0:
                return new ColorSettingFragment();
            case 1:
                return new FontSettingFragment();
            case 2:
                return new FontSizeFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Must match the cases handled by getItem and getPageTitle.
        return 3;
    }
}
