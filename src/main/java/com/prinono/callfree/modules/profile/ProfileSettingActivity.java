/*
 * Profile settings screen that hosts its pages in a ViewPager through a SettingPagerAdapter built
 * on the support fragment manager. The toolbar gets a title and a back icon, and its navigation
 * click is handled by NavigationClickListener. The sliding tab strip is hidden and is not linked
 * to the pager in this code.
 */
package com.prinono.callfree.modules.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import lib.common.util.EventLogger;

import com.amazon.device.ads.R;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;

public class ProfileSettingActivity extends BaseActivity {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private BaseFragmentPagerAdapter pagerAdapter;
    private Toolbar toolbar;

    /**
     * Must run after setContentView because it looks the toolbar up in the inflated layout.
     * setSupportActionBar then makes the toolbar this activity's action bar.
     */
    private void setupActionBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(call.free.international.phone.call.R.string.slide_menu_text_fun_info));
        toolbar.setNavigationIcon(getResources().getDrawable(call.free.international.phone.call.R.drawable.ic_nav_back));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(call.free.international.phone.call.R.layout.setting_manager);
        EventLogger.logEvent(this, "tf_profile_activity_in");
        viewPager = findViewById(call.free.international.phone.call.R.id.setting_viewpager);
        FragmentManager fm = getSupportFragmentManager();

        pagerAdapter = new SettingPagerAdapter(fm, this);
        viewPager.setAdapter(pagerAdapter);

        setupActionBar();

        tabLayout = findViewById(call.free.international.phone.call.R.id.setting_indicator_tab);
        // The tab strip stays in the layout but is hidden.
        tabLayout.setVisibility(View.GONE);
    }
}
