/*
 * Renders one push or system message row: an avatar chosen by the message's flags value, the
 * message text with a possible underlined, coloured tail, and a timestamp line. onFinishInflate
 * must run first to find the child views. bind compares the new message's id with the previously
 * bound one. When it is the same non-SMS message, the text and date are left untouched, but the
 * avatar, text visibility and the edit and check indicators are still refreshed. Checked state and
 * mode are stored on the view and only applied at the next bind.
 */
package call.free.international.phone.callfree.module.message.adapter.item;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.ui.QuickContactDivot;
import call.free.international.phone.callfree.module.widgets.FontTextView;
import call.free.international.phone.callfree.module.widgets.UrlSpanTextView;

import app.conversation.mode.ItemMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messaging.Conversation;
import app.messaging.SmsMessage2;

/**
 * conversation back push list item
 */
public class PushListItemView extends RelativeLayout {
    /**
     * Static, so shared by every row. The flag cases overwrite it, while the default case sets the
     * team head directly without touching it.
     */
    private static Drawable defaultAvatar;           // default image
    private UrlSpanTextView textView;
    private FontTextView dateView;
    private boolean checked;
    private SmsMessage2 item;
    private int position;
    private ItemMode mode = ItemMode.normal;
    private Context context;
    private Conversation conversation;              // The conversation represented by this item.
    private ImageView editIndicator;                 // editIndicator
    private QuickContactDivot avatarView;           // display person avatar


    public PushListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (defaultAvatar == null) {
            defaultAvatar = context.getResources().getDrawable(R.mipmap.ic_team_head);
        }
    }

    /**
     * This only stores the flag; the indicator image follows at the next bind.
     */
    public void setIsChecked(boolean checked) {
        this.checked = checked;
    }

    public void reset() {

    }

    /**
     * @return push bean
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * @param item2 whether the bound item counts as the same item.
     */
    private void bindContent(final boolean item2) {
        boolean isNotice = item.isSms();
        int flag = item.flags;
        // These flag values pick their own avatar. Any other value shows the team head.
        switch (flag) {
            case 207:
                defaultAvatar = context.getResources().getDrawable(R.mipmap.ic_team_warning);
                avatarView.setImageDrawable(defaultAvatar);
                break;
            case 203:
            case 208:
                defaultAvatar = context.getResources().getDrawable(R.mipmap.ic_team_getcoins);
                avatarView.setImageDrawable(defaultAvatar);
                break;
            case 204:
            case 206:
                defaultAvatar = context.getResources().getDrawable(R.mipmap.ic_team_buycoins);
                avatarView.setImageDrawable(defaultAvatar);
                break;
            default:
                avatarView.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_team_head));
                break;
        }
        // bind avatar
        avatarView.setVisibility(View.VISIBLE);

        // The built text is cached on the message, so buildMessageText runs once per message and
        // later binds reuse the snippet.
        CharSequence buf = item.getSnippet();
        if (buf == null) {
            buf = buildMessageText(item, item.body, item.addressPattern, item.subject);
            item.setSnippet(buf);
        }

        // bind text
        if (!item2 || isNotice) {
            int indexGetMoreCreditsStart = 0;

            boolean getMoreCredits = false;

            if (!TextUtils.isEmpty(buf)) {
                String content = buf.toString();
                // The match is case-sensitive and needs either exact phrase somewhere in the text.
                if (content.contains("get more credits now!") || content.contains("get more credits.")) {
                    getMoreCredits = true;
                }
            }

            if ((flag == 203 || flag == 207) && getMoreCredits) {
                SpannableString ss = new SpannableString(buf);
                if (flag == 203) {
                    // The styled tail is a fixed length from the end. For example, a 50-character
                    // text gives a span of 32–50 for flag 203 and 29–50 for flag 207. A text of 18
                    // or fewer characters (203), or 21 or fewer (207), keeps the start at 0, so
                    // the whole text is styled.
                    if (ss.length() - 18 > 0) {
                        indexGetMoreCreditsStart = ss.length() - 18;
                    }
                } else if (flag == 207) {
                    if (ss.length() - 21 > 0) {
                        indexGetMoreCreditsStart = ss.length() - 21;
                    }
                }
                int indexGetMoreCreditsEnd = ss.length();
                ss.setSpan(new UnderlineSpan(), indexGetMoreCreditsStart, indexGetMoreCreditsEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_color)),
                        indexGetMoreCreditsStart, indexGetMoreCreditsEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                textView.setText(ss);
            } else {
                textView.setText(buf);
            }
        }

        // Visibility follows buf even when the text itself was not rewritten above.
        if (TextUtils.isEmpty(buf)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        // bind time string
        if (!item2 || isNotice) {
            dateView.setText(formatTimestamp(item.dateText));
        }

        requestLayout();
        updateEditVisibility();
        updateCheckIndicator();

    }

    /**
     * make a format time string.
     */
    private String formatTimestamp(String time) {
        // The format resource receives the message's contact and the given time as its two
        // arguments.
        return getContext().getString(R.string.message_timestamp_format, item.contact, time);
    }

    /**
     * Builds the message text, rendering HTML bodies and bolding pattern matches.
     */
    private CharSequence buildMessageText(SmsMessage2 data, String body,
                                          Pattern color, String sub) {
        final SpannableStringBuilder buf = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(body)) {
            // HTML bodies get a leading newline before the rendered HTML; a null or other subject
            // appends the body as plain text.
            if (sub != null && "text/html".equals(sub)) {
                buf.append("\n");
                buf.append(Html.fromHtml(body));
            } else {
                buf.append(body);
            }
        }
        // Every match of the pattern in the built text becomes bold; a null pattern leaves the
        // text unstyled.
        if (color != null) {
            final Matcher m = color.matcher(buf.toString());
            while (m.find()) {
                buf.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
            }
        }
        return buf;
    }

    private void updateEditVisibility() {
        if (mode == ItemMode.edit) {
            editIndicator.setVisibility(VISIBLE);
        } else {
            editIndicator.setVisibility(GONE);
        }
    }

    private void updateCheckIndicator() {
        if (isItemChecked()) {
            editIndicator.setImageResource(R.mipmap.ic_selected_circle_small);
        } else {
            editIndicator.setImageResource(R.mipmap.ic_selected_circle_white_small);
        }
    }

    /**
     * @param item     sms item.
     * @param position item position.
     */
    public void bind(final SmsMessage2 item, final int position) {
        // True only when a message was bound before and its messageId equals the new one, so the
        // first bind is always a full bind.
        boolean item2 = this.item != null && this.item.messageId == item.messageId;
        this.item = item;
        this.position = position;
        bindContent(item2);
    }

    /**
     * Item checked
     *
     * @return true or false
     */
    public boolean isItemChecked() {
        return checked;
    }

    public void setMode(final ItemMode item) {
        this.mode = item;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = (UrlSpanTextView) findViewById(R.id.text_view);
        dateView = (FontTextView) findViewById(R.id.date_view);
        editIndicator = (ImageView) findViewById(R.id.push_item_edit_indicator);
        avatarView = (QuickContactDivot) findViewById(R.id.avatar);
    }
}
