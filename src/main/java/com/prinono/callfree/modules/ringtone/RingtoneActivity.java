package com.prinono.callfree.modules.ringtone;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.amazon.device.ads.R;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;

/**
 * 铃声选择界面
 */
public class RingtoneActivity extends BaseActivity {
    private ViewPager viewPager;
    private BaseFragmentPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private Toolbar toolbar;

    private void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The imported R belongs to the ads library, so app resources are referenced by their full
        // package name.
        toolbar.setTitle(call.free.international.phone.call.R.string.slide_menu_ringtone);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(call.free.international.phone.call.R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new BackClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(call.free.international.phone.call.R.layout.setting_manager);
        viewPager = (ViewPager) findViewById(call.free.international.phone.call.R.id.setting_viewpager);

        FragmentManager manager = getSupportFragmentManager();
        pagerAdapter = new RingtonePagerAdapter(manager, this);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) findViewById(call.free.international.phone.call.R.id.setting_indicator_tab);
        tabLayout.setCustomTabView(call.free.international.phone.call.R.layout.sliding_tab_indicator, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(call.free.international.phone.call.R.color.primary_color));


        // With fewer than 5 pages the tabs share the width evenly. With 5 or more, each tab keeps
        // its own width.
        if (pagerAdapter.getCount() < 5) {
            tabLayout.setDistributeEvenly(true);
        }

        // This runs after the adapter and tab styling are set, so the tabs are built from the
        // configured pages.
        tabLayout.setViewPager(viewPager);

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; any other item returns false as unhandled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }
}
