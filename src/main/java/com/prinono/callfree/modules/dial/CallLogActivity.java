/*
 * Shows the call log in two tabs, all calls and missed calls, inside a ViewPager under a sliding
 * tab header, with a toolbar and an options menu. The pager adapter builds one CallLogFragment per
 * position and keeps the instance the pager actually uses. onPrepareOptionsMenu then asks the
 * all-calls fragment's adapter whether the log is empty, to hide or show the delete-all item,
 * which opens a clear-call-log dialog.
 */
package com.prinono.callfree.modules.dial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import call.free.international.phone.call.R;

import com.prinono.callfree.external.widget.ClearCallLogDialog;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.dial.adapter.CallLogAdapter;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;

public class CallLogActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private CallLogFragment allCallsFragment;
    private CallLogFragment missedCallsFragment;
    private String[] tabTitles;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down event's raw screen position is handed on, cast to whole pixels; every
        // event then continues through normal dispatch.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            com.android.contacts.common.d.a_2.a().a((int)ev.getRawX(),(int)ev.getRawY());
        }
        return super.dispatchTouchEvent(ev);
    }
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.call_log_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.call_history));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_nav_back));
        toolbar.getNavigationIcon().clearColorFilter();
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new CallLogNavigationListener(this));

        // Index order must match the pager positions, since getPageTitle reads this array by
        // position.
        tabTitles = new String[2];
        tabTitles[0]= getString(R.string.call_log_all_title);
        tabTitles[1] = getString(R.string.call_log_missed_title);

        viewPager = (ViewPager) findViewById(R.id.call_log_pager);
        CallLogPagerAdapter pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 1 keeps both fragments alive, so switching tabs does not
        // rebuild either list.
        viewPager.setOffscreenPageLimit(1);

        tabLayout = (SlidingTabLayout)findViewById(R.id.lists_pager_header);
        tabLayout.setCustomTabView(R.layout.sliding_tab_indicator, android.R.id.text1);
        tabLayout.setDistributeEvenly(true);

        tabLayout.setBackgroundColor(getResources().getColor(R.color.tab_background));
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_selected_color));
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
    }

    /**
     * Inflate the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_log_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // If MainActivity is already in the task, the activities above it, this one
                // included, are finished instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case R.id.delete_all:
                ClearCallLogDialog.show(getSupportFragmentManager());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called right before the menu is shown, every time it is shown. We use
     * this opportunity to show/hide the clear call log item. We want it
     * hidden when the call log is empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem itemDeleteAll = menu
                .findItem(R.id.delete_all);

        // allCallsFragment stays null until the pager has instantiated page 0; until then the item
        // keeps the visibility set in the menu resource.
        if (allCallsFragment != null && itemDeleteAll != null) {
            final CallLogAdapter callLogAdapter = allCallsFragment.getAdapter();
            itemDeleteAll.setVisible(callLogAdapter != null && !callLogAdapter.isCallLogEmpty());
        }
        return true;
    }

    public class CallLogPagerAdapter extends FragmentPagerAdapter{
        public CallLogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // all calls
                    return new CallLogFragment(-1);
                case 1:
                    // missed calls
                    return new CallLogFragment(3);
            }
            throw new IllegalStateException("No fragment at position " + position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * The fragment manager may hand back a fragment restored after recreation without calling
         * getItem, so capturing here keeps the fields on the live instances.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final CallLogFragment fragment =
                    (CallLogFragment) super.instantiateItem(container, position);

            switch (position) {
                case 0:
                    allCallsFragment = fragment;
                    break;
                case 1:
                    missedCallsFragment = fragment;
                    break;
                default:
                    break;
            }
            return fragment;
        }
        @Override
        public int getCount() {
            return 2;
        }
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
}
