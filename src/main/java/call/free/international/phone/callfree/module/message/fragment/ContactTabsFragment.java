/*
 * Hosts two contact pages, frequents and all contacts, in a ViewPager with tabs, and forwards a
 * number picked on either page to a ContactSelectListener. onCreateView finds the tab layout and
 * pager, then populatePager fills the title and fragment lists, which the pager adapter shares by
 * reference. The index of each child ContactListFragment equals its title's position, so index 0
 * is the frequents page. getAllContacts gathers the adapters' lists from the child pages and needs
 * each child's view, and so its adapter, to have been created.
 */
package call.free.international.phone.callfree.module.message.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ContactTabsFragment extends BaseFragment implements TabLayout.d_2 {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ContactPagerAdapter pagerAdapter;
    /**
     * Rebuilt on every view creation; its order fixes each page's title and index.
     */
    private List titles = new ArrayList();
    /**
     * Kept for the life of this fragment, so child pages are created once and reused when the view
     * is rebuilt.
     */
    private List fragments = new ArrayList();
    private ContactSelectListener listener;

    public ContactTabsFragment() {

    }

    private void setupTabs() {
        populatePager();
        onSetupDone();
    }

    /**
     * Called from onCreateView after tabLayout and viewPager are found; both must be set before it
     * runs.
     */
    private void populatePager() {
        titles.clear();
        titles.add("FREQUENTS");
        titles.add("ALL CONTACTS");
        for (Object o : titles) {
            tabLayout.e(tabLayout.y().n((String) o));
        }
        // Starts at the current size, so only missing pages are created: two on the first call and
        // none afterwards, with i passed as each page's index.
        for(int i = fragments.size() ; i< titles.size() ; ++ i) {
            fragments.add(ContactListFragment.newInstance(i, new ContactListFragment.ContactClickListener() {
                @Override
                public void onContactClicked(String number) {
                    if(listener != null) {
                        listener.onContactSelected(number);
                    }
                }
            }));
        }
        tabLayout.d(this);
        // Uses the child fragment manager, since the pages are nested inside this fragment.
        pagerAdapter = new ContactPagerAdapter(getChildFragmentManager(), titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void onSetupDone() {

    }
    @Override
    public void d(TabLayout.g_2 tab) { }

    @Override
    public void h(TabLayout.g_2 tab) {
    }

    @Override
    public void f(TabLayout.g_2 tab) {

    }

    public interface ContactSelectListener {
        void onContactSelected(String number);
    }

    /**
     * Concatenates every page's adapter contacts without removing duplicates, so a contact shown
     * on both tabs appears twice; it requires each child's contactAdapter to be non-null.
     */
    public ArrayList getAllContacts() {
        ArrayList allContacts = new ArrayList();
        for(Object object : fragments) {
            allContacts.addAll(((ContactListFragment) object).contactAdapter.getContacts());
        }
        return allContacts;
    }

    public class ContactPagerAdapter extends FragmentPagerAdapter {

        List titles = new ArrayList();
        List fragments = new ArrayList();
        /**
         * Keeps the caller's lists rather than copies, so the page count and titles follow later
         * changes made to them.
         */
        public ContactPagerAdapter(FragmentManager fm, List titles, List fragments) {
            super(fm);
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // With no fragment list the pager shows no pages.
            if (fragments != null) {
                return fragments.size();
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) titles.get(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_compose_contact, container, false);
        tabLayout = (TabLayout) parentView.findViewById(R.id.contact_tab);
        viewPager = (ViewPager) parentView.findViewById(R.id.contact_viewpager);
        setupTabs();
        return parentView;
    }

    public void setListener(ContactSelectListener listener) {
        this.listener = listener;
    }
}
