/*
 * Shows the ringtone settings as swipeable pages under a sliding tab strip, with a toolbar whose
 * back icon closes the screen. onCreate sets up the pager with a RingtonePagerAdapter, styles the
 * tabs, binds them to the pager and then installs the toolbar.
 */
package call.free.international.phone.callfree.module.mine.ringtone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.mine.SettingPageAdapter;
import call.free.international.phone.callfree.module.widgets.slidetab.SlidingTabLayout;

/**
 * 铃声选择界面
 */
public class RingtoneActivity extends PermissionActivity {
    private ViewPager viewPager;
    private SettingPageAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private Toolbar toolbar;

    private void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.slide_menu_ringtone);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        // Tapping the navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emoji_manager);
        viewPager = (ViewPager) findViewById(R.id.setting_viewpager);

        FragmentManager manager = getSupportFragmentManager();
        pagerAdapter = new RingtonePagerAdapter(manager, this);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.setting_indicator_tab);
        tabLayout.setCustomTabView(R.layout.sliding_tab_indicator_theme, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.primary_color));


        // With fewer than five pages the tabs share the width evenly; e.g. three pages each take a
        // third, while five or more pages do not get this setting.
        if (pagerAdapter.getCount() < 5) {
            tabLayout.setDistributeEvenly(true);
        }

        // Bound only after the adapter and tab styling are set.
        tabLayout.setViewPager(viewPager);

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item also finishes; other items return false, so they are left unhandled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }
}
