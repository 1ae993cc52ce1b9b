/*
 * Builds a tabbed emoticon keyboard: a ViewPager whose pages are grids of text emoticons. Page 0
 * shows recently used emoticons, and every later page is read from a string-array resource.
 * RecentEmoticons keeps at most 20 recent strings and saves them as one comma-joined preference.
 * Entries can be queued and merged later by flushPending, which runs on every visibility change
 * and on every read of the recent list. setKeyboardActionListener styles tabIndicator, so it must
 * be called after onFinishInflate has assigned it.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.common.theme.ActivityLife;
import com.common.theme.GoKeyboard;
import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.external.widget.pageindicator.IconTabAdapter;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.CollectionFactory;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EmoticonsPalettesView extends LinearLayout implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ActivityLife {
    /**
     * Indexed by page position. Entry 0 is never read because page 0 is built from the recent
     * list. getCount uses this length and getIconResId indexes tabIcons, so both arrays must keep
     * the same length (8 now).
     */
    final int[] emoticonArrays = new int[] {0, R.array.emoticon_list1, R.array.emoticon_list5, R.array.emoticon_list2,
            R.array.emoticon_list7, R.array.emoticon_list3, R.array.emoticon_list4, R.array.emoticon_list6};

    final int[] tabIcons = new int[] {R.drawable.ic_emoji_recent_light, R.drawable.ic_emoticon_face_light,
            R.drawable.ic_emoticon_hot_light,R.drawable.ic_emoticon_happy_light, R.drawable.ic_emoticon_sad_light,
            R.drawable.ic_emoticon_eyebrow_light, R.drawable.ic_emoticon_pickup_light, R.drawable.ic_emoticon_sorry_light };
    /**
     * Both colors are overwritten by setKeyboardActionListener. textColor is applied to each grid
     * cell when it is bound.
     */
    private int textColor = 0xFF404040;
    private int indicatorColor = 0x404040;
    private Context context;
    private int keyBackgroundRes;

    public EmoticonsPalettesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Created here so that onFinishInflate, which reads the recent list, finds it ready.
        recentEmoticons = new RecentEmoticons(context);

        keyBackgroundRes = R.drawable.btn_keyboard_key_regular;
    }

    @Override
    public void onClick(View v) {
        // Views without an Integer tag are ignored. The tag is passed on unchanged as the emoticon
        // position.
        if (v.getTag() instanceof Integer) {
            AttachmentViewContainer.AttachmentActionListener listener = keyboardListener;
            if (listener != null) {
                int position = (Integer) v.getTag();
                listener.onAttachmentAction(UIConstant.AttachmentType.EMOTICON, position);
            }
        }
    }

    /**
     * Supplies one page per emoticonArrays entry and gives TabPageIndicator an icon per page from
     * tabIcons.
     */
    final class EmoticonPagerAdapter extends PagerAdapter implements IconTabAdapter {
        @Override
        public int getIconResId(int index) {
            return tabIcons[index];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return emoticonArrays.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new page is inflated on every call; nothing is cached. Page 0 keeps a snapshot of
            // the recent list in recentAdapter, so onPageSelected can refresh it later.
            Context context = container.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.emoticons_keyboard_page, container, false);
            GridView gv = (GridView) view.findViewById(R.id.gv_emoticon);
            gv.setOnItemClickListener(new EmoticonPageItemClickListener(this));
            if (position == 0) {
                recentAdapter = new EmoticonGridAdapter(recentEmoticons.getRecentList().toArray(
                        new String[0]));
                gv.setAdapter(recentAdapter);
            } else {
                // getContext() here resolves to the enclosing view's context.
                String[] emoticons = getContext().getResources().getStringArray(emoticonArrays[position]);
                gv.setAdapter(new EmoticonGridAdapter(emoticons));
            }
            container.addView(view);
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are their own keys, because instantiateItem returns the inflated view itself.
            return arg0 == arg1;
        }
    }

    /**
     * Most-recent-first list of emoticon strings, with no duplicates and at most 20 entries.
     * Access to both deques goes through lock.
     */
    public class RecentEmoticons {
        private final ArrayDeque<String> recentList = CollectionFactory.newArrayDeque();
        private final ArrayDeque<String> pendingList = CollectionFactory.newArrayDeque();
        private final Object lock = new Object();
        private Context appContext;

        public RecentEmoticons(Context context) {
            appContext = context.getApplicationContext();
            loadRecent();
        }

        private void loadRecent() {
            SharedPreferences pref = AppPreferences.getInstance().getPrefs();
            // The stored form is most recent first, e.g. "a,b,c". StringTokenizer skips empty
            // tokens, so an empty preference gives an empty list.
            String recentText = pref.getString("prefs_recent_emoticons", "");
            StringTokenizer st = new StringTokenizer(recentText, ",");
            while (st.hasMoreTokens()) {
                // Loading appends to the tail (saveImmed false), so the stored order is kept:
                // "a,b" becomes [a, b].
                insertRecent(st.nextToken(), false);
            }
        }

        private void saveRecent() {
            StringBuilder sb = new StringBuilder();
            // Commas go only between items, so [x, y, z] is saved as "x,y,z" with no trailing
            // comma.
            final int size = recentList.size();

            int index = 0;
            for (String name : recentList) {
                sb.append(name);
                if (index < size - 1) {
                    sb.append(",");
                }
                index++;
            }
            SharedPreferences pref = AppPreferences.getInstance().getPrefs();
            // commit() writes synchronously.
            pref.edit().putString("prefs_recent_emoticons", sb.toString()).commit();
        }

        public void addRecent(String name) {
            insertRecent(name, true);
        }

        public ArrayList<String> getRecentList() {
            // Flushes first so queued names appear. This also rewrites the preference on every
            // call.
            flushPending();
            ArrayList<String> result = CollectionFactory.newArrayList();
            for (String name : recentList) {
                result.add(name);
            }
            return result;
        }

        /**
         * Drains the queue oldest first, and each name moves to the front. A queue of [a, b]
         * therefore leaves the list starting b, a. The list is saved even when nothing was queued.
         */
        public void flushPending() {
            synchronized (lock) {
                while (!pendingList.isEmpty()) {
                    insertRecent(pendingList.pollFirst(), true);
                }
                saveRecent();
            }
        }

        /**
         * Only records the name; reordering and saving wait for the next flushPending.
         */
        public void queuePending(String name) {
            synchronized (lock) {
                pendingList.addLast(name);
            }
        }

        private void insertRecent(String name, boolean saveImmed) {
            if (name == null) {
                return;
            }
            synchronized (lock) {
                // Removes every existing copy so that each name appears once.
                while (recentList.remove(name)) {
                }
                // A new use goes to the front; an entry loaded from the preference goes to the
                // back.
                if (saveImmed) {
                    recentList.addFirst(name);
                } else {
                    recentList.addLast(name);
                }
                // Overflow drops entries from the tail, the oldest. For example, adding a 21st
                // distinct name evicts the last one.
                int recentListMaxSize = 20;
                while (recentList.size() > recentListMaxSize) {
                    recentList.removeLast();
                }
            }
        }

    }

    ViewPager viewPager;

    EmoticonPagerAdapter pagerAdapter;

    TabPageIndicator tabIndicator;

    RecentEmoticons recentEmoticons = null;

    /**
     * Stays null until the pager instantiates page 0.
     */
    private EmoticonGridAdapter recentAdapter = null;

    /**
     * Starts at 0 to match the pager's initial item.
     */
    private int currentPage = 0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewPager = (ViewPager) findViewById(R.id.emoticons_keyboard_pager);
        // ViewPager raises limits below 1 to its default.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);

        tabIndicator = (TabPageIndicator) findViewById(R.id.emoticon_indicator);

        pagerAdapter = new EmoticonPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(this);
        // With no recent emoticons, the pager opens on the first resource category.
        if (recentEmoticons.getRecentList().isEmpty()) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Reselecting the same page does nothing.
        if (currentPage == position) {
            return;
        }

        // The recent page is re-snapshotted each time it is selected, so emoticons used since it
        // was built appear. If page 0 was never instantiated, it is skipped.
        if (position == 0) {
            if (recentAdapter != null) {
                recentAdapter.setItems(recentEmoticons.getRecentList().toArray(new String[0]));
                recentAdapter.notifyDataSetChanged();
            }
        }

        currentPage = position;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (recentEmoticons != null) {
            // Merges queued recents and saves them whenever visibility changes.
            recentEmoticons.flushPending();
        }
    }

    class EmoticonViewHolder {
        TextView label;
    }

    /**
     * Grid adapter over a plain string array. setItems swaps the array, and the caller must then
     * notify the grid. Every item id is 0.
     */
    final class EmoticonGridAdapter extends BaseAdapter {
        String[] items;

        public EmoticonGridAdapter(String[] emoticons) {
            items = emoticons;
        }

        public void setItems(String[] emoticons) {
            items = emoticons;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmoticonViewHolder holder = null;
            // A recycled cell keeps its holder in the tag, so inflation happens only for new
            // cells.
            if (convertView == null) {
                holder = new EmoticonViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.emoticon, null, false);
                holder.label = (TextView) view.findViewById(R.id.emoticon);
                view.setTag(holder);
                convertView = view;
            } else {
                holder = (EmoticonViewHolder) convertView.getTag();
            }
            // The background comes from the GoKeyboard theme when that theme is active.
            // setBackground is used on API 16 and later, and the older setBackgroundDrawable below
            // that.
            if(ThemeCompatUtil.isGoKeyboardTheme(getContext())){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    convertView.setBackground(GoKeyboard.getKeyBackground(getContext()));
                }else {
                    convertView.setBackgroundDrawable(GoKeyboard.getKeyBackground(getContext()));
                }
            }else {
                convertView.setBackgroundResource(keyBackgroundRes);
            }
            holder.label.setText((String) getItem(position));
            holder.label.setTextColor(textColor);

            // A new listener is created on every bind because a recycled cell may now show a
            // different position.
            EmoticonItemClickListener listener = new EmoticonItemClickListener(this, position);
            convertView.setOnClickListener(listener);
            return convertView;
        }
    }

    AttachmentViewContainer.AttachmentActionListener keyboardListener = null;

    /**
     * One color is used for both the indicator and the cell text. Cells already bound keep their
     * old color until they are bound again.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.AttachmentActionListener listener, int color) {
        keyboardListener = listener;
        indicatorColor = color;
        textColor = color;
        tabIndicator.setTabTitleColor(indicatorColor);
        tabIndicator.setIndicatorColor(indicatorColor);
        tabIndicator.a();
    }

    @Override
    public void doStart() {

    }

    @Override
    public void doStop() {

    }

    @Override
    public void doResume() {
    }

    @Override
    public void doPause() {
    }

    @Override
    public void doCreate() {
    }

    @Override
    public void doDestroy() {
        
    }

    @Override
    public void doConfigurationChanged(Configuration newConfig) {

    }
}
