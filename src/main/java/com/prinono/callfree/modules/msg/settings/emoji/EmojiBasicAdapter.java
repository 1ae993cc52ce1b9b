/*
 * Supplies the pages of the emoji settings pager. There is one page for each EmojiSettingPage
 * constant, and the adapter names that page with a string resource and builds it as a new
 * EmojiFragment. Any position other than 0 gets a null title and a null fragment.
 */
package com.prinono.callfree.modules.msg.settings.emoji;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;

import java.util.Locale;

public class EmojiBasicAdapter extends BaseFragmentPagerAdapter {

    /**
     * Each constant is one page, because getCount returns the number of constants. A constant
     * added without a matching case below makes its position return null.
     */
    public enum EmojiSettingPage {
        emoji
    }
    
    public EmojiBasicAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public int getCount() {
        return EmojiSettingPage.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale.getDefault();
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.emoji_title_plugin);
            default:
                return null;
        }
    }

    @Override
    public BaseFragment getItem(int position) {
        switch (position) {
            case 0:
                return new EmojiFragment();
            default:
                return null;
        }
    }
}
