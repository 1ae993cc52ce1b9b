/*
 * Shows one page of emoji in a grid. setEmojiArray binds either the given array or, for page type
 * 0, the recent emoji from the recent manager; refreshRecentEmojis rebinds the recents later. The
 * adapter parses each entry into display text and an id, applies the emoji style from preferences
 * and the page's color, and attaches a click listener for that position. setPageType and
 * setRecentManager must be called before setEmojiArray to take effect, and refreshRecentEmojis
 * relies on the grid that setEmojiArray looks up.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import call.free.international.phone.call.R;

import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.util.EmojiStringUtil;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconView;

import java.util.ArrayList;

public class EmojiPageView extends LinearLayout {

    /**
     * Keeps the icon view on the row's tag, so recycled rows skip the view lookup.
     */
    class EmojiViewHolder {
        EmojiconView icon;
    }

    final class EmojiGridAdapter extends BaseAdapter {
        String[] emojis;

        public EmojiGridAdapter(String[] emojis) {
            this.emojis = emojis;
        }

        @Override
        public int getCount() {
            return emojis.length;
        }

        @Override
        public Object getItem(int pos) {
            return emojis[pos];
        }

        @Override
        public long getItemId(int pos) {
            // Every item reports id 0, so ids do not tell entries apart.
            return 0;
        }

        @Override
        public View getView(final int pos, View v, ViewGroup container) {
            EmojiViewHolder holder;
            View view;
            // A null convertView means a new row is inflated and its holder stored; otherwise the
            // holder is read back from the recycled row.
            if (v == null) {
                holder = new EmojiViewHolder();
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.emoji_icon, null, false);
                holder.icon = (EmojiconView) view.findViewById(org.litepal.R.id.icon);
                view.setTag(holder);
            } else {
                holder = (EmojiViewHolder) v.getTag();
                view = v;
            }
            String emojiTxt = (String) getItem(pos);
            String displayText;
            String emojiId;

            // Only NumberFormatException from parsing is caught here; any other exception
            // propagates to the grid.
            try {
                EmojiStringUtil.checkFormat(emojiTxt);
                displayText = EmojiStringUtil.getDisplayText(emojiTxt);
                emojiId = EmojiStringUtil.getEmojiId(emojiTxt);
            } catch (NumberFormatException e) {
                // show the raw text without an id
                displayText = emojiTxt;
                emojiId = "";
            }

            SharedPreferences prefs = AppPreferences.getInstance().getPreferences();

            int version = Build.VERSION.SDK_INT;
            // The style defaults to "0". Integer.decode accepts decimal, 0x hex and leading-zero
            // octal, and it throws on a non-numeric value, which is not caught here.
            String style = prefs.getString("kbd_emoji_style", "0");

            holder.icon.setmEmojiStyle(Integer.decode(style), false);
            holder.icon.setmEmojiId(emojiId);
            holder.icon.setText(displayText);
            holder.icon.setTextColor(emojiColor);

            // Page types 0 and 2 get their text size from the emoji_page_text_size resource. Other
            // types keep the size set by the layout.
            if (pageType == 2 || pageType == 0) {
                holder.icon.setTextSize(getResources().getInteger(R.integer.emoji_page_text_size));
            }
            // A fresh listener carries this adapter and position on every bind, so recycled rows
            // report their current item.
            view.setOnClickListener(new EmojiClickListener(this, pos));

            return view;
        }
    }

    private String[] emojis;
    private GridView gridView;
    AttachmentViewContainer.AttachmentActionListener actionListener;

    private int emojiColor;
    EmojiView.RecentEmojiManager recentManager = null;
    /**
     * Defaults to 1, which binds the given array as it is.
     */
    int pageType = 1;

    private Context context;

    public EmojiPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setEmojiArray(String[] data) {
        this.emojis = data;
        // page type 0 shows the recent emojis
        if (pageType == 0) {
            if (recentManager != null) {
                ArrayList<String> list = recentManager.getRecentEmojis();
                this.emojis = list.toArray(new String[list.size()]);
            }
        } else {
            this.emojis = data;
        }

        gridView = (GridView) findViewById(R.id.emoji_gridview);
        gridView.setAdapter(new EmojiGridAdapter(emojis));
    }

    public void setEmojiColor(int color) {
        emojiColor = color;
    }

    public void setKeyboardActionListener(AttachmentViewContainer.AttachmentActionListener listener) {
        this.actionListener = listener;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public void setRecentManager(EmojiView.RecentEmojiManager recentManager) {
        this.recentManager = recentManager;
    }

    public void refreshRecentEmojis() {
        // Does nothing unless this is a type 0 page with a manager set. It uses the gridView found
        // by setEmojiArray, so that call must come first.
        if (pageType == 0) {
            if (recentManager != null) {
                ArrayList<String> list = recentManager.getRecentEmojis();
                String[] tarray = list.toArray(new String[list.size()]);
                gridView.setAdapter(new EmojiGridAdapter(tarray));
            }
        }
    }
}
