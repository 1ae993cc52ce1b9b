/*
 * Shows a swipeable three-page guide, with a circle indicator following the pager. onCreate marks
 * the guide as shown in AppPreferences before it builds any view, so the guide counts as seen even
 * if the user leaves at once. Each page takes its image, title and description from three parallel
 * resource arrays at the same index. Back is disabled, so the only way on is through the listeners
 * attached to the indicator and to the enjoy view.
 */
package com.prinono.callfree.modules.record;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.prinono.callfree.external.widget.pageindicator.CirclePageIndicator;
import com.prinono.callfree.settings.AppPreferences;
import com.prinono.callfree.modules.BaseActivity;

public class RecordGuideActivity extends BaseActivity {
    CirclePageIndicator pageIndicator;
    private ViewPager pager;
    int currentPosition = 0;
    /**
     * The page count comes from this array, so guideTitles and guideDescriptions need at least as
     * many entries, or instantiateItem reads past their ends.
     */
    int[] guideImages = new int[]{R.drawable.img_guide01, R.drawable.img_guide02, R.drawable.img_guide03};
    private int[] guideTitles = new int[]{R.string.guide_1_title, R.string.guide_2_title, R.string.guide_3_title};
    private int[] guideDescriptions = new int[]{R.string.guide_1_des, R.string.guide_2_des, R.string.guide_3_des};

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.record_guide_activity);
        // This is written first, so the preference is already false even if the setup below fails.
        AppPreferences.getInstance().putBoolean("pref_record_guide_show", false);
        pager = ((ViewPager) findViewById(R.id.preview_pager));
        GuidePagerAdapter galleryPagerAdapter = new GuidePagerAdapter();

        pager.setHorizontalFadingEdgeEnabled(false);
        pager.setAdapter(galleryPagerAdapter);
        pageIndicator = ((CirclePageIndicator) findViewById(R.id.circle_page_indicator));
        // The indicator is bound to the pager starting at page 0. The page-change listener is
        // registered on the indicator, not on the pager, and onDestroy clears it there.
        pageIndicator.setViewPager(pager, 0);
        pageIndicator.setOnPageChangeListener(new GuidePageChangeListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pageIndicator.setOnPageChangeListener((ViewPager.OnPageChangeListener)null);
    }

    // Back navigation is disabled while the guide is shown
    @Override
    public void onBackPressed() {
    }

    class GuidePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, which is also the key object it
            // returned.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A position past the last page gets no view, and nothing is added to the container.
            if (position >= getCount()) {
                return null;
            }
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.guide_vp_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            TextView textView = (TextView) view.findViewById(R.id.title_tv);
            TextView textView2 = (TextView) view.findViewById(R.id.des_tv);
            TextView textView3 = (TextView) view.findViewById(R.id.enjoy_tv);
            imageView.setImageResource(guideImages[position]);
            textView.setText(guideTitles[position]);
            textView2.setText(guideDescriptions[position]);
            // Only the last page shows the enjoy button
            if (position == 2) {
                textView3.setVisibility(View.VISIBLE);
            } else {
                textView3.setVisibility(View.GONE);
            }
            // The listener is attached on every page, but only page 2 shows the view, so only
            // there can it be tapped.
            textView3.setOnClickListener(new EnjoyClickListener(this));
            container.addView(view);
            return view;
        }

        // POSITION_NONE, so pages are always recreated
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This matches because instantiateItem returns the page view itself as its key.
            return view == object;
        }
    }
}
