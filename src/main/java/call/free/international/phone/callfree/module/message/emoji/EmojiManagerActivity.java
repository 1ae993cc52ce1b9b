/*
 * Shows emoji style settings as pages of a ViewPager backed by EmojiStylePagerAdapter, under a
 * toolbar whose back arrow closes the screen, as does the home menu item. onCreate sets the layout
 * first, because every later view lookup reads from it. It then attaches the adapter, sets up the
 * toolbar and hides the sliding tab strip, so the pages show without tabs.
 */
package call.free.international.phone.callfree.module.message.emoji;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.mine.SettingPageAdapter;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.widgets.slidetab.SlidingTabLayout;
import emoji.settings.EmojiStylePagerAdapter;

public class EmojiManagerActivity extends PermissionActivity  {

    /**
     * Declared with the wider SettingPageAdapter type but always assigned an
     * EmojiStylePagerAdapter in onCreate.
     */
    private SettingPageAdapter pagerAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private SlidingTabLayout slidingTabs;

    /**
     * Must run after setContentView, since it looks up the toolbar in the inflated layout and
     * installs it as the support action bar.
     */
    private void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.slide_menu_emoji);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmojiManagerActivity.this.finish();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emoji_manager);
        viewPager = (ViewPager) findViewById(R.id.setting_viewpager);
        pagerAdapter = new EmojiStylePagerAdapter(getSupportFragmentManager(), this);
        // The field is declared as SettingPageAdapter, so it is cast back to the concrete adapter
        // that setAdapter receives.
        viewPager.setAdapter((EmojiStylePagerAdapter) pagerAdapter);
        setupActionBar();
        slidingTabs = (SlidingTabLayout) findViewById(R.id.setting_indicator_tab);
        // The tab strip is found only to be hidden, so the user moves between pages by swiping
        // alone.
        slidingTabs.setVisibility(View.GONE);
    }

    /**
     * Consumes only the home item, by closing the screen; any other item returns false, so it is
     * left for other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
