/*
 * Shows one emoji category as a grid and turns taps into keyboard actions. The owner sets the page
 * type, recents manager, colour and listener, then calls setEmojiArray, which finds the grid and
 * binds it. On page type 0 the grid shows the recents manager's list instead of the passed array.
 * Each cell is an EmojiconView styled from the current emoji style preference. A tap sends either
 * a code point or plain text to the listener and records the entry through the recents manager.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.AttachmentViewContainer;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconView;
import call.free.international.phone.callfree.tools.TextSplitUtils;
import call.free.international.phone.callfree.tools.AppPrefs;
import action.ActionTarget;

import java.util.ArrayList;

public class EmojiPageView extends LinearLayout {
   private Context context;
   private GridView gridView;
   private AttachmentViewContainer.InputListener keyboardListener;
   private int pageType;
   private EmojiView.EmojiRecentsManager recentManager;
   private String[] emojiArray;
   private int emojiColor;

   /**
    * pageType starts at 1, so a page shows the passed array unless setPageType(0) is called first.
    */
   public EmojiPageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.recentManager = null;
      this.pageType = 1;
      this.context = context;
   }

   /**
    * These static accessors let the inner adapter and its click listener read the view's fields.
    */
   static AttachmentViewContainer.InputListener getKeyboardListener(EmojiPageView view) {
      return view.keyboardListener;
   }

   static int getEmojiColor(EmojiPageView view) {
      return view.emojiColor;
   }

   static int getPageType(EmojiPageView view) {
      return view.pageType;
   }

   static EmojiView.EmojiRecentsManager getRecentManager(EmojiPageView view) {
      return view.recentManager;
   }

   /**
    * Acts only on a type-0 page that has a recents manager. It reuses gridView, which
    * setEmojiArray assigns, so setEmojiArray must have run first; a new adapter replaces the old
    * one so the grid shows the current recents list.
    */
   public void reloadRecents() {
      if(this.pageType == 0 && this.recentManager != null) {
         ArrayList recents = this.recentManager.getRecents();
         String[] target = new String[recents.size()];
         String[] emojis = (String[])recents.toArray(target);

         this.gridView.setAdapter(new EmojiPageView.EmojiAdapter(emojis));
      }

   }

   /**
    * Needs the emoji_gridview child to exist, so it runs after inflation. setPageType and
    * setRecentManager must come first for a recents page to show the recents list, and on that
    * page the passed array is replaced.
    */
   public void setEmojiArray(String[] emojis) {
      this.emojiArray = emojis;
      if(this.pageType == 0 && this.recentManager != null) {
         ArrayList recents = this.recentManager.getRecents();
         this.emojiArray = new String[recents.size()];
         this.emojiArray = (String[])recents.toArray(this.emojiArray);
      } else {
         this.emojiArray = emojis;
      }

      this.gridView = (GridView)this.findViewById(R.id.emoji_gridview);
      this.gridView.setAdapter(new EmojiPageView.EmojiAdapter(this.emojiArray));
   }

   public void setEmojiColor(int color) {
      this.emojiColor = color;
   }

   public void setKeyboardActionListener(AttachmentViewContainer.InputListener listener) {
      this.keyboardListener = listener;
   }

   public void setPageType(int type) {
      this.pageType = type;
   }

   public void setRecentManager(EmojiView.EmojiRecentsManager manager) {
      this.recentManager = manager;
   }

   class EmojiHolder {
      EmojiconView icon;
   }

   final class EmojiAdapter extends BaseAdapter {
      String[] items;

      public EmojiAdapter(String[] items) {
         this.items = items;
      }

      @Override
      public int getCount() {
         return this.items.length;
      }

      @Override
      public Object getItem(int position) {
         return this.items[position];
      }

      @Override
      public long getItemId(int position) {
         return 0L;
      }

      /**
       * Inflates emoji_icon only when there is no recycled view and keeps its EmojiconView in the
       * tag, so reused views skip findViewById.
       */
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
         EmojiPageView.EmojiHolder holder;
         if(convertView == null) {
            holder = new EmojiPageView.EmojiHolder();
            convertView = LayoutInflater.from(EmojiPageView.this.getContext()).inflate(R.layout.emoji_icon, (ViewGroup)null, false);
            holder.icon = (EmojiconView)convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
         } else {
            holder = (EmojiPageView.EmojiHolder)convertView.getTag();
         }

         String item = (String)this.getItem(position);

         String text;
         String emojiId;
         // parseHexCode's result is discarded here; it is called so that an entry that is not hex
         // throws before decoding and gets an empty emoji id.
         try {
            TextSplitUtils.parseHexCode(item);
            text = TextSplitUtils.decodeCodePoints(item);
            emojiId = TextSplitUtils.getFirstPart(item);
         } catch (NumberFormatException e) {
            // Entries that are not hex code points are shown as plain text
            text = item;
            emojiId = "";
         }

         // The style is read on every bind, so cells rebound after a style change use the new
         // style; Integer.decode turns "3" into 3 and also accepts 0x-prefixed hex.
         String styleValue = AppPrefs.getInstance().getString("kbd_emoji_style", "0");
         int style = Integer.decode(styleValue).intValue();
         holder.icon.setEmojiStyle(style, false);
         holder.icon.setmEmojiId(emojiId);
         holder.icon.setText(text);
         holder.icon.setTextColor(EmojiPageView.getEmojiColor(EmojiPageView.this));
         // Only page types 0 and 2 set the text size from emoji_page_text_size; other pages keep
         // the layout's size.
         if(EmojiPageView.getPageType(EmojiPageView.this) == 2 || EmojiPageView.getPageType(EmojiPageView.this) == 0) {
            holder.icon.setTextSize((float)EmojiPageView.this.getResources().getInteger(R.integer.emoji_page_text_size));
         }

         convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
               // Taps do nothing until a keyboard listener is set. A hex entry is sent as its
               // parsed code and anything else as its text. Taps on a type-0 page go to addPending
               // and other pages call addRecent, so the recents manager must be set before any
               // tap.
               if(EmojiPageView.getKeyboardListener(EmojiPageView.this) != null) {
                  EmojiconView iconView = (EmojiconView)clicked.findViewById(R.id.icon);
                  String clickedItem = (String)EmojiPageView.EmojiAdapter.this.getItem(position);
                  int code;
                  String emoji;
                  try {
                     code = TextSplitUtils.parseHexCode(clickedItem);
                     emoji = TextSplitUtils.decodeCodePointsOrNull(clickedItem);
                  } catch (NumberFormatException e) {
                     // -4 marks an entry that is sent as plain text
                     emoji = clickedItem;
                     code = -4;
                  }

                  if(code == -4) {
                     EmojiPageView.getKeyboardListener(EmojiPageView.this).onAction(ActionTarget.EMOJI, emoji);
                  } else {
                     EmojiPageView.getKeyboardListener(EmojiPageView.this).onAction(ActionTarget.EMOJI, code);
                  }

                  if(EmojiPageView.getPageType(EmojiPageView.this) == 0) {
                     EmojiPageView.getRecentManager(EmojiPageView.this).addPending(clickedItem);
                  } else {
                     EmojiPageView.getRecentManager(EmojiPageView.this).addRecent(clickedItem);
                  }
               }

            }
         });
         return convertView;
      }
   }
}
