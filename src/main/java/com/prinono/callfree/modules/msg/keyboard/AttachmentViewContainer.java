/*
 * Hosts the attachment pager, the emoji container and the clipboard view, and switches which one
 * is visible. onFinishInflate looks up the children and reads the default height. setInputListener
 * then hands one action listener to all three panels. setCurrentView resizes everything to
 * targetHeight before changing visibility. Of the ActivityLife callbacks, only configuration
 * changes and destroy are passed on, and only to the emoji container.
 */
package com.prinono.callfree.modules.msg.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import call.free.international.phone.call.R;

import com.common.theme.ActivityLife;
import com.prinono.callfree.util.AppHelper;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.keyboard.emoji.EmojiContainerView;

/**
 * View container including ClipBoard view, emoj and others
 */
public class AttachmentViewContainer extends FrameLayout implements ActivityLife {
    /**
     * Attachment_View and Quick_Response both show the pager, on page 0 and page 1; Container_View
     * shows the container with every child hidden, and Hide_Attachment hides the container.
     */
    public enum CurrentView {
        Hide_Attachment,
        Container_View,
        Attachment_View,
        Emoji_View,
        Clipboard_View,
        Quick_Response
    }

    /**
     * In the shown code, data is AttachmentAction.SHOW_CLIPBOARD for ATTACHMENT, the chosen text
     * for QUICK_RESPONSE, and null for EDIT_RESPONSE.
     */
    public interface AttachmentActionListener {
        void onAttachmentAction(UIConstant.AttachmentType type, Object data);
    }

    private AttachmentViewPager attachmentPager;
    private EmojiContainerView emojiContainerView;
    private ClipBoardView clipBoardView;

    /**
     * Holds -1, the value of LayoutParams.MATCH_PARENT, until onFinishInflate reads the
     * keyboardHeight dimension.
     */
    private int targetHeight = -1;
    private CurrentView currentView = CurrentView.Emoji_View;

    public AttachmentViewContainer(Context context, AttributeSet set) {
        super(context, set);
    }

    public AttachmentViewContainer(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
    }


    /**
     * Call only after inflation and once the view has layout params, because applyTargetHeight and
     * the switch dereference them. In the visible states, siblings are hidden only when the target
     * was not yet visible, which relies on at most one child being visible at a time. Going from
     * Emoji_View to Attachment_View hides the emoji container, while Attachment_View to
     * Quick_Response just changes the pager page.
     */
    public void setCurrentView(CurrentView currentView) {
        applyTargetHeight();
        this.currentView = currentView;
        switch (currentView) {
            case Hide_Attachment:
                setVisibility(GONE);
                attachmentPager.setVisibility(View.GONE);
                emojiContainerView.setVisibility(View.GONE);
                clipBoardView.setVisibility(View.GONE);
                break;
            case Container_View:
                setVisibility(VISIBLE);
                attachmentPager.setVisibility(View.GONE);
                emojiContainerView.setVisibility(View.GONE);
                clipBoardView.setVisibility(View.GONE);
                break;
            case Attachment_View:
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
                if (attachmentPager.getVisibility() != View.VISIBLE) {
                    attachmentPager.setVisibility(View.VISIBLE);
                    emojiContainerView.setVisibility(View.GONE);
                    clipBoardView.setVisibility(View.GONE);

                }
                attachmentPager.setCurrentPage(0);
                break;
            case Quick_Response:
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
                if (attachmentPager.getVisibility() != View.VISIBLE) {
                    attachmentPager.setVisibility(View.VISIBLE);
                    emojiContainerView.setVisibility(View.GONE);
                    clipBoardView.setVisibility(View.GONE);

                }
                attachmentPager.setCurrentPage(1);
                break;
            case Emoji_View:
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
                if (emojiContainerView.getVisibility() != View.VISIBLE) {
                    attachmentPager.setVisibility(View.GONE);
                    clipBoardView.setVisibility(View.GONE);
                    emojiContainerView.setVisibility(View.VISIBLE);
                }
                break;
            case Clipboard_View:
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
                if (clipBoardView.getVisibility() != View.VISIBLE) {
                    attachmentPager.setVisibility(View.GONE);
                    emojiContainerView.setVisibility(View.GONE);
                    clipBoardView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Needs both the container to be visible and the state recorded by setCurrentView; the other
     * two is...Shown checks follow the same rule.
     */
    public boolean isEmojiViewShown() {
        return getVisibility() == VISIBLE && currentView == CurrentView.Emoji_View;
    }

    public boolean isAttachmentViewShown() {
        return getVisibility() == VISIBLE && currentView == CurrentView.Attachment_View;
    }

    public boolean isQuickResponseShown() {
        return getVisibility() == VISIBLE && currentView == CurrentView.Quick_Response;
    }


    /**
     * Pushes the one stored height to the container and to each panel so they all share it; the
     * pager's version needs FrameLayout params, which this container provides.
     */
    public void applyTargetHeight() {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = targetHeight;
        this.setLayoutParams(layoutParams);
        attachmentPager.setTargetHeight(targetHeight);
        emojiContainerView.setTargetHeight(targetHeight);
        clipBoardView.setTargetHeight(targetHeight);
        this.requestLayout();
    }

    @Override
    public void doConfigurationChanged(Configuration newConfig) {
        emojiContainerView.doConfigurationChanged(newConfig);
    }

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
        emojiContainerView.doDestroy();
    }

    /**
     * Returns the clipboard view itself, which implements ClipBoardRefreshListener.
     */
    public ComposeMessageActivity.ClipBoardRefreshListener getClipChangedListener() {
        return clipBoardView;
    }

    private void getArtInfoList() {

    }

    public int getTargetHeight() {
        return targetHeight;
    }

    /*====================================Override Methods================================================*/
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The dimension is converted to pixels and truncated to int; setTargetHeight can replace
        // it later.
        targetHeight = (int) getResources().getDimension(R.dimen.keyboardHeight);
        attachmentPager = (AttachmentViewPager) this.findViewById(R.id.attachment_viewpager);
        emojiContainerView = (EmojiContainerView) this.findViewById(R.id.emoji_contain_view);
        clipBoardView = (ClipBoardView) findViewById(R.id.clip_board_view);
        getArtInfoList();
        AppHelper.init(getContext());
    }
    /**
     * Call after inflation. The emoji container, the pager and the clipboard view all get the same
     * listener, two of them along with colours read from resources, and theming on the emoji
     * container is switched off.
     */
    public void setInputListener(AttachmentActionListener actionListener) {
        emojiContainerView.setEnableTheme(false);
        int mEmojiFunctionBarColor = getResources().getColor(R.color.emoji_container_page_tab_color);
        int mEmojiFunctionBarItemColor = getResources().getColor(R.color.main_bg_color);
        int mEmojiFunctionBarHoverColor = getResources().getColor(R.color.emoji_container_focus_bg);
        emojiContainerView.setKeyboardActionListener(actionListener, mEmojiFunctionBarColor);
        emojiContainerView.setBottomBg(mEmojiFunctionBarItemColor, mEmojiFunctionBarHoverColor);
        attachmentPager.setKeyboardActionListener(actionListener);
        clipBoardView.setInputActionListener(actionListener, mEmojiFunctionBarColor);
    }

    public void setTargetHeight(int targetHeight) {
        // Zero or negative values are ignored, so setTargetHeight(0) keeps the previous height; a
        // new value takes effect at the next applyTargetHeight, which setCurrentView calls.
        if (targetHeight > 0) {
            this.targetHeight = targetHeight;
        }
    }
}
