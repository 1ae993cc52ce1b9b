/*
 * Binds one SmsMessage2 into a chat-style list row: bind stores the item, position and group flag,
 * picks a contact type, then fills the avatar, body, date and indicators. The avatar, text and
 * date are reloaded only when the message id changes or the message is in the sent box.
 * onFinishInflate must have run first, because every update uses the child views it looks up. The
 * body is built once with bold pattern matches, cached on the message, and its URL spans are
 * swapped for ItemUrlSpan. Taps reach the owner through the handler set by setMsgListItemHandler,
 * so setting it is what makes clicks visible.
 */
package call.free.international.phone.callfree.module.message.adapter.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.conversation.mode.ItemMode;
import app.messaging.Contact;
import app.messaging.SmsMessage2;
import app.util.image.BitmapUtils;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.ui.QuickContactDivot;
import call.free.international.phone.callfree.module.widgets.CustomImageView;
import call.free.international.phone.callfree.module.widgets.UrlSpanTextView;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import telephony.OutboxManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List row for a single message. Clicks reach the owner as a Message whose what is the action
 * code, obj the SmsMessage2 and arg1 the row position. There is no message when no handler is set.
 */
public class MessageListItem extends LinearLayout implements
        View.OnClickListener {
    /**
     * Static, so every row shares one drawable. Each constructor loads it only while it is still
     * null. loadAvatar overwrites it on every call with the contact's avatar or the default head.
     */
    private static Drawable defaultAvatar;

    private CustomImageView avatarView;
    private ImageView lockedIndicator;
    private ImageView deliveredIndicator;
    private ImageView detailsIndicator;
    private ImageView editIndicator;
    private ImageView selectIndicator;
    private SmsMessage2 messageItem;
    /**
     * Set from resources only by the one-argument constructor; a row inflated from XML keeps 10.
     */
    public int imageSize = 10;
    private boolean group;

    private UrlSpanTextView textView;
    private TextView dateView;
    private TextView freeTagView;

    public View messageBlock;
    private QuickContactDivot contactDivot;
    private int position; // for identifying which message in ListView
    private String label = "default";
    private boolean selected = false;
    private Handler handler;
    private ContactType contactType = ContactType.DefaultContact;
    private boolean pendingFlag = false;
    /**
     * Set through setStatus and read only in updateIndicators, so a new mode shows on the next
     * bind or updateIndicators call.
     */
    private ItemMode actionBarStatus = ItemMode.normal;
    /**
     * getContext() already works here because field initializers run after the superclass
     * constructor has stored the context.
     */
    TextAppearanceSpan smallTextSpan = new TextAppearanceSpan(getContext(), android.R.style.TextAppearance_Small);
    /**
     * Only the (Context, AttributeSet) constructor, which XML inflation uses, gives this a value;
     * otherwise it stays null.
     */
    ForegroundColorSpan timestampSpan = null;

    /**
     * Type of contact
     */
    private enum ContactType {
        DefaultContact,
        GroupContact,
        StrangerContact
    }

    public MessageListItem(Context context) {
        super(context);
        if (defaultAvatar == null) {
            defaultAvatar = context.getResources().getDrawable(R.mipmap.ic_default_head_big);
        }
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.msg_item_mms_image_size);
    }

    /**
     * Rebuilds the text as a copy that puts an ItemUrlSpan in place of each URL span; the copy
     * keeps the other original spans. Plain, non-spannable text falls back to the view's own touch
     * handling.
     */
    private void wrapUrlSpans() {
        // The builder copy holds the same characters as the original, so span offsets read from sp
        // are still valid positions in style.
        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            // With spannable text, link taps go through the shared movement method set below
            // instead of the view's local touch handling.
            textView.setUseLocalTouchEvent(false);
            Spannable sp = (Spannable) text;
            URLSpan[] urlSpans = textView.getUrls();
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan span : urlSpans) {
                style.removeSpan(span);
                style.setSpan(
                        new ItemUrlSpan(span.getURL()),
                        sp.getSpanStart(span),
                        sp.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(style);
            try {
                // If the shared movement method can't be set, the exception is printed and the
                // rebuilt text is kept.
                textView.setMovementMethod(UrlSpanTextView.LinkTouchMovement
                        .getSharedInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            textView.setUseLocalTouchEvent(true);
        }
    }

    /**
     * The date shows when the item asks for it (its enabled flag, set by the adapter from the time
     * gap to the previous message), and always for MMS.
     */
    private void updateDateVisibility() {
        if (!messageItem.enabled && messageItem.isSms()) {
            dateView.setVisibility(View.GONE);
        } else {
            dateView.setVisibility(View.VISIBLE);
        }
    }

    public void bind(SmsMessage2 msgItem, boolean group, int position) {
        // True when the view is rebound to the message id it already shows, for example a list
        // refresh that binds id 42 to the row already holding id 42.
        boolean same = messageItem != null && messageItem.messageId == msgItem.messageId;
        this.messageItem = msgItem;
        this.position = position;
        this.group = group;
        if (this.group) {
            contactType = ContactType.GroupContact;
        } else {
            if (this.messageItem.isStranger()) {
                contactType = ContactType.StrangerContact;
            } else {
                contactType = ContactType.DefaultContact;
            }
        }
        // Clicks are left to the list and the handler path rather than to the row view itself.
        setLongClickable(false);
        setClickable(false);

        // Content is filled before date visibility is set, because updateContent writes the date
        // text that updateDateVisibility then shows or hides.
        updateContent(same);
        updateDateVisibility();
    }

    /**
     * Undo the bindings of this view items
     */
    public void clearClickListener() {
        if (avatarView != null)
            avatarView.setOnClickListener(null);
    }

    /** Undoes the bindings and drops the bound message, as the list does for scrapped rows. */
    public void unbind() {
        clearClickListener();
        messageItem = null;
    }

    /**
     * Edit mode shows a selection circle, filled when the message is selected, and blocks touches
     * on the text so taps select the row instead of opening links. Outside edit mode, text touches
     * are allowed again.
     */
    public void updateIndicators() {
        if (actionBarStatus == ItemMode.edit) {
            editIndicator.setVisibility(View.VISIBLE);
            if (messageItem.isSelected()) {
                editIndicator.setImageDrawable(getResources().getDrawable(R.mipmap.ic_selected_circle_small));
            } else {
                editIndicator.setImageDrawable(getResources().getDrawable(R.mipmap.ic_selected_circle_white_small));
            }
            if (textView != null) {
                textView.setBlockTouch(true);
            }
        } else {
            editIndicator.setVisibility(View.GONE);
            if (textView != null) {
                textView.setBlockTouch(false);
            }
        }

        if (selectIndicator != null) {
            // The extra indicator is shown only for messages whose delivery status is INFO.
            if (messageItem.deliveryStatus == SmsMessage2.DeliveryStatus.INFO) {
                selectIndicator.setVisibility(View.VISIBLE);
            } else {
                selectIndicator.setVisibility(View.GONE);
            }
        }
    }

    public SmsMessage2 getMessageItem() {
        return messageItem;
    }

    public ItemMode getStatus() {
        return actionBarStatus;
    }

    @Override
    public void onClick(View v) {
        // Reports a tap with action code 2 and the bound message.
        sendMessage(messageItem, 2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        textView = (UrlSpanTextView) findViewById(R.id.text_view);
        SharedPreferences prefs = AppPrefs.getInstance().getPrefs();
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // The stored value is parsed as an int, so a non-numeric entry throws
        // NumberFormatException here; when the key is absent the default "0" is used.
        String emojiStyleSetting = prefs.getString("kbd_emoji_style", "0");
        int emojiStyle = Integer.parseInt(emojiStyleSetting);
        textView.setmEmojiStyle(emojiStyle);

        dateView = (TextView) findViewById(R.id.date_view);
        freeTagView = (TextView) findViewById(R.id.text_free_tag);

        lockedIndicator = (ImageView) findViewById(R.id.locked_indicator);
        deliveredIndicator = (ImageView) findViewById(R.id.delivered_indicator);
        detailsIndicator = (ImageView) findViewById(R.id.details_indicator);
        contactDivot = (QuickContactDivot) findViewById(R.id.avatar);
        messageBlock = findViewById(R.id.message_block);
        editIndicator = (ImageView) findViewById(R.id.compose_item_edit_indicator);
        selectIndicator = (ImageView) findViewById(R.id.compose_item_select_indicator);
    }

    public void setMsgListItemHandler(Handler handler) {
        this.handler = handler;
    }

    public void setStatus(ItemMode status) {
        this.actionBarStatus = status;
    }

    /**
     * In a group, for a known contact with a name, the date text is formatted with that name. For
     * example, name "Ann" and date "10:05" go into message_timestamp_format; otherwise the date
     * text is returned as is.
     */
    private String prefixSenderName(String fromString) {
        if (group && !messageItem.isStranger() && !TextUtils.isEmpty(messageItem.contact)) {
            return getContext().getString(R.string.message_timestamp_format,
                    messageItem.contact,
                    fromString);
        }
        return fromString;
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        int c = getContext().getResources().getColor(R.color.timestamp_color);
        timestampSpan = new ForegroundColorSpan(c);
        if (defaultAvatar == null) {
            defaultAvatar = context.getResources().getDrawable(R.mipmap.ic_default_head_big);
        }
    }

    /**
     * When rulerFlag is true, the default head is shown and the divot points at the device owner's
     * profile. Otherwise the contact is looked up by number, its avatar key gives the fallback
     * drawable, and the divot gets the lookup key or, failing that, the contact name.
     */
    private void loadAvatar(String number, boolean rulerFlag) {
        Contact contactInfo;
        if (rulerFlag) {
            // The profile branch below does not read it.
            contactInfo = null;
        } else {
            contactInfo = Contact.get(number, false);
        }
        if (rulerFlag) {
            defaultAvatar = getContext().getResources().getDrawable(R.mipmap.ic_default_head_big);
        } else {
            if(contactInfo != null){
                defaultAvatar = CommonTools.getAvatarDrawable(contactInfo.getAvatarKey(), getResources());
            }

            if (defaultAvatar == null){
                defaultAvatar = getContext().getResources().getDrawable(R.mipmap.ic_default_head_big);
            }
        }

        Drawable avatarDrawable;
        if (rulerFlag) {
            avatarDrawable = defaultAvatar;
        } else {
            // A contact with no avatar bytes gets the fallback drawable stored as PNG bytes, so
            // getAvatarDrawable has an image to return.
            if (contactInfo.getAvatarBytes() == null) {
                contactInfo.setAvatarBytes(BitmapUtils.toPngBytes(BitmapUtils.toBitmap(defaultAvatar)));
            }
            avatarDrawable = contactInfo.getAvatarDrawable(getContext(), defaultAvatar);
        }

        // An empty number on the contact path shows the fallback drawable and assigns no contact
        // URI to the divot.
        if (!rulerFlag && TextUtils.isEmpty(number)) {
            avatarDrawable = defaultAvatar;
        } else {
            if (rulerFlag) {
                contactDivot.assignContactUri(ContactsContract.Profile.CONTENT_URI);
            } else if (contactInfo.hasLookupKey()) {
                contactDivot.assignContactUri(contactInfo.getLookupKey());
            } else {
                contactDivot.assignContactFromPhone(contactInfo.getName(), true);
            }
        }
        contactDivot.setImageDrawable(avatarDrawable);
    }

    private void updateContent(boolean same) {
        textView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Sent messages are refreshed even on a rebind of the same id, so their avatar, text and
        // date are always redrawn.
        boolean sent = messageItem.getBoxType() == Telephony.Sms.MESSAGE_TYPE_SENT;
        if (!same || sent) {
            // Outgoing messages load the profile avatar and pass no number.
            boolean rulerFlag = OutboxManager.isOutboxType(messageItem.boxType);
            loadAvatar(rulerFlag ? null : messageItem.address, rulerFlag);
        }
        // Get and/or lazily set the formatted message from/on the SmsMessage2.
        CharSequence formattedMessage = messageItem.getSnippet();
        // The formatted body is built once and cached on the SmsMessage2, so later binds reuse it.
        if (formattedMessage == null) {
            formattedMessage = buildBody(messageItem, messageItem.body, messageItem.addressPattern, null);
            messageItem.setSnippet(formattedMessage);
        }

        if (!same || sent) {
            // Only set the text for messages that are new to the list or are sent.
            textView.setText(formattedMessage);
        }
        // Visibility is checked on every bind, even when the text isn't reset, so an empty body
        // keeps the text view hidden.
        if (TextUtils.isEmpty(formattedMessage)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        if (!same || sent) {
            dateView.setText(prefixSenderName(messageItem.dateText));
        }

        updateStatusIndicators(messageItem);

        updateIndicators();

        // This runs last because it reads whatever text the view now holds, including text left
        // from an earlier bind.
        wrapUrlSpans();
        requestLayout();
    }

    /**
     * Build span according to pattern
     *
     * @param msgItem     msgItem object
     * @param body        String of body
     * @param pattern     pattern whose matches are shown in bold
     * @param contentType content type of the body
     * @return CharSequence
     */
    private CharSequence buildBody(SmsMessage2 msgItem,
                                   String body, Pattern pattern, String contentType) {
        // Builds a fresh builder each call. The only caller passes a null contentType, so the body
        // is appended as plain text.
        SpannableStringBuilder buf = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(body)) {
            // For HTML, the parsed spans come after a leading newline, so offsets are one greater
            // than in the source body.
            if (contentType != null && "text/html".equals(contentType)) {
                // content type is html, use Html class to parse source string
                buf.append("\n");
                Spanned span = Html.fromHtml(body);
                buf.append(span);
            } else {
                buf.append(body);
            }
        }
        // A null pattern leaves the text unstyled. Matches are found on the plain string, whose
        // offsets are the same as in buf.
        if (pattern != null) {
            Matcher m = pattern.matcher(buf.toString());
            while (m.find()) {
                // Each match is bolded separately; for example, the pattern \d+ on "Call 555"
                // bolds characters 5 to 8.
                buf.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
            }
        }
        return buf;
    }

    private void sendMessage(SmsMessage2 msg, int action) {
        if (handler != null) {
            // Message.obtain takes a pooled Message already aimed at the handler; sendToTarget
            // queues it there.
            Message m = Message.obtain(handler, action);
            m.obj = msg;
            m.arg1 = this.position;
            m.sendToTarget();
        }
    }

    private class ItemUrlSpan extends URLSpan {
        public ItemUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }
    }

    public void handleBodyClick() {
        // With no bound message, or an outgoing message that failed, the tap is reported as action
        // code 1 instead of opening links.
        if (messageItem == null || (messageItem.isOutgoing() && messageItem.isFailed())) {
            sendMessage(messageItem, 1);
        } else {
            URLSpan[] urlSpans = textView.getUrls();
            // A link opens only when the body has exactly one URL; with none or several, the tap
            // does nothing here.
            if (urlSpans.length != 0) {
                if (urlSpans.length == 1) {
                    try {
                        urlSpans[0].onClick(textView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * The lock icon follows msg.secure. The delivery icon shows a red warning for a failed
     * outgoing message or FAILED delivery status, which takes precedence over the delivered icon.
     * The delivered icon shows only for sent-box messages from strangers.
     */
    private void updateStatusIndicators(SmsMessage2 msg) {
        if (msg.secure) {
            lockedIndicator.setImageResource(R.drawable.ic_sms_mms_lock);
            lockedIndicator.setVisibility(VISIBLE);
        } else {
            lockedIndicator.setVisibility(GONE);
        }

        if ((msg.isOutgoing() && msg.isFailed())
                || msg.deliveryStatus == SmsMessage2.DeliveryStatus.FAILED) {
            deliveredIndicator.setImageResource(R.drawable.ic_warning_red_small);
            deliveredIndicator.setVisibility(VISIBLE);
        } else if (msg.getBoxType() == Telephony.Sms.MESSAGE_TYPE_SENT && msg.isStranger()) {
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
