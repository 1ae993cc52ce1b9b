/*
 * Shows up to twelve clipboard entries from the static list ComposeMessageActivity.clipItems in a
 * fixed grid of text slots, each paired with a lock icon. Tapping a slot sends its text to the
 * keyboard listener as a CLIPBOARD action, and long-pressing opens a popup menu to lock, unlock,
 * share or remove that entry. Lock, unlock, remove and the clear button change the shared list in
 * place, ask the listener to SAVE_CLIP_FILE and redraw the slots, while the back button asks it to
 * HIDE_CLIPBOARD. The slot lists are built in onFinishInflate, which must run before refreshClips
 * or onDraw index into them, and each draw reapplies the text color and refreshes the slots.
 */
package call.free.international.phone.callfree.module.message.keyboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;

import action.ActionCommand;
import action.ActionTarget;

import java.util.ArrayList;

public final class ClipBoardView extends LinearLayout implements View.OnClickListener, ComposeMessageActivity.ClipChangeListener {
    private Context context;

    private TextView backButton;
    private TextView clearButton;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ImageView imageView5;
    private ImageView imageView6;
    private ImageView imageView7;
    private ImageView imageView8;
    private ImageView imageView9;
    private ImageView imageView10;
    private ImageView imageView11;
    private ImageView imageView12;

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TextView textView5;
    private TextView textView6;
    private TextView textView7;
    private TextView textView8;
    private TextView textView9;
    private TextView textView10;
    private TextView textView11;
    private TextView textView12;

    /**
     * Receives tap, save and hide actions; while it is null those actions are dropped.
     */
    private AttachmentViewContainer.InputListener keyboardActionListener;
    private View contentContainer;
    /**
     * Text color of the slots and buttons; it starts as the primary color and is replaced by
     * configure, taking effect on the next draw.
     */
    private int textColor;
    private int backgroundRes;
    private int defaultColor = 0xffffff;

    /**
     * Parallel slot lists: entry i of each is slot i, whose text view carries tag i; refreshClips
     * indexes twelve entries in both.
     */
    private ArrayList textViews = new ArrayList();
    private ArrayList imageViews = new ArrayList();
    private ClipTextClickListener itemClickListener = new ClipTextClickListener();
    private ClipLongClickListener itemLongClickListener = new ClipLongClickListener();
    /**
     * Slot of the most recent long press; the popup's item handler reads it when an item is
     * chosen, not when the menu opens.
     */
    private int selectedIndex = 0;

    public ClipBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        textColor = context.getResources().getColor(R.color.primary_color);
        backgroundRes = R.drawable.btn_keyboard_key_regular;
    }

    @Override
    public void refreshClips() {
        for (int i = 0; i < 12; i++) {
            TextView textView = (TextView) textViews.get(i);
            ImageView imageView = (ImageView) imageViews.get(i);
            textView.setText("");
            imageView.setVisibility(View.GONE);
        }
        // Only the first twelve entries fit: with 15 clips, slots 1 to 12 show entries 0 to 11;
        // with 2 clips, slots 3 to 12 stay blank.
        int count = ComposeMessageActivity.clipItems.size();
        if (count > 12) {
            count = 12;
        }
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) textViews.get(i);
            ImageView imageView = (ImageView) imageViews.get(i);
            ComposeMessageActivity.ClipItem clipItem = (ComposeMessageActivity.ClipItem) ComposeMessageActivity.clipItems.get(i);
            textView.setText(clipItem.text);
            // The lock icon is visible exactly for locked entries.
            if (clipItem.locked) {
                imageView.setVisibility(View.VISIBLE);
            }
            else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the listener and color without redrawing; the color appears at the next onDraw.
     */
    public void configure(AttachmentViewContainer.InputListener listener, int color) {
        keyboardActionListener = listener;
        textColor = color;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            if (keyboardActionListener != null) {
                keyboardActionListener.onAction(ActionTarget.ATTACHMENT, ActionCommand.HIDE_CLIPBOARD);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Object textView : textViews) {
            ((TextView) textView).setTextColor(textColor);
        }
        backButton.setTextColor(textColor);
        clearButton.setTextColor(textColor);

        refreshClips();

        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentContainer = findViewById(R.id.clip_board_content);
        backButton = (TextView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        clearButton = (TextView) findViewById(R.id.clear_clipboard_btn);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keep only locked clips
                int count = ComposeMessageActivity.clipItems.size();
                // Locked entries survive in their original order, so A locked, B, C locked becomes
                // A, C.
                ArrayList list = new ArrayList();
                for (int i = 0; i < count; i++) {
                    ComposeMessageActivity.ClipItem clipItem = (ComposeMessageActivity.ClipItem) ComposeMessageActivity.clipItems.get(i);
                    if (clipItem.locked) {
                        list.add(clipItem);
                    }
                }
                // The static list is cleared and refilled in place so every holder of that list
                // object sees the result.
                ComposeMessageActivity.clipItems.clear();
                ComposeMessageActivity.clipItems.addAll(list);
                list.clear();
                refreshClips();
                if (keyboardActionListener != null) {
                    // The listener is asked to persist the list after the change.
                    keyboardActionListener.onAction(ActionTarget.ATTACHMENT, ActionCommand.SAVE_CLIP_FILE);
                }
            }
        });

        textView1 = (TextView) findViewById(R.id.text_1);
        textView2 = (TextView) findViewById(R.id.text_2);
        textView3 = (TextView) findViewById(R.id.text_3);
        textView4 = (TextView) findViewById(R.id.text_4);
        textView5 = (TextView) findViewById(R.id.text_5);
        textView6 = (TextView) findViewById(R.id.text_6);
        textView7 = (TextView) findViewById(R.id.text_7);
        textView8 = (TextView) findViewById(R.id.text_8);
        textView9 = (TextView) findViewById(R.id.text_9);
        textView10 = (TextView) findViewById(R.id.text_10);
        textView11 = (TextView) findViewById(R.id.text_11);
        textView12 = (TextView) findViewById(R.id.text_12);

        textViews.add(textView1);
        textViews.add(textView2);
        textViews.add(textView3);
        textViews.add(textView4);
        textViews.add(textView5);
        textViews.add(textView6);
        textViews.add(textView7);
        textViews.add(textView8);
        textViews.add(textView9);
        textViews.add(textView10);
        textViews.add(textView11);
        textViews.add(textView12);

        imageView1 = (ImageView) findViewById(R.id.image_1);
        imageView2 = (ImageView) findViewById(R.id.image_2);
        imageView3 = (ImageView) findViewById(R.id.image_3);
        imageView4 = (ImageView) findViewById(R.id.image_4);
        imageView5 = (ImageView) findViewById(R.id.image_5);
        imageView6 = (ImageView) findViewById(R.id.image_6);
        imageView7 = (ImageView) findViewById(R.id.image_7);
        imageView8 = (ImageView) findViewById(R.id.image_8);
        imageView9 = (ImageView) findViewById(R.id.image_9);
        imageView10 = (ImageView) findViewById(R.id.image_10);
        imageView11 = (ImageView) findViewById(R.id.image_11);
        imageView12 = (ImageView) findViewById(R.id.image_12);

        imageViews.add(imageView1);
        imageViews.add(imageView2);
        imageViews.add(imageView3);
        imageViews.add(imageView4);
        imageViews.add(imageView5);
        imageViews.add(imageView6);
        imageViews.add(imageView7);
        imageViews.add(imageView8);
        imageViews.add(imageView9);
        imageViews.add(imageView10);
        imageViews.add(imageView11);
        imageViews.add(imageView12);

        // Tag i lets openClipMenu map a long-pressed view back to clip index i; both listeners are
        // shared by all twelve slots.
        for (int i = 0, count = textViews.size(); i < count; i++) {
            TextView textView = (TextView) textViews.get(i);
            textView.setBackgroundResource(backgroundRes);
            textView.setTag(i);
            textView.setTextColor(textColor);
            textView.setOnClickListener(itemClickListener);
            textView.setOnLongClickListener(itemLongClickListener);
        }

        backButton.setTextColor(textColor);
        clearButton.setTextColor(textColor);
    }

    /**
     * The content area gets the height minus the suggestions strip, so 800 px with a 40 px strip
     * leaves 760 px; both casts require LinearLayout parents, and contentContainer must already
     * have been found by onFinishInflate.
     */
    public void setTargetHeight(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentContainer.getLayoutParams();
        layoutParams.height = height - getResources().getDimensionPixelSize(R.dimen.suggestions_strip_height);
        contentContainer.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.height = height;
        setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * Sends the slot's text as shown on screen rather than reading the clip list.
     */
    private class ClipTextClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView) v;
            CharSequence text = textView.getText();
            if (text != null) {
                if (keyboardActionListener != null) {
                    keyboardActionListener.onAction(ActionTarget.CLIPBOARD, text);
                }
            }
        }
    }

    private class ClipLongClickListener implements OnLongClickListener {
        /**
         * Returning true consumes the long press so the slot's click action does not also fire.
         */
        @Override
        public boolean onLongClick(View v) {
            openClipMenu(v);
            return true;
        }
    }

    /**
     * Records the slot index and shows the menu only when that slot holds an entry: with 3 clips,
     * a long press on tag 5 fails 5 <= 2 and nothing opens.
     */
    private void openClipMenu(View view) {
        int index = (Integer) view.getTag();
        selectedIndex = index;
        if (index <= ComposeMessageActivity.clipItems.size() - 1) {
            ComposeMessageActivity.ClipItem clipItem = (ComposeMessageActivity.ClipItem) ComposeMessageActivity.clipItems.get(selectedIndex);
            if (clipItem != null) {
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.getMenuInflater().inflate(R.menu.clip_popup, popupMenu.getMenu());
                // The clip_popup menu must have at least four items; a locked entry shows only the
                // second and fourth, an unlocked one the first, third and fourth.
                if (clipItem.locked) {
                    popupMenu.getMenu().getItem(0).setVisible(false);
                    popupMenu.getMenu().getItem(1).setVisible(true);
                    popupMenu.getMenu().getItem(2).setVisible(false);
                    popupMenu.getMenu().getItem(3).setVisible(true);
                }
                else {
                    popupMenu.getMenu().getItem(0).setVisible(true);
                    popupMenu.getMenu().getItem(1).setVisible(false);
                    popupMenu.getMenu().getItem(2).setVisible(true);
                    popupMenu.getMenu().getItem(3).setVisible(true);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The entry is looked up again by selectedIndex when an item is chosen, so
                        // it reflects the list as it is at that moment.
                        ComposeMessageActivity.ClipItem clipItem = (ComposeMessageActivity.ClipItem) ComposeMessageActivity.clipItems.get(selectedIndex);
                        switch (item.getItemId()) {
                            case R.id.lock:
                                clipItem.locked = true;
                                break;
                            case R.id.unlock:
                                clipItem.locked = false;
                                break;
                            case R.id.share:
                                clipItem = (ComposeMessageActivity.ClipItem) ComposeMessageActivity.clipItems.get(selectedIndex);
                                // Share sends the text through a system chooser; NEW_TASK lets the
                                // chooser start from a context that may not be an Activity.
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, clipItem.text);
                                Intent intent = Intent.createChooser(shareIntent, context.getString(R.string.attachment_clipboard_share));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                return true;
                            case R.id.remove:
                                // Removing a clip shifts every later clip up one slot.
                                ComposeMessageActivity.clipItems.remove(selectedIndex);
                                break;
                            default:
                                break;
                        }

                        // Runs after lock, unlock and remove, which are persisted. Share returns
                        // before reaching it.
                        if (keyboardActionListener != null) {
                            keyboardActionListener.onAction(ActionTarget.ATTACHMENT, ActionCommand.SAVE_CLIP_FILE);
                        }
                        // Redraws the slots so lock icons and shifted entries show at once.
                        refreshClips();
                        return true;
                    }
                });
                popupMenu.show();
            }
        }
    }
}
