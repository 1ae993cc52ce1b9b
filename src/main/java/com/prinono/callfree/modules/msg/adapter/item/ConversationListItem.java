package com.prinono.callfree.modules.msg.adapter.item;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.debug.log.Logger;

import call.free.international.phone.call.R;

import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.BitmapUtil;
import com.prinono.callfree.modules.automode.controller.AutoModeController;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.msg.data.ContactInfo;
import com.prinono.callfree.modules.msg.data.Conversation;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconTextView;
import com.prinono.callfree.modules.views.LocalQuickContactBadge;

/**
 * List row for one conversation. The checked state lives on the bound Conversation, so bind must
 * run before isChecked, setChecked or toggle. It registers as a ContactInfo listener in bind and
 * must be removed in unbind.
 */
public class ConversationListItem extends RelativeLayout implements ContactInfo.UpdateListener, Checkable {
    /**
     * Shared by every row. loadAvatar overwrites it for each row, so it holds whichever avatar was
     * loaded last and is only read right after loadAvatar.
     */
    private static Drawable defaultAvatar;

    private LocalQuickContactBadge avatarBadge;
    private TextView fromView;
    private EmojiconTextView subjectView;
    private TextView dateView;
    private View errorView;
    private Conversation conversation;
    private View newIndicator;
    private ImageView editIndicator;
    private UIConstant.ActionBarStatus actionBarStatus = UIConstant.ActionBarStatus.normal;
    private Handler handler = new Handler();
    private String statusLabel = "default";
    private boolean pending = false;
    private Context context;
    /**
     * Type of contact
     */
    enum ContactType {
        DefaultContact,
        GroupContact,
        StrangerContact
    }

    public ConversationListItem(Context context) {
        super(context);
        this.context = context;
    }

    public ConversationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Only this constructor seeds the shared avatar; the one-argument constructor leaves it
        // unchanged.
        if (defaultAvatar == null) {
            defaultAvatar = context.getResources().getDrawable(R.drawable.ic_default_head_big);
        }
    }

    /**
     * Besides building the names, this toggles the unread indicator. It stays hidden in edit mode
     * or when there are no new messages.
     */
    private CharSequence getRecipientNames() {
        // Names are joined in contact order, e.g. "Ann, Bob".
        SpannableStringBuilder recipientString = new SpannableStringBuilder(conversation.getContacts().join(", "));
        if (actionBarStatus == UIConstant.ActionBarStatus.edit || !conversation.hasNewMessages()) {
            newIndicator.setVisibility(View.GONE);
        } else {
            newIndicator.setVisibility(View.VISIBLE);
        }

        return recipientString;
    }

    /**
     * Picks the avatar for this row into the shared static field. A single contact whose name
     * matches the notification label (ignoring case) gets the team head and skips the per-number
     * lookup.
     */
    private void loadAvatar() {
        if (conversation.getContacts().size() == 1) {
            ContactInfo contactInfo = conversation.getContacts().get(0);
            if (contactInfo != null && getResources().getString(R.string.conv_noti_name).equalsIgnoreCase(contactInfo.getName())) {
                defaultAvatar =  getResources().getDrawable(R.drawable.ic_team_head);
                if (defaultAvatar == null) {
                    defaultAvatar = getResources().getDrawable(R.drawable.ic_default_head_big);
                }
                return;
            }
        }

        // StrangerContact is never chosen here, so strangers take the default branch.
        ContactType contactType = ContactType.DefaultContact;
        if (conversation.getContacts().size() > 1) {
            contactType = ContactType.GroupContact;
        }
        switch (contactType) {
            case GroupContact:
                defaultAvatar= getContext().getResources().getDrawable(R.drawable.ic_default_head_big);
                break;
            case StrangerContact:
            case DefaultContact:
            default:
                if (conversation.getContacts().size() == 1){
                    ContactInfo contactInfo = conversation.getContacts().get(0);
                    if(contactInfo != null){
                        defaultAvatar = AppUtils.loadContactAvatar(contactInfo.getNumber(), getResources());
                    }
                }

                if (defaultAvatar == null){
                    defaultAvatar= getContext().getResources().getDrawable(R.drawable.ic_default_head_big);
                }
                break;
        }
    }

    private void updateEditIndicator() {
        if (actionBarStatus == UIConstant.ActionBarStatus.edit) {
            editIndicator.setVisibility(View.GONE);
        } else {
            editIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * loadAvatar must run first because the code below reads the avatar it sets. Checked rows show
     * the selected head instead of any contact image.
     */
    private void updateAvatar() {
        Drawable avatarDrawable;

        loadAvatar();

        if (!isChecked()) {
            if (conversation.getContacts().size() == 1) {
                ContactInfo contactInfo = conversation.getContacts().get(0);

                // Caches the fallback image as bytes on the contact when it has none. The
                // temporary bitmap is recycled because only the bytes are kept.
                if (contactInfo.getAvatarBytes() == null) {
                    Bitmap bitmap = BitmapUtil.toBitmap(defaultAvatar);
                    contactInfo.setAvatarBytes(BitmapUtil.toByteArray(bitmap));
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                avatarDrawable = contactInfo.getAvatarDrawable(getContext(), defaultAvatar);

                // Tapping the badge opens the contact by lookup URI when one is known, otherwise
                // by name.
                if (contactInfo.hasLookupUri()) {
                    avatarBadge.assignContactUri(contactInfo.getLookupUri());
                } else {
                    avatarBadge.assignContactFromPhone(contactInfo.getName(), true);
                }
            } else {
                avatarDrawable = defaultAvatar;
                // Group rows clear the badge target, so a tap opens no single contact.
                avatarBadge.assignContactUri(null);
            }
            avatarBadge.setImageDrawable(avatarDrawable);
            avatarBadge.setVisibility(View.VISIBLE);
        } else {
            avatarBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_head_selected));
            avatarBadge.setVisibility(View.VISIBLE);
        }
    }

    final void refresh() {
        fromView.setText(getRecipientNames());
        updateAvatar();
    }

    private void updateSelectionCircle() {
        if (isChecked()) {
            editIndicator.setImageResource(R.drawable.ic_selected_circle_small);
        } else {
            editIndicator.setImageResource(R.drawable.ic_selected_circle_white_small);
        }
    }

    public void refreshAndAnimate() {
        animateFlip(avatarBadge);
        updateAvatar();
    }

    public Conversation getConversation() {
        return conversation;
    }

    @Override
    public boolean isChecked() {
        return conversation.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        fromView = (TextView) findViewById(R.id.from);
        subjectView = (EmojiconTextView) findViewById(R.id.subject);
        SharedPreferences prefs = AppPreferences.getInstance().getPreferences();
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        String emojiStyleSetting = prefs.getString("kbd_emoji_style", "0");
        // Integer.decode also accepts hex and octal prefixes and throws NumberFormatException on a
        // non-numeric setting. A missing setting reads as "0".
        int emojiStyle = Integer.decode(emojiStyleSetting);
        subjectView.setmEmojiStyle(emojiStyle);

        dateView = (TextView) findViewById(R.id.date);
        errorView = findViewById(R.id.error);
        newIndicator = findViewById(R.id.conversation_item_new_indicator);
        editIndicator = (ImageView) findViewById(R.id.conversation_item_edit_indicator);
        avatarBadge = (LocalQuickContactBadge) findViewById(R.id.avatar);
        fromView.setTextColor(context.getResources().getColor(R.color.one_level_textcolor));
        dateView.setTextColor(context.getResources().getColor(R.color.sub_title_color));
        subjectView.setTextColor(context.getResources().getColor(R.color.two_level_textcolor));
    }

    @Override
    public void setChecked(boolean checked) {
        conversation.setChecked(checked);
    }

    @Override
    public void toggle() {
        conversation.setChecked(!conversation.isChecked());
    }

    /**
     * Prefixes the draft label and styles only that prefix. For a 6-character label, both spans
     * cover 0–6 and the body starts at index 6.
     */
    private CharSequence buildDraftText(String body) {
        String ruler = getResources().getString(R.string.has_draft);
        int start = ruler.length();

        SpannableStringBuilder buf = new SpannableStringBuilder(ruler + body);


        // INCLUSIVE_EXCLUSIVE lets text inserted before the label take its style, while the
        // appended body stays unstyled.
        buf.setSpan(new TextAppearanceSpan(getContext(), android.R.style.TextAppearance_Small, 0),
                0, start,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int color = getResources().getColor(R.color.text_color_red);

        buf.setSpan(new ForegroundColorSpan(color),
                0, start,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return buf;
    }

    /**
     * Flips the given view horizontally with a scale animation.
     *
     * @param target which ImageView used
     */
    public void animateFlip(ImageView target) {
        ObjectAnimator anim;
        anim = ObjectAnimator.ofFloat(target, "scaleX", -1f,
                1f);
        anim.setDuration(500).start();
        anim.setInterpolator(new DecelerateInterpolator());
    }

    @Override
    public void onUpdate(ContactInfo updated) {
        if (Logger.isLoggable("Mms", 3)) {
            Logger.d("Mms", "onUpdate: " + this + " contact: " + updated);
        }
        // Handler() is bound to the looper of the thread that built the view, so the refresh runs
        // there whatever thread reports the update.
        handler.post(new ConversationUpdater(ConversationListItem.this));
    }

    /**
     * Sets the conversation first because every helper below reads it. addRule replaces the
     * earlier LEFT_OF rule on the reused params, so a recycled row drops its previous anchor. The
     * listener added here must be removed in unbind.
     */
    public final void bind(Context context, Conversation conversation) {
        this.conversation = conversation;
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) fromView.getLayoutParams();
        boolean hasError = conversation.isFailed();
        if (hasError) {
            layout.addRule(RelativeLayout.LEFT_OF, R.id.error);
        } else {
            layout.addRule(RelativeLayout.LEFT_OF, R.id.date);
        }
        dateView.setText(AutoModeController.formatDate(context, conversation.getDate()));
        fromView.setText(getRecipientNames());
        conversation.getContacts();
        if (Logger.isLoggable("Mms", 3)) {
            Logger.d("Mms", "bind: contacts.addListeners " + this);
        }
        ContactInfo.addListener(this);
        // Only drafts get the styled label; otherwise getDraft is shown as plain text.
        if (conversation.hasDraft()) {
            subjectView.setText(buildDraftText(conversation.getDraft()));
        } else {
            subjectView.setText(conversation.getDraft());
        }

        RelativeLayout.LayoutParams subjectViewLp = (RelativeLayout.LayoutParams) subjectView.getLayoutParams();
        subjectViewLp.addRule(RelativeLayout.LEFT_OF, hasError ? R.id.error : R.id.date);
        errorView.setVisibility(hasError ? View.VISIBLE : View.GONE);

        updateEditIndicator();
        updateSelectionCircle();
        updateAvatar();
    }

    public final void unbind() {
        if (Logger.isLoggable("Mms", 3)) {
            Logger.d("Mms", "unbind: contacts.removeListeners " + this);
        }
        // The null check allows unbind on a row whose views were never inflated.
        if (null != avatarBadge) {
            avatarBadge.assignContactUri(null);
            avatarBadge.clearAssignment();
        }
        ContactInfo.removeListener(this);
    }

    public void setActionBarStatus(UIConstant.ActionBarStatus status) {
        this.actionBarStatus = status;
    }
}
