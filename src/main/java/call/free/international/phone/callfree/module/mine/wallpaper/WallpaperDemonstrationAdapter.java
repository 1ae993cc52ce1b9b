/*
 * Supplies the rows of a message preview list, drawing each sample message as a sent or received
 * bubble styled from saved preferences. Style settings are read through PreferenceHelper when the
 * adapter is built and again on every notifyDataSetChanged, so callers refresh the preview just by
 * notifying. Each row is inflated anew and bound as a MessageListItem. Rows are unbound when the
 * ListView moves them to its scrap heap, and clear unbinds the visible rows before emptying the
 * list.
 */
package call.free.international.phone.callfree.module.mine.wallpaper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.messaging.DraftData;
import app.messaging.SmsMessage2;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.adapter.item.MessageListItem;
import call.free.international.phone.callfree.module.widgets.UrlSpanTextView;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the message preview list
 */
public class WallpaperDemonstrationAdapter extends BaseAdapter {

    Context mContext;
    List<SmsMessage2> mList = new ArrayList<SmsMessage2>();
    ListView mListView;

    /**
     * Index into the WallpaperUtils bubble drawable arrays, kept within 0 to 8.
     */
    private int mBgBubble;

    private int mColorSendText;

    private int mColorRevText;

    private int mColorSendBubble;

    private int mColorRevBubble;

    /**
     * Text size in pixels; a value of 0 or less leaves the layout's own size.
     */
    private float mSizeText;

    /**
     * When false, only the first bubble style is applied and the other style fields are ignored,
     * even if they still hold older values.
     */
    private boolean custom = false;

    private String mFontApp;
    private String mFontFile;

    private void initBubbleStyle() {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        custom = prefs.getBoolean("pref_key_use_custom_settings", false);
        if (custom) {
            mBgBubble = prefs.getInt("pref_bubble_style_index", 0);
            mColorSendText = prefs.getInt("pref_compose_send_text_sms_color", 0xFFFFFFFF);
            mColorRevText = prefs.getInt("pref_compose_rece_text_sms_color", 0xFF000000);
            mColorSendBubble = prefs.getInt("pref_bubble_background_color", 0xFFFFFFFF);
            mColorRevBubble = prefs.getInt("pref_rece_bubble_background_color", 0xFFFFFFFF);
            mSizeText = prefs.getFloat("pref_compose_send_text_size", 0);
            mFontApp = prefs.getString("pref_key_use_app_font", null);
            mFontFile = prefs.getString("pref_key_select_font_file", null);
            // An out-of-range stored index falls back to style 0 instead of being used as an array
            // index.
            if (mBgBubble < 0 || mBgBubble > 8) {
                mBgBubble = 0;
            }

        }

    }

    public WallpaperDemonstrationAdapter(Context context, List<SmsMessage2> list, ListView listView) {
        initBubbleStyle();
        mContext = context;
        mList = list;
        mListView = listView;
        // setRecyclerListener replaces any recycler listener already set on this ListView.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof MessageListItem) {
                    final MessageListItem mli = (MessageListItem) view;
                    mli.unbind();
                }
            }
        });
    }

    public void clear() {
        if (mListView != null) {
            // Unbinding runs before the list is emptied, because the loop bound comes from
            // getCount. getChildAt returns null past the visible children, and the instanceof
            // check skips those.
            for (int i = 0; i < getCount(); i++) {
                View child = mListView.getChildAt(i);
                if (child instanceof MessageListItem) {
                    final MessageListItem mli = (MessageListItem) child;
                    mli.unbind();
                }
            }
        }
        if (mList != null) {
            mList.clear();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public SmsMessage2 getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        int type;
        SmsMessage2 item = getItem(position);
        if (item.isOtherBox()) {
            type = R.layout.message_list_item_send;
        } else {
            type = R.layout.message_list_item_recv;
        }

        // convertView is not reused; a new row is inflated on every call, so styling from an
        // earlier item never carries over.
        View blockView = LayoutInflater.from(mContext).inflate(type, viewGroup, false);
        UrlSpanTextView textView = (UrlSpanTextView) blockView.findViewById(R.id.text_view);
        ImageView boxIndicator = (ImageView) blockView.findViewById(R.id.send_type_indicator);

        if (custom) {
            if (!TextUtils.isEmpty(mFontApp)) {
                try {
                    Gson gson = new Gson();
                    // The app font setting is JSON for a DraftData. Its body names the package
                    // holding the font, and its recipients field gives the asset path inside it.
                    // Any failure leaves the default typeface.
                    DraftData draftData = gson.fromJson(mFontApp, DraftData.class);
                    Context c = mContext.createPackageContext(draftData.body, Context.CONTEXT_IGNORE_SECURITY);
                    Typeface typeface = Typeface.createFromAsset(c.getAssets(), draftData.recipients);
                    textView.setTypeface(typeface);
                } catch (Exception e) {

                }
            }
            // The font file is applied after the app font, so it wins when both are set. A file
            // that cannot be loaded is ignored.
            if (!TextUtils.isEmpty(mFontFile)) {
                try {
                    Typeface typeface = Typeface.createFromFile(mFontFile);
                    textView.setTypeface(typeface);
                } catch (RuntimeException e) {

                }
            }
            if (mSizeText > 0) {
                // COMPLEX_UNIT_PX matches the pixel sizes that the font size page stores.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizeText);
            }
            if (item.isOtherBox()) {

                textView.setBackgroundResource(WallpaperUtils.SEND_STYLE_DRAWABLE_ID_ARRAY[mBgBubble]);
                textView.setTextColor(mColorSendText);
                // Opaque white, the stored default, keeps the drawable's own colors; any other
                // color tints its shape through SRC_IN.
                if (mColorSendBubble != 0xFFFFFFFF) {
                    textView.getBackground().setColorFilter(mColorSendBubble, PorterDuff.Mode.SRC_IN);
                }
            } else {
                textView.setBackgroundResource(WallpaperUtils.RECE_STYLE_DRAWABLE_ID_ARRAY[mBgBubble]);
                textView.setTextColor(mColorRevText);
                if (mColorRevBubble != 0xFFFFFFFF) {
                    textView.getBackground().setColorFilter(mColorRevBubble, PorterDuff.Mode.SRC_IN);
                }
            }

           

        } else {
            if (item.isOtherBox()) {
                textView.setBackgroundResource(WallpaperUtils.SEND_STYLE_DRAWABLE_ID_ARRAY[0]);
            } else {
                textView.setBackgroundResource(WallpaperUtils.RECE_STYLE_DRAWABLE_ID_ARRAY[0]);
            }
        }
        
        // Only a received message in the first row gets the extra top padding.
        if (position == 0 && !item.isOtherBox()) {
            int topPadding = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.msg_list_item_recv_paddingtop);
            blockView.setPadding(0, topPadding, 0, 0);
        }

        // Binding and hiding the send-type indicator happen only when the inflated root is a
        // MessageListItem.
        if (blockView instanceof MessageListItem) {
            MessageListItem messageItem = ((MessageListItem) blockView);
            messageItem.bind(item, false, position);
            boxIndicator.setVisibility(View.GONE);
        }

        return blockView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Style fields are re-read before the redraw, so newly built rows pick up the latest saved
        // settings.
        initBubbleStyle();
        super.notifyDataSetChanged();
    }
}
