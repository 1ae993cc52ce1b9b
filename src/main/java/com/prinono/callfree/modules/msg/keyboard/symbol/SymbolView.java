/*
 * A keyboard panel that shows pages of symbol characters in a ViewPager, with a tab strip of
 * icons. Page 0 holds recently used symbols from SymbolRecentCache, which keeps up to 40 entries,
 * newest first, in a comma-separated preference string. The remaining pages come from a raw
 * resource named "symbol" in this app's package, decrypted with a key from AppHelper and parsed by
 * Gson into Symbol pages. onFinishInflate loads the pages and wires up the pager, tab indicator
 * and preview area; setKeyboardActionListener depends on that, since it uses tabIndicator.
 * Visibility changes flush queued recent symbols to the preference, and selecting page 0 refreshes
 * the recents grid.
 */
package com.prinono.callfree.modules.msg.keyboard.symbol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

import call.free.international.phone.call.R;

import com.common.theme.ActivityLife;
import com.google.gson.Gson;
import com.prinono.callfree.external.widget.pageindicator.IconPagerAdapter;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.util.AppHelper;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.util.CollectionFactory;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class SymbolView extends LinearLayout
        implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabReselectedListener, ActivityLife {

    /**
     * Builds one grid page per Symbol; the grid adapter for page 0 is kept in gridAdapter so
     * onPageSelected can refresh it later.
     */
    final class SymbolPagerAdapter extends PagerAdapter implements IconPagerAdapter {
        @Override
        public int getIconResId(int position) {
            // Icons are looked up by page index, so symbolIcons needs at least as many entries as
            // symbols has pages; it has eight.
            return symbolIcons[position];
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return symbols.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Symbol symbol = symbols.get(position);
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.symbol_keyboard_page,
                    container, false);
            GridView gridView = (GridView) view.findViewById(R.id.gv_symbol);
            if (position == 0) {
                // The recents page shows a list fetched from the cache at creation time, and its
                // adapter is kept for later updates; other pages show their Symbol's contents
                // list.
                gridAdapter = new SymbolGridAdapter(recentSymbols.getRecentSymbols());
                gridView.setAdapter(gridAdapter);
            } else {
                gridView.setAdapter(new SymbolGridAdapter(symbol.contents));
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Tabs show icons only, so every title is empty.
            return "";
        }

    }

    final class SymbolGridAdapter extends BaseAdapter {

        /**
         * The list this grid shows; setSymbols swaps it and the caller must then call
         * notifyDataSetChanged, as onPageSelected does.
         */
        ArrayList<String> symbols;

        public SymbolGridAdapter(ArrayList<String> symbols) {
            this.symbols = symbols;
        }

        public void setSymbols(ArrayList<String> symbols) {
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
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            SymbolViewHolder holder;
            View root = null;
            // View holder pattern: a new cell is inflated and its TextView is cached in the tag,
            // while a recycled cell reuses that holder, so only text, colour and click listener
            // are rebound.
            if (convertView == null) {
                holder = new SymbolViewHolder();
                root = LayoutInflater.from(getContext()).inflate(R.layout.symbol_icon, null, false);
                holder.label = (TextView) root.findViewById(R.id.symbol);
                root.setTag(holder);
            } else {
                holder = (SymbolViewHolder) convertView.getTag();
                root = convertView;
            }
            String body = (String) getItem(position);
            holder.label.setText(body);
            holder.label.setTextColor(textColor);
            // A fresh listener tied to this adapter and the current position is set on each bind,
            // replacing the one left from the cell's previous position.
            root.setOnClickListener(new SymbolClickListener(this, position));
            return root;
        }
    }

    class SymbolViewHolder {
        TextView label;
    }

    /**
     * Tab icons by page index; the first is the recents icon, matching the recents page that
     * loadSymbols puts first.
     */
    private static final int[] symbolIcons = {
            R.drawable.ic_emoji_recent_light, R.drawable.ic_symbol_01_light, R.drawable.ic_symbol_02_light,
            R.drawable.ic_symbol_03_light, R.drawable.ic_symbol_04_light, R.drawable.ic_symbol_05_light,
            R.drawable.ic_symbol_06_light, R.drawable.ic_symbol_07_light
    };
    /**
     * Page list: index 0 is the recents page added by loadSymbols, and later entries come from the
     * decrypted resource.
     */
    private ArrayList<Symbol> symbols = null;
    ViewPager viewPager;
    SymbolPagerAdapter pagerAdapter;
    TabPageIndicator tabIndicator;
    TextView previewText;
    /**
     * Created in the constructor, so it exists before onFinishInflate calls loadSymbols, which
     * reads from it.
     */
    SymbolRecentCache recentSymbols = null;
    ImageView newPointBadge;
    private View previewTitle;
    private TextView previewTitleText;
    private Context context;
    private SymbolGridAdapter gridAdapter = null;
    /**
     * Index of the last selected page; onPageSelected compares against it to skip repeats.
     */
    private int currentPage = 0;
    /**
     * Copies isTabLayoutEnabled(); when true the preview title is hidden, and onVisibilityChanged
     * rebuilds the pages whenever the two differ.
     */
    private boolean previewDisabled = true;
    private int textColor = 0x404040;
    AttachmentViewContainer.AttachmentActionListener keyboardActionListener = null;

    public SymbolView(final Context cxt, final AttributeSet attrs) {
        super(cxt, attrs);
        context = cxt;
        recentSymbols = new SymbolRecentCache(cxt);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        previewDisabled = isTabLayoutEnabled();
        // Loads the pages before the pager adapter is created, because the adapter's getCount and
        // instantiateItem read symbols.
        loadSymbols();
        viewPager = (ViewPager) findViewById(R.id.emoticons_keyboard_pager);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);
        tabIndicator = (TabPageIndicator) findViewById(R.id.emoticon_indicator);
        pagerAdapter = new SymbolPagerAdapter();
        tabIndicator.setTabTitleSize(18);
        viewPager.setAdapter(pagerAdapter);
        // Binds the indicator after the pager has its adapter, so the indicator can build one tab
        // per page.
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTabTitleColor(0xfffff);
        tabIndicator.setOnTabReselectedListener(this);
        tabIndicator.setOnPageChangeListener(this);
        previewTitle = findViewById(R.id.preview_title);
        previewTitle.setOnClickListener(new PreviewTitleClickListener(this));
        previewText = (TextView) findViewById(R.id.preview_txt);
        newPointBadge = (ImageView) findViewById(R.id.new_point);
        previewText.setText("CLICK TO FREE DOWNLOAD\n" + "\n" +
                "\u2192 \u21d2 \u27f9 \u21e8 \u21fe \u27be \u21c9 \u21f6 \u27b8 \u27bb \u21f0 \u27a9\n" +
                "\u21e2 \u261b \u261e \u2794 \u279c \u2799 \u21db \u21cf \u27ba \u27bc \u27ab \u27ac\n" +
                "\u279b \u279d \u279e \u279f \u27a0 \u27a1 \u27a8 \u219b \u27ae \u27af \u27aa \u27ad\n" +
                "\u27a2 \u27a3 \u27a4 \u27a5 \u27a6 \u27a7 \u219d \u21c0 \u27b3 \u27b5 \u21a6 \u27fc\n" +
                "\n");

        // With no recents, the pager opens on page 1, the first symbol page, instead of an empty
        // recents grid.
        if (recentSymbols.getRecentSymbols().isEmpty()) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onTabReselected(final int position) {
        viewPager.setVisibility(View.VISIBLE);
        previewText.setVisibility(View.GONE);

    }

    @Override
    public void onPageScrollStateChanged(final int arg0) {
    }

    @Override
    public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Selecting the page already stored in currentPage does nothing.
        if (currentPage == position) {
            return;
        }
        // Moving to page 0 refills the recents grid from the cache, which flushes queued symbols
        // first; gridAdapter stays null until page 0 has been instantiated.
        if (position == 0 && null != gridAdapter) {
            gridAdapter.setSymbols(recentSymbols.getRecentSymbols());
            gridAdapter.notifyDataSetChanged();
        }
        currentPage = position;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Since isTabLayoutEnabled returns true, previewDisabled is true here and the preview
        // title is hidden; the other branch shakes the title while the
        // "pref_symbol_preview_notified_to_user" flag is unset and hides the badge once it is set.
        if (previewDisabled) {
            previewTitle.setVisibility(View.GONE);
        } else {
            if (!AppPreferences.getInstance().getPreferences().getBoolean("pref_symbol_preview_notified_to_user", false)) {
                Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_x_slow);
                if (null != shakeAnimation) {
                    previewTitle.startAnimation(shakeAnimation);
                }
            } else {
                newPointBadge.setVisibility(View.GONE);
            }
        }

        // Each visibility change moves queued symbols into the recents list and saves it.
        if (null != recentSymbols) {
            recentSymbols.flushPending();
        }

        // If the tab-layout setting no longer matches the stored flag, the pages are reloaded, a
        // new adapter is bound and the indicator is re-attached to the pager.
        if (previewDisabled != isTabLayoutEnabled()) {
            previewDisabled = isTabLayoutEnabled();
            loadSymbols();
            pagerAdapter = new SymbolPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.setOnTabReselectedListener(this);
            pagerAdapter.notifyDataSetChanged();
            tabIndicator.a();
        }
    }

    /**
     * Keeps recently used symbols, newest first. enqueueSymbol only queues into pendingSymbols,
     * and flushPending later moves the queued ids to the front in queue order and saves. For
     * example, with recents [a, b], enqueueing c and then a and flushing gives [c, a, b] and then
     * [a, c, b]. addSymbol inserts directly without saving.
     */
    public class SymbolRecentCache {
        private final ArrayDeque<String> recentSymbols = CollectionFactory.newArrayDeque();
        private final ArrayDeque<String> pendingSymbols = CollectionFactory.newArrayDeque();
        /**
         * Guards both deques: enqueueSymbol, flushPending and insertSymbol synchronize on it, and
         * insertSymbol takes it again when called from flushPending, which Java monitors allow.
         */
        private final Object lock = new Object();
        private Context context;

        public SymbolRecentCache(Context context) {
            this.context = context.getApplicationContext();
            loadRecent();
        }

        private void loadRecent() {
            // The saved form is comma-separated, for example "a,b,c"; StringTokenizer skips empty
            // tokens, so "" yields nothing. Each token is appended at the back, which keeps the
            // saved order.
            String symbolString = AppPreferences.getInstance().getPreferences().getString("prefs_recent_symbols", "");
            StringTokenizer stk = new StringTokenizer(symbolString, ",");
            while (stk.hasMoreTokens()) {
                insertSymbol(stk.nextToken(), false);
            }
        }

        private void saveRecent() {
            // Joins the deque front to back with commas and no trailing comma, so [x, y, z]
            // becomes "x,y,z"; commit() writes it synchronously.
            StringBuilder recentSymols = new StringBuilder();
            int size = recentSymbols.size();
            int index = 0;
            for (String symbolId : recentSymbols) {
                recentSymols.append(symbolId);
                if (index < size - 1) {
                    recentSymols.append(",");
                }
                index += 1;
            }

            AppPreferences.getInstance().getPreferences().edit().putString("prefs_recent_symbols",
                    recentSymols.toString()).commit();
        }

        public void addSymbol(String id) {
            insertSymbol(id, true);
        }

        public ArrayList<String> getRecentSymbols() {
            // Flushes first so queued symbols are included, then copies the deque front to back
            // into a list from CollectionFactory.newArrayList. Callers keep that copy, so they
            // must fetch again to see updates, as onPageSelected does.
            flushPending();
            ArrayList<String> recentSymbolList = CollectionFactory.newArrayList();

            for (String symbol : recentSymbols) {
                recentSymbolList.add(symbol);
            }
            return recentSymbolList;
        }

        public void flushPending() {
            synchronized (lock) {
                while (!pendingSymbols.isEmpty()) {
                    insertSymbol(pendingSymbols.pollFirst(), true);
                }
                // Saves even when nothing was queued.
                saveRecent();
            }

        }

        public void enqueueSymbol(String id) {
            synchronized (lock) {
                pendingSymbols.addLast(id);
            }
        }

        /**
         * Null ids are ignored. Every existing copy is removed first, so each symbol appears once.
         * front=true puts it at the head for a new use, and false appends it at the tail while the
         * saved order is loaded.
         */
        private void insertSymbol(String symbolId, boolean front) {
            if (symbolId == null) {
                return;
            }

            synchronized (lock) {
                while (recentSymbols.remove(symbolId))
                    ;

                if (front) {
                    recentSymbols.addFirst(symbolId);
                } else {
                    recentSymbols.addLast(symbolId);
                }

                // keep at most 40 recent symbols
                while (recentSymbols.size() > 40) {
                    recentSymbols.removeLast();
                }
            }
        }
    }

    /**
     * Returns true, so previewDisabled is true once onFinishInflate has run.
     */
    private boolean isTabLayoutEnabled() {
        return true;
    }

    @Override
    public void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void doCreate() {

    }

    @Override
    public void doDestroy() {

    }

    @Override
    public void doPause() {

    }

    @Override
    public void doResume() {

    }

    @Override
    public void doStart() {

    }

    @Override
    public void doStop() {

    }

    /**
     * Must be called after inflation, because it looks up a child view and uses tabIndicator from
     * onFinishInflate; textColor is stored so grid cells bound afterwards use it.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.AttachmentActionListener l, int textColor) {
        keyboardActionListener = l;
        previewTitleText = (TextView) findViewById(R.id.preview_title_txt);
        previewTitleText.setTextColor(textColor);
        this.textColor = textColor;
        tabIndicator.setTabTitleColor(textColor);
        tabIndicator.setIndicatorColor(textColor);
        tabIndicator.a();
    }

    private void loadSymbols() {
        // Keeps the same list object, which the pager adapter reads; if decryption or parsing
        // fails, only the recents page at index 0 remains.
        if (symbols == null) {
            symbols = new ArrayList<Symbol>();
        }
        symbols.clear();
        Symbol symbol_recents = new Symbol();
        symbol_recents.name = "";

        symbol_recents.contents = recentSymbols.getRecentSymbols();
        symbols.add(symbol_recents);
        ArrayList<Symbol> local_symbols = loadSymbolsFromPackage(context.getPackageName(), "symbol");
        if (null != local_symbols) {
            symbols.addAll(local_symbols);
        }
    }

    // Reads the encrypted raw resource of the given package and parses the decrypted JSON into symbol pages.
    private ArrayList<Symbol> loadSymbolsFromPackage(String packageName, String assetName) {
        // The key string comes from AppHelper, and its bytes in the platform default charset
        // become the SecretKeySpec; the algorithm name is built from AppHelper.ALGORITHM and also
        // used for the Cipher below.
        String userKey = AppHelper.getKey(context, AppHelper.getKeySource(context, 0x3e19));
        String algorithmName = new String(AppHelper.ALGORITHM);
        SecretKeySpec key = new SecretKeySpec(userKey.getBytes(), algorithmName);

        ArrayList<Symbol> loadedSymbols = null;
        StringBuffer stringBuffer = new StringBuffer("");
        try {
            Gson gson = new Gson();

            // Looks up the resource "raw/symbol" by name in the given package; the package context
            // is created once for the id and again to open the stream.
            int id = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources()
                    .getIdentifier("raw/" + assetName, "raw", packageName);
            InputStream is = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources()
                    .openRawResource(id);

            // Cipher.getInstance with only an algorithm name uses the provider's default mode and
            // padding.
            Cipher cipher = Cipher.getInstance(algorithmName);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // CipherInputStream decrypts as bytes are read from the raw stream.
            CipherInputStream cis = new CipherInputStream(is, cipher);

            // Decrypted bytes are read in chunks of 10240 and turned into text once all have arrived.
            byte[] buf = new byte[10240];
            int n;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((n = cis.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            cis.close();
            // Bytes are decoded with the platform default charset only after the whole stream is
            // read, so a multi-byte character is never split across chunks.
            stringBuffer.append(new String(bos.toByteArray()));
            // SymbolListType supplies the type object Gson uses to build the list of Symbol pages.
            loadedSymbols = gson.fromJson(stringBuffer.toString(),
                    new SymbolListType(this).getType());
            return loadedSymbols;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
