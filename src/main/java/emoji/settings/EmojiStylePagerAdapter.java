/*
 * Supplies the page set for the emoji style settings screen. The page count comes from the
 * EmojiTab enum. Position 0 gets a localized title and a new EmojiStyleSettingsFragment, and any
 * other position yields null.
 */
package emoji.settings;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.mine.SettingPageAdapter;

import java.util.Locale;

public class EmojiStylePagerAdapter extends SettingPageAdapter {

    public enum EmojiTab{
        emoji
    }

    public EmojiStylePagerAdapter(FragmentManager fm,Context context) {
        super(fm,context);
    }

    @Override
    public int getCount() {
        // EmojiTab has one constant, so this returns 1 and the pager shows a single page.
        return EmojiTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
               return mContext.getResources().getString(R.string.emoji_title_plugin);
        }
        return null;
    }

    @Override
    public BaseFragment getItem(int position) {
        switch (position){
            case 0:
                return new EmojiStyleSettingsFragment();
            default:
                return null;
        }
    }
}
