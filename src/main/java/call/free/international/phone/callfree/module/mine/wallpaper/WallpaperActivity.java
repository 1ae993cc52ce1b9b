/*
 * Hosts the three wallpaper setting pages in a ViewPager, with a sliding tab strip and a toolbar
 * whose back icon closes the screen. The intent extra "target_page_index" picks the first page
 * shown and defaults to 0. On each page change, the activity looks up the fragment at the new
 * position and calls its onPageSelected, so a page can redraw its preview after settings changed
 * elsewhere. onResume also reports app activation to the Facebook app-events logger.
 */
package call.free.international.phone.callfree.module.mine.wallpaper;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.mine.SettingPageAdapter;
import call.free.international.phone.callfree.module.widgets.slidetab.SlidingTabLayout;

import com.facebook.appevents.AppEventsLogger;

/**
 * Activity class that loads {@link ColorSettingFragment},
 * {@link FontSettingFragment} and {@link FontSizeFragment}.
 */

public class WallpaperActivity extends PermissionActivity {

    private Toolbar mToolbar;
    private SettingPageAdapter mSettingPageAdapter;
    private ViewGroup mRootView;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTab;

    private void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.title_wallpaper);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        mToolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emoji_manager);
        mRootView = (ViewGroup) findViewById(R.id.setting_manager_container);
        mViewPager = (ViewPager) findViewById(R.id.setting_viewpager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The adapter builds the color, font and font-size fragments at positions 0 to 2.
        mSettingPageAdapter = new WallpaperSettingAdapter(fragmentManager, this);
        mViewPager.setAdapter(mSettingPageAdapter);
        int targetIndex = getIntent().getIntExtra("target_page_index", 0);
        mViewPager.setCurrentItem(targetIndex);
        mSlidingTab = (SlidingTabLayout) findViewById(R.id.setting_indicator_tab);
        mSlidingTab.setCustomTabView(R.layout.sliding_tab_indicator_theme, android.R.id.text1);
        mSlidingTab.setSelectedIndicatorColors(getResources().getColor(R.color.primary_color));
        // This adapter has three pages, which is below 5, so the tabs share the strip's width
        // evenly.
        if (mSettingPageAdapter.getCount() < 5) {
            mSlidingTab.setDistributeEvenly(true);
        }
        mSlidingTab.setViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pos) {
                if (getViewPager(WallpaperActivity.this).getAdapter().getPageTitle(pos)
                        .equals(getResources().getString(R.string.fragment_wallpaper_manager_title))) {

                } else if (getViewPager(WallpaperActivity.this).getAdapter().getPageTitle(pos)
                        .equals(getResources().getString(R.string.fragment_color_manager_title))) {

                } else if (getViewPager(WallpaperActivity.this).getAdapter().getPageTitle(pos)
                        .equals(getResources().getString(R.string.fragment_font_manager_title))) {
                } else if (getViewPager(WallpaperActivity.this).getAdapter().getPageTitle(pos)
                        .equals(getResources().getString(R.string.fragment_font_size_manager_title))) {

                }
                // The page shown next refreshes its preview, which another page may have changed.
                Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.setting_viewpager + ":" + pos);
                // The lookup depends on the pager registering fragments under the
                // "android:switcher:<pager id>:<position>" tag. If no fragment is found, or it is
                // not a BaseFragment, this check fails and nothing is refreshed.
                if (page instanceof BaseFragment) {
                    ((BaseFragment) page).onPageSelected();
                }
            }
        });

        // The toolbar's navigation icon and the home menu item both finish the activity.
        setupActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        // Returning false leaves any other menu item to be handled elsewhere.
        return false;
    }

    /**
     * Static accessor that the anonymous page listener uses to reach the pager through the
     * activity instance.
     */
    private static ViewPager getViewPager(WallpaperActivity activity) {
        return activity.mViewPager;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An exception from the app-events call is printed and swallowed, so it does not stop the
        // screen from resuming.
        try {
            AppEventsLogger.activateApp(CallFreeApplication.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
