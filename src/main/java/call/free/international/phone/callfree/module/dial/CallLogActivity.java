/*
 * Hosts two CallLogFragment pages in a ViewPager under a SlidingTabLayout, with titles taken from
 * the titles array by position. The pager adapter creates the fragments by position and keeps
 * references to them as they are instantiated. onPrepareOptionsMenu uses the first page's records
 * to show or hide delete-all. Every touch-down's raw screen position goes to TouchTracker before
 * normal dispatch, and the page-change callbacks do nothing.
 */
package call.free.international.phone.callfree.module.dial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.widgets.slidetab.SlidingTabLayout;

import com.safedk.android.utils.Logger;

import calllog.CallLogFragment;
import app.calls.CallLogRecords;
import calllog.DeleteCallLogDialog;
import ui.touch.TouchTracker;

public class CallLogActivity extends PermissionActivity
        implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private CallLogPagerAdapter pagerAdapter;
    private CallLogFragment allFragment;
    private CallLogFragment missedFragment;
    private String[] titles;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is recorded, with raw screen coordinates cut to int. Every event,
        // recorded or not, still reaches super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            TouchTracker.getInstance().recordTouch((int) event.getRawX(),
                    (int) event.getRawY());
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_log_activity);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.call_history));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_nav_back));
        toolbar.getNavigationIcon().clearColorFilter();
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Indexes 0 and 1 match the adapter positions that getPageTitle reads.
        titles = new String[2];
        titles[0] = getString(R.string.call_log_all_title);
        titles[1] = getString(R.string.call_log_missed_title);

        viewPager = (ViewPager) findViewById(R.id.call_log_pager);
        pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 1 keeps both fragments alive while either is shown.
        viewPager.setOffscreenPageLimit(1);

        tabLayout = (SlidingTabLayout) findViewById(R.id.lists_pager_header);
        tabLayout.setCustomTabView(R.layout.sliding_tab_indicator, android.R.id.text1);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.tab_background));
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_selected_color));
        // The tabs are bound only after the pager has its adapter, since they read titles from it.
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(this);

        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_log_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity by clearing the
            // activities above it, instead of stacking a new one.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            safedkStartActivity(this, intent);
            return true;
        } else if (id == R.id.delete_all) {
            DeleteCallLogDialog.show(getSupportFragmentManager());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteMenuItem = menu.findItem(R.id.delete_all);
        // Only the first page's records decide visibility. If that fragment or the item is
        // missing, the item keeps its inflated visibility.
        CallLogFragment currentFragment = allFragment;
        if (null != currentFragment && null != deleteMenuItem) {
            CallLogRecords records = currentFragment.getRecords();
            deleteMenuItem.setVisible(null != records && !records.isEmpty());
        }

        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public class CallLogPagerAdapter extends FragmentPagerAdapter {
        public CallLogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 builds CallLogFragment(-1) and position 1 CallLogFragment(3); any other
            // position throws.
            switch (position) {
                case 0:
                    return new CallLogFragment(-1);
                case 1:
                    return new CallLogFragment(3);
            }
            throw new IllegalStateException("No fragment at position " + position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // References are captured here rather than in getItem because FragmentPagerAdapter can
            // hand back a fragment already held by the FragmentManager without calling getItem
            // again.
            CallLogFragment createdFragment = (CallLogFragment)
                    super.instantiateItem(container, position);
            // save the appropriate reference depending on position
            switch (position) {
                case 0:
                    allFragment = createdFragment;
                    break;
                case 1:
                    missedFragment = createdFragment;
                    break;
            }
            return createdFragment;
        }

    }

    /**
     * A null intent returns without starting anything, but the log line is written before that
     * check.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }
}
