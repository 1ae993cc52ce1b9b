/*
 * Shows the emoticon keyboard: a ViewPager of grids under a tab indicator. Page 0 lists recently
 * used emoticons, and later pages are filled from string-array resources. Taps send the emoticon
 * text to the keyboard listener and feed RecentEmoticons, which keeps at most 20 unique entries
 * and stores them as a comma-joined preference. Taps on the recents page are only queued, so the
 * visible list does not reorder under the user, and the queue is merged in when visibility changes
 * or the recents are read.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.AttachmentViewContainer;
import call.free.international.phone.callfree.module.widgets.pageindicator.TabPageIndicator;
import call.free.international.phone.callfree.tools.CollectionFactory;
import call.free.international.phone.callfree.tools.AppPrefs;
import action.ActionTarget;
import indicator.IconPagerAdapter;
import theme.ConfigChangeListener;
import theme.EmojiPackLoader;
import theme.KeyboardBackgrounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EmoticonsPalettesView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener, ConfigChangeListener {
    /**
     * One entry per page, so getCount is 8; index 0 is 0 because the recents page is built from
     * RecentEmoticons, not from a resource.
     */
    final int[] emoticonListIds = {0,
            R.array.emoticon_list1, R.array.emoticon_list5, R.array.emoticon_list2, R.array.emoticon_list7,
            R.array.emoticon_list3, R.array.emoticon_list4, R.array.emoticon_list6};

    /**
     * Tab icons indexed by page position, parallel to emoticonListIds; both arrays have 8 entries.
     */
    final int[] tabIconIds = {R.drawable.ic_emoji_recent_light, R.drawable.ic_emoticon_face_light, R.drawable.ic_emoticon_hot_light,
            R.drawable.ic_emoticon_happy_light, R.drawable.ic_emoticon_sad_light, R.drawable.ic_emoticon_eyebrow_light,
            R.drawable.ic_emoticon_pickup_light, R.drawable.ic_emoticon_sorry_light};

    /**
     * Adapter of the recents page. instantiateItem sets it for position 0 and onPageSelected
     * refreshes it; it is null until that page is created.
     */
    private EmoticonsPalettesView.EmoticonAdapter adapter;
    private int backgroundRes;
    /**
     * Last selected page, so onPageSelected reacts only to a real change of page.
     */
    private int currentPage;
    private Context context;
    ViewPager pager;
    private RecentEmoticons recentEmoticons;
    private AttachmentViewContainer.InputListener keyboardListener;
    EmoticonsPalettesView.EmoticonPagerAdapter pagerAdapter;
    private int textColor;
    TabPageIndicator tabIndicator;
    private int indicatorColor;

    public EmoticonsPalettesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // indicatorColor 4210752 equals 0x404040, the same RGB as textColor but without the 0xFF
        // alpha byte; setPalette replaces both.
        this.textColor = 0xFF404040;
        this.indicatorColor = 4210752;
        this.recentEmoticons = null;
        this.adapter = null;
        this.currentPage = 0;
        this.keyboardListener = null;
        this.context = context;
        // Recents are loaded from preferences here, before onFinishInflate checks whether any
        // exist.
        this.recentEmoticons = new EmoticonsPalettesView.RecentEmoticons(context);
        this.backgroundRes = R.drawable.btn_keyboard_key_regular;
    }

    static AttachmentViewContainer.InputListener getKeyboardListener(EmoticonsPalettesView view) {
        return view.keyboardListener;
    }

    static int getBackgroundRes(EmoticonsPalettesView view) {
        return view.backgroundRes;
    }

    static int getTextColor(EmoticonsPalettesView view) {
        return view.textColor;
    }

    static EmoticonsPalettesView.EmoticonAdapter getAdapter(EmoticonsPalettesView view) {
        return view.adapter;
    }

    static EmoticonsPalettesView.RecentEmoticons getRecentEmoticons(EmoticonsPalettesView view) {
        return view.recentEmoticons;
    }

    static void setAdapter(EmoticonsPalettesView view, EmoticonsPalettesView.EmoticonAdapter adapter) {
        view.adapter = adapter;
    }

    @Override
    public void onConfigChanged(Configuration configuration) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Coming back to page 0 from another page calls getRecents, which first flushes queued taps,
     * and pushes the result into the existing recents adapter. Example: a user on page 3 taps two
     * emoticons and swipes to page 0; both now appear at the front, the last one tapped first.
     */
    @Override
    public void onPageSelected(int position) {
        if(this.currentPage != position) {
            if(position == 0 && this.adapter != null) {
                ArrayList recents = this.recentEmoticons.getRecents();
                String[] target = new String[0];
                String[] emoticons = (String[])recents.toArray(target);
                this.adapter.setEmoticons(emoticons);
                this.adapter.notifyDataSetChanged();
            }

            this.currentPage = position;
        }

    }

    /**
     * Uses tabIndicator, which onFinishInflate assigns, so it must run after inflation; the new
     * text colour reaches cells as they are bound, because getView reads textColor at bind time.
     */
    public void setPalette(AttachmentViewContainer.InputListener listener, int color) {
        this.keyboardListener = listener;
        this.indicatorColor = color;
        this.textColor = color;
        this.tabIndicator.setTabTitleColor(color);
        this.tabIndicator.setIndicatorColor(this.indicatorColor);
        this.tabIndicator.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.pager = (ViewPager)this.findViewById(R.id.emoticons_keyboard_pager);
        // ViewPager raises limits below 1 to 1, so the neighbouring pages stay instantiated.
        this.pager.setOffscreenPageLimit(0);
        this.pager.setPersistentDrawingCache(0);
        this.tabIndicator = (TabPageIndicator)this.findViewById(R.id.emoticon_indicator);
        this.pagerAdapter = new EmoticonsPalettesView.EmoticonPagerAdapter();
        this.pager.setAdapter(this.pagerAdapter);
        this.tabIndicator.setViewPager(this.pager);
        // Page changes reach this view through the tab indicator's listener.
        this.tabIndicator.setOnPageChangeListener(this);
        // Start on the first emoticon page when there are no recents yet
        if(this.recentEmoticons.getRecents().isEmpty()) {
            this.pager.setCurrentItem(1);
        }

    }

    /**
     * Hiding or showing the palette merges queued recents-page taps into the list and saves it to
     * preferences.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(this.recentEmoticons != null) {
            this.recentEmoticons.flushPending();
        }

    }

    /**
     * Handles views tagged with an Integer by sending that Integer as an EMOTICON action; other
     * views are ignored.
     */
    @Override
    public void onClick(View view) {
        if(view.getTag() instanceof Integer) {
            Integer tag = (Integer)view.getTag();
            tag.intValue();
            if(this.keyboardListener != null) {
                this.keyboardListener.onAction(ActionTarget.EMOTICON, tag);
            }
        }

    }

    class EmoticonHolder {
        TextView label;
    }

    /**
     * Binds an emoticon array; after setEmoticons the caller must call notifyDataSetChanged, as
     * onPageSelected does.
     */
    final class EmoticonAdapter extends BaseAdapter {
        String[] emoticons;

        public EmoticonAdapter(String[] emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        public int getCount() {
            return this.emoticons.length;
        }

        @Override
        public Object getItem(int position) {
            return this.emoticons[position];
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            EmoticonsPalettesView.EmoticonHolder holder;
            if(convertView == null) {
                holder = new EmoticonsPalettesView.EmoticonHolder();
                convertView = LayoutInflater.from(EmoticonsPalettesView.this.getContext()).inflate(R.layout.emoticon, (ViewGroup)null, false);
                holder.label = (TextView)convertView.findViewById(R.id.emoticon);
                convertView.setTag(holder);
            } else {
                holder = (EmoticonsPalettesView.EmoticonHolder)convertView.getTag();
            }

            // A theme-provided key background takes precedence; otherwise each cell uses the
            // drawable resource in backgroundRes.
            if(EmojiPackLoader.isGoKeyboardTheme(EmoticonsPalettesView.this.getContext())) {
                convertView.setBackground(KeyboardBackgrounds.getKeyBackground(EmoticonsPalettesView.this.getContext()));
            } else {
                convertView.setBackgroundResource(EmoticonsPalettesView.getBackgroundRes(EmoticonsPalettesView.this));
            }

            holder.label.setText((String)this.getItem(position));
            holder.label.setTextColor(EmoticonsPalettesView.getTextColor(EmoticonsPalettesView.this));
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if(EmoticonsPalettesView.getKeyboardListener(EmoticonsPalettesView.this) != null) {
                        String item = (String)EmoticonAdapter.this.getItem(position);
                        EmoticonsPalettesView.getKeyboardListener(EmoticonsPalettesView.this).onAction(ActionTarget.EMOTICON, item);
                        // On the recents page the tap is queued instead of moved to the front, so
                        // the shown order stays the same until the next flush; on other pages it
                        // goes to the front at once. Neither path saves; only flushPending writes
                        // to preferences.
                        if(EmoticonsPalettesView.this.pager.getCurrentItem() == 0) {
                            EmoticonsPalettesView.getRecentEmoticons(EmoticonsPalettesView.this).queueRecent(item);
                        } else {
                            EmoticonsPalettesView.getRecentEmoticons(EmoticonsPalettesView.this).addRecentFirst(item);
                        }
                    }

                }
            });
            return convertView;
        }

        public void setEmoticons(String[] emoticons) {
            this.emoticons = emoticons;
        }
    }

    /**
     * Creates each page on demand and removes it in destroyItem; the page View itself is the key
     * object, which isViewFromObject compares by identity.
     */
    final class EmoticonPagerAdapter extends PagerAdapter implements IconPagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(object instanceof View) {
                container.removeView((View)object);
            }

        }

        @Override
        public int getCount() {
            return EmoticonsPalettesView.this.emoticonListIds.length;
        }

        @Override
        public int getIconResId(int position) {
            return EmoticonsPalettesView.this.tabIconIds[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context pageContext = container.getContext();
            View page = LayoutInflater.from(pageContext).inflate(R.layout.emoticons_keyboard_page, container, false);
            GridView grid = (GridView)page.findViewById(R.id.gv_emoticon);
            // Sends the item from the grid's adapter as an EMOTICON action; this path does not
            // update recents.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {
                    if(EmoticonsPalettesView.getKeyboardListener(EmoticonsPalettesView.this) != null) {
                        EmoticonsPalettesView.getKeyboardListener(EmoticonsPalettesView.this).onAction(ActionTarget.EMOTICON, parent.getItemAtPosition(itemPosition));
                    }

                }
            });
            // Page 0 builds a new recents adapter each time it is created and stores it in the
            // outer field, so onPageSelected refreshes the adapter that is on screen.
            if(position == 0) {
                EmoticonsPalettesView outer = EmoticonsPalettesView.this;
                EmoticonsPalettesView.setAdapter(outer, outer.new EmoticonAdapter((String[])EmoticonsPalettesView.getRecentEmoticons(outer).getRecents().toArray(new String[0])));
                grid.setAdapter(EmoticonsPalettesView.getAdapter(EmoticonsPalettesView.this));
            } else {
                // Other positions load the string array that emoticonListIds names at that index.
                String[] emoticons = EmoticonsPalettesView.this.getContext().getResources().getStringArray(EmoticonsPalettesView.this.emoticonListIds[position]);
                grid.setAdapter(new EmoticonsPalettesView.EmoticonAdapter(emoticons));
            }

            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Newest-first list of up to 20 unique emoticons, plus a queue of pending additions; lock
     * guards both queues, and the list is persisted only through flushPending.
     */
    public class RecentEmoticons {
        private final ArrayDeque recentQueue;
        private final Object lock;
        private final ArrayDeque pendingQueue;
        private Context appContext;

        public RecentEmoticons(Context context) {
            this.recentQueue = CollectionFactory.newArrayDeque();
            this.pendingQueue = CollectionFactory.newArrayDeque();
            this.lock = new Object();
            this.appContext = context.getApplicationContext();
            this.loadRecents();
        }

        /**
         * Removes every copy before inserting, so each emoticon appears once, then trims from the
         * tail down to 20. Example: [a, b] with b inserted first becomes [b, a], and a 21st
         * distinct entry at the front pushes out the last one. null is ignored.
         */
        private void insertRecent(String emoticon, boolean first) {
            if(emoticon != null) {
                synchronized(this.lock) {
                    while(this.recentQueue.remove(emoticon)) {
                        ;
                    }

                    if(first) {
                        this.recentQueue.addFirst(emoticon);
                    } else {
                        this.recentQueue.addLast(emoticon);
                    }

                    while(this.recentQueue.size() > 20) {
                        this.recentQueue.removeLast();
                    }

                }
            }
        }

        /**
         * Saved tokens are added at the tail, which keeps the stored order; StringTokenizer skips
         * empty tokens, so an empty saved string adds nothing.
         */
        private void loadRecents() {
            AppPrefs prefs = AppPrefs.getInstance();
            String saved = prefs.getString("prefs_recent_emoticons", "");
            StringTokenizer tokenizer = new StringTokenizer(saved, ",");

            while(tokenizer.hasMoreTokens()) {
                String emoticon = tokenizer.nextToken();
                this.insertRecent(emoticon, false);
            }

        }

        /**
         * Writes entries head first, with commas only between them: [a, b] gives "a,b" and an
         * empty queue gives an empty string. flushPending calls this while holding the lock.
         */
        private void saveRecents() {
            StringBuilder builder = new StringBuilder();
            int index = 0;
            int size = this.recentQueue.size();

            for(String emoticon : (ArrayDeque<String>)this.recentQueue) {
                builder.append(emoticon);
                if(index < size - 1) {
                    builder.append(",");
                }
                ++index;
            }

            String joined = builder.toString();
            AppPrefs.getInstance().putString("prefs_recent_emoticons", joined);
        }

        public void addRecentFirst(String emoticon) {
            this.insertRecent(emoticon, true);
        }

        /**
         * Queued entries stay out of recentQueue until flushPending runs; since getRecents flushes
         * first, the next read includes them.
         */
        public void queueRecent(String emoticon) {
            synchronized(this.lock) {
                this.pendingQueue.addLast(emoticon);
            }
        }

        /**
         * Moves queued entries to the front in queue order, so the last one queued ends up first,
         * then saves the whole list even when nothing was pending. insertRecent takes the same
         * lock again, which Java's reentrant monitors allow.
         */
        public void flushPending() {
            synchronized(this.lock) {
                while(!this.pendingQueue.isEmpty()) {
                    String emoticon = (String)this.pendingQueue.pollFirst();
                    this.insertRecent(emoticon, true);
                }

                this.saveRecents();
            }
        }

        /**
         * Flushes first, then copies the deque into a new list, so callers cannot change
         * recentQueue through the result.
         */
        public ArrayList getRecents() {
            this.flushPending();
            ArrayList recents = CollectionFactory.newArrayList();

            for(String emoticon : (ArrayDeque<String>)this.recentQueue) {
                recents.add(emoticon);
            }

            return recents;
        }
    }
}
