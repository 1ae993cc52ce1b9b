/*
 * Base pager adapter for the settings pages, backed by fragments. As written, it reports zero
 * pages and returns no fragment for any position. It also records a target page index that callers
 * can set and read, which starts at 0.
 */
package call.free.international.phone.callfree.module.mine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import call.free.international.phone.callfree.module.internal.BaseFragment;

/**
 * Pager Adapter for display Setting page.
 */
public class SettingPageAdapter extends FragmentPagerAdapter {
    protected Context mContext;
    protected int mTargetPageIndex = 0;

    public SettingPageAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);

        mContext = context;
    }

    /**
     * After the base detach, a View page is removed from the container.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, Object object) {
        // The base class detaches fragments. A page object that is a plain View is also removed
        // from the container here.
        super.destroyItem(container, position, object);
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public BaseFragment getItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }

    public int getTargetPageIndex() {
        return mTargetPageIndex;
    }

    public void setTargetPageIndex(int targetPageIndex) {
        mTargetPageIndex = targetPageIndex;
    }
}
