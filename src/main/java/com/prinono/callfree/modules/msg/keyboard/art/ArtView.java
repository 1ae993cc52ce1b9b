/*
 * Shows a tabbed keyboard panel of text-art entries, one ViewPager page per ArtPackageItem in
 * packages. ArtPagerAdapter builds each page as a staggered grid whose ArtIconAdapter gets its
 * entries from loadArtTexts. Type 1 packages are read from an encrypted JSON string array in a raw
 * resource. Type 2 packages yield one entry that is shown as a download label with a preview
 * image. Tapping an entry goes to ArtItemClickListener, and setKeyboardActionListener supplies the
 * listener and the color used by the tabs, icons and art text.
 */
package com.prinono.callfree.modules.msg.keyboard.art;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.common.theme.ActivityLife;
import com.common.theme.GoKeyboard;
import com.common.theme.ThemeCompatUtil;
import com.google.gson.Gson;
import com.prinono.callfree.external.widget.pageindicator.TabPageIndicator;
import com.prinono.callfree.util.AppHelper;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.entity.ArtPackageItem;
import com.prinono.callfree.modules.entity.OnlineThemeInfo;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconTextView;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class ArtView extends LinearLayout implements View.OnClickListener, ActivityLife {

    /**
     * Receives ART actions; it stays null until setKeyboardActionListener runs, and onClick checks
     * for that.
     */
    AttachmentViewContainer.AttachmentActionListener listener = null;

    private Context context;

    private View artBoard;

    private View onlineArtView;

    private ArtPagerAdapter pagerAdapter;

    private RecyclerView artList;

    private GridView onlineArtGrid;

    private ProgressBar refreshProgress;

    private TextView refreshButton;

    private ViewPager pager;

    private TabPageIndicator tabIndicator;

    private ImageView backButton;

    private ImageView moreButton;

    private ImageView addButton;

    private int textColor = 0x404040;
    private int iconColor = 0x0FFFFF;
    private int itemBackground;
    private int lightColor = 0x00FFFFFF;

    /**
     * Tab order: page i of the pager shows packages.get(i), and getCount and getPageTitle read
     * this list directly.
     */
    private ArrayList<ArtPackageItem> packages = new ArrayList<ArtPackageItem>();
    private ArrayList<OnlineThemeInfo> onlineThemes = new ArrayList<OnlineThemeInfo>();

    public ArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        itemBackground = R.drawable.btn_keyboard_key_regular;
    }

    /**
     * Only views tagged with an Integer trigger an action, and that integer is passed to the
     * listener as the art index.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int artIndex = (Integer) tag;
            if (listener != null) {
                listener.onAttachmentAction(UIConstant.AttachmentType.ART, artIndex);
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
        // Packages are loaded before the pager adapter is created because the adapter reads the
        // list for its page count and titles.
        loadBuiltinPackages();
        artBoard = findViewById(R.id.art_board);
        onlineArtView = findViewById(R.id.online_art);
        // The online art area starts hidden, so the pager of built-in art is what shows first.
        onlineArtView.setVisibility(View.GONE);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ArtPagerAdapter();
        pager.setAdapter(pagerAdapter);

        onlineArtGrid = (GridView) findViewById(R.id.online_art_gridview);
        refreshProgress = (ProgressBar) findViewById(R.id.refresh_progress);
        refreshButton = (TextView) findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(new RefreshClickListener(this));

        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator_tab);
        // The adapter is set on the pager before the indicator is bound to it; tab titles come
        // from the adapter's getPageTitle.
        tabIndicator.setViewPager(pager);

        backButton = (ImageView) findViewById(R.id.back_to_artview);
        backButton.setOnClickListener(new BackClickListener(this));

        moreButton = (ImageView) findViewById(R.id.more_btn);
        moreButton.setOnClickListener(new MoreClickListener(this));
        addButton = (ImageView) findViewById(R.id.add_btn);
        addButton.setOnClickListener(new AddClickListener(this));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Needs onFinishInflate to have run, since it uses tabIndicator, backButton and moreButton.
     * The color also becomes textColor, which onBindViewHolder reads, so art bound after this call
     * uses it.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.AttachmentActionListener listener,
            int textColor) {
        this.listener = listener;
        iconColor = textColor;
        this.textColor = textColor;
        tabIndicator.setTabTitleColor(textColor);
        tabIndicator.setIndicatorColor(textColor);
        tabIndicator.notifyDataSetChanged();
        TextView onlineArtTitle = (TextView) findViewById(R.id.online_art_title);
        backButton.setColorFilter(iconColor);
        moreButton.setColorFilter(iconColor);
        onlineArtTitle.setTextColor(iconColor);
    }

    private void loadBuiltinPackages() {
        // Clearing first lets reloadPackages call this again without duplicating the six built-in
        // tabs.
        packages.clear();
        packages.add(createPackageItem(
                getResources().getString(R.string.emoji_art_title_greeting),
                "artlist_greeting"));
        packages.add(createPackageItem(
                getResources().getString(R.string.emoji_art_title_love),
                "artlist_love"));
        packages.add(createPackageItem(
                getResources().getString(R.string.emoji_art_title_miss),
                "artlist_miss"));
        packages.add(createPackageItem(
                getResources().getString(R.string.emoji_art_title_holiday),
                "artlist_holiday"));
        packages.add(createPackageItem(
                getResources().getString(R.string.emoji_art_title_fun),
                "artlist_fun"));
        packages.add(createPackageItem(
                getResources().getString(R.string.emoji_art_title_life),
                "artlist_life"));
    }

    /**
     * Built-in items point at this app's own package and use type 1, which makes loadArtTexts
     * decrypt the named raw resource.
     */
    private ArtPackageItem createPackageItem(String title, String configFile) {
        ArtPackageItem item = new ArtPackageItem();
        item.mPackageName = context.getPackageName();
        item.mTitle = title;
        item.mConfigFile = configFile;
        item.mArtPackageType = 1;
        return item;
    }

    /**
     * Returns the art strings for one package. Type 2 returns a single-element list holding the
     * preview text. On any caught failure (package or resource not found, cipher setup, I/O), it
     * returns the empty list, which gives an empty page.
     */
    private ArrayList<String> loadArtTexts(ArtPackageItem packageItem) {
        ArrayList<String> arts = new ArrayList<String>();
        if (packageItem.mArtPackageType == 2) {
            arts.add(packageItem.mPreviewText);
            return arts;
        }
        // The key string comes from AppHelper, and its bytes in the platform default charset form
        // the SecretKeySpec; the algorithm name is the same one passed to Cipher.getInstance.
        String secretKey = AppHelper.loadKey(context, AppHelper.getKeyData(context, 15897));
        String ALGORITHM = new String(AppHelper.ALGORITHM);
        Gson gson = new Gson();
        SecretKeySpec sk = new SecretKeySpec(secretKey.getBytes(), ALGORITHM);
        InputStream rawInputStream = null;
        StringBuffer res = new StringBuffer("");
        try {
            // The art list is an encrypted JSON array in the package's raw resources
            Context remoteContext = context.createPackageContext(packageItem.mPackageName,
                    Context.CONTEXT_IGNORE_SECURITY);
            // getIdentifier returns 0 when no such raw resource exists; openRawResource then
            // throws Resources.NotFoundException, which is caught below.
            int id = remoteContext.getResources().getIdentifier("raw/" + packageItem.mConfigFile,
                    "raw", packageItem.mPackageName);
            Resources resources = context.createPackageContext(packageItem.mPackageName,
                    Context.CONTEXT_IGNORE_SECURITY).getResources();
            rawInputStream = resources.openRawResource(id);
            Cipher c = Cipher.getInstance(ALGORITHM);
            c.init(Cipher.DECRYPT_MODE, sk);
            InputStream is = new CipherInputStream(rawInputStream, c);
            // Reads the decrypted stream in chunks of up to 10 KB and decodes each chunk to text
            // before appending it.
            int size = 10 * 1024;
            byte[] bs = new byte[size];
            int len = 0;
            while ((len = is.read(bs)) != -1) {
                res.append(new String(bs, 0, len));
            }
            is.close();
            // The decrypted text must be a JSON array of strings; StringListTypeToken supplies the
            // generic type that Gson needs to build an ArrayList<String>.
            ArrayList<String> ss = gson.fromJson(res.toString(),
                    new StringListTypeToken(this).getType());
            return ss;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Resources.NotFoundException rnfe) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (IOException e) {
        }
        return arts;
    }

    /**
     * Rebuilds the package list, then sets a new adapter so the pager recreates every page, and
     * then refreshes the tabs to match the new titles.
     */
    public void reloadPackages() {
        loadBuiltinPackages();
        pagerAdapter = new ArtPagerAdapter();
        pager.setAdapter(pagerAdapter);
        tabIndicator.notifyDataSetChanged();
    }

    /**
     * Built for one package per pager page. Its texts are loaded once in the constructor, so the
     * resource is decrypted each time a page is instantiated.
     */
    final class ArtIconAdapter extends RecyclerView.Adapter<ArtIconAdapter.ArtIconHolder> {

        private Context context;

        ArrayList<String> texts;

        ArtPackageItem packageItem;

        public ArtIconAdapter(Context context, ArtPackageItem packageItem) {
            this.context = context;
            this.packageItem = packageItem;
            this.texts = loadArtTexts(packageItem);
        }

        @Override
        public int getItemCount() {
            return texts.size();
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(ArtIconHolder holder, int position) {
            View itemView = holder.itemView;
            // If ThemeCompatUtil reports that special theme, each cell takes its key background
            // from GoKeyboard; otherwise it uses the regular key drawable. On API 16 and above
            // setBackground is used, and below that the older setBackgroundDrawable.
            if (ThemeCompatUtil.isGoKeyboardTheme(getContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    itemView.setBackground(GoKeyboard.getKeyBackground(getContext()));
                } else {
                    itemView.setBackgroundDrawable(GoKeyboard.getKeyBackground(getContext()));
                }
            } else {
                itemView.setBackgroundResource(itemBackground);
            }

            // A type 2 package has one entry, so it shows a single cell with the download label
            // and mPreviewText loaded by Glide into the preview image.
            if (packageItem.mArtPackageType == 2) {
                holder.emojiText.setText(R.string.free_download_art);
                holder.previewImage.setVisibility(View.VISIBLE);
                RequestBuilder<Drawable> request = Glide.with(getContext())
                        .load(packageItem.mPreviewText);
                request.apply(new RequestOptions()
                                .b(R.drawable.ic_native_ad_default)
                                .a(R.drawable.ic_native_ad_default));
                request.into(holder.previewImage);
            } else {
                holder.previewImage.setVisibility(View.GONE);
                SharedPreferences pref = AppPreferences.getInstance().getPreferences();
                String defVal = "0";
                String emojiStyle = pref.getString("kbd_emoji_style", defVal);
                // Integer.decode reads the stored style, with "0" when none is stored. The text
                // view gets this style before its text is set.
                int style = Integer.decode(emojiStyle);
                holder.emojiText.setmEmojiStyle(style);
                holder.emojiText.setText(texts.get(position));
                holder.emojiText.setTextColor(textColor);
            }
            // A new listener is created on each bind, so it carries the position that is bound at
            // that moment.
            itemView.setOnClickListener(new ArtItemClickListener(this, position));
        }

        @Override
        public ArtIconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds item views itself.
            View itemView = LayoutInflater.from(context).inflate(R.layout.art_icon, parent, false);
            return new ArtIconAdapter.ArtIconHolder(itemView);
        }

        public class ArtIconHolder extends RecyclerView.ViewHolder {
            public final EmojiconTextView emojiText;

            public final ImageView previewImage;

            public ArtIconHolder(View view) {
                super(view);
                emojiText = (EmojiconTextView) view.findViewById(R.id.articon);
                previewImage = (ImageView) view.findViewById(R.id.preview_img);
            }
        }
    }

    public class ArtPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return packages.get(position).mTitle;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ArtPackageItem packageItem = packages.get(position);
            // Landscape uses 4 columns and other orientations use 2; a type 2 package always uses
            // 1 column, so its single preview cell spans the page.
            int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4
                    : 2;
            if (packageItem.mArtPackageType == 2) {
                spanCount = 1;
            }
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.art_page,
                    container, false);
            // This field is overwritten for each page built, so it refers only to the most
            // recently instantiated page's list.
            artList = (RecyclerView) page.findViewById(R.id.art_list);
            artList.setHasFixedSize(true);
            artList.setLayoutManager(new StaggeredGridLayoutManager(spanCount,
                    StaggeredGridLayoutManager.VERTICAL));
            artList.setAdapter(new ArtIconAdapter(container.getContext(), packageItem));
            // The page view itself is returned as the page key, which is why isViewFromObject is
            // an identity comparison.
            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * All ActivityLife callbacks here have empty bodies, so lifecycle events leave this view
     * unchanged.
     */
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
    public void doConfigurationChanged(Configuration newConfig) {
    }
}
