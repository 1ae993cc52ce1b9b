/*
 * A symbol keyboard panel built on a ViewPager. Page 0 shows recently used symbols, and every
 * later page shows one category of symbols. The categories are decrypted from a raw resource and
 * parsed as JSON into Symbol entries. onFinishInflate builds the page list and connects the pager
 * to a TabPageIndicator. Each page's GridView is backed by a SymbolAdapter whose cells pass taps
 * to the listener given to setKeyboardColors, and RecentSymbols records those taps in a
 * most-recent-first history of at most 40 entries, saved as one comma-joined preference string.
 */
package call.free.international.phone.callfree.module.message.keyboard.symbol;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import action.ActionTarget;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.AttachmentViewContainer;
import call.free.international.phone.callfree.module.widgets.pageindicator.TabPageIndicator;
import call.free.international.phone.callfree.tools.CollectionFactory;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.EmojiUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import indicator.IconPagerAdapter;
import theme.ConfigChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class SymbolView extends LinearLayout implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabReselectedListener, ConfigChangeListener {
    ViewPager pager;
    KeyboardPagerAdapter pagerAdapter;
    TabPageIndicator tabIndicator;
    private View previewTitle;
    private ImageView newPointIcon;
    private TextView previewText;
    private TextView previewTitleText;
    private RecentSymbols recentSymbols = null;
    /**
     * Adapter of the page-0 grid, kept so onPageSelected can give it a fresh recent list.
     */
    private SymbolAdapter recentAdapter = null;
    /**
     * Last index handled by onPageSelected, starting at 0, so reselecting the same page is
     * ignored.
     */
    private int currentPage = 0;
    /**
     * Tab icons by page index: index 0 is the recent page and 1 to 7 are categories. getIconResId
     * indexes this array directly, so a page index of 8 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] iconIds = new int[]{
             R.drawable.ic_emoji_recent_light,
             R.drawable.ic_symbol_01_light, R.drawable.ic_symbol_02_light, R.drawable.ic_symbol_03_light, R.drawable.ic_symbol_04_light, R.drawable.ic_symbol_05_light, R.drawable.ic_symbol_06_light, R.drawable.ic_symbol_07_light};

    /**
     * Pages in pager order: element 0 is the synthetic recent page and the rest come from
     * loadSymbols. refreshSymbols rebuilds it in place.
     */
    private ArrayList symbols = null;

    private AttachmentViewContainer.InputListener listener = null;
    private Context context;
    /**
     * Cached result of isPreviewHidden; onVisibilityChanged rebuilds the pager when the two
     * differ.
     */
    private boolean previewHidden = true;

    /**
     * Color of the symbol and title text.
     */
    private int textColor = 0xFF404040;

    /**
     * Child views are not looked up here because they exist only after onFinishInflate.
     * RecentSymbols loads the saved history right away.
     */
    public SymbolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        recentSymbols = new RecentSymbols(context);
    }

    /**
     * Opens the raw resource called name in package apkPackage, decrypts it as a stream and parses
     * the plaintext as a JSON array of Symbol. The algorithm name comes from
     * EmojiUtils.algorithmNameBytes and the key bytes from a string produced by EmojiUtils
     * helpers. Any exception (package or resource not found, cipher setup, bad JSON) is printed
     * and the method returns null.
     */
    private ArrayList loadSymbols(String apkPackage, String name) {
        String seed = EmojiUtils.extractCode(context, EmojiUtils.getEmojiPngHex(context, 15897));
        String algo = new String(EmojiUtils.algorithmNameBytes);
        SecretKeySpec key = new SecretKeySpec(seed.getBytes(), algo);
        StringBuffer sb = new StringBuffer("");
        try {
            Gson gson = new Gson();
            // getIdentifier returns 0 when no such resource exists, and openRawResource then
            // throws, which lands in the catch below.
            int resId = context.createPackageContext(apkPackage, Context.CONTEXT_IGNORE_SECURITY).getResources().getIdentifier("raw/" + name, "raw", apkPackage);
            InputStream inputStream = context.createPackageContext(apkPackage, Context.CONTEXT_IGNORE_SECURITY).getResources().openRawResource(resId);
            Cipher cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.DECRYPT_MODE, key);
            CipherInputStream cis = new CipherInputStream(inputStream, cipher);
            // Reads in 10 KB chunks until read returns -1, collecting the whole plaintext in
            // memory before decoding it with the platform default charset.
            byte[] b = new byte[10 * 1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = cis.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            cis.close();
            sb.append(new String(bos.toByteArray()));
            // The anonymous TypeToken keeps the generic type, so Gson builds Symbol objects rather
            // than maps.
            return gson.fromJson(sb.toString(), new TypeToken<ArrayList<Symbol>>() {
            }.getType());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Page 0 is a Symbol with an empty name holding a copy of the recent list. If loadSymbols
     * returns null, only that page exists and the pager shows a single page.
     */
    private void refreshSymbols() {
        if (symbols == null) {
            symbols = new ArrayList();
        }
        symbols.clear();
        Symbol symbol = new Symbol();
        symbol.name = "";
        symbol.contents = recentSymbols.getRecentList();
        symbols.add(symbol);

        ArrayList otherSymbol = loadSymbols(context.getPackageName(), "symbol");
        if (otherSymbol != null) {
            symbols.addAll(otherSymbol);
        }
    }

    /**
     * Returns true, so previewHidden stays true and onVisibilityChanged takes its first branch and
     * hides the preview title.
     */
    private boolean isPreviewHidden() {
        return true;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Reverses the preview-title click handler: the pager is shown again and the preview text
     * hidden.
     */
    @Override
    public void showPager(int arg0) {
        pager.setVisibility(VISIBLE);
        previewText.setVisibility(GONE);
    }


    @Override
    public void onConfigChanged(Configuration newConfig) {
    }

    /*
     * Sets the input listener and applies the given color to the title and the tab indicator.
     */
    public void setKeyboardColors(final AttachmentViewContainer.InputListener listener, final int color) {

        this.listener = listener;

        previewTitleText = (TextView) findViewById(R.id.preview_title_txt);

        previewTitleText.setTextColor(color);
        // SymbolAdapter.getView reads textColor on each bind, so only cells bound after this call
        // take the new color.
        textColor = color;
        // tabIndicator is assigned in onFinishInflate, so calling this method before inflation
        // finishes throws NullPointerException.
        tabIndicator.setTabTitleColor(color);
        tabIndicator.setIndicatorColor(color);
        tabIndicator.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        previewHidden = isPreviewHidden();
        // Must run before the adapter is attached, because KeyboardPagerAdapter.getCount reads
        // symbols.size().
        refreshSymbols();
        pager = (ViewPager) findViewById(R.id.emoticons_keyboard_pager);
        // ViewPager raises limits below 1 to 1, so the pages next to the current one are still
        // created.
        pager.setOffscreenPageLimit(0);
        pager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);
        tabIndicator = (TabPageIndicator) findViewById(R.id.emoticon_indicator);
        pagerAdapter = new KeyboardPagerAdapter();
        tabIndicator.setTabTitleSize(18);
        pager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(pager);
        tabIndicator.setTabTitleColor(0xFFFFF);
        tabIndicator.setOnTabReselectedListener(this);
        tabIndicator.setOnPageChangeListener(this);

        previewTitle = findViewById(R.id.preview_title);
        // Hides the pager, shows the preview text and the new-point dot goes away. The stored flag
        // stops onVisibilityChanged from shaking the title again.
        previewTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setVisibility(GONE);
                previewText.setVisibility(View.VISIBLE);
                newPointIcon.setVisibility(GONE);

                AppPrefs.getInstance().putBoolean2("pref_symbol_preview_notified_to_user", true);
            }
        });

        // These are looked up after the click listener is set, which works because the listener
        // reads them only when clicked.
        previewText = (TextView) findViewById(R.id.preview_txt);
        newPointIcon = (ImageView) findViewById(R.id.new_point);
        previewText.setText("CLICK TO FREE DOWNLOAD\n\n\u2192 \u21d2 \u27f9 \u21e8 \u21fe \u27be \u21c9 \u21f6 \u27b8 \u27bb \u21f0 \u27a9\n\u21e2 \u261b \u261e \u2794 \u279c \u2799 \u21db \u21cf \u27ba \u27bc \u27ab \u27ac\n\u279b \u279d \u279e \u279f \u27a0 \u27a1 \u27a8 \u219b \u27ae \u27af \u27aa \u27ad\n\u27a2 \u27a3 \u27a4 \u27a5 \u27a6 \u27a7 \u219d \u21c0 \u27b3 \u27b5 \u21a6 \u27fc\n\n");

        // With no history the panel opens on the first category instead of an empty recent page.
        // If only one page exists, ViewPager clamps index 1 down to 0.
        if(recentSymbols.getRecentList().isEmpty()) {
            pager.setCurrentItem(1);
        }
    }

    /**
     * One page per entry in symbols. Each instantiateItem inflates a new grid page, and the page
     * view doubles as the key object matched by isViewFromObject.
     */
    final class KeyboardPagerAdapter extends PagerAdapter implements IconPagerAdapter {

        @Override
        public int getIconResId(int index) {
            return iconIds[index];
        }

        @Override
        public int getCount() {
            return symbols.size();
        }

        /**
         * Returns an empty title for every page.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Symbol symbol = (Symbol) symbols.get(position);
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.symbol_keyboard_page, container, false);
            final GridView keyboard = (GridView) view.findViewById(R.id.gv_symbol);
            // Page 0 ignores symbol.contents and takes a fresh recent list; its adapter is kept so
            // onPageSelected can refresh it.
            if (position == 0) {
                recentAdapter = new SymbolAdapter(recentSymbols.getRecentList());
                keyboard.setAdapter(recentAdapter);
            } else {
                final SymbolAdapter symbolAdapter = new SymbolAdapter(symbol.contents);

                keyboard.setAdapter(symbolAdapter);
            }


            // PagerAdapter requires instantiateItem to add the view to the container itself;
            // destroyItem removes it again.
            container.addView(view);
            return view;
        }

    }

    /**
     * Backs one GridView with a list of symbol strings. setSymbols swaps the list without
     * notifying, so callers must call notifyDataSetChanged.
     */
    final class SymbolAdapter extends BaseAdapter {
        ArrayList symbols;

        public SymbolAdapter(ArrayList symbols) {
            this.symbols = symbols;
        }

        public void setSymbols(ArrayList symbols) {
            this.symbols = symbols;
        }

        @Override
        public int getCount() {
            return symbols.size();
        }

        @Override
        public Object getItem(int position) {
            return symbols.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, which BaseAdapter tolerates because hasStableIds defaults to false.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.symbol_icon, null, false);
                holder.label = (TextView) convertView.findViewById(R.id.symbol);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText((String) getItem(position));
            holder.label.setTextColor(textColor);

            // A new listener is set on every bind so that the captured position matches the cell's
            // current item after recycling.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps are neither delivered nor recorded in the
                    // history.
                    if (listener != null) {
                        String symbol = (String) getItem(position);
                        listener.onAction(ActionTarget.SYMBOL, symbol);
                        // Taps on the recent page are only queued and applied at the next flush,
                        // while taps on a category page move the symbol to the front at once. For
                        // example, recent [a, b] plus a tap on b on a category page gives [b, a].
                        if(pager.getCurrentItem() == 0) {
                            recentSymbols.queueSymbol(symbol);
                        } else {
                            recentSymbols.useSymbol(symbol);
                        }
                    }
                }
            });
            return convertView;
        }
    }

    class ViewHolder {
        TextView label;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (previewHidden) {
            previewTitle.setVisibility(GONE);
        } else if (!AppPrefs.getInstance().getBoolean("pref_symbol_preview_notified_to_user", false)) {
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake_x_slow);
            if (shake != null) {
                previewTitle.startAnimation(shake);
            }
        } else {
            newPointIcon.setVisibility(GONE);
        }

        if (recentSymbols != null) {
            // Merges queued recent-page taps and saves the history on every visibility change.
            recentSymbols.flushPending();
        }

        // When the hidden state changes, the pages and a new adapter are rebuilt so the page count
        // matches the new list.
        if (previewHidden != isPreviewHidden()) {
            previewHidden = isPreviewHidden();
            refreshSymbols();
            pagerAdapter = new KeyboardPagerAdapter();
            pager.setAdapter(pagerAdapter);
            tabIndicator.setViewPager(pager);
            tabIndicator.setOnTabReselectedListener(this);
            pagerAdapter.notifyDataSetChanged();
            tabIndicator.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the recent symbols page when it becomes selected.
     */
    @Override
    public void onPageSelected(int index) {
        if (currentPage == index) {
            return;
        } else {
            if (index == 0) {
                if (recentAdapter != null) {
                    // getRecentList flushes queued taps first, so the recent page shows the latest
                    // order when it is selected again.
                    recentAdapter.setSymbols(recentSymbols.getRecentList());
                    recentAdapter.notifyDataSetChanged();
                }
            }
        }
        currentPage = index;
    }

    /**
     * Most-recent-first history of at most 40 distinct symbol strings, saved as a comma-joined
     * preference. lock guards both recent and pending.
     */
    public class RecentSymbols {
        private final Object lock = new Object();
        private final ArrayDeque recent = CollectionFactory.newArrayDeque();
        private final ArrayDeque pending = CollectionFactory.newArrayDeque();
        private Context appContext;

        public RecentSymbols(Context context) {
            this.appContext = context.getApplicationContext();
            loadRecent();
        }

        /**
         * Removes every copy of code, inserts it at the front or back, then drops entries from the
         * back beyond 40. For example, [a, b, c] with b at the front gives [b, a, c].
         */
        private void addRecent(String code, boolean front) {
            if (code == null) {
                return;
            }
            synchronized (lock) {
                // ArrayDeque.remove deletes only the first match, so the loop repeats until none
                // are left.
                while (recent.remove(code)) {
                }
                if (front) {
                    recent.addFirst(code);
                } else {
                    recent.addLast(code);
                }
                while (recent.size() > 40) {
                    recent.removeLast();
                }
            }
        }

        private void loadRecent() {
            String recentSymbols = AppPrefs.getInstance().getString("prefs_recent_symbols", "");
            StringTokenizer tokenizer = new StringTokenizer(recentSymbols, ",");
            while (tokenizer.hasMoreTokens()) {
                // Tokens are appended at the back, so the saved order is kept. StringTokenizer
                // skips empty tokens, so an empty preference loads nothing.
                addRecent(tokenizer.nextToken(), false);
            }
        }

        private void saveRecent() {
            // Joins entries with commas and no trailing comma; flushPending calls it while holding
            // lock.
            StringBuilder builder = new StringBuilder();
            final int size = recent.size();
            int i = 0;
            for (Object code : recent) {
                builder.append((String) code);
                if (i < size - 1) {
                    builder.append(",");
                }
                i++;
            }
            AppPrefs.getInstance().putString2("prefs_recent_symbols", builder.toString());
        }

        public void useSymbol(String code) {
            addRecent(code, true);
        }

        /**
         * Touches only pending; recent stays unchanged until flushPending.
         */
        public void queueSymbol(String code) {
            synchronized (lock) {
                pending.addLast(code);
            }
        }

        /**
         * Drains pending oldest first, putting each at the front, so the last tap ends up first.
         * For example, pending [x, y] with recent [a] gives [y, x, a]. The history is saved even
         * when nothing was pending.
         */
        public void flushPending() {
            synchronized (lock) {
                while (!pending.isEmpty()) {
                    addRecent((String) pending.pollFirst(), true);
                }
                saveRecent();
            }
        }

        public ArrayList getRecentList() {
            // Flushes first, then copies into a new list, so callers get a snapshot that later
            // changes to recent do not affect.
            flushPending();
            ArrayList list = CollectionFactory.newArrayList();
            for (Object symbol : recent) {
                list.add((String) symbol);
            }
            return list;
        }
    }
}
