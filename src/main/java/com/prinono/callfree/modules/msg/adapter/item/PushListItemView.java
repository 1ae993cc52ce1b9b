/*
 * Renders one push-message row: a type-dependent avatar icon, the message body with bold highlight
 * matches and, for some types, an underlined coloured tail, a timestamp, and an edit-mode
 * selection indicator. After inflation, onFinishInflate looks up the child views. Each bindMessage
 * call then runs updateContent, which reuses the message's cached formatted body or builds it once
 * through buildBody. It resets text and date only when the message id changes or the item asks for
 * a full bind. The action-bar status and checked flag are only read during a bind, so callers set
 * them before calling bindMessage.
 */
package com.prinono.callfree.modules.msg.adapter.item;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import base.util.log.Logger;

import call.free.international.phone.call.R;

import com.prinono.callfree.external.views.FontTextView;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.msg.data.Conversation;
import com.prinono.callfree.modules.msg.data.MessageItem;
import com.prinono.callfree.modules.msg.ui.QuickContactDivot;
import com.prinono.callfree.modules.views.UrlSpanTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushListItemView extends RelativeLayout {

    private QuickContactDivot avatarView;
    private FontTextView dateView;

    private MessageItem message;
    private Conversation conversation;
    private int position;
    private boolean checked;
    /**
     * Static, so it is shared by every row; the two-argument constructor seeds it once and
     * updateContent overwrites it for the typed icons.
     */
    private static Drawable statusDrawable;
    private Context context;
    private ImageView editIndicator;
    private UrlSpanTextView messageText;
    private UIConstant.ActionBarStatus actionBarStatus = UIConstant.ActionBarStatus.normal;


    /**
     * The indicator is shown only in edit mode and removed from layout (GONE) in every other
     * status.
     */
    private void updateEditIndicator() {
        if (actionBarStatus == UIConstant.ActionBarStatus.edit) {
            editIndicator.setVisibility(View.VISIBLE);
        } else {
            editIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Only swaps the image; whether it is visible is decided separately by updateEditIndicator.
     */
    private void updateCheckIcon() {
        if (isChecked())
            editIndicator.setImageResource(R.drawable.ic_selected_circle_small);
        else
            editIndicator.setImageResource(R.drawable.ic_selected_circle_white_small);
    }

    public PushListItemView(Context context) {
        super(context);
    }

    /**
     * Same-message detection compares msgId with the previously bound item, so the first bind
     * (message still null) always counts as a new message and gets a full refresh.
     */
    public void bindMessage(MessageItem messageItem, int pos) {
        final boolean areMessagesTheSame = ((message != null) && (message.msgId == messageItem.msgId));
        message = messageItem;
        position = pos;
        updateContent(areMessagesTheSame);
    }

    /**
     * Only writes a debug log entry when the "Mms" tag is loggable; it releases no state.
     */
    public final void unbind() {
        if (Logger.isLoggable("Mms", Log.DEBUG)) {
            Logger.debug("Mms", "unbind: contacts.removeListeners " + this);
        }
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Child views are resolved by id here, so binding before inflation completes would hit null
     * fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageText = (UrlSpanTextView) findViewById(R.id.text_view);
        dateView = (FontTextView) findViewById(R.id.date_view);
        editIndicator = (ImageView) findViewById(R.id.push_item_edit_indicator);
        avatarView = (QuickContactDivot)findViewById(R.id.avatar);
    }

    /**
     * Stores the flag only; the icon changes on the next bindMessage.
     */
    public void setIsChecked(boolean checked) {
        this.checked = checked;
    }

    public PushListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (statusDrawable == null)
            statusDrawable = context.getResources().getDrawable(R.drawable.ic_team_head);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Like setIsChecked, this takes effect only when updateContent next runs.
     */
    public void setActionBarStatus(UIConstant.ActionBarStatus actionBarStatus) {
        this.actionBarStatus = actionBarStatus;
    }

    /**
     * When bindingSameMessage is true and no full bind is needed, body text and date are left as
     * they were, but the avatar, visibility and edit indicator are still refreshed.
     */
    private void updateContent(boolean bindingSameMessage) {
        boolean needFull = message.needsFullBind();
        int type = message.msgType;
        // Pick the avatar icon by push message type
        switch (type) {
            case 203:
            case 208:
                statusDrawable = context.getResources().getDrawable(R.drawable.ic_team_getcoins);
                avatarView.setImageDrawable(statusDrawable);
                break;
            case 204:
            case 206:
                statusDrawable = context.getResources().getDrawable(R.drawable.ic_team_buycoins);
                avatarView.setImageDrawable(statusDrawable);
                break;
            case 207:
                statusDrawable = context.getResources().getDrawable(R.drawable.ic_team_warning);
                avatarView.setImageDrawable(statusDrawable);
                break;
            // Any other type shows the default head icon.
            default:
                avatarView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_team_head));
                break;
        }
        avatarView.setVisibility(View.VISIBLE);

        // The formatted body is built once per MessageItem and stored on it, so rebinding a
        // recycled row skips the HTML and regex work.
        CharSequence text = message.getCachedFormattedMessage();
        if (text == null) {
            text = buildBody(message, message.body, message.highlight, message.contentType);
            message.setCachedFormattedMessage(text);
        }

        if (!bindingSameMessage || needFull) {
            boolean hasLinkString = false;
            if (!TextUtils.isEmpty(text)) {
                String str = text.toString();
                if (str.contains("get more credits now!") || str.contains("get more credits."))
                    hasLinkString = true;
            }
            // Only types 203 and 207 get the styled tail, and only when the body contains one of
            // the two phrases checked above.
            if ((203 == type || 207 == type) && hasLinkString) {
                // Underline and color the trailing call-to-action text
                SpannableString spanStr = new SpannableString(text);
                int startIndex = 0;
                if (203 == type) {
                    // The span covers the last 18 characters for 203 or the last 21 for 207. For
                    // example, a 50-character 203 body is styled from index 32 to 50, and a body
                    // of 18 or fewer characters is styled entirely from 0.
                    if (spanStr.length() - 18 > 0)
                        startIndex = spanStr.length() - 18;
                } else if (207 == type) {
                    if (spanStr.length() - 21 > 0)
                        startIndex = spanStr.length() - 21;
                }
                int endIndex = spanStr.length();
                spanStr.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)), startIndex,
                        endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText.setText(spanStr);
            } else
                messageText.setText(text);
        }
        // Visibility follows the text on every bind, even when the text itself was not reset.
        if (TextUtils.isEmpty(text)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
        }

        if (!bindingSameMessage || needFull) {
            dateView.setText(formatTimestamp(message.timestamp));
        }

        requestLayout();
        updateEditIndicator();
        updateCheckIcon();
    }

    /**
     * The string resource formats the message's timestampPrefix followed by the given timestamp.
     */
    private String formatTimestamp(String timestamp) {
        return getContext().getString(R.string.message_timestamp_format, message.timestampPrefix, timestamp);
    }

    /**
     * Returns a SpannableStringBuilder. A null or empty body yields an empty builder, and the
     * highlight pattern then has nothing to match.
     */
    private CharSequence buildBody(MessageItem messageItem, String text, Pattern pattern, String contentType) {
        SpannableStringBuilder buf = new SpannableStringBuilder();

        if (!TextUtils.isEmpty(text)) {
            // HTML bodies are converted to styled text and preceded by a newline. Any other or
            // null content type is appended as plain text.
            if (contentType != null && "text/html".equals(contentType)) {
                buf.append("\n");
                buf.append(Html.fromHtml(text));
            } else {
                buf.append(text);
            }
        }

        // Matching runs on the builder's plain-text copy, so match offsets map directly onto the
        // builder's characters. Each match, e.g. "call" in "free call", gets its own bold span.
        if (pattern != null) {
            Matcher m = pattern.matcher(buf.toString());
            while (m.find()) {
                buf.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
            }
        }

        return buf;
    }
}
