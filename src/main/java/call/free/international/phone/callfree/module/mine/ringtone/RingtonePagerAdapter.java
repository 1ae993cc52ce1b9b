/*
 * Builds a fresh RingtoneFragment for each page and tags it with a sound type through
 * setmFragType; page titles come from string resources through the inherited mContext.
 */
package call.free.international.phone.callfree.module.mine.ringtone;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.mine.SettingPageAdapter;

/**
 * The two pages of RingtoneActivity: the call sound (RingtoneFragment type 1) and the message
 * sound (type 2).
 */
public class RingtonePagerAdapter extends SettingPageAdapter {

    public RingtonePagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(position == 0 ? R.string.ringtone_page_call : R.string.ringtone_page_message);
    }

    @Override
    public BaseFragment getItem(int position) {
        RingtoneFragment fragment = new RingtoneFragment();
        // Position 0 gives type 1 and every other position gives type 2; getCount limits positions
        // to 0 and 1.
        fragment.setmFragType(position == 0 ? 1 : 2);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
