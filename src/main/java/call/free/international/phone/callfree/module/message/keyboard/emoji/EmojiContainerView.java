/*
 * Hosts four panels (emoji, art, emoticon and symbol) plus a bottom row of tab buttons, a delete
 * key and a keyboard-switch key. onFinishInflate tags the tab buttons 0 to 3 in a fixed order.
 * That tag is the index into buttons and into the icon arrays, and it is also the value
 * TabClickListener switches on. setAttachmentListener passes one InputListener and one text color
 * to all four panels and to the delete handler. setColors and setEnableTheme change how the tabs
 * are painted. Holding delete sends repeated delete actions from a background thread until the key
 * is released.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.AttachmentViewContainer;
import call.free.international.phone.callfree.module.message.keyboard.art.ArtView;
import call.free.international.phone.callfree.module.message.keyboard.symbol.SymbolView;

import action.ActionTarget;

import theme.ConfigChangeListener;

import java.util.ArrayList;

public final class EmojiContainerView extends LinearLayout implements View.OnClickListener, ConfigChangeListener {
    private AttachmentViewContainer.InputListener listener;
    private EmojiView emojiView;
    private ArtView artView;
    private EmoticonsPalettesView emoticonView;
    private SymbolView symbolView;
    private TabClickListener clickListener;
    private View buttonGroup;
    private int bgColor = 0;
    private int selectedBgColor = 0;
    /**
     * Filled in tag order (emoji, art, emoticon, symbol), so position i matches tag i and
     * currentIcons[i].
     */
    private ArrayList buttons = new ArrayList();

    /**
     * Created in the constructor so it already exists when onFinishInflate attaches it to the
     * delete button.
     */
    public final RepeatTouchListener touchListener;

    private static final int[] iconsSelected = {R.mipmap.ic_emoji_container_emoji, R.mipmap.ic_emoji_container_art, R.mipmap.ic_emoji_container_textface, R.mipmap.ic_emoji_container_symbol};
    private static final int[] iconsNormal = {R.mipmap.ic_emoji_container_emoji_btn_normal, R.mipmap.ic_emoji_container_art_btn_normal, R.mipmap.ic_emoji_container_textface_btn_normal, R.mipmap.ic_emoji_container_symbol_btn_normal};
    /**
     * Chosen by setEnableTheme and read only by setBtnImgAndBg, so switching icon sets shows on
     * the next tab repaint.
     */
    private int currentIcons[] = iconsSelected;

    private Context context;

    public EmojiContainerView(Context context, AttributeSet as) {
        super(context, as);

        touchListener = new RepeatTouchListener(context);
        this.context = context;
    }

    /**
     * Highlights the tab at checkedIndex and paints the others as normal. A color value of 0 means
     * no custom color was set, and the color resource is used instead.
     */
    private void setBtnImgAndBg(int checkedIndex) {
        int size = buttons.size();
        ImageView b = null;
        for (int i = 0; i < size; i++) {
            b = (ImageView) buttons.get(i);
            b.setImageResource(currentIcons[i]);
            if (i == checkedIndex) {
                if (selectedBgColor != 0) {
                    b.setBackgroundColor(selectedBgColor);
                } else {
                    b.setBackgroundResource(R.color.emoji_container_focus_bg);
                }
            } else {
                if (bgColor != 0) {
                    b.setBackgroundColor(bgColor);
                } else {
                    b.setBackgroundResource(R.color.main_bg_color);
                }
            }
        }
    }

    /**
     * Returns early only when both colors are 0. setColors(c, 0) stores c for normal tabs, while
     * the selected tab falls back to emoji_container_focus_bg. buttonGroup must already be
     * inflated.
     */
    public void setColors(int normalBgColor, int selectedBgColor) {
        if (normalBgColor == 0 && selectedBgColor == 0) {
            return;
        }
        this.bgColor = normalBgColor;
        buttonGroup.setBackgroundColor(bgColor);
        this.selectedBgColor = selectedBgColor;

        View deleteBtn = (ImageView) findViewById(R.id.delete_btn);
        if (deleteBtn != null) {
            deleteBtn.setBackgroundColor(normalBgColor);
            // Stored so the delete key gets this color back when it is released.
            touchListener.setNormalBgColor(normalBgColor);
        }
        View keyboardBtn = (ImageView) findViewById(R.id.keyboard_btn);
        if (keyboardBtn != null) {
            keyboardBtn.setBackgroundColor(normalBgColor);
        }
        // Highlights the tab of the panel that is currently visible.
        setBtnImgAndBg(artView.getVisibility() == VISIBLE ? 1 : emoticonView.getVisibility() == VISIBLE ? 2
                : symbolView.getVisibility() == VISIBLE ? 3 : 0);
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        // Forwards the change only to direct children of content_frame that implement
        // ConfigChangeListener; other children are skipped.
        FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
        int childCount = frame.getChildCount();
        for (int i = 0; i < frame.getChildCount(); ++i) {
            View v = frame.getChildAt(i);
            if (v instanceof ConfigChangeListener) {
                ((ConfigChangeListener) v).onConfigChanged(newConfig);
            }
        }
    }

    /**
     * 初始化Attachment点击事件
     */
    public void setAttachmentListener(AttachmentViewContainer.InputListener listener, int textColor) {
        // Must come after inflation, since it calls into all four panels that onFinishInflate
        // looked up.
        this.listener = listener;
        touchListener.setListener(listener);
        emojiView.bindAttachment(listener, textColor);
        artView.applyTheme(listener, textColor);
        emoticonView.setPalette(listener, textColor);
        symbolView.setKeyboardColors(listener, textColor);
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Tags are set only in onFinishInflate, as 0 to 3; any other value matches no case and
            // does nothing.
            int tag = (Integer) v.getTag();

            switch (tag) {
                case 0:
                    showEmojiView();
                    break;
                case 1:
                    showArtView();
                    break;
                case 2:
                    showEmoticonView();
                    break;
                case 3:
                    showSymbolView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each show method makes its panel visible, hides the other three and highlights its own tab
     * index.
     */
    public void showArtView() {
        artView.setVisibility(View.VISIBLE);
        emojiView.setVisibility(View.GONE);
        emoticonView.setVisibility(View.GONE);
        symbolView.setVisibility(View.GONE);
        setBtnImgAndBg(1);
    }

    public void showEmojiView() {
        emojiView.setVisibility(VISIBLE);
        artView.setVisibility(GONE);
        emoticonView.setVisibility(GONE);
        symbolView.setVisibility(View.GONE);
        setBtnImgAndBg(0);
    }

    public void showEmoticonView() {
        emoticonView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        artView.setVisibility(GONE);
        symbolView.setVisibility(View.GONE);
        setBtnImgAndBg(2);
    }

    public void showSymbolView() {
        symbolView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        artView.setVisibility(GONE);
        emoticonView.setVisibility(GONE);
        setBtnImgAndBg(3);
    }

    /**
     * The null check covers calls made before onFinishInflate has looked up the art panel.
     */
    public void refreshArtView() {
        if (artView != null)
            artView.reloadAdapter();
    }

    /**
     * Reached by the keyboard button, tagged -3, which sends its key code under
     * ActionTarget.ACTION.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int keyCode = (Integer) tag;

            if (listener != null) {
                listener.onAction(ActionTarget.ACTION, keyCode);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        clickListener = new TabClickListener();

        emojiView = (EmojiView) findViewById(R.id.emoji_view);
        artView = (ArtView) findViewById(R.id.art_view);
        emoticonView = (EmoticonsPalettesView) findViewById(R.id.emoticon_keyboard_view);
        symbolView = (SymbolView) findViewById(R.id.symbol_view);
        buttonGroup = findViewById(R.id.button_group);
        if (bgColor != 0) {
            buttonGroup.setBackgroundColor(bgColor);
        }

        ImageView deleteBtn = (ImageView) findViewById(R.id.delete_btn);
        // -5 is the same code fireRepeat sends. This key uses the touch listener for
        // press-and-hold, not a click listener.
        deleteBtn.setTag(-5);
        deleteBtn.setOnTouchListener(touchListener);

        ImageView keyboardBtn = (ImageView) findViewById(R.id.keyboard_btn);
        keyboardBtn.setTag(-3);
        keyboardBtn.setOnClickListener(this);

        ImageView b;

        // Each button's tag is its position in buttons, so the add order below must match the icon
        // arrays.
        int index = 0;
        b = (ImageView) findViewById(R.id.emoji_btn);
        b.setTag(index);
        b.setOnClickListener(clickListener);
        buttons.add(b);
        index++;

        b = (ImageView) findViewById(R.id.art_btn);
        b.setTag(index);
        b.setOnClickListener(clickListener);
        buttons.add(b);
        index++;

        b = (ImageView) findViewById(R.id.emoticon_btn);
        b.setTag(index);
        b.setOnClickListener(clickListener);
        buttons.add(b);
        index++;

        b = (ImageView) findViewById(R.id.symbol_btn);
        b.setTag(index);
        b.setOnClickListener(clickListener);
        buttons.add(b);

        // Runs after all four buttons are added; earlier, setBtnImgAndBg would find no buttons to
        // paint.
        showEmojiView();

        // Rebuilds the art pages once this container is fully wired.
        refreshArtView();
    }

    public void setBgColor(int bgColor) {
        setBackgroundColor(bgColor);
        buttonGroup.setBackgroundColor(bgColor);

    }

    public void setBgDrawable(Drawable bgDrawable) {
        setBackgroundDrawable(bgDrawable);
    }

    /**
     * Only swaps the icon set; the tabs keep their old icons until the next setBtnImgAndBg call.
     */
    public void setEnableTheme(boolean enableTheme) {
        if (enableTheme) {
            currentIcons = iconsNormal;
        } else {
            currentIcons = iconsSelected;
        }
    }

    /**
     * Assumes the parent uses RelativeLayout params; any other type makes the cast throw
     * ClassCastException.
     */
    public void setTargetHeight(int height) {
        RelativeLayout.LayoutParams layParaDef = (RelativeLayout.LayoutParams) getLayoutParams();
        layParaDef.height = height;
        setLayoutParams(layParaDef);
        requestLayout();
    }

    /**
     * On press it sends one delete at once and starts a repeat thread; on release or cancel it
     * stops the thread and restores the background.
     */
    private static class RepeatTouchListener implements View.OnTouchListener {

        private RepeatThread thread;
        private AttachmentViewContainer.InputListener listener;
        private int normalBgColor = 0;

        private final long startTimeout;
        private final long repeatInterval;

        public RepeatTouchListener(Context ctx) {
            Resources res = ctx.getResources();
            // Both values come from integer resources and are counted in milliseconds by
            // RepeatThread.
            startTimeout = res.getInteger(R.integer.config_key_repeat_start_timeout);
            repeatInterval = res.getInteger(R.integer.config_key_repeat_interval);
        }

        /**
         * Both methods synchronize on the listener, so starting and stopping never overlap.
         * stopRepeat only sets the thread's flag; the loop ends at its next check.
         */
        private synchronized void stopRepeat() {
            thread.stopThread();
            thread = null;
        }

        private synchronized void startRepeat() {
            if (thread != null) {
                stopRepeat();
            }

            thread = new RepeatThread();
            thread.start();
        }

        /**
         * The repeat count is ignored; every call sends the same -5 delete action.
         */
        public void fireRepeat(int repeat) {
            if (listener != null)
                listener.onAction(ActionTarget.ACTION, -5);
        }

        public void setListener(AttachmentViewContainer.InputListener listener) {
            this.listener = listener;
        }

        protected void setNormalBgColor(int bgColor) {
            this.normalBgColor = bgColor;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on ACTION_DOWN lets this view receive the matching UP or
                    // CANCEL.
                    v.setBackgroundResource(R.color.emoji_container_bottom_btn_selected_bg);
                    fireRepeat(0);
                    startRepeat();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (normalBgColor != 0) {
                        v.setBackgroundColor(normalBgColor);
                    } else {
                        v.setBackgroundResource(R.drawable.no_drawable);
                    }
                    stopRepeat();
                    return true;
            }
            return false;
        }

        private class RepeatThread extends Thread {
            /**
             * volatile so the loop sees the flag as soon as the UI thread sets it.
             */
            public volatile boolean stopped = false;

            public void stopThread() {
                stopped = true;
            }

            /**
             * Time is counted by adding the interval, not read from a clock. With a start timeout
             * of 400 and an interval of 50, the first repeat fires when the counter reaches 450,
             * then one every 50 ms. The loop gives up once the counter passes 30000, even if the
             * key is still held. fireRepeat runs on this background thread, and interrupts are
             * ignored, so only the stopped flag ends the loop early.
             */
            public void run() {
                int currentTimeout = 0;
                int repeat = 1;
                while (currentTimeout < 30000 && !stopped) {
                    if (currentTimeout > startTimeout) {
                        fireRepeat(repeat);
                    }
                    currentTimeout += repeatInterval;
                    repeat++;

                    try {
                        sleep(repeatInterval);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
