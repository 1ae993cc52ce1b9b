/*
 * A keyboard panel that shows text-art snippets grouped into category pages, with one tab per
 * category. onFinishInflate builds the category list, gives the ViewPager an ArtPagerAdapter and
 * links the tab indicator to it. Each page gets an ArtIconAdapter, which loads that category's
 * strings by decrypting a raw JSON resource taken from the package named in the category. Tapping
 * an entry sends its string to the InputListener stored by applyTheme, so nothing is delivered
 * until applyTheme has run. reloadAdapter rebuilds the categories and every page. The inner
 * adapters read the shared artCategories, textColor, itemBgResource and listener.
 */
package call.free.international.phone.callfree.module.message.keyboard.art;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.AttachmentViewContainer;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconTextView;
import call.free.international.phone.callfree.module.widgets.pageindicator.TabPageIndicator;
import call.free.international.phone.callfree.tools.EmojiUtils;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import action.ActionTarget;

import app.messaging.ContactInfo;

import theme.ConfigChangeListener;
import theme.EmojiPackLoader;
import theme.KeyboardBackgrounds;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class ArtView extends LinearLayout implements View.OnClickListener, ConfigChangeListener {

    private Context context;
    /**
     * Null until applyTheme is called; both click paths check for null, so taps made before then
     * are dropped.
     */
    private AttachmentViewContainer.InputListener listener = null;

    /**
     * Replaced by applyTheme and read each time a text item is bound, so items bound before
     * applyTheme keep this default until they are rebound.
     */
    private int textColor = 0xFF404040;
    private int tintColor = 0xFFFFF;
    private ViewPager viewPager;
    private ArtPagerAdapter pagerAdapter;
    private TabPageIndicator tabIndicator;
    private View artBoard;

    private TextView refreshBtn;
    private ProgressBar refreshProgress;
    private GridView onlineArtGrid;
    private ImageView backBtn;
    private ImageView moreBtn;
    private ImageView addBtn;

    private View onlineArt;


    /**
     * Each ContactInfo is reused as a category record: name holds the package that owns the
     * resources, address the tab title and photoUri the raw resource name. Type 1 marks a bundled
     * list; type 2 marks a single download card whose label is both the list item and the image
     * Glide loads.
     */
    private ArrayList<ContactInfo> artCategories = new ArrayList<ContactInfo>();

    public ArtView(Context context, AttributeSet as) {
        super(context, as);

        this.context = context;
        // Item background used by bindItem whenever the Go keyboard theme check fails.
        itemBgResource = R.drawable.btn_keyboard_key_regular;
    }

    /**
     * Uses this app's own package name, so loadItems reads the raw resource from this app, and
     * type 1 sends the category through the decryption path.
     */
    private ContactInfo createItem(String label, String thumbnail) {
            ContactInfo item = new ContactInfo();
        item.name = context.getPackageName();
        item.address = label;
        item.photoUri = thumbnail;
        item.type = 1;
        return item;
    }

    private ArrayList categoryItems = new ArrayList();

    /**
     * For a type 2 category, returns a one-element list holding the label, so its page shows one
     * card. Otherwise it opens the raw resource named by photoUri in the package given by name,
     * decrypts the whole stream and parses the text as a JSON array of strings. Any of the caught
     * exceptions leaves the empty list in place, so that page simply shows no items.
     */
    private ArrayList loadItems(ContactInfo category) {
        ArrayList items = new ArrayList();
        if(category.type == 2) {
            items.add(category.label);
            return items;
        }
        String keyBuffer= EmojiUtils.getEmojiPngHex(context, 15897);
        // The same algorithm name string is passed to both SecretKeySpec and Cipher.getInstance,
        // so the key spec and the cipher always agree on the algorithm.
        String cipherStr=new String(EmojiUtils.algorithmNameBytes);

        Gson gson = new Gson();
        SecretKeySpec key = new SecretKeySpec(EmojiUtils.extractCode(context, keyBuffer).getBytes(), cipherStr);
        InputStream is=null;
        StringBuffer sb = new StringBuffer("");
        try {
            // getIdentifier is looked up in the category's package through a package context, so
            // resources outside this app can also be read. An id of 0 makes openRawResource throw
            // Resources.NotFoundException, which the catch below handles.
            int id = context.createPackageContext(category.name,Context.CONTEXT_IGNORE_SECURITY).getResources().getIdentifier("raw/" + category.photoUri,"raw",category.name);

            is=context.createPackageContext(category.name,Context.CONTEXT_IGNORE_SECURITY).getResources().openRawResource(id);
            Cipher cipher = Cipher.getInstance(cipherStr);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // CipherInputStream decrypts while it is read, so the loop below only ever sees
            // plaintext.
            CipherInputStream cipherInputStream=new CipherInputStream(is,cipher);
            // A 10 KB read buffer; the resource can be any size because each chunk is appended to
            // the output stream.
            byte[] b = new byte[1024 * 10 ];
            // decode once at the end so characters split across reads stay intact
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            int len;
            while((len = cipherInputStream.read(b)) !=-1){
                decrypted.write(b, 0, len);
            }
            cipherInputStream.close();
            // The String constructor here uses the platform default charset to decode the bytes.
            sb.append(new String(decrypted.toByteArray()));
            // Replaces the empty list with the parsed array, in resource order.
            items = gson.fromJson(sb.toString(), new TypeToken<ArrayList<String>>(){}.getType());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | Resources.NotFoundException| PackageManager.NameNotFoundException e) {
            // an unreadable art pack leaves the list empty
        }
        return items;
    }

    /**
     * Clears the list first, so calling this again from reloadAdapter does not double the tabs.
     * The add order below sets the tab order, six tabs in all.
     */
    private void loadCategories() {
        artCategories.clear();

        artCategories.add(createItem(
                getResources().getString(R.string.emoji_art_title_greeting),
                "artlist_greeting"));

        artCategories.add(createItem(
                getResources().getString(R.string.emoji_art_title_love),
                "artlist_love"));

        artCategories.add(createItem(
                getResources().getString(R.string.emoji_art_title_miss),
                "artlist_miss"));

        artCategories.add(createItem(
                getResources().getString(R.string.emoji_art_title_holiday),
                "artlist_holiday"));

        artCategories.add(createItem(
                getResources().getString(R.string.emoji_art_title_fun),
                "artlist_fun"));

        artCategories.add(createItem(
                getResources().getString(R.string.emoji_art_title_life),
                "artlist_life"));
    }

    /**
     * 主题色配置
     */
    public void applyTheme(AttachmentViewContainer.InputListener listener, int color) {
        // Must run after inflation, because it uses tabIndicator, backBtn and moreBtn. One color
        // becomes both the tint and the item text color.
        this.listener = listener;
        tintColor = color;
        textColor = color;

        tabIndicator.setTabTitleColor(color);
        tabIndicator.setIndicatorColor(color);
        // Makes the indicator redraw its tab titles in the new color.
        tabIndicator.notifyDataSetChanged();

        TextView title = (TextView) findViewById(R.id.online_art_title);
        backBtn.setColorFilter(tintColor);
        moreBtn.setColorFilter(tintColor);

        title.setTextColor(tintColor);
    }

    /**
     * A new adapter instance makes the ViewPager rebuild its pages, so every ArtIconAdapter runs
     * loadItems again.
     */
    public void reloadAdapter() {
        loadCategories();
        pagerAdapter = new ArtPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.notifyDataSetChanged();
    }

    /**
     * Views whose tag is an Integer send that key code to the listener under ActionTarget.ART;
     * views with any other tag are ignored.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int keyCode = (Integer)tag;

            if (listener != null) {
                listener.onAction(ActionTarget.ART, keyCode);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Has to run before the adapter is created, because getCount and getPageTitle read
        // artCategories.
        loadCategories();

        artBoard = findViewById(R.id.art_board);

        onlineArt = findViewById(R.id.online_art);
        // The online art section starts out hidden; only the category pager shows at first.
        onlineArt.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new ArtPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        onlineArtGrid = (GridView) findViewById(R.id.online_art_gridview);

        refreshProgress = (ProgressBar) findViewById(R.id.refresh_progress);
        refreshBtn = (TextView) findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

            }
        });

        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator_tab);
        // Linked after the adapter is set, so the indicator can read page titles straight away.
        tabIndicator.setViewPager(viewPager);

        backBtn = (ImageView) findViewById(R.id.back_to_artview);
        moreBtn = (ImageView) findViewById(R.id.more_btn);
        addBtn = (ImageView) findViewById(R.id.add_btn);
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    private int itemBgResource;

    /**
     * One page per category; the object returned for a page is the page view itself, which is why
     * isViewFromObject compares by identity.
     */
    public class ArtPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return artCategories.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object arg1) {
            return view == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes the page view that instantiateItem added to the container.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return artCategories.get(position).address;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ContactInfo category = artCategories.get(position);

            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            // Column count: 2 in portrait and 4 in landscape. A type 2 page always gets 1 column,
            // so a landscape download page gets 1, not 4.
            int spanCount = 2;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                spanCount = 4;
            }

            // downloadable entries show a single column
            if(category.type == 2){
                spanCount = 1;
            }

            View pageView = inflater.inflate(R.layout.art_page, container,
                    false);

            // This field is overwritten each time a page is built, so it holds the list of the
            // page created most recently.
            artList = (RecyclerView) pageView.findViewById(R.id.art_list);
            artList.setHasFixedSize(true);
            StaggeredGridLayoutManager linearLayoutManager;
            linearLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            artList.setLayoutManager(linearLayoutManager);
            ArtIconAdapter artIconAdapter;
            // Creating the adapter runs loadItems right away, so decryption happens inside
            // instantiateItem, on the thread that calls it.
            artIconAdapter = new ArtIconAdapter(container.getContext(), category);
            artList.setAdapter(artIconAdapter);
            container.addView(pageView);

            return pageView;
        }
    }

    /**
     * Binds one category's items into art_icon cells; the item list is loaded once, when the
     * adapter is created.
     */
    final class ArtIconAdapter extends RecyclerView.Adapter {
        private Context context;
        private ContactInfo category;
        private ArrayList items;

        public ArtIconAdapter(Context context, ContactInfo category) {
            this.context = context;
            this.category = category;
            this.items = loadItems(category);
        }

        public void bindItem(IconViewHolder viewHolder, final int position) {
            View itemView = viewHolder.itemView;
            // The background is chosen on every bind, so a theme change shows on the next rebind.
            if (EmojiPackLoader.isGoKeyboardTheme(getContext())) {
                itemView.setBackground(KeyboardBackgrounds.getKeyBackground(getContext()));
            } else {
                itemView.setBackgroundResource(itemBgResource);
            }
            // A download card shows a fixed title and loads the label as an image, using the same
            // mipmap for the loading placeholder and for errors.
            if(category.type == 2){
                viewHolder.titleView.setText(R.string.free_download_art);
                viewHolder.previewView.setVisibility(View.VISIBLE);
                RequestOptions options = (RequestOptions) new RequestOptions()
                        .placeholder(R.mipmap.ic_native_ad_default);
                Glide.with(getContext()).load(category.label)
                        .apply(options.error(R.mipmap.ic_native_ad_default))
                        .into(viewHolder.previewView);
            }else {
                viewHolder.previewView.setVisibility(View.GONE);
                // The emoji style is stored as a string and read with Integer.decode, so "0" gives
                // 0, and text that is not a number throws NumberFormatException.
                String emojiStyle = PreferenceHelper.getInstance().getString(
                        "kbd_emoji_style", "0");
                viewHolder.titleView.setmEmojiStyle(Integer.decode(emojiStyle));
                viewHolder.titleView.setText((CharSequence) items.get(position));
                viewHolder.titleView.setTextColor(textColor);
            }

            // The listener captures the position from bind time and looks up the string only when
            // tapped.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on a download card send nothing from this listener.
                    if(category.type != 2 && listener != null){
                        String artStr = (String) items.get(position);
                        listener.onAction(ActionTarget.ART, artStr);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View v = LayoutInflater.from(context)
                    .inflate(R.layout.art_icon, viewGroup, false);
            IconViewHolder viewHolder = new IconViewHolder(v);


            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((IconViewHolder) viewHolder, position);
        }


        /**
         * Holds the text view for the art string and the image view used only by download cards.
         */
        public class IconViewHolder extends RecyclerView.ViewHolder {
            public final EmojiconTextView titleView;
            public final ImageView previewView;

            public IconViewHolder(View view) {
                super(view);
                this.titleView = (EmojiconTextView) view.findViewById(R.id.articon);
                this.previewView = (ImageView) view.findViewById(R.id.preview_img);
            }
        }
    }

    /**
     * Written by instantiateItem and read nowhere else in this class.
     */
    private RecyclerView artList;
}
