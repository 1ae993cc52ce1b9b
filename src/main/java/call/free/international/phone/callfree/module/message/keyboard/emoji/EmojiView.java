/*
 * Shows an emoji keyboard panel as a ViewPager of emoji pages with an icon tab strip: page 0 holds
 * recently used emoji, page 2 is a grid for choosing an emoji style, and the other pages show
 * fixed emoji sets. At construction, loadEmojiSets fills the parallel lists pageEmojis and
 * pageIcons from the stored style, taking resources either from another installed package or from
 * the app's own arrays. EmojiPagerAdapter then builds each page from those lists on demand.
 * EmojiRecentsManager holds the recent list, merges pending taps when the page changes, and saves
 * the list as JSON in preferences. A hint view and two button pairs offer to install or open style
 * plugins, driven by boolean preference flags that page selection, visibility changes and clicks
 * update.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.AttachmentViewContainer;
import call.free.international.phone.callfree.module.widgets.AutoFitGridView;
import call.free.international.phone.callfree.module.widgets.pageindicator.TabPageIndicator;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CollectionFactory;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.TextSplitUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.safedk.android.utils.Logger;

import launcher.AppStoreLauncher;
import theme.ConfigChangeListener;
import theme.EmojiPackLoader;
import pageicons.PageIconProvider;
import toast.ToastUtils;

import emoji.settings.EmojiStylePagerAdapter;
import emoji.settings.EmojiStyleSettingsFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives page changes from the tab indicator to track the current page and refresh recents.
 * tabIndicator and the buttons are only assigned in onFinishInflate, so bindAttachment and the
 * listeners depend on inflation having finished.
 */
public class EmojiView extends LinearLayout implements ViewPager.OnPageChangeListener, ConfigChangeListener {
    private final Context context;
    private Configuration configuration;

    // 当前表情面板所在Pager的位置
    private int currentPage = 0;

    ViewPager pager;
    EmojiPagerAdapter pagerAdapter;
    TabPageIndicator tabIndicator;

    /**
     * Fallback arrays used when the chosen package supplies no category list. Their order is the
     * page order, so recents land on page 0 and emoji_people_add on page 2, matching the adapter's
     * position checks.
     */
    final int[] emojiArrayIds = new int[]{R.array.emoji_recents,
            R.array.emoji_faces, R.array.emoji_people_add, R.array.emoji_objects, R.array.emoji_nature,
            R.array.emoji_places, R.array.emoji_symbols, R.array.emoji_emoticons};

    // 表情分类图标
    private static final int[] categoryIconIds = new int[]{
            R.drawable.ic_emoji_recent_light,
            R.drawable.ic_emoji_people_light,
            R.drawable.ic_emoji_objects_light,
            R.drawable.ic_emoji_nature_light,
            R.drawable.ic_emoji_places_light,
            R.drawable.ic_emoji_symbols_light,
            R.drawable.ic_emoji_text_light
    };

    /**
     * One String[] per pager page; its size is the page count returned by the adapter.
     */
    private List pageEmojis = new ArrayList<String[]>();
    /**
     * Parallel to pageEmojis: the icon at index n belongs to the page at index n.
     */
    private List pageIcons = new ArrayList<Drawable>();

    /**
     * Created in the constructor before onFinishInflate reads it to choose the starting page.
     */
    private EmojiRecentsManager recentsManager = null;
    private AttachmentViewContainer.InputListener keyboardActionListener;

    /**
     * Default colour until bindAttachment replaces it; each new page and the tab indicator get
     * this value.
     */
    private int emojiColor = 0x0fffff;

    /**
     * The recents manager is built first, because loadRecents fills its deque from preferences
     * before any page is inflated.
     */
    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        recentsManager = new EmojiRecentsManager(context);
        loadEmojiSets();
    }

    /**
     * 加载表情页的表情和图标
     */
    public void loadEmojiSets() {
        // The style is stored as a string and defaults to "2", which reaches the default branch:
        // the app's own package with the standard array names. A non-numeric stored value makes
        // parseInt throw NumberFormatException.
        int style = Integer.parseInt(AppPrefs.getInstance().getString("kbd_emoji_style", "2"));
        String packAge = context.getPackageName();

        // 选择表情资源包
        String emojisName, iconsName;
        // Each branch chooses the package whose resources are read and the names of two string
        // arrays in it: one listing category array names and one listing icon names.
        switch (style) {
            case 0:
                packAge = context.getPackageName();
                emojisName = "emoji_category_name_six";
                iconsName = "emoji_category_icons_six";
                break;
            case 1:
                packAge = context.getPackageName();
                emojisName = "emoji_category_name";
                iconsName = "emoji_category_icons";
                break;
            case 3:
                packAge = "com.emojifamily.emoji.keyboard.font.twitteremoji";
                emojisName = "emoji_category_name";
                iconsName = "emoji_category_icons";
                break;
            case 4:
                packAge = "com.emojifamily.emoji.keyboard.style.happyemoji";
                emojisName = "emoji_category_name";
                iconsName = "emoji_category_icons";
                break;
            case 5:
                emojisName = "emoji_category_name";
                iconsName = "emoji_category_icons";

                // Style 5 switches package only when the stored version is above 16. For example,
                // version 17 reads from the package named here, while version 16 or the default 0
                // keeps the app's own package.
                int version = AppPrefs.getInstance().getInt("emoji_one_style_version", 0);
                if (version > 16) {
                    packAge = "com.emojifamily.emoji.keyboard.style.coloremoji";
                }
                break;
            default:
                emojisName = "emoji_category_name";
                iconsName = "emoji_category_icons";
                break;
        }

        // Both lookups go by resource name in packAge. A null result sends the matching block
        // below to the app's bundled resources.
        String[] emoji_categories = EmojiPackLoader.getStringArray(getContext(), packAge, emojisName);
        String[] emoji_icons_categories = EmojiPackLoader.getStringArray(getContext(), packAge, iconsName);

        if (emoji_categories != null) {
            // Before the third category (i == 2), the bundled people_add array is inserted, so
            // pack categories from index 2 on move one page later. A pack with 7 categories
            // therefore yields 8 pages, with people_add at index 2.
            for (int i = 0; i < emoji_categories.length; i++) {
                if (i == 2)
                    pageEmojis.add(getResources().getStringArray(R.array.emoji_people_add));

                pageEmojis.add(EmojiPackLoader.getStringArray(getContext(),
                        packAge, emoji_categories[i]));
            }
        } else {
            for (int i = 0; i < emojiArrayIds.length; i++) {
                pageEmojis.add(getResources().getStringArray(emojiArrayIds[i]));
            }
        }

        // The icon lists mirror the page lists: a people-add icon is inserted before index 2 so
        // pageIcons stays aligned with pageEmojis. The light variant is used for style 2 and the
        // dark one for every other style.
        if (emoji_icons_categories == null) {
            for (int i = 0; i < categoryIconIds.length; i++) {
                if (i == 2) {
                    Drawable nativeIcon = style == 2
                            ? getResources().getDrawable(R.drawable.ic_emoji_people_add_light)
                            : getResources().getDrawable(R.drawable.ic_emoji_people_add_holo_dark);
                    pageIcons.add(nativeIcon);
                }
                pageIcons.add(getResources().getDrawable(categoryIconIds[i]));
            }
        } else {
            for (int i = 0; i < emoji_icons_categories.length; i++) {
                if (i == 2) {
                    Drawable nativeIcon = style == 2
                            ? getResources().getDrawable(R.drawable.ic_emoji_people_add_light)
                            : getResources().getDrawable(R.drawable.ic_emoji_people_add_holo_dark);
                    pageIcons.add(nativeIcon);
                }
                pageIcons.add(EmojiPackLoader.getDrawable(getContext(), packAge, emoji_icons_categories[i]));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = (ViewPager) findViewById(R.id.emoji_pager);
        // ViewPager treats limits below 1 as its default of 1, so the pages next to the current
        // one are still kept alive.
        pager.setOffscreenPageLimit(0);
        pager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);
        pagerAdapter = new EmojiPagerAdapter();
        pager.setAdapter(pagerAdapter);
        tabIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        tabIndicator.setViewPager(pager);
        // Page changes reach onPageSelected through the indicator, which has taken over the
        // pager's listener via setViewPager.
        tabIndicator.setOnPageChangeListener(this);
        tabIndicator.setUseIconIndicator(true);
        // getRecents flushes pending taps first. When the list is still empty, the panel opens on
        // page 1 so it does not start on a blank recents page.
        if (recentsManager.getRecents().isEmpty()) {
            currentPage = 1;
            pager.setCurrentItem(1);
        }

        twitterOkButton = (Button) findViewById(R.id.tw_ok_btn);
        twitterOkButton.setOnClickListener(twitterListener);

        twitterBackButton = (ImageView) findViewById(R.id.tw_back_btn);
        twitterBackButton.setOnClickListener(twitterListener);

        emojiHint = findViewById(R.id.emojione_emoji_hint);
        emojiOneOkButton = (Button) findViewById(R.id.emojione_ok_btn);
        emojiOneOkButton.setOnClickListener(emojiOneListener);

        emojiOneBackButton = (ImageView) findViewById(R.id.emojione_back_btn);
        emojiOneBackButton.setOnClickListener(emojiOneListener);

        // Startup hint rule: while prefs_twitter_emoji_prompt is unset and its plugin is absent,
        // the method returns and leaves the hint as the layout inflated it. Otherwise the hint is
        // shown only when prefs_emojione_color_emoji_prompt is unset and that plugin is absent,
        // and it is hidden in every other case.
        if (!AppPrefs.getInstance().getBoolean("prefs_twitter_emoji_prompt", false)) {
            if (!isInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                return;
            }
        }

        if (!AppPrefs.getInstance().getBoolean("prefs_emojione_color_emoji_prompt", false)) {
            if (!isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                emojiHint.setVisibility(VISIBLE);
                return;
            }
        }
        emojiHint.setVisibility(GONE);
    }

    /**
     * EmojiView与输入法界面绑定
     */
    public void bindAttachment(AttachmentViewContainer.InputListener actionListener, int color) {
        // Only pages built later by instantiateItem read these fields; pages already instantiated
        // are not updated here. The indicator is recoloured and told to redraw its tabs.
        this.keyboardActionListener = actionListener;
        this.emojiColor = color;
        tabIndicator.setIndicatorColor(emojiColor);
        tabIndicator.setTabTitleColor(emojiColor);
        tabIndicator.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Opening the style page counts as having seen both prompts. Both flags are set, commit
        // writes them synchronously, and the hint is hidden.
        if (i == 2) {
            // 是表情风格页面
            SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
            editor.putBoolean("prefs_twitter_emoji_prompt", true);
            editor.putBoolean("prefs_emojione_color_emoji_prompt", true);
            editor.commit();

            emojiHint.setVisibility(GONE);
        } else {
            // Leaving for any other page moves pending taps into the recents and saves them.
            if (recentsManager != null) {
                recentsManager.flushPending();
            }
            // The lookup works because instantiateItem gives each page its position as view id.
            // currentPage changes only when that page view exists.
            EmojiPageView pageView = (EmojiPageView) pager.findViewById(i);
            if (pageView != null) {
                currentPage = i;
            }
            // Recents are reloaded on page 0 so that emoji tapped on other pages appear.
            if (i == 0 && pageView != null) {
                pageView.reloadRecents();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Runs on every visibility change of this view or an ancestor. Once the first prompt is
        // done or its plugin is installed, the hint is shown exactly when the color prompt is
        // unset and its plugin is absent.
        super.onVisibilityChanged(changedView, visibility);
        SharedPreferences.Editor editor = AppPrefs.getInstance().getPrefs().edit();
        if (AppPrefs.getInstance().getBoolean("prefs_twitter_emoji_prompt", false)
                || isInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {

            if (!AppPrefs.getInstance().getBoolean("prefs_emojione_color_emoji_prompt", false)
                    && !isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                emojiHint.setVisibility(VISIBLE);
            } else {
                emojiHint.setVisibility(GONE);
            }
        }
        // 第二次显示推荐twitter主题
        if (!AppPrefs.getInstance().getBoolean("prefs_twitter_emoji_show_second_time", false)
                && AppPrefs.getInstance().getBoolean("prefs_twitter_emoji_prompt", false)
                && !isInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
            // installTime and the current time are both in milliseconds, so the difference is
            // compared with ONE_DAY_MILLIS. For example, 30 hours after first install the
            // difference is 108,000,000, which exceeds 86,400,000. The prompt flag is then cleared
            // so the prompt runs once more, and show_second_time prevents a third time.
            long installTime = CommonTools.getFirstInstallTime(getContext(), CommonTools.getAppPackageName(getContext()));
            long hoursInstalled = System.currentTimeMillis() - installTime;
            if (hoursInstalled >= ONE_DAY_MILLIS) {
                editor.putBoolean("prefs_twitter_emoji_show_second_time", true);
                editor.putBoolean("prefs_twitter_emoji_prompt", false);
                editor.commit();
            }
        } else if (!AppPrefs.getInstance().getBoolean("prefs_emojione_color_emoji_show_second_time", false)
                && AppPrefs.getInstance().getBoolean("prefs_emojione_color_emoji_prompt", false)
                && !isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
            long installTime = CommonTools.getFirstInstallTime(getContext(), CommonTools.getAppPackageName(getContext()));
            long hoursInstalled = System.currentTimeMillis() - installTime;
            if (hoursInstalled >= ONE_DAY_MILLIS) {
                emojiHint.setVisibility(VISIBLE);

                editor.putBoolean("prefs_emojione_color_emoji_show_second_time", true);
                editor.putBoolean("prefs_emojione_color_emoji_prompt", false);
                editor.commit();
            }
        }
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        View currentView = pager.getChildAt(1);
        this.configuration = newConfig;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Hint view with emojiOneOkButton and emojiOneBackButton, looked up in onFinishInflate.
     */
    private View emojiHint;
    private ImageView emojiOneBackButton;
    private Button emojiOneOkButton;

    /**
     * Taps go into pendingRecents through addPending, and flushPending later moves them to the
     * front of recents, removes duplicates, caps the list at 35 and saves it. Both deques change
     * only while lock is held.
     */
    public class EmojiRecentsManager {
        private Context appContext;
        private ArrayDeque recents = CollectionFactory.newArrayDeque(); // 最近的表情
        private ArrayDeque pendingRecents = CollectionFactory.newArrayDeque();
        private final Object lock = new Object(); // 新建一个对象锁

        public EmojiRecentsManager(Context context) {
            appContext = context.getApplicationContext();
            loadRecents();
        }

        /**
         * 最近表情的插入或更新
         *
         * @param recent
         * @param toFront 加入到第一个或最后一个位置
         */
        private void insertRecent(String recent, boolean toFront) {
            // A null emoji is ignored and the list stays unchanged.
            if (recent == null) {
                return;
            }

            // Java monitors are reentrant, so flushPending can call this while it already holds
            // lock.
            synchronized (lock) {
                // 更新最近表情
                while (recents.remove(recent)) {

                }

                if (toFront) {
                    recents.addFirst(recent);
                } else {
                    recents.addLast(recent);
                }

                // Entries are dropped from the end, so with front insertion the oldest go first. A
                // 36th distinct emoji pushes out the last one.
                while (recents.size() > 35) {
                    recents.removeLast();
                }
            }
        }

        private void loadRecents() {
            // An empty string, which is also the default, leaves the new empty deque in place.
            // Otherwise the stored JSON array replaces the deque.
            String recents = AppPrefs.getInstance().getString(
                    "prefs_recent_emojis", "");
            if (!TextUtils.isEmpty(recents)) {
                Gson gson = new Gson();
                this.recents = gson.fromJson(recents, new TypeToken<ArrayDeque<String>>() {
                }.getType());
            }
        }

        private void saveRecents() {
            // Serialises the whole deque as a JSON array and stores it under the same key that
            // loadRecents reads.
            Gson gson = new Gson();
            String jsonRecents = gson.toJson(recents);
            AppPrefs.getInstance().putString2("prefs_recent_emojis",
                    jsonRecents);
        }

        /**
         * Inserts at once but does not save; the list is written on the next flushPending.
         */
        public void addRecent(String emoji) {
            insertRecent(emoji, true);
        }

        /**
         * 将挂起的最近表情的更新到最近表情
         */
        public void flushPending() {
            // Pending entries are taken oldest first and each is put at the front, so the newest
            // tap ends up first. For example, pending [A,B] with recents [C] gives [B,A,C]. The
            // list is saved even when nothing was pending.
            synchronized (lock) {
                while (!pendingRecents.isEmpty()) {
                    insertRecent((String) pendingRecents.pollFirst(), true);
                }
                saveRecents(); // 保存最近表情
            }
        }

        public void addPending(String emoji) {
            synchronized (lock) {
                pendingRecents.addLast(emoji);
            }
        }

        /**
         * Flushes and saves first, then returns a new list, so later changes to the deque do not
         * show up in what callers hold.
         */
        public ArrayList getRecents() {
            flushPending();
            ArrayList recentEmojis = CollectionFactory.newArrayList();
            Iterator iter = recents.iterator();
            while (iter.hasNext()) {
                recentEmojis.add((String) iter.next());
            }
            return recentEmojis;
        }

    }

    /**
     * Builds pages by position: 0 is recents, 2 is the style grid, and all others are emoji pages.
     * Titles are empty and icons come from pageIcons.
     */
    final class EmojiPagerAdapter extends PagerAdapter implements PageIconProvider {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned, since that view is also the page
            // object.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(container
                    .getContext());

            View pageView;
            // The recents page hides its download view. Its id is set to its position so
            // onPageSelected can find it with findViewById.
            if (position == 0) { // 最近表情
                pageView = layoutInflater.inflate(R.layout.emoji_page_recent,
                        container, false);
                EmojiPageView emojiPage = (EmojiPageView) pageView;
                emojiPage.findViewById(R.id.download_emoji_view).setVisibility(View.GONE);
                emojiPage.setPageType(0);
                emojiPage.setKeyboardActionListener(keyboardActionListener);
                emojiPage.setRecentManager(recentsManager);
                emojiPage.setEmojiArray((String[]) pageEmojis.get(position));
                pageView.setId(position);
                emojiPage.setEmojiColor(emojiColor);
                container.addView(pageView);
            } else if (position == 2) { // 表情风格设置
                // inflateStyleSettings must run before the grid adapter is set, because
                // StyleSettingAdapter returns styleSettingView for cell 0. Both that view and
                // styleAdapter are rebuilt whenever this page is instantiated.
                inflateStyleSettings(layoutInflater);
                pageView = layoutInflater.inflate(R.layout.fragment_emoji_style_setting, container, false);
                pageView.findViewById(R.id.emoji_plugin_intro_content_layout).setVisibility(View.GONE);
                AutoFitGridView gridView = (AutoFitGridView) pageView.findViewById(R.id.emoji_gridview);
                styleAdapter = new StyleSettingAdapter();
                gridView.setAdapter(styleAdapter);
                gridView.setOnItemClickListener(new StyleItemClickListener());
                container.addView(pageView);
            } else {
                pageView = layoutInflater.inflate(R.layout.emoji_page,
                        container, false);
                EmojiPageView emojiPage = (EmojiPageView) pageView;
                // The last page gets type 2 and the others type 1. With 8 pages, position 7 is
                // type 2, while positions 1 and 3 to 6 are type 1.
                if (position == pageEmojis.size() - 1) {
                    emojiPage.setPageType(2);
                } else {
                    emojiPage.setPageType(1);
                }
                emojiPage.setKeyboardActionListener(keyboardActionListener);
                emojiPage.setRecentManager(recentsManager);
                emojiPage.setEmojiArray((String[]) pageEmojis.get(position));
                pageView.setId(position);
                emojiPage.setEmojiColor(emojiColor);
                container.addView(pageView);
            }
            return pageView;

        }



        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are returned as their own views, so identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            // Page count follows pageEmojis, which loadEmojiSets built.
            return pageEmojis.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // Empty titles, because the indicator is set to use icons.
            return "";
        }

        @Override
        public Drawable getPageIcon(int position) {
            // Indexed like pageEmojis; both lists receive their extra entry at index 2.
            return ((Drawable) pageIcons.get(position));
        }

        @Override
        public int getPageIconResId(int position) {
            // No resource id; the icon is supplied as a Drawable by getPageIcon.
            return 0;
        }
    }

    private ImageView twitterBackButton;
    private Button twitterOkButton;
    private StyleSettingAdapter styleAdapter;
    private View styleSettingView;
    /**
     * 86,400,000 ms, the wait after first install used by onVisibilityChanged.
     */
    private final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    private void inflateStyleSettings(LayoutInflater inflater) {
        // Inflated without a parent, so it can be returned later as grid cell 0.
        styleSettingView = inflater.inflate(R.layout.griditem_native_emoji_style, null, false);

        String packageName = getContext().getPackageName();
        // Fills the TextViews whose ids are named tx0 to tx11 with the first twelve emoji_faces
        // entries, decoded by TextSplitUtils. The layout must contain all twelve ids and the array
        // must have at least twelve entries; otherwise a lookup returns null or the index goes out
        // of range.
        for (int i = 0; i < 12; i++) {
            String name = "tx" + String.valueOf(i);
            int id = CommonTools.getResourceId(getContext(), name, "id", packageName);

            TextView textView = (TextView) styleSettingView.findViewById(id);
            textView.setText(TextSplitUtils.decodeCodePoints
                    (getResources().getStringArray(R.array.emoji_faces)[i]));
        }
    }

    private boolean isInstalled(Context context, String pname) {
        return CommonTools.isAppInstalled(context, pname);

    }

    // 记录 SafeDK 日志后启动 Activity
    private static void startActivityWithLog(Context context, Intent intent) {
        // The log line is written before the null check. A null intent returns without starting
        // anything.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * 表情风格设置适配器
     */
    final class StyleSettingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return EmojiStyleSettingsFragment.styleIds.length;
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
        public View getView(int position, View view, ViewGroup viewGroup) {

            // Read on every call, so each redraw shows the current choice. Integer.decode throws
            // on a non-numeric value.
            String curStyle = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("kbd_emoji_style", "0");
            // Cell 0 shows the selected mark only when the stored style is 2.
            if (position == 0) {
                ImageView indicator = (ImageView) styleSettingView.findViewById(R.id.selected_indicator);
                //点击android也更新图标
                if (2 == Integer.decode(curStyle)) {
                    indicator.setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                } else {
                    indicator.setImageResource(R.mipmap.ic_con_unselected);
                }

                return styleSettingView;
            }

            int setting = EmojiStyleSettingsFragment.styleIds[position];
            // A new cell is inflated for every position other than 0.
            view = LayoutInflater.from(getContext()).inflate(R.layout.griditem_emoji_style_setting, null);

            TextView styleName = (TextView) view.findViewById(R.id.style_name);
            ImageView selectedIndicator = (ImageView) view.findViewById(R.id.selected_indicator);
            ImageView previewImage = (ImageView) view.findViewById(R.id.preview_img);
            View superscriptView = view.findViewById(R.id.superscriptview);
            boolean isSuperScript = false;
            // Android styles 0 and 1 compare against the stored style directly. Styles 3, 4 and 5
            // do so only when their plugin is installed; otherwise they show a download icon and
            // the superscript. For example, entry 3 with its plugin absent sets isSuperScript.
            // Values not listed keep the layout as inflated.
            switch (setting) {
                case 0:
                case 1:
                    previewImage.setImageResource(R.mipmap.emoji_preview_android);
                    if (setting == Integer.decode(curStyle)) {
                        selectedIndicator.setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                    } else {
                        selectedIndicator.setImageResource(R.mipmap.ic_con_unselected);
                    }
                    styleName.setText(R.string.android_emoji_title);
                    break;
                case 3:
                    if (isInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                        previewImage.setImageResource(R.mipmap.emoji_preview_twitter);
                        if (setting == Integer.decode(curStyle)) {
                            selectedIndicator.setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                        } else {
                            selectedIndicator.setImageResource(R.mipmap.ic_con_unselected);
                        }
                    } else {
                        previewImage.setImageResource(R.mipmap.emoji_preview_twitter);
                        superscriptView.setVisibility(View.VISIBLE);
                        isSuperScript = true;
                        selectedIndicator.setImageResource(R.mipmap.ic_setting_download_big);
                    }
                    styleName.setText(R.string.twitter_emoji_title);
                    break;
                case 4:
                    if (isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji")) {
                        previewImage.setImageResource(R.mipmap.emoji_preview_emojione);
                        if (setting == Integer.decode(curStyle)) {
                            selectedIndicator.setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                        } else {
                            selectedIndicator.setImageResource(R.mipmap.ic_con_unselected);
                        }
                    } else {
                        previewImage.setImageResource(R.mipmap.emoji_preview_emojione);
                        superscriptView.setVisibility(View.VISIBLE);
                        isSuperScript = true;
                        selectedIndicator.setImageResource(R.mipmap.ic_setting_download_big);
                    }
                    styleName.setText(R.string.emojione_emoji_title);
                    break;
                case 5:
                    if (isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                        previewImage.setImageResource(R.mipmap.emoji_preview_emojione);
                        if (setting == Integer.decode(curStyle)) {
                            selectedIndicator.setImageResource(R.mipmap.ic_selected_circle_pry_clr);
                        } else {
                            selectedIndicator.setImageResource(R.mipmap.ic_con_unselected);
                        }
                    } else {
                        previewImage.setImageResource(R.mipmap.emoji_preview_emojione);
                        superscriptView.setVisibility(View.VISIBLE);
                        isSuperScript = true;
                        selectedIndicator.setImageResource(R.mipmap.ic_setting_download_big);
                    }
                    styleName.setText(R.string.emojione_emoji_title);
                    break;
            }
            // Sets the superscript's final visibility from the flag, hiding it for every cell that
            // did not set isSuperScript.
            if (isSuperScript) {
                superscriptView.setVisibility(View.VISIBLE);
            } else {
                superscriptView.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    /**
     * 表情风格设置的点击事件
     */
    final class StyleItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            String curStyle = AppPrefs.getInstance().getString("kbd_emoji_style", "0");
            int style = EmojiStyleSettingsFragment.styleIds[i];

            switch (style) {
                case 0:
                    // The toast appears only when the stored value actually changes. Case 4 writes
                    // without comparing and without a toast.
                    if (!String.valueOf(style).equals(curStyle)) {
                        AppPrefs.getInstance().putString2("kbd_emoji_style", "0");
                        ToastUtils.show(EmojiView.this,
                                getResources().getString(R.string.change_emoji_plugin_toast));
                    }
                    break;
                case 1:
                    // Style 1 never changes the stored style. It only opens the store, and only
                    // while the flag is false and the package is absent.
                    if (!AppPrefs.getInstance().getBoolean("pref_is_prime_user_before_300", false)) {
                        if (!isInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.colorful")) {
                            AppStoreLauncher.openPluginInStore(EmojiView.this.getContext(),
                                    "com.emojifamily.emoji.keyboard.font.colorful",
                                    "TopPanel");
                        }
                    }
                    break;
                case 2:
                    if (!String.valueOf(style).equals(curStyle)) {
                        AppPrefs.getInstance().putString2("kbd_emoji_style", "2");
                        ToastUtils.show(EmojiView.this,
                                getResources().getString(R.string.change_emoji_plugin_toast));
                    }
                    break;
                case 3:
                    if (isInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                        if (!String.valueOf(style).equals(curStyle)) {
                            AppPrefs.getInstance().putString2("kbd_emoji_style", "3");
                            ToastUtils.show(EmojiView.this,
                                    getResources().getString(R.string.change_emoji_plugin_toast));
                        }
                    } else {
                        AppStoreLauncher.openPluginInStore(EmojiView.this.getContext(),
                                "com.emojifamily.emoji.keyboard.font.twitteremoji",
                                "TopPanel");
                    }
                    break;
                case 4:
                    if (isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.happyemoji")) {
                        AppPrefs.getInstance().putString2("kbd_emoji_style", "4");
                    } else {
                        AppStoreLauncher.openPluginInStore(EmojiView.this.getContext(),
                                "com.emojifamily.emoji.keyboard.style.happyemoji",
                                "TopPanel");
                    }
                    break;
                case 5:
                    if (isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                        if (!String.valueOf(style).equals(curStyle)) {
                            AppPrefs.getInstance().putString2("kbd_emoji_style", "5");
                            ToastUtils.show(EmojiView.this,
                                    getResources().getString(R.string.change_emoji_plugin_toast));
                        }
                    } else {
                        AppStoreLauncher.openPluginInStore(EmojiView.this.getContext(),
                                "com.emojifamily.emoji.keyboard.style.coloremoji",
                                "TopPanel");
                    }
                    break;
            }
            // Redraws the grid so the selected and download marks match the new state.
            styleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * twitter and emojione_color生成提示界面的监听事件
     */
    final View.OnClickListener twitterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == twitterOkButton) {
                if (!isInstalled(getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji")) {
                    AppStoreLauncher.openPluginInStore(EmojiView.this.getContext(), "com.emojifamily.emoji.keyboard.font.twitteremoji", "EmojiView_dialog");
                } else {
                    Intent intent = new Intent();
                    intent.setClassName(context, "call.free.international.phone.callfree.module.message.emoji.EmojiManagerActivity");
                    intent.putExtra("target_page_index",
                            EmojiStylePagerAdapter.EmojiTab.emoji.ordinal());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityWithLog(context, intent);
                }
            }
            AppPrefs.getInstance().putBoolean2("prefs_twitter_emoji_prompt", true);
        }
    };

    /**
     * The back button only hides the hint and marks the prompt as seen. The OK button first opens
     * the store or the manager activity by the same rule as twitterListener, then does the same,
     * and clicks on any other view are ignored.
     */
    final View.OnClickListener emojiOneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == emojiOneBackButton) {
                emojiHint.setVisibility(GONE); // 表情提示不可见
                AppPrefs.getInstance().putBoolean2("prefs_emojione_color_emoji_prompt", true);
            } else if (view == emojiOneOkButton) {
                if (!isInstalled(getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji")) {
                    AppStoreLauncher.openPluginInStore(EmojiView.this.getContext(), "com.emojifamily.emoji.keyboard.style.coloremoji", "EmojiView_dialog");
                } else {
                    Intent intent = new Intent();
                    intent.setClassName(context, "call.free.international.phone.callfree.module.message.emoji.EmojiManagerActivity");
                    intent.putExtra("target_page_index",
                            EmojiStylePagerAdapter.EmojiTab.emoji.ordinal());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityWithLog(context, intent);
                }
                emojiHint.setVisibility(GONE);
                AppPrefs.getInstance().putBoolean2("prefs_emojione_color_emoji_prompt", true);
            }
        }


    };
}
