/*
 * Shows the emoji settings screen: a ViewPager fed by EmojiBasicAdapter, with its tab strip
 * hidden, under a toolbar with a back arrow. onCreate sets the layout and attaches the adapter,
 * built on the support fragment manager. Only then does it configure the toolbar and hide the
 * tabs. Both the back arrow and the Up/Home menu item leave the screen.
 */
package com.prinono.callfree.modules.msg.settings.emoji;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.amazon.device.ads.R;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;

public class EmojiManagerActivity extends BaseActivity {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private BaseFragmentPagerAdapter adapter;

    private Toolbar toolbar;

    /**
     * Looks up views, so it must run after setContentView. onCreate calls it once the pager is in
     * place.
     */
    private void setupActionBar() {
        // Show the Up button in the action bar.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(call.free.international.phone.call.R.string.slide_menu_emoji);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(call.free.international.phone.call.R.drawable.ic_nav_back);
        // A back-arrow click is handed to EmojiManagerBackListener, which is given this activity.
        toolbar.setNavigationOnClickListener(new EmojiManagerBackListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(call.free.international.phone.call.R.layout.setting_manager);
        // initialize pager and tabPageIndicator
        viewPager = (ViewPager) findViewById(call.free.international.phone.call.R.id.setting_viewpager);
        FragmentManager fm = getSupportFragmentManager();
        adapter = new EmojiBasicAdapter(fm, this);
        viewPager.setAdapter(adapter);
        setupActionBar();
        tabLayout = (SlidingTabLayout) findViewById(call.free.international.phone.call.R.id.setting_indicator_tab);
        // The tab strip is hidden, so the adapter's page title never shows as a tab and only the
        // pager's page is visible.
        tabLayout.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        // Any other menu item is reported as unhandled, which lets the default menu handling run.
        return false;
    }
}
