/*
 * Base FragmentPagerAdapter that keeps a context and a target page index for subclasses, and also
 * removes View items from the container when they are destroyed.
 */
package call.free.international.phone.callfree.module.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class BasePagerAdapter extends FragmentPagerAdapter {
    protected Context mContext;
    /**
     * Stored and returned for callers; nothing in this class reads it to choose a page.
     */
    protected int mTargetPageIndex = 0;

    public abstract int getCount();

    public BasePagerAdapter(FragmentManager fm,Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The super call handles fragment items. This extra step removes items that are plain
        // Views, which the fragment logic would leave attached to the container.
        if(object instanceof View){
            container.removeView((View)object);
        }
    }

    public void setTargetPageIndex(int targetPageIndex) {
        this.mTargetPageIndex = targetPageIndex;
    }

    public int getTargetPageIndex() {
        return mTargetPageIndex;
    }
}
