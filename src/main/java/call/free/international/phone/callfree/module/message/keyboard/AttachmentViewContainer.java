/*
 * Hosts the keyboard-area panels: a paged view, an emoji panel and a clipboard view. setState
 * picks which one is visible and first reapplies targetHeight to the container and its children.
 * The emoji and quick-response buttons switch between their two states and dim the inactive
 * button's icon. The delete button fires one delete action on press and keeps repeating it from a
 * background thread while held. onFinishInflate must run before setState or setInputListener,
 * which use the children found there. setInputListener wires one InputListener into every panel
 * and into the repeat listener.
 */
package call.free.international.phone.callfree.module.message.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import action.ActionTarget;
import analytics.Analytics;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.keyboard.emoji.EmojiContainerView;
import call.free.international.phone.callfree.tools.EmojiUtils;
import theme.ConfigChangeListener;

/**
 * 管理多种keyboard view的容器
 */

public class AttachmentViewContainer extends LinearLayout implements ConfigChangeListener {
    private AttachmentViewPager viewPager;
    private EmojiContainerView emojiView;
    private ClipBoardView clipBoardView;

    private ImageView deleteButton;
    private ImageView emojiButton;
    private ImageView quickResponseButton;

    /**
     * Stays -1 until onFinishInflate reads the keyboardHeight dimension. setTargetHeight replaces
     * it only with positive values.
     */
    private int targetHeight = -1;

    public enum ViewState {
        Hide_Attachment, Container_View, Attachment_View, Emoji_View,
        Clipboard_View, Quick_Response
    }

    ;
    /**
     * Holds the last state passed to setState, starting as Emoji_View before any call.
     */
    private ViewState state = ViewState.Emoji_View;

    public RepeatTouchListener touchListener;
    private ButtonClickListener clickListener;

    public AttachmentViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchListener = new RepeatTouchListener(context);
        clickListener = new ButtonClickListener();
    }

    private void bindListeners() {
        // The tag -5 matches the action code that fireAction sends for each delete.
        deleteButton.setTag(-5);
        deleteButton.setOnTouchListener(touchListener);
        emojiButton.setOnClickListener(clickListener);
        quickResponseButton.setOnClickListener(clickListener);
    }

    private void getArtInfoList() {
    }

    @Override
    public void onConfigChanged(Configuration config) {
        emojiView.onConfigChanged(config);
    }

    /**
     * Pushes targetHeight into this view's layout params and into the pager and emoji panel.
     * getLayoutParams must be non-null, so the view needs a parent that has assigned params.
     */
    public void applyTargetHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = targetHeight;
        setLayoutParams(params);

        viewPager.setTargetHeight(targetHeight);
        emojiView.setTargetHeight(targetHeight);

        requestLayout();
    }

    /**
     * Height is reapplied on every call, so a value given to setTargetHeight only takes effect at
     * the next state change.
     */
    public void setState(ViewState state) {
        applyTargetHeight();

        this.state = state;

        switch (state) {
            case Hide_Attachment:
                setVisibility(View.GONE);
                emojiView.setVisibility(View.GONE);
                clipBoardView.setVisibility(View.GONE);
                break;
            // Shows the container but hides emoji and clipboard, leaving the pager's visibility as
            // it was.
            case Container_View:
                setVisibility(View.VISIBLE);
                emojiView.setVisibility(View.GONE);
                clipBoardView.setVisibility(View.GONE);
                break;

            // Only makes sure the container is visible. Child visibility is left unchanged.
            case Attachment_View:
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
                break;

            case Emoji_View:
                Analytics.logEvent("comp_bb_emoji");
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
                // Children are switched only when the emoji panel is hidden. The icon alphas then
                // mark the active button at full opacity (255) and dim the other to 120.
                if (emojiView.getVisibility() != View.VISIBLE) {
                    viewPager.setVisibility(View.GONE);
                    clipBoardView.setVisibility(View.GONE);
                    emojiView.setVisibility(View.VISIBLE);
                }

                if(emojiButton != null) {
                    Drawable drawable= emojiButton.getDrawable();
                    drawable.setAlpha(255);
                }
                if(quickResponseButton != null) {
                    Drawable drawable= quickResponseButton.getDrawable();
                    drawable.setAlpha(120);
                }

                break;

            case Quick_Response:
                Analytics.logEvent("comp_bb_qr");
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
                if (viewPager.getVisibility() != View.VISIBLE) {
                    viewPager.setVisibility(View.VISIBLE);
                    emojiView.setVisibility(View.GONE);
                    clipBoardView.setVisibility(View.GONE);
                }
                // Always moves the pager to its second page (index 1) for quick responses.
                viewPager.selectPage(1);

                if(emojiButton != null) {
                    Drawable drawable= emojiButton.getDrawable();
                    drawable.setAlpha(120);
                }
                if(quickResponseButton != null) {
                    Drawable drawable= quickResponseButton.getDrawable();
                    drawable.setAlpha(255);
                }
                break;

            case Clipboard_View:
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
                if (clipBoardView.getVisibility() != View.VISIBLE) {
                    viewPager.setVisibility(View.GONE);
                    emojiView.setVisibility(View.GONE);
                    clipBoardView.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    public ComposeMessageActivity.ClipChangeListener getClipChangedListener() {
        // The clipboard view doubles as the listener for clipboard changes.
        return clipBoardView;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // getDimension returns pixels as a float, and the cast truncates any fraction.
        targetHeight = (int) getResources().getDimension(R.dimen.keyboardHeight);
        viewPager = (AttachmentViewPager) findViewById(R.id.attachment_viewpager);
        emojiView = (EmojiContainerView) findViewById(R.id.emoji_contain_view);
        clipBoardView = (ClipBoardView) findViewById(R.id.clip_board_view);

        deleteButton = (ImageView) findViewById(R.id.delete_text_btn);
        emojiButton = (ImageView) findViewById(R.id.button_emoji_btn);
        quickResponseButton = (ImageView) findViewById(R.id.quickresponse_btn);

        // 需要在各个按钮初始化之后调用
        bindListeners();

        getArtInfoList();
        EmojiUtils.initEmojiOneStyleVersion(getContext());
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setInputListener(InputListener listener) {
        // The emoji panel's theme is turned off and fixed resource colors are passed in instead.
        emojiView.setEnableTheme(false);

        // 表情面板tab
        int tabColor = getResources().getColor(R.color.emoji_container_page_tab_color);
        int bgColor = getResources().getColor(R.color.main_bg_color);
        int focusColor = getResources().getColor(R.color.emoji_container_focus_bg);
        emojiView.setAttachmentListener(listener, tabColor);
        emojiView.setColors(bgColor, focusColor);

        // 分页面板，并增加一个listener
        viewPager.setKeyboardActionListener(listener);

        // 剪切板内容
        clipBoardView.configure(listener, tabColor);

        // 退格键手动处理重复
        touchListener.setInputListener2(listener);
        if (deleteButton != null)
            touchListener.setRepeatCount(bgColor);
    }

    /**
     * 设置attachmentView的高度
     */
    public void setTargetHeight(int target) {
        // Zero or negative values are ignored and the previous height kept. The new height is
        // applied at the next applyTargetHeight or setState.
        if (target > 0) {
            targetHeight = target;
        }
    }

    /**
     * Handles press-and-hold on the delete button. It deletes once on press, then a background
     * RepeatThread deletes again at a fixed interval after a start delay until release or cancel.
     */
    private static class RepeatTouchListener implements OnTouchListener {
        private final long startDelay;
        private final long repeatInterval;
        private RepeatThread repeatThread;
        private int repeatCount = 0;
        private InputListener inputListener;

        public RepeatTouchListener(Context context) {
            Resources res = context.getResources();
            // Both timings are in milliseconds, read from integer resources once at construction.
            startDelay = res.getInteger(R.integer.config_key_repeat_start_timeout);
            repeatInterval = res.getInteger(R.integer.config_key_repeat_interval);
        }

        /**
         * Synchronized with startRepeat so touch events can't leave two threads running. It
         * expects a thread that startRepeat created.
         */
        private synchronized void stopRepeat() {
            repeatThread.cancel();
            repeatThread = null;
        }

        /**
         * Cancels any previous thread first, so only one repeat loop runs at a time.
         */
        private synchronized void startRepeat() {
            if (repeatThread != null)
                stopRepeat();
            repeatThread = new RepeatThread();
            repeatThread.start();
        }

        /**
         * Called on the UI thread for the first delete and on RepeatThread for repeats, so the
         * listener also runs off the main thread.
         */
        public void fireAction(int cnt) {
            if (inputListener != null) {
                inputListener.onAction(ActionTarget.ACTION, -5);
            }
        }

        public void setInputListener2(InputListener listener) {
            inputListener = listener;
        }

        protected void setRepeatCount(int count) {
            repeatCount = count;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                // The press deletes once immediately, then starts the repeat thread for held
                // deletes.
                case MotionEvent.ACTION_DOWN:
                    ImageView deleteButton = (ImageView) v;
                    Drawable drawable = deleteButton.getDrawable();
                    drawable.setAlpha(120);

                    fireAction(0);
                    startRepeat();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ImageView deleteButton1 = (ImageView) v;
                    Drawable drawable1 = deleteButton1.getDrawable();
                    drawable1.setAlpha(255);

                    stopRepeat();
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }

        private class RepeatThread extends Thread {
            public volatile boolean cancelled = false;

            public void cancel() {
                cancelled = true;
            }

            @Override
            public void run() {
                long current = 0;
                int cnt = 1;
                // current counts scheduled time, not real time. For example, with a 400 ms start
                // delay and a 50 ms interval, the first repeat fires at current = 450, because the
                // check is strictly greater than. The loop ends after 30 s of holding even without
                // a release.
                while (current < 30 * 1000 && !cancelled) {
                    if (current > startDelay)
                        fireAction(cnt);
                    current += 0 + repeatInterval;
                    cnt += 1;
                    // An interrupt is swallowed; only the cancelled flag ends the loop.
                    try {
                        Thread.sleep(repeatInterval);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * The single callback every panel uses. target names the source, and data carries the payload,
     * such as -5 for delete or an ActionCommand.
     */
    public interface InputListener {
        void onAction(ActionTarget target, Object data);
    }

    private class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the emoji and quick-response buttons register this listener, so any other id
            // falls through without effect.
            switch (v.getId()) {
                case R.id.button_emoji_btn:
                    setState(ViewState.Emoji_View);
                    break;

                case R.id.quickresponse_btn:
                    setState(ViewState.Quick_Response);
                    break;
            }
        }
    }

}
