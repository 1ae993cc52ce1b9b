package call.free.international.phone.callfree.module.message.adapter.item;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.conversation.mode.ItemMode;
import app.messaging.Contact;
import app.messaging.SmsMessage2;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.ui.QuickContactDivot;
import call.free.international.phone.callfree.module.widgets.UrlSpanTextView;
import call.free.international.phone.callfree.tools.AppPrefs;
import telephony.OutboxManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List row for a single message. Clicks reach the owner as a Message whose what is the action
 * code, obj the SmsMessage2 and arg1 the row position. There is no message when no handler is set.
 */
public class MessageListItem extends LinearLayout implements View.OnClickListener {
    private Drawable defaultAvatar;

    private ImageView lockedIndicator;
    private ImageView deliveredIndicator;
    private ImageView editIndicator;
    private SmsMessage2 messageItem;

    private UrlSpanTextView textView;
    private TextView dateView;
    private QuickContactDivot contactDivot;
    private int position;
    private Handler handler;
    private ItemMode status = ItemMode.normal;

    public MessageListItem(Context context) {
        super(context);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = (UrlSpanTextView) findViewById(R.id.text_view);
        // A non-numeric style setting throws NumberFormatException.
        textView.setmEmojiStyle(Integer.parseInt(AppPrefs.getInstance().getString("kbd_emoji_style", "0")));
        dateView = (TextView) findViewById(R.id.date_view);
        lockedIndicator = (ImageView) findViewById(R.id.locked_indicator);
        deliveredIndicator = (ImageView) findViewById(R.id.delivered_indicator);
        contactDivot = (QuickContactDivot) findViewById(R.id.avatar);
        editIndicator = (ImageView) findViewById(R.id.compose_item_edit_indicator);
    }

    /**
     * same is true when this row is rebound to the message it already shows; then avatar, text and
     * date are reused unless the message is a sent one.
     */
    public void bind(SmsMessage2 msgItem, boolean group, int position) {
        boolean same = messageItem != null && messageItem.messageId == msgItem.messageId;
        this.messageItem = msgItem;
        this.position = position;
        setLongClickable(false);
        setClickable(false);
        updateContent(same);
        // The date shows when the gap to the previous message is large enough (the item's enabled
        // flag, set by the adapter).
        dateView.setVisibility(messageItem.enabled ? View.VISIBLE : View.GONE);
    }

    /** Drops the bound message and any pending click target. */
    public void unbind() {
        if (contactDivot != null) {
            contactDivot.setOnClickListener(null);
        }
        messageItem = null;
    }

    public SmsMessage2 getMessageItem() {
        return messageItem;
    }

    public ItemMode getStatus() {
        return status;
    }

    public void setStatus(ItemMode status) {
        this.status = status;
    }

    public void setMsgListItemHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        sendMessage(messageItem, 2);
    }

    public void updateIndicators() {
        // In edit mode the circle shows the selection, and text touches are blocked so links do not
        // fire while selecting.
        if (status == ItemMode.edit) {
            editIndicator.setVisibility(View.VISIBLE);
            editIndicator.setImageResource(messageItem.isSelected()
                    ? R.mipmap.ic_selected_circle_small : R.mipmap.ic_selected_circle_white_small);
            textView.setBlockTouch(true);
        } else {
            editIndicator.setVisibility(View.GONE);
            textView.setBlockTouch(false);
        }
    }

    private void loadAvatar() {
        if (contactDivot == null) {
            return;
        }
        if (defaultAvatar == null) {
            defaultAvatar = getResources().getDrawable(R.mipmap.ic_default_head_big);
        }
        // Outgoing messages show the user's own profile; incoming ones the sender's contact.
        if (OutboxManager.isOutboxType(messageItem.boxType)) {
            contactDivot.assignContactUri(ContactsContract.Profile.CONTENT_URI);
            contactDivot.setImageDrawable(defaultAvatar);
            return;
        }
        if (TextUtils.isEmpty(messageItem.address)) {
            contactDivot.setImageDrawable(defaultAvatar);
            return;
        }
        Contact contact = Contact.get(messageItem.address, false);
        if (contact.hasLookupKey()) {
            contactDivot.assignContactUri(contact.getLookupKey());
        } else {
            contactDivot.assignContactFromPhone(contact.getNumber(), true);
        }
        contactDivot.setImageDrawable(contact.getAvatar(getContext(), defaultAvatar));
    }

    private void updateContent(boolean same) {
        textView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        boolean sent = messageItem.getBoxType() == 2;
        if (!same || sent) {
            loadAvatar();
        }
        // The formatted body is built once and cached on the item.
        CharSequence formattedMessage = messageItem.getSnippet();
        if (formattedMessage == null) {
            formattedMessage = buildBody(messageItem.body, messageItem.addressPattern);
            messageItem.setSnippet(formattedMessage);
        }
        if (!same || sent) {
            textView.setText(formattedMessage);
            dateView.setText(messageItem.dateText);
        }
        textView.setVisibility(TextUtils.isEmpty(formattedMessage) ? View.GONE : View.VISIBLE);
        updateStatusIndicators(messageItem);
        updateIndicators();
        // Runs after setText because it rewrites whatever text the view currently holds.
        wrapUrlSpans();
        requestLayout();
    }

    /** The body with every match of pattern in bold. */
    private CharSequence buildBody(String body, Pattern pattern) {
        SpannableStringBuilder buf = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(body)) {
            buf.append(body);
        }
        if (pattern != null) {
            Matcher m = pattern.matcher(buf.toString());
            while (m.find()) {
                buf.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
            }
        }
        return buf;
    }

    /**
     * Adds a span over each URL's range so links open from the bubble; plain text falls back to
     * the view's own touch handling.
     */
    private void wrapUrlSpans() {
        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            textView.setUseLocalTouchEvent(false);
            Spannable sp = (Spannable) text;
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan span : textView.getUrls()) {
                style.setSpan(new URLSpan(span.getURL()), sp.getSpanStart(span), sp.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(style);
            textView.setMovementMethod(UrlSpanTextView.LinkTouchMovement.getSharedInstance());
        } else {
            textView.setUseLocalTouchEvent(true);
        }
    }

    private void sendMessage(SmsMessage2 msg, int action) {
        if (handler != null) {
            Message m = Message.obtain(handler, action);
            m.obj = msg;
            m.arg1 = this.position;
            m.sendToTarget();
        }
    }

    /**
     * A failed outgoing message reports action 1; otherwise a body with exactly one link opens it.
     */
    public void handleBodyClick() {
        if (messageItem == null || (messageItem.isOutgoing() && messageItem.isFailed())) {
            sendMessage(messageItem, 1);
        } else {
            URLSpan[] urlSpans = textView.getUrls();
            if (urlSpans.length == 1) {
                urlSpans[0].onClick(textView);
            }
        }
    }

    private void updateStatusIndicators(SmsMessage2 msg) {
        if (msg.secure) {
            lockedIndicator.setImageResource(R.drawable.ic_sms_mms_lock);
            lockedIndicator.setVisibility(VISIBLE);
        } else {
            lockedIndicator.setVisibility(GONE);
        }
        // Failure outranks the delivered mark.
        if ((msg.isOutgoing() && msg.isFailed()) || msg.deliveryStatus == SmsMessage2.DeliveryStatus.FAILED) {
            deliveredIndicator.setImageResource(R.drawable.ic_warning_red_small);
            deliveredIndicator.setVisibility(VISIBLE);
        } else if (msg.getBoxType() == 2 && msg.deliveryStatus == SmsMessage2.DeliveryStatus.RECEIVED) {
            deliveredIndicator.setImageResource(R.drawable.ic_sms_mms_delivered);
            deliveredIndicator.setVisibility(VISIBLE);
        } else {
            deliveredIndicator.setVisibility(GONE);
        }
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }
}
