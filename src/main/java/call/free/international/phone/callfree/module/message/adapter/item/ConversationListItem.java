/*
 * Renders one row of the conversation list: participant names, date, snippet with an optional
 * draft label, an error mark, an unread dot, and either an avatar or a selection icon.
 * onFinishInflate must run before bind, because it looks up every child view that bind writes to.
 * bind fills the row from a Conversation and registers the row as a Contact listener, and
 * releaseBadge removes that listener. onConversationChanged posts a header refresh through a
 * Handler. The checked state lives on the Conversation, not on the view. The default avatar
 * drawable is a static field that every row shares and overwrites when its avatar is updated.
 */
package call.free.international.phone.callfree.module.message.adapter.item;

import android.animation.ObjectAnimator;
import android.content.Context;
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

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconTextView;
import call.free.international.phone.callfree.module.widgets.LocalQuickContactBadge;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;

import app.messaging.Contact;
import messaging.Conversation;

import app.util.image.BitmapUtils;

import app.conversation.mode.ItemMode;

import util.DateFormatter;

public class ConversationListItem extends RelativeLayout implements Contact.ConversationListener, Checkable {

    /**
     * Shared by every instance. The constructor seeds it once and loadDefaultAvatar replaces it
     * for each row, so between updates it holds whatever the last updated row chose.
     */
    private static Drawable defaultHeadDrawable;
    private TextView fromView;
    private EmojiconTextView subjectView;
    private Conversation conversation;              // The conversation represented by this item.
    /**
     * Created with no Looper argument, so it posts to the thread that constructed the view;
     * onConversationChanged relies on this to run refreshes there.
     */
    private Handler handler = new Handler();
    private ImageView editIndicator;                 // editIndicator
    private Context context;
    private LocalQuickContactBadge avatarView;          // display person avatar
    private TextView dateView;
    private View errorView;
    private View newIndicator;
    /**
     * In edit mode buildParticipantsText hides the unread dot.
     */
    private ItemMode mode = ItemMode.normal;
    private String defaultName = "default";
    private boolean flagUnused = false;

    /**
     * @param context target
     * @param attrs   attribute set
     */
    public ConversationListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only the first instance pays for loading the drawable; later instances reuse the static
        // value.
        if (defaultHeadDrawable == null) {
            defaultHeadDrawable = context.getResources().getDrawable(R.mipmap.ic_default_head_big);
        }
    }

    /**
     * run refresh
     *
     * @param item target
     */
    static void runRefresh(final ConversationListItem item) {
        // Called from the runnable posted by onConversationChanged; it redraws the names and the
        // avatar.
        item.updateHeader();
    }

    /**
     * Prefixes the snippet with the styled "draft" label.
     */
    private CharSequence buildDraftText(final String context) {
        String draft = getResources().getString(R.string.has_draft);
        int prefixLength = draft.length();
        int prefixColor = getResources().getColor(R.color.text_color_red);

        // The label and the snippet share one buffer, but both spans cover only 0 to the label
        // length, so the snippet keeps its default style. For example, a 6-character label and the
        // snippet "hi" give spans over 0–6 of an 8-character text.
        SpannableStringBuilder builder = new SpannableStringBuilder(draft + context);
        builder.setSpan(new TextAppearanceSpan(getContext(),
                android.R.style.TextAppearance_Small, 0), 0, prefixLength,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        builder.setSpan(new ForegroundColorSpan(prefixColor), 0, prefixLength,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * @return CharSequence
     */
    private CharSequence buildParticipantsText() {
        // Besides building the name text, this also sets the unread dot, so every caller that sets
        // the names refreshes the dot as well.
        String participants = conversation.getRecipients().join(", ");
        SpannableStringBuilder builder = new SpannableStringBuilder(participants);

        if (mode != ItemMode.edit && conversation.hasNewMessages()) {
            newIndicator.setVisibility(VISIBLE);
        } else {
            newIndicator.setVisibility(GONE);
        }
        return builder;
    }

    /**
     * Kind of contact behind a conversation.
     */
    private enum ContactType {
        DefaultContact, GroupContact, StrangerContact
    }

    /**
     * Stores the fallback avatar in the shared static field. A single recipient whose name equals
     * conv_noti_name, ignoring case, gets the team head. Groups get the big default head.
     * Otherwise the contact's avatar comes from CommonTools, falling back to the big default when
     * that returns null.
     */
    private void loadDefaultAvatar() {
        //whether is teammessage
        if (conversation.getRecipients().size() == 1) {
            Contact contact = conversation.getRecipients().get(0);
            if (contact != null &&
                    getResources().getString(R.string.conv_noti_name)
                            .equalsIgnoreCase(contact.getName())) {
                defaultHeadDrawable = getResources().getDrawable(R.mipmap.ic_team_head);
                if (defaultHeadDrawable == null) {
                    defaultHeadDrawable = getResources().getDrawable(R.mipmap.ic_default_head_big);
                }
                return;
            }
        }

        // Only DefaultContact or GroupContact is ever chosen here, and StrangerContact shares the
        // default branch.
        ContactType type = ContactType.DefaultContact;

        if (conversation.getRecipients().size() > 1) {
            type = ContactType.GroupContact;
        }

        switch (type) {
            case GroupContact:
                defaultHeadDrawable
                        = getContext().getResources().getDrawable(R.mipmap.ic_default_head_big);
                break;

            case DefaultContact:
            case StrangerContact:
            default:
                // With zero recipients this check fails, so the field keeps the value another row
                // left, unless that value is null.
                if (conversation.getRecipients().size() == 1) {
                    Contact contact = conversation.getRecipients().get(0);
                    if (contact != null) {
                        defaultHeadDrawable = CommonTools
                                .getAvatarDrawable(contact.getAvatarKey(), getResources());
                    }
                }
                if (defaultHeadDrawable == null) {
                    defaultHeadDrawable
                            = getContext().getResources().getDrawable(R.mipmap.ic_default_head_big);
                }
                break;
        }
    }

    /**
     * show or hide check and flag.
     */
    private void updateEditIndicator() {
        if (mode == ItemMode.edit) {
            editIndicator.setVisibility(GONE);
        } else {
            editIndicator.setVisibility(GONE);
        }
    }

    /**
     * update item show head.
     */
    private void updateAvatarImage() {
        // This runs first because both branches below read defaultHeadDrawable.
        loadDefaultAvatar();

        // A selected row shows the ic_head_selected icon in place of any avatar.
        if (!isChecked()) { // not check status
            // conversation one to one -> normal avatar,not include one to few
            Drawable avatarDrawable;
            if (conversation.getRecipients().size() == 1) {
                Contact contact = conversation.getRecipients().get(0);
                // A contact without avatar bytes gets the fallback drawable encoded as PNG and
                // stored on it, so later calls skip this step. The temporary bitmap is recycled
                // once it has been encoded.
                if (contact.getAvatarBytes() == null) {// set defaultImage initial avatar
                    Bitmap bitmap = BitmapUtils.toBitmap(defaultHeadDrawable);
                    contact.setAvatarBytes(BitmapUtils.toPngBytes(bitmap));
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                avatarDrawable = contact.getAvatarDrawable(getContext(), defaultHeadDrawable);
                // With a lookup key the badge links to that contact; without one it is assigned
                // from the contact's name, passed as a phone value.
                if (contact.hasLookupKey()) { // find system lookup quick contact
                    avatarView.setLookupUri(contact.getLookupKey());
                } else { // not find system lookup quick contact
                    avatarView.assignContactFromPhone(contact.getName(), true);
                }
            } else { // conversation one to few group and team message
                avatarDrawable = defaultHeadDrawable;
                // Clearing the lookup uri stops a reused badge from keeping the link of the
                // previous single contact.
                avatarView.setLookupUri(null);
            }
            avatarView.setImageDrawable(avatarDrawable);
            avatarView.setVisibility(View.VISIBLE);

        } else { // select status
            avatarView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_head_selected));
            avatarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * when person information changed
     * update header
     */
    private void updateHeader() {
        fromView.setText(buildParticipantsText());
        updateAvatarImage();
    }

    /**
     * show or hide select status.
     */
    private void updateCheckIndicator() {
        if (isChecked()) {
            editIndicator.setImageResource(R.mipmap.ic_selected_circle_small);
        } else {
            editIndicator.setImageResource(R.mipmap.ic_selected_circle_white_small);
        }
    }

    /**
     * @param contact The contact that was modified.
     */
    @Override
    public void onConversationChanged(final Contact contact) {
        // The refresh is posted to the handler rather than run here, so the header update happens
        // on the handler's thread whichever thread reports the change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConversationListItem.runRefresh(ConversationListItem.this);
            }
        });
    }

    /**
     * @param context      target
     * @param conversation bean
     */
    public final void bind(final Context context, final Conversation conversation) {
        this.conversation = conversation;
        // The layout params are changed in place. addRule overwrites the LEFT_OF anchor, so the
        // name sits left of the error icon when the conversation has errors and left of the date
        // otherwise.
        RelativeLayout.LayoutParams rlp = (LayoutParams) fromView.getLayoutParams();

        if (conversation.hasErrors()) {
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.error);
        } else {
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.date);
        }
        dateView.setText(DateFormatter.format(context, conversation.getDate()));
        fromView.setText(buildParticipantsText());


        conversation.getRecipients();
        // Each bind adds the listener again; releaseBadge is the matching removal.
        Contact.addListener(this);

        if (conversation.hasDraft()) {
            subjectView.setText(buildDraftText(conversation.getSnippet()));
        } else {
            subjectView.setText(conversation.getSnippet());
        }
        rlp = (LayoutParams) subjectView.getLayoutParams();
        // The snippet uses the same anchor choice as the name, so both lines end before the same
        // view.
        final int rid = conversation.hasErrors() ? R.id.error : R.id.date;
        rlp.addRule(RelativeLayout.LEFT_OF, rid);

        errorView.setVisibility(conversation.hasErrors() ? VISIBLE : GONE);
        updateEditIndicator();
        updateCheckIndicator();
        updateAvatarImage();
    }

    /**
     * @param imageView anim
     */
    public void animateFlip(final ImageView imageView) {
        // Scaling X from -1 to 1 over 500 ms mirrors the image and then unfolds it, which looks
        // like a horizontal flip.
        ObjectAnimator animY = ObjectAnimator.ofFloat(imageView, "scaleX", -1f, 1f);
        animY.setDuration(500).start();
        animY.setInterpolator(new DecelerateInterpolator());
    }

    /**
     * @return Conversation
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Release the lookupUri.
     */
    public final void releaseBadge() {
        if (avatarView != null) {
            avatarView.setLookupUri(null);
            avatarView.clearContact();
        }
        Contact.removeListener(this);
    }

    /**
     * Selection is read from the bound conversation, so this needs bind to have run first; before
     * that, conversation is null.
     */
    @Override
    public boolean isChecked() {
        return conversation.isSelected();
    }

    /**
     * @param item edit item mode
     */
    public void setMode(final ItemMode item) {
        // Mode is only read by later bind or header refreshes; setting it does not redraw the row.
        this.mode = item;
    }

    /**
     * Update the avatar in this list item
     */
    public void refreshAvatarAndText() {
        // Flip and refresh the avatar
        animateFlip(avatarView);
        // The flip starts and the avatar content is swapped right away, so the new image is what
        // unfolds.
        updateAvatarImage();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        fromView = (TextView) findViewById(R.id.from);
        subjectView = (EmojiconTextView) findViewById(R.id.subject);
        // The emoji style is stored as a string and parsed with Integer.decode. That parser also
        // accepts "0x" hex or leading-zero octal, and throws NumberFormatException on non-numeric
        // text. The default is "0".
        String et = AppPrefs.getInstance().getString("kbd_emoji_style", "0");
        subjectView.setmEmojiStyle(Integer.decode(et));
        dateView = (TextView) findViewById(R.id.date);
        errorView = findViewById(R.id.error);
        newIndicator = findViewById(R.id.conversation_item_new_indicator);
        editIndicator = (ImageView) findViewById(R.id.conversation_item_edit_indicator);
        avatarView = (LocalQuickContactBadge) findViewById(R.id.avatar);
        fromView.setTextColor(context.getResources().getColor(R.color.one_level_textcolor));
        dateView.setTextColor(context.getResources().getColor(R.color.sub_title_color));
        subjectView.setTextColor(context.getResources().getColor(R.color.two_level_textcolor));
    }

    @Override
    public void setChecked(boolean checked) {
        // Only the conversation changes here; the selection icons change at the next bind or
        // avatar update.
        conversation.setSelected(checked);
    }

    /**
     * toggle state.
     */
    @Override
    public void toggle() {
        conversation.setSelected(!conversation.isSelected());
    }
}
