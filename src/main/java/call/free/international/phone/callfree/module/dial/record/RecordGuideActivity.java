/*
 * Shows a three-page swipeable guide, with an image, title and description on each page. Opening
 * it immediately stores false under pref_record_guide_show. A listener on the circle indicator
 * counts settled scrolls on the last page and hides the indicator there. The back key is
 * swallowed, so the enjoy button or repeated scrolling on the last page are the exits. Both exits
 * post messenger_jump with value 2 and then finish.
 */
package call.free.international.phone.callfree.module.dial.record;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.Analytics;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.widgets.pageindicator.CirclePageIndicator;
import call.free.international.phone.callfree.tools.AppPrefs;

public class RecordGuideActivity extends PermissionActivity {
    private ViewPager pager;
    private CirclePageIndicator indicator;
    /**
     * Counts settled scroll callbacks on the last page; onPageSelected resets it.
     */
    private int pageIndex = 0;
    /**
     * All three arrays are indexed by the same position, so they must keep the same length.
     */
    private int[] imageIds = new int[]{R.mipmap.img_guide01, R.mipmap.img_guide02, R.mipmap.img_guide03};
    private int[] titleIds = new int[]{R.string.guide_1_title, R.string.guide_2_title, R.string.guide_3_title};
    private int[] descIds = new int[]{R.string.guide_1_des, R.string.guide_2_des, R.string.guide_3_des};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_guide_activity);
        AppPrefs.getInstance().putBoolean2("pref_record_guide_show", false);
        pager = (ViewPager) findViewById(R.id.preview_pager);
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        pager.setHorizontalFadingEdgeEnabled(false);
        pager.setAdapter(adapter);
        indicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
        indicator.setViewPager(pager, 0);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Count overscrolls on the last page; leave the guide after the third one
                if (position == imageIds.length - 1 && positionOffset == 0
                        && positionOffsetPixels == 0) {
                    // Zero offset and zero pixels mean the pager rests exactly on the last page,
                    // not partway through a swipe.
                    pageIndex += 1;
                    if (pageIndex == 3) {
                        // Posts the same messenger_jump value 2 as the enjoy button before
                        // finishing.
                        EventMessenger.post("messenger_jump", ValueBox.of(2));
                        finish();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // A page change resets the counter unless it is exactly 2. For example, at 1,
                // swiping back to page 1 drops it to 0, while at 2 it survives.
                if (pageIndex != imageIds.length - 1) pageIndex = 0;
                // Position 2 is the last page, where the indicator is hidden; the hard-coded 2
                // assumes three pages.
                indicator.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the indicator's anonymous listener, which holds a reference to this activity.
        indicator.setOnPageChangeListener(null);
    }

    /**
     * The empty body keeps the back key from closing the guide.
     */
    @Override
    public void onBackPressed() {
    }

    class GuidePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position >= getCount()) {
                return null;
            }
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.guide_vp_item, container, false);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            TextView title = (TextView) view.findViewById(R.id.title_tv);
            TextView des = (TextView) view.findViewById(R.id.des_tv);
            TextView enjoy = (TextView) view.findViewById(R.id.enjoy_tv);
            img.setImageResource(imageIds[position]);
            title.setText(titleIds[position]);
            des.setText(descIds[position]);
            // Only the last page shows the enjoy button, which logs a click event, posts the jump
            // event and finishes.
            enjoy.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            enjoy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("click_enjoy_it");
                    EventMessenger.post("messenger_jump", ValueBox.of(2));
                    finish();
                }
            });

            container.addView(view);
            return view;
        }
    }
}
