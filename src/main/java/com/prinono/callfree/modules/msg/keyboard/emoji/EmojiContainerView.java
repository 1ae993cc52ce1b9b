/*
 * Hosts four input panels (emoji, art, emoticons, symbols) in one content frame, above a bottom
 * bar with four tab buttons plus delete and keyboard buttons. onFinishInflate looks up the panels
 * and buttons, tags each button with its tab index or key code, wires the listeners and shows the
 * emoji panel. A tab click makes one panel visible and restyles the tab icons and backgrounds. The
 * keyboard button forwards its code to the attachment action listener, while the delete button
 * sends the delete code again and again on a background thread for as long as it is held. Most
 * public methods use the panel and button fields, so they need inflation to have finished first.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import call.free.international.phone.call.R;

import analytics.event.tracking.EventLogger;
import com.common.theme.ActivityLife;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.keyboard.art.ArtView;
import com.prinono.callfree.modules.msg.keyboard.symbol.SymbolView;

import java.util.ArrayList;

public final class EmojiContainerView extends LinearLayout implements View.OnClickListener, ActivityLife {
    /**
     * Both icon arrays are in tab order (emoji, art, emoticons, symbols), and setBtnImgAndBg
     * indexes them by tab position.
     */
    private static final int[] NORMAL_ICONS = {R.drawable.ic_emoji_container_emoji_btn_normal,
            R.drawable.ic_emoji_container_art_btn_normal, R.drawable.ic_emoji_container_textface_btn_normal,
            R.drawable.ic_emoji_container_symbol_btn_normal};
    private static final int[] DEFAULT_ICONS = {R.drawable.ic_emoji_container_emoji, R.drawable.ic_emoji_container_art,
            R.drawable.ic_emoji_container_textface, R.drawable.ic_emoji_container_symbol};

    private EmojiView emojiView;
    private ArtView artView;
    private EmoticonsPalettesView emoticonsView;
    private SymbolView symbolView;
    private AttachmentViewContainer.AttachmentActionListener keyboardActionListener;
    private final RepeatTouchListener repeatTouchListener;
    private TabClickListener tabClickListener;
    private View buttonGroup;
    private Context context;
    /**
     * A value of zero means no custom color, so the resource colors are used instead; the same
     * holds for focusBgColor.
     */
    private int bottomBgColor = 0;
    private int focusBgColor = 0;
    /**
     * Filled in onFinishInflate in tab order, so a button's position in the list equals its tag
     * and its index into iconSet.
     */
    private ArrayList<ImageView> tabButtons = new ArrayList<>();

    /**
     * Holds the icon set currently in use; setEnableTheme swaps it.
     */
    private int[] iconSet = DEFAULT_ICONS;

    public EmojiContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        repeatTouchListener = new RepeatTouchListener(context);
        this.context = context;
    }

    /**
     * Resets every tab icon from iconSet, gives the tab at index the focus background and gives
     * the rest the bottom background. A non-zero custom color wins over the resource color. An
     * index outside 0..3 leaves every tab unfocused.
     */
    private void setBtnImgAndBg(int index) {
        int tabCount = tabButtons.size();
        for (int i = 0; i < tabCount; i++) {
            ImageView curView = tabButtons.get(i);
            curView.setImageResource(iconSet[i]);
            if (i == index) {
                if (focusBgColor != 0) {
                    curView.setBackgroundColor(focusBgColor);
                } else {
                    curView.setBackgroundResource(R.color.emoji_container_focus_bg);
                }
            } else {
                if (bottomBgColor != 0) {
                    curView.setBackgroundColor(bottomBgColor);
                } else {
                    curView.setBackgroundResource(R.color.main_bg_color);
                }
            }
        }
    }

    /**
     * Each show method makes its own panel visible, hides the other three, then highlights the
     * matching tab.
     */
    public void showEmoji() {
        emojiView.setVisibility(VISIBLE);
        artView.setVisibility(GONE);
        emoticonsView.setVisibility(GONE);
        symbolView.setVisibility(GONE);
        setBtnImgAndBg(0);
    }

    public void showArt() {
        artView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        emoticonsView.setVisibility(GONE);
        symbolView.setVisibility(GONE);
        setBtnImgAndBg(1);
    }

    public void showEmoticons() {
        emoticonsView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        artView.setVisibility(GONE);
        symbolView.setVisibility(GONE);
        setBtnImgAndBg(2);
    }

    public void showSymbols() {
        symbolView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        artView.setVisibility(GONE);
        emoticonsView.setVisibility(GONE);
        setBtnImgAndBg(3);
    }

    @Override
    public void doResume() {
    }

    @Override
    public void doConfigurationChanged(Configuration config) {
        // Passes the change on to each child of the content frame that implements ActivityLife.
        // The other lifecycle callbacks do nothing.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        frameLayout.getChildCount();
        for (int i = 0; i < frameLayout.getChildCount(); i++) {
            View view = frameLayout.getChildAt(i);
            if (view instanceof ActivityLife) {
                ((ActivityLife) view).doConfigurationChanged(config);
            }
        }
    }

    @Override
    public void doStart() {
    }

    @Override
    public void doStop() {
    }

    @Override
    public void doDestroy() {
    }

    @Override
    public void doPause() {
    }

    @Override
    public void doCreate() {

    }

    /**
     * The button bar is painted too, because it has its own background.
     */
    public void setBgColor(int color) {
        setBackgroundColor(color);
        buttonGroup.setBackgroundColor(color);
    }

    public void setBgDrawable(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    /**
     * If both colors are zero, nothing changes. Otherwise both are stored, so a single zero
     * argument falls back to the resource color for that role. This needs inflation to have run,
     * because buttonGroup is used here.
     */
    public void setBottomBg(int bottomBgColor, int focusBgColor) {
        if (bottomBgColor == 0 && focusBgColor == 0) {
            return;
        }
        this.bottomBgColor = bottomBgColor;
        buttonGroup.setBackgroundColor(this.bottomBgColor);

        this.focusBgColor = focusBgColor;

        // delete & keyboard
        ImageView deleteBtn = (ImageView) findViewById(R.id.delete_btn);
        if (deleteBtn != null) {
            deleteBtn.setBackgroundColor(this.bottomBgColor);
            // The repeat listener uses this color to restore the delete button's background when
            // the finger lifts.
            repeatTouchListener.setBottomBgColor(bottomBgColor);
        }
        ImageView keyboardBtn = (ImageView) findViewById(R.id.keyboard_btn);
        if (keyboardBtn != null) {
            keyboardBtn.setBackgroundColor(this.bottomBgColor);
        }
        // Only the tab styling changes; the visible panel is left as it is.
        setBtnImgAndBg(0);// just focus on emoji
    }

    /**
     * true selects NORMAL_ICONS and false selects DEFAULT_ICONS. Only the icons are replaced; the
     * tab backgrounds keep their current colors.
     */
    public void setEnableTheme(boolean b) {
        if (b) {
            iconSet = NORMAL_ICONS;
        } else {
            iconSet = DEFAULT_ICONS;
        }
        for (int i = 0; i < tabButtons.size(); i++) {
            tabButtons.get(i).setImageResource(iconSet[i]);
        }
    }

    /**
     * The same listener goes to the delete repeater and to all four panels, with replyId. The
     * stored copy serves the keyboard button and gates the tab analytics.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.AttachmentActionListener listener, int replyId) {
        this.keyboardActionListener = listener;
        repeatTouchListener.setActionListener(listener);

        emojiView.setKeyboardActionListener(listener, replyId);
        artView.setKeyboardActionListener(listener, replyId);
        emoticonsView.setKeyboardActionListener(listener, replyId);
        symbolView.setKeyboardActionListener(listener, replyId);
    }

    public void setTargetHeight(int height) {
        // The cast requires the parent to be a FrameLayout, so that its params are
        // FrameLayout.LayoutParams.
        ViewGroup.LayoutParams param = super.getLayoutParams();
        ((FrameLayout.LayoutParams) param).height = height;
        setLayoutParams(param);
        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tabClickListener = new TabClickListener();

        emojiView = (EmojiView) findViewById(R.id.emoji_view);
        artView = (ArtView) findViewById(R.id.art_view);
        emoticonsView = (EmoticonsPalettesView) findViewById(R.id.emoticon_keyboard_view);
        symbolView = (SymbolView) findViewById(R.id.symbol_view);

        buttonGroup = findViewById(R.id.button_group);
        if (bottomBgColor != 0) {
            buttonGroup.setBackgroundColor(bottomBgColor);
        }

        // delete key code
        ImageView deleteButton = (ImageView) findViewById(R.id.delete_btn);
        // The repeat listener sends the delete code -5 by itself and does not read this tag.
        deleteButton.setTag(-5);
        deleteButton.setOnTouchListener(repeatTouchListener);

        // keyboard key code
        ImageView keyboardButton = (ImageView) findViewById(R.id.keyboard_btn);
        // onClick reads this tag and forwards -3 as the key code.
        keyboardButton.setTag(-3);
        keyboardButton.setOnClickListener(this);

        // tabs
        ImageView emojiBtn = (ImageView) findViewById(R.id.emoji_btn);
        // Tags 0 to 3 are the cases of TabClickListener's switch and also the positions in
        // tabButtons.
        emojiBtn.setTag(0);
        emojiBtn.setOnClickListener(tabClickListener);
        tabButtons.add(emojiBtn);

        ImageView artBtn = (ImageView) findViewById(R.id.art_btn);
        artBtn.setTag(1);
        artBtn.setOnClickListener(tabClickListener);
        tabButtons.add(artBtn);

        ImageView emoticonBtn = (ImageView) findViewById(R.id.emoticon_btn);
        emoticonBtn.setTag(2);
        emoticonBtn.setOnClickListener(tabClickListener);
        tabButtons.add(emoticonBtn);

        ImageView symbolBtn = (ImageView) findViewById(R.id.symbol_btn);
        symbolBtn.setTag(3);
        symbolBtn.setOnClickListener(tabClickListener);
        tabButtons.add(symbolBtn);
        // right after init, always set this panel to visible
        showEmoji();
        // The art panel has just been hidden by showEmoji, so its resources are released straight
        // away.
        releaseArt();
    }

    public void releaseArt() {
        // The null check allows this to be called before inflation.
        if (artView != null) {
            artView.release();
        }
    }

    @Override
    public void onClick(View view) {
        // Only Integer tags are forwarded. The keyboard button is the only view that registers
        // this listener.
        if (view.getTag() instanceof Integer) {
            int keyCode = (Integer) view.getTag();

            if (keyboardActionListener != null) {
                keyboardActionListener.onAttachmentAction(UIConstant.AttachmentType.ACTION, keyCode);
            }
        }
    }

    /**
     * For tags 0 to 3, logs an analytics event when a listener is set and then shows the panel;
     * other tags do nothing. The unchecked cast means every view wired here must carry an Integer
     * tag.
     */
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            switch (index) {
                case 0:
                    if (keyboardActionListener != null) {
                        EventLogger.logEvent(context, "comp_panel_emoji");
                    }
                    showEmoji();
                    return;
                case 1:
                    if (keyboardActionListener != null) {
                        EventLogger.logEvent(context, "comp_panel_art");
                    }
                    showArt();
                    break;
                case 2:
                    if (keyboardActionListener != null) {
                        EventLogger.logEvent(context, "comp_panel_emoticon");
                    }
                    showEmoticons();
                    return;
                case 3:
                    if (keyboardActionListener != null) {
                        EventLogger.logEvent(context, "comp_panel_symbol");
                    }
                    showSymbols();
                    return;
                default:
                    break;
            }
        }
    }

    // delete
    private static class RepeatTouchListener implements View.OnTouchListener {
        private final long repeatInterval;
        private final long startDelay;
        private RepeatThread repeatThread;
        private AttachmentViewContainer.AttachmentActionListener actionListener;
        private int bottomBgColor = 0;

        public RepeatTouchListener(Context context) {
            final Resources res = context.getResources();
            // Both values come from integer resources and are passed to Thread.sleep, so they are
            // in milliseconds.
            startDelay = res.getInteger(R.integer.config_key_repeat_start_timeout);
            repeatInterval = res.getInteger(R.integer.config_key_repeat_interval);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                // On press, the button is highlighted, one delete is sent at once, and a repeat
                // thread starts. Returning true keeps the rest of the gesture coming to this
                // listener.
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundResource(R.color.emoji_container_bottom_btn_selected_bg);
                    sendRepeatKey(MotionEvent.ACTION_DOWN);
                    startRepeat();
                    return true;

                // ACTION_UP and ACTION_CANCEL stop the repeat; other actions return false.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Restores the custom bottom color if one was set, otherwise the no_drawable
                    // resource.
                    if (bottomBgColor != 0) {
                        view.setBackgroundColor(bottomBgColor);
                    } else {
                        view.setBackgroundResource(R.drawable.no_drawable);
                    }

                    // Stopping on cancel as well as on up means a gesture taken over by a parent
                    // also ends the repeat.
                    stopRepeat();
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Sends -5 as an ACTION. It is called on the UI thread for the first press and from
         * RepeatThread after that, so the listener also runs off the main thread.
         */
        public void sendRepeatKey(int repeatCount) {
            if (actionListener != null) {
                // -5: delete key code
                actionListener.onAttachmentAction(UIConstant.AttachmentType.ACTION, -5);
            }
        }

        /**
         * Any running thread is stopped first, so at most one repeat thread is live. Being
         * synchronized with stopRepeat keeps the field swap atomic.
         */
        private synchronized void startRepeat() {
            if (repeatThread != null) {
                stopRepeat();
            }
            repeatThread = new RepeatThread();
            repeatThread.start();
        }

        private synchronized void stopRepeat() {
            // The thread is not interrupted. It sees the flag at its next loop check, after its
            // current sleep ends.
            repeatThread.requestStop();
            repeatThread = null;
        }

        public void setActionListener(AttachmentViewContainer.AttachmentActionListener listener) {
            this.actionListener = listener;
        }

        protected void setBottomBgColor(int bottomBgColor) {
            this.bottomBgColor = bottomBgColor;
        }

        private class RepeatThread extends Thread {
            /**
             * volatile so that the loop sees the write made by the UI thread.
             */
            public volatile boolean stopped = false;

            public void requestStop() {
                stopped = true;
            }

            @Override
            public void run() {
                // timePassed counts elapsed time in steps of repeatInterval. With, say, a 400 ms
                // delay and a 50 ms interval, passes at 0 to 400 send nothing and the first repeat
                // goes out at 450, then every 50 ms after that. Repeating ends after 30000 ms even
                // if the button is still held.
                for (int repeatCount = 1, timePassed = 0; timePassed < 30000 && !stopped; repeatCount++) {
                    if (timePassed > startDelay) {
                        sendRepeatKey(repeatCount);
                    }
                    // advance elapsed time by one repeat interval
                    timePassed += repeatInterval;
                    try {
                        // An interrupt only cuts this sleep short and the loop carries on;
                        // stopping depends on the flag alone.
                        sleep(repeatInterval);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        }

    }

}
