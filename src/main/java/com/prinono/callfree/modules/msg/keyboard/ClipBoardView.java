/*
 * Shows a keyboard panel that lists up to twelve clipboard entries from the static list
 * ComposeMessageActivity.clipItems, each slot being a text view paired with a pin icon.
 * onFinishInflate looks up the slots, tags each text view with its index and wires click and
 * long-click handlers. refreshClips, called from every onDraw and from ComposeMessageActivity
 * through ClipBoardRefreshListener, rewrites the slots from that shared list. A tap sends the
 * slot's text to the attachment listener. A long press opens a pin-aware popup menu and records
 * the slot index in selectedIndex for ClipMenuClickListener.
 */
package com.prinono.callfree.modules.msg.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;

import java.util.ArrayList;

public final class ClipBoardView extends LinearLayout implements View.OnClickListener,
        ComposeMessageActivity.ClipBoardRefreshListener {

    /**
     * Receives the hide-clipboard request from the back button and the text of tapped slots; it
     * may be null, and each call site checks for that.
     */
    AttachmentViewContainer.AttachmentActionListener inputListener;

    Context context;

    private View clipContent;

    private TextView backButton;

    private TextView clearButton;
    private TextView itemText1;
    private TextView itemText2;
    private TextView itemText3;
    private TextView itemText4;
    private TextView itemText5;
    private TextView itemText6;
    private TextView itemText7;
    private TextView itemText8;
    private TextView itemText9;
    private TextView itemText10;
    private TextView itemText11;
    private TextView itemText12;
    private ImageView itemIcon1;
    private ImageView itemIcon2;
    private ImageView itemIcon3;
    private ImageView itemIcon4;
    private ImageView itemIcon5;
    private ImageView itemIcon6;
    private ImageView itemIcon7;
    private ImageView itemIcon8;
    private ImageView itemIcon9;
    private ImageView itemIcon10;
    private ImageView itemIcon11;
    private ImageView itemIcon12;

    /**
     * Starts as the theme's primary color, is replaced through setInputActionListener, and is
     * reapplied to every slot and both buttons on each draw.
     */
    private int textColor;
    /**
     * Drawable resource id rather than a color, passed to setBackgroundResource for each slot.
     */
    private int itemBackground;
    private int whiteColor = 0x00FFFFFF;

    /**
     * itemTexts and itemIcons are parallel: index i in each is slot i, in layout order
     * text_1..text_12 and image_1..image_12, and i is also the tag stored on the text view.
     */
    private ArrayList<TextView> itemTexts = new ArrayList<TextView>();
    private ArrayList<ImageView> itemIcons = new ArrayList<ImageView>();

    private ItemClickListener itemClickListener = new ItemClickListener();
    private ItemLongClickListener itemLongClickListener = new ItemLongClickListener();

    /**
     * Index of the slot last long-pressed, set in showItemMenu before the menu opens; it is
     * package-visible, and the menu listener is constructed with this view.
     */
    int selectedIndex = 0;

    public ClipBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        textColor = context.getResources().getColor(R.color.primary_color);
        itemBackground = R.drawable.btn_keyboard_key_regular;
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this view as its click listener, so only it is handled here;
        // the listener is told to hide the clipboard panel.
        if (v.getId() == R.id.back_btn) {
            if (inputListener != null) {
                inputListener.onAttachmentAction(
                        UIConstant.AttachmentType.ATTACHMENT,
                        UIConstant.AttachmentAction.HIDE_CLIPBOARD);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Colors are reset on every draw, so a color set through setInputActionListener after
        // inflation takes effect on the next redraw.
        for (TextView item : itemTexts) {
            item.setTextColor(textColor);
        }
        backButton.setTextColor(textColor);
        clearButton.setTextColor(textColor);
        // The slots are refilled on every draw, so the panel follows changes to the shared clip
        // list whenever it redraws.
        refreshClips();
        super.onDraw(canvas);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All lookups below need the inflated layout, so no method that touches these fields can
        // run before inflation finishes.
        clipContent = findViewById(R.id.clip_board_content);
        backButton = (TextView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        clearButton = (TextView) findViewById(R.id.clear_clipboard_btn);
        clearButton.setOnClickListener(new ClearClipClickListener(this));

        itemText1 = (TextView) findViewById(R.id.text_1);
        itemText2 = (TextView) findViewById(R.id.text_2);
        itemText3 = (TextView) findViewById(R.id.text_3);
        itemText4 = (TextView) findViewById(R.id.text_4);
        itemText5 = (TextView) findViewById(R.id.text_5);
        itemText6 = (TextView) findViewById(R.id.text_6);
        itemText7 = (TextView) findViewById(R.id.text_7);
        itemText8 = (TextView) findViewById(R.id.text_8);
        itemText9 = (TextView) findViewById(R.id.text_9);
        itemText10 = (TextView) findViewById(R.id.text_10);
        itemText11 = (TextView) findViewById(R.id.text_11);
        itemText12 = (TextView) findViewById(R.id.text_12);

        itemTexts.add(itemText1);
        itemTexts.add(itemText2);
        itemTexts.add(itemText3);
        itemTexts.add(itemText4);
        itemTexts.add(itemText5);
        itemTexts.add(itemText6);
        itemTexts.add(itemText7);
        itemTexts.add(itemText8);
        itemTexts.add(itemText9);
        itemTexts.add(itemText10);
        itemTexts.add(itemText11);
        itemTexts.add(itemText12);

        itemIcon1 = (ImageView) findViewById(R.id.image_1);
        itemIcon2 = (ImageView) findViewById(R.id.image_2);
        itemIcon3 = (ImageView) findViewById(R.id.image_3);
        itemIcon4 = (ImageView) findViewById(R.id.image_4);
        itemIcon5 = (ImageView) findViewById(R.id.image_5);
        itemIcon6 = (ImageView) findViewById(R.id.image_6);
        itemIcon7 = (ImageView) findViewById(R.id.image_7);
        itemIcon8 = (ImageView) findViewById(R.id.image_8);
        itemIcon9 = (ImageView) findViewById(R.id.image_9);
        itemIcon10 = (ImageView) findViewById(R.id.image_10);
        itemIcon11 = (ImageView) findViewById(R.id.image_11);
        itemIcon12 = (ImageView) findViewById(R.id.image_12);

        itemIcons.add(itemIcon1);
        itemIcons.add(itemIcon2);
        itemIcons.add(itemIcon3);
        itemIcons.add(itemIcon4);
        itemIcons.add(itemIcon5);
        itemIcons.add(itemIcon6);
        itemIcons.add(itemIcon7);
        itemIcons.add(itemIcon8);
        itemIcons.add(itemIcon9);
        itemIcons.add(itemIcon10);
        itemIcons.add(itemIcon11);
        itemIcons.add(itemIcon12);

        TextView tv;
        int size = itemTexts.size();
        for (int i = 0; i < size; i++) {
            tv = itemTexts.get(i);
            tv.setBackgroundResource(itemBackground);
            // The tag is the slot index that showItemMenu reads back to find the matching entry in
            // clipItems.
            tv.setTag(i);
            tv.setTextColor(textColor);
            tv.setOnClickListener(itemClickListener);
            tv.setOnLongClickListener(itemLongClickListener);
        }

        backButton.setTextColor(textColor);
        clearButton.setTextColor(textColor);
    }

    /**
     * Only stores the color; onDraw is what applies it to the views.
     */
    public void setInputActionListener(AttachmentViewContainer.AttachmentActionListener listener,
            int textColor) {
        inputListener = listener;
        this.textColor = textColor;
    }

    /**
     * Gives the whole panel the requested height and the clip area that height minus the
     * suggestions strip, e.g. 800px with a 120px strip gives a 680px clip area. Both casts need
     * the clip area to sit in a LinearLayout and this view in a FrameLayout, and clipContent
     * exists only after inflation.
     */
    public void setTargetHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) clipContent
                .getLayoutParams();
        params.height = height - getResources().getDimensionPixelSize(R.dimen.suggestions_strip_height);
        clipContent.setLayoutParams(params);
        FrameLayout.LayoutParams pp = (FrameLayout.LayoutParams) this.getLayoutParams();
        pp.height = height;
        this.setLayoutParams(pp);
        this.requestLayout();
    }

    @Override
    public void refreshClips() {
        // First blanks all twelve slots and hides their icons, so slots past the end of a shorter
        // list do not keep older text.
        for (int i = 0; i < 12; i++) {
            TextView tv = itemTexts.get(i);
            ImageView iv = itemIcons.get(i);
            tv.setText("");
            iv.setVisibility(View.GONE);
        }
        // Shows at most the first twelve entries: with 15 clips, entries 0–11 fill the slots; with
        // 3 clips, only slots 0–2 get text and the other nine stay blank.
        int count = ComposeMessageActivity.clipItems.size();
        if (count > 12) {
            count = 12;
        }
        for (int i = 0; i < count; i++) {
            TextView tv = itemTexts.get(i);
            ImageView iv = itemIcons.get(i);
            ComposeMessageActivity.ClipItem clipItem = ComposeMessageActivity.clipItems.get(i);
            tv.setText(clipItem.text);
            // The icon marks a pinned clip.
            if (clipItem.pinned) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    private class ItemClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText();
            // Sends whatever text the slot currently shows, as a CLIPBOARD action.
            if (text != null && inputListener != null) {
                inputListener.onAttachmentAction(UIConstant.AttachmentType.CLIPBOARD, text);
            }
        }
    }

    private class ItemLongClickListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            showItemMenu(v);
            // Returning true consumes the long press, so the normal click handler does not also
            // fire for it.
            return true;
        }
    }

    private void showItemMenu(View v) {
        selectedIndex = (Integer) v.getTag();
        // Long-pressing a slot whose index is past the end of clipItems shows no menu; e.g. with 3
        // clips, slot index 5 returns here.
        if (selectedIndex > ComposeMessageActivity.clipItems.size() - 1) {
            return;
        }
        ComposeMessageActivity.ClipItem clipItem = ComposeMessageActivity.clipItems.get(selectedIndex);
        if (clipItem == null)
            return;
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.clip_popup, popupMenu.getMenu());
        // Menu entries shown depend on whether the clip is pinned
        if (clipItem.pinned) {
            // For a pinned clip, menu positions 1 and 3 are shown and 0 and 2 are hidden. For an
            // unpinned clip, positions 0, 2 and 3 are shown. Position 3 is shown in both cases.
            // These positions follow the item order in R.menu.clip_popup.
            popupMenu.getMenu().getItem(0).setVisible(false);
            popupMenu.getMenu().getItem(1).setVisible(true);
            popupMenu.getMenu().getItem(2).setVisible(false);
            popupMenu.getMenu().getItem(3).setVisible(true);
        } else {
            popupMenu.getMenu().getItem(0).setVisible(true);
            popupMenu.getMenu().getItem(1).setVisible(false);
            popupMenu.getMenu().getItem(2).setVisible(true);
            popupMenu.getMenu().getItem(3).setVisible(true);
        }

        popupMenu.setOnMenuItemClickListener(new ClipMenuClickListener(this));
        popupMenu.show();
    }
}
