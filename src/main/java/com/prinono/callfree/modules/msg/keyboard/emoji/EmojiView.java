/*
 * Shows an emoji keyboard panel: a ViewPager of emoji pages with an icon tab strip, one page that
 * holds a grid of emoji style choices, and hint banners that point to style plugin packages. The
 * constructor creates the RecentEmojiManager and runs loadCategories, which fills pageEmojis and
 * categoryDrawables from the stored style's package or from bundled resources. onFinishInflate
 * then wires the pager, EmojiPagerAdapter, tab indicator and hint buttons, and the adapter builds
 * each page from those two lists. Shared preferences hold the chosen style, the recent emoji JSON
 * and the hint flags, and several methods here read and write them. setKeyboardActionListener uses
 * tabIndicator, so it only works after inflation has finished.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import call.free.international.phone.call.R;

import com.common.theme.ActivityLife;
import com.common.theme.ThemeCompatUtil;
import com.google.gson.Gson;
import com.prinono.callfree.external.views.AutoFitGridView;
import com.prinono.callfree.external.widget.pageindicator.PageIconProvider;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.EmojiStringUtil;
import com.prinono.callfree.utils.CollectionFactory;
import com.prinono.callfree.utils.widget.ToastCompat;
import com.prinono.callfree.modules.plugin.AppActionHelper;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiFragment;
import lib.common.util.AppInstallChecker;
import lib.common.util.EmailAddressProvider;
import lib.common.util.EventLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keyboard panel showing emoji pages in a pager with category tabs.
 */
public class EmojiView extends LinearLayout implements ViewPager.OnPageChangeListener, ActivityLife {

    /**
     * Pages that implement this are told by EmojiPagerAdapter.destroyItem once they have been
     * removed from the pager.
     */
    public interface DestroyListener {
        void onDestroy();
    }

    View twitterHintView, emojioneHintView;
    /**
     * Bundled fallback arrays, one per pager page in pager order, used when the style package
     * gives no category names; index 0 is the recent page and index 2 is the people_add entry that
     * sits at ADD_MORE_PAGE.
     */
    final int emojiArrayResIds[] = new int[] {
            R.array.emoji_recents,
            R.array.emoji_faces,
            R.array.emoji_people_add,
            R.array.emoji_objects,
            R.array.emoji_nature,
            R.array.emoji_places,
            R.array.emoji_symbols,
            R.array.emoji_emoticons
    };

    /**
     * Seven bundled tab icons; loadCategories inserts an extra people_add icon before index 2, so
     * this yields eight drawables, one for each of the eight fallback pages.
     */
    private static final int[] categoryIconIds = new int[] {
            R.drawable.ic_emoji_recent_light,
            R.drawable.ic_emoji_people_light,
            R.drawable.ic_emoji_objects_light,
            R.drawable.ic_emoji_nature_light,
            R.drawable.ic_emoji_places_light,
            R.drawable.ic_emoji_symbols_light,
            R.drawable.ic_emoji_text_light
    };

    /**
     * One emoji string array per pager page, where the list index equals the pager position;
     * getCount of the adapter is this list's size.
     */
    private List<String[]> pageEmojis = new ArrayList<String[]>();
    /**
     * Tab icons indexed by pager position, read by getPageIcon, so it needs at least as many
     * entries as pageEmojis.
     */
    private List<Drawable> categoryDrawables = new ArrayList<Drawable>();

    private AttachmentViewContainer.AttachmentActionListener keyboardActionListener;
    private RecentEmojiManager recentManager = null;
    ViewPager emojiPager;
    EmojiPagerAdapter pagerAdapter;
    TabPageIndicator tabIndicator;
    private StyleGridAdapter styleAdapter;
    private Configuration configuration;
    /**
     * Default emoji and tab color until setKeyboardActionListener supplies one; each page copies
     * the value when it is instantiated.
     */
    private int emojiColor = 0x000FFFFF;
    private View styleSettingView;
    Context context;
    private Button twitterOkButton;
    private ImageView twitterBackButton;
    private Button emojioneOkButton;
    private ImageView emojioneBackButton;
    /**
     * Last page whose view was found in onPageSelected, or page 1 when the panel opens with no
     * recents.
     */
    private int currentPage = 0;

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field must be set before loadCategories runs, because that method reads
        // context.getPackageName() for most styles.
        this.context = context;
        // Created before loadCategories and before inflation finishes, since onFinishInflate asks
        // it for recents and every page receives it.
        recentManager = new RecentEmojiManager(context);
        loadCategories();
    }

    /**
     * Stores the new configuration and asks the adapter to refresh its pages.
     */
    @Override
    public void doConfigurationChanged(Configuration newConfig) {
        emojiPager.getChildAt(1);

        configuration = newConfig;

        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void doCreate() {

    }

    @Override
    public void doStart() {

    }

    @Override
    public void doResume() {

    }

    @Override
    public void doPause() {

    }

    @Override
    public void doStop() {

    }

    @Override
    public void doDestroy() {

    }

    @Override
    @SuppressLint("NewApi")
    protected void onFinishInflate() {
        super.onFinishInflate();

        emojiPager = (ViewPager) findViewById(R.id.emoji_pager);
        // Pages are built on demand by EmojiPagerAdapter.instantiateItem and released through
        // destroyItem.
        emojiPager.setOffscreenPageLimit(0);
        emojiPager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);

        pagerAdapter = new EmojiPagerAdapter();
        emojiPager.setAdapter(pagerAdapter);
        tabIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        // The indicator takes page icons from the adapter through PageIconProvider, and it also
        // forwards page changes to this view through the listener set on the next line.
        tabIndicator.setViewPager(emojiPager);
        tabIndicator.setOnPageChangeListener(this);
        tabIndicator.setUseIconIndicator(true);
        // getRecentEmojis flushes any queued recents and saves them first; when the list is still
        // empty the panel opens on page 1, the first category after recents, rather than on an
        // empty recent page.
        if (recentManager.getRecentEmojis().isEmpty()) {
            currentPage = 1;
            emojiPager.setCurrentItem(currentPage);
        }

        twitterHintView = findViewById(R.id.tw_emoji_hint);
        twitterOkButton = (Button) findViewById(R.id.tw_ok_btn);
        final SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
        // The same editor is handed to all four hint button listeners.
        final SharedPreferences.Editor editor = prefs.edit();
        twitterOkButton.setOnClickListener(new TwitterOkClickListener(this, editor));
        twitterBackButton = (ImageView) findViewById(R.id.tw_back_btn);
        twitterBackButton.setOnClickListener(new TwitterBackClickListener(this, editor));
        emojioneHintView = findViewById(R.id.emojione_emoji_hint);
        emojioneOkButton = (Button) findViewById(R.id.emojione_ok_btn);
        emojioneOkButton.setOnClickListener(new EmojioneOkClickListener(this, editor));
        emojioneBackButton = (ImageView) findViewById(R.id.emojione_back_btn);
        emojioneBackButton.setOnClickListener(new EmojioneBackClickListener(this, editor));

        // Shows at most one banner here: the twitterHintView banner wins when its prompt flag is
        // unset and its package is missing; otherwise the emojioneHintView banner is checked the
        // same way; only when neither applies are both hidden, and in the first two branches the
        // other banner keeps whatever visibility it already had.
        if (!prefs.getBoolean("prefs_twitter_emoji_prompt", false)
                && !this.isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
            twitterHintView.setVisibility(VISIBLE);
        } else if (!prefs.getBoolean("prefs_emojione_color_emoji_prompt", false)
                && !this.isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
            emojioneHintView.setVisibility(VISIBLE);
        } else {
            twitterHintView.setVisibility(GONE);
            emojioneHintView.setVisibility(GONE);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    /**
     * Visiting ADD_MORE_PAGE marks both hints as handled; any other page flushes queued recents
     * and, on the recent page, reloads that page's grid.
     */
    @Override
    public void onPageSelected(final int position) {
        if (position == ADD_MORE_PAGE) {
            EventLogger.logEvent(context, "emojiview_panel_add");
            SharedPreferences.Editor editor = AppPreferences.getInstance().getPreferences().edit();
            // Setting both prompt flags to true stops the first-time banner checks in
            // onFinishInflate and onVisibilityChanged from showing either banner again.
            editor.putBoolean("prefs_twitter_emoji_prompt", true);
            editor.putBoolean("prefs_emojione_color_emoji_prompt", true);
            editor.commit();
            twitterHintView.setVisibility(View.GONE);
            emojioneHintView.setVisibility(View.GONE);
        } else {
            // force-add any pending recents
            if (recentManager != null) {
                // Moves emoji queued by queueRecent into the recent list and persists it, so the
                // recent page shows them when selected.
                recentManager.flushPendingRecents();
            }

            // Emoji pages receive their pager position as view id in instantiateItem, so the
            // lookup by position finds the page; the style grid page gets no such id and is
            // handled by the first branch instead.
            EmojiPageView pageView = (EmojiPageView) emojiPager.findViewById(position);
            if (pageView != null) {
                currentPage = position;
            }
            if (position == RECENT_PAGE) {
                // re-index the emoji on the page
                if (pageView != null) {
                    pageView.refreshRecentEmojis();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    /**
     * Repeats the first-time banner choice from onFinishInflate on every visibility change, then
     * may show a banner a second time once a day has passed.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        final SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
        final SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.getBoolean("prefs_twitter_emoji_prompt", false)
                && !this.isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
            twitterHintView.setVisibility(VISIBLE);
        } else if (!prefs.getBoolean("prefs_emojione_color_emoji_prompt", false)
                && !this.isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
            emojioneHintView.setVisibility(VISIBLE);
        } else {
            twitterHintView.setVisibility(GONE);
            emojioneHintView.setVisibility(GONE);
        }

        // Second showing of the twitterHintView banner: its show_second_time flag is unset, its
        // prompt flag was already set, and its package is still missing.
        if (!prefs.getBoolean("prefs_twitter_emoji_show_second_time", false)
                && prefs.getBoolean("prefs_twitter_emoji_prompt", false)
                && !this.isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
            // The start point for the delay is the first install time that EmailAddressProvider
            // reports for this app's own package.
            long lastShowTime = EmailAddressProvider.getFirstInstallTime(getContext(), EmailAddressProvider.getPackageName(getContext()));
            long currentTime = System.currentTimeMillis();
            // DAY_IN_MILLIS is 86,400,000 ms; with a first install time t and now t plus 25 hours,
            // the difference is 90,000,000 ms, which passes the check and shows the banner.
            if (currentTime - lastShowTime >= DateUtils.DAY_IN_MILLIS) {
                twitterHintView.setVisibility(VISIBLE);
                emojioneHintView.setVisibility(GONE);
                editor.putBoolean("prefs_twitter_emoji_show_second_time", true);
                // show_second_time keeps this block from running again, while the cleared prompt
                // flag lets the first-time block above show the banner on later visibility changes
                // until the flag is set true again, as visiting ADD_MORE_PAGE does.
                editor.putBoolean("prefs_twitter_emoji_prompt", false);
                editor.commit();
            }
        } else {
            // Only reached when the twitterHintView second-show condition as a whole failed; it
            // applies the same one-day rule to the emojioneHintView banner.
            if (!prefs.getBoolean("prefs_emojione_color_emoji_show_second_time", false)
                    && prefs.getBoolean("prefs_emojione_color_emoji_prompt", false)
                    && !isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                long lastShowTime = EmailAddressProvider.getFirstInstallTime(getContext(), EmailAddressProvider.getPackageName(getContext()));
                long currentTime = System.currentTimeMillis();
                // The extra visibility test keeps this path from showing this banner while the
                // twitterHintView banner is on screen.
                if (currentTime - lastShowTime >= DateUtils.DAY_IN_MILLIS && twitterHintView.getVisibility() != VISIBLE) {
                    emojioneHintView.setVisibility(View.VISIBLE);
                    editor.putBoolean("prefs_emojione_color_emoji_show_second_time", true);
                    editor.putBoolean("prefs_emojione_color_emoji_prompt", false);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pages copy the listener and color when they are instantiated, so pages built before this
     * call keep the values they had; tabIndicator must already be set by onFinishInflate.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.AttachmentActionListener listener, int emojiColor) {
        keyboardActionListener = listener;
        this.emojiColor = emojiColor;
        tabIndicator.setIndicatorColor(this.emojiColor);
        tabIndicator.setTabTitleColor(this.emojiColor);
        tabIndicator.a();
    }

    /**
     * Fills pageEmojis and categoryDrawables by appending, without clearing either list; the
     * constructor is its caller here. The stored "kbd_emoji_style" string, default "2", is parsed
     * with Integer.parseInt, so a non-numeric value throws NumberFormatException.
     */
    public void loadCategories() {
        final SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
        int androidVersion = Build.VERSION.SDK_INT;
        int style = Integer.parseInt(prefs.getString("kbd_emoji_style", "2"));
        String packageName = "";
        String categoryNameKey = "emoji_category_name";
        String categoryIconsKey = "emoji_category_icons";

        // Styles 3 and 4 read from plugin packages; style 5 uses its plugin only when the stored
        // plugin version is above 16, so a version of 16 or an unset 0 falls back to this app's
        // package; style 0 reads the "_six" keys from this app; 1, 2 and any other number use this
        // app's defaults.
        if (style == 3) {
            packageName = "com.emojifamily.emoji.keyboard.font.twitteremoji";
        } else if (style == 4) {
            packageName = "com.emojifamily.emoji.keyboard.style.happyemoji";
        } else if (style == 5) {
            int versionCode = prefs.getInt("emoji_one_style_version", 0);
            if (versionCode > 16) {
                packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
            } else {
                packageName = context.getPackageName();
            }
        } else if (style == 1) {
            packageName = context.getPackageName();
        } else if (style == 0) {
            packageName = context.getPackageName();
            categoryNameKey = "emoji_category_name_six";
            categoryIconsKey = "emoji_category_icons_six";
        } else {
            packageName = context.getPackageName();
        }

        // Both lookups go through ThemeCompatUtil by key in the chosen package; a null result
        // switches to the bundled arrays and icons below.
        String categoryNames[] = ThemeCompatUtil.getStringArray(getContext(), packageName, categoryNameKey);
        String categoryIcons[] = ThemeCompatUtil.getStringArray(getContext(), packageName, categoryIconsKey);

        if (null != categoryNames) {
            // Each category name is itself the key of that category's emoji array; the people_add
            // array is inserted before the third category, so with names n0, n1, n2 the pages
            // become n0, n1, people_add, n2.
            for (int i = 0; i < categoryNames.length; i++) {
                // The check sits inside the loop, so fewer than three category names means no
                // people_add page is inserted.
                if (i == 2) {
                    String peopleArray[] = getResources().getStringArray(R.array.emoji_people_add);
                    pageEmojis.add(peopleArray);
                }
                String categoryArray[] = ThemeCompatUtil.getStringArray(getContext(), packageName, categoryNames[i]);
                pageEmojis.add(categoryArray);
            }
        } else {
           // Fallback: the eight bundled arrays in order, already containing people_add at index
           // 2.
           for (int i = 0; i < emojiArrayResIds.length; i++) {
               String categoryArray[] = getResources().getStringArray(emojiArrayResIds[i]);
               pageEmojis.add(categoryArray);
           }
        }

        // Icons follow the same layout as the pages: the people_add icon goes in before the third
        // package icon, light for style 2 and holo dark for the other styles.
        if (null != categoryIcons) {
            for (int i = 0; i < categoryIcons.length; i++) {
                if (i == 2) {
                    Drawable drawable;
                    if (style == 2) {
                        drawable = getResources().getDrawable(R.drawable.ic_emoji_people_add_light);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.ic_emoji_people_add_holo_dark);
                    }
                    categoryDrawables.add(drawable);
                }
                Drawable drawable = ThemeCompatUtil.getDrawable(getContext(), packageName, categoryIcons[i]);
                categoryDrawables.add(drawable);
            }
        } else {
            // With the seven bundled icons this gives eight drawables: recent, people, people_add,
            // objects, nature, places, symbols, text.
            for (int i = 0; i < categoryIconIds.length; i++) {
                if (i == 2) {
                    Drawable drawable;
                    if (style == 2) {
                        drawable = getResources().getDrawable(R.drawable.ic_emoji_people_add_light);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.ic_emoji_people_add_holo_dark);
                    }
                    categoryDrawables.add(drawable);
                }
                Drawable drawable = getResources().getDrawable(categoryIconIds[i]);
                categoryDrawables.add(drawable);
            }
        }
    }

    /**
     * Builds pager pages from pageEmojis and serves tab icons from categoryDrawables; each page
     * view is its own key object.
     */
    final class EmojiPagerAdapter extends PagerAdapter implements PageIconProvider {

        @Override
        public int getCount() {
            return pageEmojis.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page and then notifies it if it implements DestroyListener; objects that
            // are not views are ignored.
            if (object instanceof View) {
                container.removeView((View) object);
                if (object instanceof DestroyListener) {
                    ((DestroyListener) object).onDestroy();
                }
            }
        }

        @Override
        public int getPageIconRes(int i) {
            // Zero here means no resource id; the indicator is expected to use getPageIcon
            // instead.
            return 0;
        }

        @Override
        public Drawable getPageIcon(int i) {
            // Throws IndexOutOfBoundsException if categoryDrawables is shorter than the page
            // count.
            return categoryDrawables.get(i);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs show icons only, so every title is empty.
            return "";
        }

        /**
         * Position 0 builds the recent page (type 0), ADD_MORE_PAGE builds the style grid, and
         * every other position builds a category page of type 1, except the final page which gets
         * type 2; with eight pages, position 7 is type 2.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            if (position == 0) {
                EmojiPageView view = (EmojiPageView) inflater.inflate(R.layout.emoji_page_recent, container, false);
                View downloadView = view.findViewById(R.id.download_emoji_view);
                // The recent layout includes a download view that this panel always hides.
                downloadView.setVisibility(GONE);
                view.setPageType(0);
                view.setKeyboardActionListener(keyboardActionListener);
                view.setRecentManager(recentManager);
                view.setEmojiArray(pageEmojis.get(position));
                // The id equals the pager position so that onPageSelected can find this page with
                // findViewById(position).
                view.setId(position);
                view.setEmojiColor(emojiColor);

                container.addView(view);
                return view;
            } else if (position == ADD_MORE_PAGE) {
                // Must run before the grid adapter is created, because StyleGridAdapter returns
                // styleSettingView for grid item 0.
                populateFaceLabels(inflater);
                View downloadView = inflater.inflate(R.layout.fragment_emoji_style_setting, container, false);
                // The intro section of the shared style settings layout is hidden in the panel,
                // leaving only the grid.
                downloadView.findViewById(R.id.emoji_plugin_intro_content_layout).setVisibility(GONE);
                AutoFitGridView emoji_gridview = (AutoFitGridView) downloadView.findViewById(R.id.emoji_gridview);
                // Kept in a field so StyleItemClickListener can redraw the grid after a tap.
                styleAdapter = new StyleGridAdapter();
                emoji_gridview.setAdapter(styleAdapter);
                emoji_gridview.setOnItemClickListener(new StyleItemClickListener());
                container.addView(downloadView);
                return downloadView;
            } else {
                EmojiPageView view = (EmojiPageView) inflater.inflate(R.layout.emoji_page, container, false);
                if (position == pageEmojis.size() - 1) {
                    view.setPageType(2);
                } else {
                    view.setPageType(1);
                }
                view.setKeyboardActionListener(keyboardActionListener);
                view.setRecentManager(recentManager);
                view.setEmojiArray(pageEmojis.get(position));
                view.setId(position);
                view.setEmojiColor(emojiColor);

                container.addView(view);
                return view;
            }
        }
    }

    /**
     * Manages interactions between the EmojiPageViews and the persisted record of recently used emoji.
     */
    public class RecentEmojiManager {

        /**
         * Most recent first, without duplicates and at most 35 entries; persisted as JSON under
         * "prefs_recent_emojis".
         */
        private ArrayDeque<String> recentEmojis = CollectionFactory.newArrayDeque();
        /**
         * Emoji queued by queueRecent but not yet merged into recentEmojis; kept apart so callers
         * can add without reordering the visible recent list.
         */
        private ArrayDeque<String> pendingRecents = CollectionFactory.newArrayDeque();
        /**
         * Guards both deques; flushPendingRecents holds it while calling insertRecent, which takes
         * it again, and Java monitors allow this re-entry.
         */
        private final Object lock = new Object();
        private Context appContext;

        public RecentEmojiManager(Context context) {
            // Keeps the application context instead of the view's context.
            appContext = context.getApplicationContext();
            loadRecent();
        }

        private void loadRecent() {
            String recentJson = AppPreferences.getInstance().getPreferences().getString("prefs_recent_emojis", "");
            // With no stored JSON the empty deque from the field initializer stays in place.
            if (!TextUtils.isEmpty(recentJson)) {
                Gson gson = new Gson();
                recentEmojis = gson.fromJson(recentJson, new RecentEmojisTypeToken(this).getType());
            }
        }

        /**
         * Writes the whole deque as JSON with a synchronous commit; it is called on every flush,
         * even when nothing was pending.
         */
        private void saveRecent() {
            Gson gson = new Gson();
            String json = gson.toJson(recentEmojis);
            AppPreferences.getInstance().getPreferences().edit().putString("prefs_recent_emojis", json).commit();
        }

        public void addRecent(String emoji) {
            insertRecent(emoji, true);
        }

        /**
         * Returns a new list in deque order, most recent first, after merging any pending entries.
         */
        public ArrayList<String> getRecentEmojis() {
            // collect any unwritten entries
            flushPendingRecents();

            // copy the deque to a list, keeping its order
            ArrayList<String> recentsOrdered = CollectionFactory.newArrayList();
            Iterator<String> itr = recentEmojis.iterator();
            while (itr.hasNext()) {
                recentsOrdered.add(itr.next());
            }

            return recentsOrdered;
        }

        /**
         * Pending entries are taken oldest first and each goes to the front, so queueing A then B
         * leaves B first and A second.
         */
        public void flushPendingRecents() {
            synchronized (lock) {
                while (!pendingRecents.isEmpty()) {
                    insertRecent(pendingRecents.pollFirst(), true);
                }
                saveRecent();
            }
        }

        public void queueRecent(String emoji) {
            synchronized (lock) {
                pendingRecents.addLast(emoji);
            }
        }

        /**
         * Removes every copy of the emoji before inserting, so an existing entry moves instead of
         * duplicating; a null emoji is ignored.
         */
        private void insertRecent(String emoji, boolean addToFront) {
            if (emoji == null) {
                return;
            }

            synchronized (lock) {
                // Deque.remove returns true while a copy remains, so the empty loop body runs
                // until none are left.
                while (recentEmojis.remove(emoji)) { }
                if (addToFront) {
                    recentEmojis.addFirst(emoji);
                } else {
                    recentEmojis.addLast(emoji);
                }

                // Trims from the oldest end: inserting a new emoji into a full list of 35 gives
                // 36, and the last entry is dropped.
                while (recentEmojis.size() > 35) {
                    recentEmojis.removeLast();
                }
            }
        }
    }

    final boolean isAppInstalled(Context context, String packageName) {
        return AppInstallChecker.isPackageInstalled(context, packageName);
    }

    /**
     * Builds the view for style grid item 0, filling the TextViews with ids "tx0" to "tx11", found
     * by name in this app's package, with the first twelve emoji_faces entries; emoji_faces needs
     * at least twelve entries.
     */
    private void populateFaceLabels(LayoutInflater mInflater) {
        // Runs every time the style page is instantiated, so each call replaces the view that
        // StyleGridAdapter returns for item 0.
        styleSettingView = mInflater.inflate(R.layout.griditem_native_emoji_style, null ,false);
        Context context = getContext();
        String packageName = context.getPackageName();
        for (int i = 0; i < 12; i++) {
            int textViewId = AppInstallChecker.getResourceId(context, "tx" + String.valueOf(i), "id", packageName);
            TextView textView = (TextView) styleSettingView.findViewById(textViewId);
            String emojiString = getResources().getStringArray(R.array.emoji_faces)[i];
            textView.setText(EmojiStringUtil.toDisplayText(emojiString));
        }
    }

    /**
     * One grid cell per entry in EmojiFragment.EMOJI_STYLES; each cell shows a preview, a name and
     * a selection or download mark based on the stored style and which plugin packages are
     * installed.
     */
    final class StyleGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return EmojiFragment.EMOJI_STYLES.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View result = null;
            SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
            int androidVersion = Build.VERSION.SDK_INT;
            String kbdStyle = prefs.getString("kbd_emoji_style", "2");
            boolean downloadMask = false;

            // Item 0 always returns the face label view from populateFaceLabels, marked selected
            // only when the stored style is 2, whatever EMOJI_STYLES[0] holds.
            if (i == 0) {
                result = styleSettingView;
                ImageView selectedView = (ImageView) result.findViewById(R.id.selected_indicator);
                if (2 == Integer.decode(kbdStyle)) {
                    selectedView.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                } else {
                    selectedView.setImageResource(R.drawable.ic_con_unselected);
                }
            } else {
                final int kbdStyleValue = EmojiFragment.EMOJI_STYLES[i];
                // Cells after the first are inflated fresh on every call; convertView is not
                // reused.
                result = LayoutInflater.from(getContext()).inflate(R.layout.griditem_emoji_style_setting, null);
                TextView name = (TextView) result.findViewById(R.id.style_name);
                ImageView selectedView = (ImageView) result.findViewById(R.id.selected_indicator);
                ImageView previewView = (ImageView) result.findViewById(R.id.preview_img);
                final View superscriptView = result.findViewById(R.id.superscriptview);
                switch (kbdStyleValue) {
                    case 0:
                    case 1:
                        previewView.setImageResource(R.drawable.emoji_preview_android);
                        // Integer.decode parses the stored string, so "3" matches style value 3.
                        if (kbdStyleValue == Integer.decode(kbdStyle)) {

                            selectedView.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                        } else {
                            selectedView.setImageResource(R.drawable.ic_con_unselected);
                        }
                        name.setText(R.string.android_emoji_title);
                        break;
                    case 2:
                        break;
                    case 3:
                        boolean isTwitterInstalled = isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji");
                        if (isTwitterInstalled) {
                            previewView.setImageResource(R.drawable.emoji_preview_twitter);
                            if (kbdStyleValue == Integer.decode(kbdStyle)) {
                                selectedView.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                            } else {
                                selectedView.setImageResource(R.drawable.ic_con_unselected);
                            }
                        } else {
                            // A missing plugin keeps the preview but swaps the selection mark for
                            // a download icon and sets downloadMask.
                            previewView.setImageResource(R.drawable.emoji_preview_twitter);
                            superscriptView.setVisibility(View.VISIBLE);
                            selectedView.setImageResource(R.drawable.ic_setting_download_big);
                            downloadMask = true;
                        }
                        name.setText(R.string.twitter_emoji_title);
                        break;
                    case 4:
                        boolean isHappymojiInstalled = isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji");
                        if (isHappymojiInstalled) {
                            previewView.setImageResource(R.drawable.emoji_preview_emojione);
                            if (kbdStyleValue == Integer.decode(kbdStyle)) {
                                selectedView.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                            } else {
                                selectedView.setImageResource(R.drawable.ic_con_unselected);
                            }
                        } else {
                            previewView.setImageResource(R.drawable.emoji_preview_emojione);
                            superscriptView.setVisibility(View.VISIBLE);
                            selectedView.setImageResource(R.drawable.ic_setting_download_big);
                            downloadMask = true;
                        }
                        name.setText(R.string.emojione_emoji_title);
                        break;
                    case 5:
                        // The preview, selection mark and title are decided by the color plugin's
                        // state.
                        boolean isEmojioneColorInstalled = isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji");
                        if (isEmojioneColorInstalled) {
                            previewView.setImageResource(R.drawable.emoji_preview_emojione);
                            if (kbdStyleValue == Integer.decode(kbdStyle)) {

                                selectedView.setImageResource(R.drawable.ic_selected_circle_pry_clr);
                            } else {
                                selectedView.setImageResource(R.drawable.ic_con_unselected);
                            }
                        } else {
                            previewView.setImageResource(R.drawable.emoji_preview_emojione);
                            superscriptView.setVisibility(View.VISIBLE);
                            selectedView.setImageResource(R.drawable.ic_setting_download_big);
                            downloadMask = true;
                        }
                        name.setText(R.string.emojione_emoji_title);
                        break;
                }

                // Superscript is VISIBLE only for cells whose plugin is missing; others use
                // INVISIBLE, which hides it but still reserves its space.
                if (downloadMask) {
                    superscriptView.setVisibility(View.VISIBLE);
                } else {
                    superscriptView.setVisibility(View.INVISIBLE);
                }
            }

            return result;
        }
    }

    /**
     * Maps a tapped grid position to its style value and either stores that style or starts the
     * plugin install flow, then redraws the grid.
     */
    final class StyleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
            // With no stored value, style 2 counts as current, so tapping it writes nothing.
            String kbd_style = prefs.getString("kbd_emoji_style", "2");
            final int kbd_style_value = EmojiFragment.EMOJI_STYLES[i];

            switch (kbd_style_value) {
                case 0:
                    // Styles 0, 2, 3 and 5 are written, logged and confirmed with a toast only
                    // when they differ from the stored value.
                    if (!String.valueOf(kbd_style_value).equals(kbd_style)) {
                        EventLogger.logEvent(EmojiView.this.getContext(), "panel_emoji_style_android");
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("kbd_emoji_style", "0");
                        prefsEditor.commit();
                        ToastCompat.makeText(getContext(), getResources().getString(R.string.change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    if (!String.valueOf(kbd_style_value).equals(kbd_style)) {
                        EventLogger.logEvent(EmojiView.this.getContext(), "panel_emoji_style_native");
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("kbd_emoji_style", "2");
                        prefsEditor.commit();
                        ToastCompat.makeText(getContext(), getResources().getString(R.string.change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
                        int androidVersion = Build.VERSION.SDK_INT;
                    }
                    break;
                case 3:
                    boolean isTwitterInstalled = isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji");
                    if (isTwitterInstalled) {
                        if (!String.valueOf(kbd_style_value).equals(kbd_style)) {
                            EventLogger.logEvent(EmojiView.this.getContext(), "panel_emoji_style_twitter");
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("kbd_emoji_style", "3");
                            prefsEditor.commit();
                            ToastCompat.makeText(getContext(), getResources().getString(R.string.change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        EventLogger.logEvent(EmojiView.this.getContext(), "panel_emoji_style_twitter_install");
                        // When the plugin is missing, the tap starts the install flow and leaves
                        // the stored style unchanged.
                        AppActionHelper.installPlugin(EmojiView.this.getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji", "TopPanel");
                    }
                    break;
                case 5: {
                    boolean isEmojioneColorInstalled = isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji");
                    if (isEmojioneColorInstalled) {
                        if (!String.valueOf(kbd_style_value).equals(kbd_style)) {
                            EventLogger.logEvent(EmojiView.this.getContext(), "panel_emoji_style_emojione_color");
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("kbd_emoji_style", "5");
                            prefsEditor.commit();
                            ToastCompat.makeText(getContext(), getResources().getString(R.string.change_emoji_plugin_toast), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        EventLogger.logEvent(EmojiView.this.getContext(), "panel_emoji_style_emojione_color_install");
                        AppActionHelper.installPlugin(EmojiView.this.getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji", "TopPanel");
                    }
                    break;
                }
                // Style 4 is stored without comparing to the current value and without a log event
                // or toast.
                case 4: {
                    boolean isHappymojiInstalled = isAppInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji");
                    if (isHappymojiInstalled) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("kbd_emoji_style", "4");
                        prefsEditor.commit();
                    } else {
                        AppActionHelper.installPlugin(EmojiView.this.getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji", "TopPanel");
                    }
                    break;
                }
                case 1:
                    // Style 1 never changes the stored style here; it only starts the plugin
                    // install when the user lacks the stored flag and the plugin is missing.
                    if (!prefs.getBoolean("pref_is_prime_user_before_300", false) && !isAppInstalled(EmojiView.this.getContext(), "com.emojifamily.emoji.keyboard.font.colorful")) {
                        AppActionHelper.installPlugin(EmojiView.this.getContext(), "com.emojifamily.emoji.keyboard.font.colorful", "TopPanel");
                    }
                    break;
            }

            // Redraws every cell so selection and download marks follow the new stored style.
            styleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pager positions with special handling: 0 is the recent page, 2 is the style grid page that
     * also clears the hint prompts.
     */
    private static final int RECENT_PAGE = 0;
    private static final int ADD_MORE_PAGE = 2;

}
