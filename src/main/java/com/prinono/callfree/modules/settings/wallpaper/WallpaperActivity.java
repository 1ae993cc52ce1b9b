/*
 * Builds the wallpaper settings screen: a ViewPager filled by WallpaperPagerAdapter, a
 * SlidingTabLayout strip bound to it, and a toolbar with a back arrow. The launching intent may
 * choose the first page through "target_page_index", which defaults to 0. Page changes go to a
 * PageChangeListener built with this activity. Resume and pause report app activation to the
 * Facebook app events logger.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.amazon.device.ads.R;
import com.facebook.appevents.AppEventsLogger;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.settings.SettingsPagerBase;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;

public class WallpaperActivity extends BaseActivity {

    private Toolbar toolbar;
    ViewPager viewPager;
    private SettingsPagerBase settingsAdapter;
    private ViewGroup container;
    private SlidingTabLayout tabLayout;

    /**
     * The title is set before setSupportActionBar. The navigation arrow is handled by a
     * BackClickListener given this activity.
     */
    private void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(call.free.international.phone.call.R.string.profile_item_wallpaper);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(call.free.international.phone.call.R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new BackClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(call.free.international.phone.call.R.layout.setting_manager);
        container = (ViewGroup) findViewById(call.free.international.phone.call.R.id.setting_manager_container);
        viewPager = (ViewPager) findViewById(call.free.international.phone.call.R.id.setting_viewpager);

        FragmentManager fm = getSupportFragmentManager();
        settingsAdapter = new WallpaperPagerAdapter(fm, this);
        viewPager.setAdapter(settingsAdapter);
        int index = getIntent().getIntExtra("target_page_index", 0);
        // Setting the adapter first gives setCurrentItem pages to select from.
        viewPager.setCurrentItem(index);
        tabLayout = (SlidingTabLayout) findViewById(call.free.international.phone.call.R.id.setting_indicator_tab);
        tabLayout.setCustomTabView(call.free.international.phone.call.R.layout.sliding_tab_indicator_theme, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(call.free.international.phone.call.R.color.primary_color));
        // With fewer than five pages the tabs share the strip width evenly; with more they keep
        // their own widths.
        if (settingsAdapter.getCount() < 5) {
            tabLayout.setDistributeEvenly(true);
        }
        // The strip is bound only after its tab view and indicator colour are set.
        tabLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new PageChangeListener(this));

        setupActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests a garbage collection after teardown; the runtime may ignore it.
        System.gc();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home button closes the screen. Other items return false without reaching
        // the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
