/*
 * A RecyclerView holder for one call-log row. The constructor styles the card and dial button.
 * setActionsVisible lazily inflates the action bar through inflateActions and bindActions, or
 * hides it, and then rebinds the dial button. Clicks go through onClick, which handles a few view
 * ids directly and otherwise builds an intent from the view's CallLogRowTag. Deleting collects the
 * row's ids and numbers, then offers a popup choosing between deleting those rows and deleting
 * every call with the number. Either path runs through CallLogActions, and deleteCallback
 * broadcasts when the delete finishes.
 */
package app.calls;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.contact.ContactEditActivity;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import androidx.cardview.widget.CardView;

import com.safedk.android.utils.Logger;

import app.calllog.CallLogDao;
import app.util.image.PhoneNumberHelper;
import utils.VoicemailChecker;
import calllog.CallUtils;
import analytics.Analytics;
import support.CallDetailsManager;
import util.DateFormatter;

import java.util.ArrayList;

public final class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * A null intent is silently ignored; any exception from startActivity reaches the caller.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Rebuilt on every delete-button click and read later by the popup's buttons, so a popup acts
     * on the values from the most recent click.
     */
    private StringBuilder deleteNumbers;
    private StringBuilder deleteIds;
    public final CardView callLogRow;
    private final Context context;
    public View deleteAction;
    public View detailsAction;
    public View sendMessageAction;
    public View createContactAction;
    public View addToContactAction;
    public View callActionButton;
    public final ImageView primaryActionButton;
    public final TextView dayGroupLabel;
    private TextView nameView;
    public View actionsView;
    /**
     * callLogId names a single row. When callLogIds is non-null, it replaces callLogId entirely
     * for building URIs.
     */
    public long callLogId;
    public long[] callLogIds;
    public ContactInfo contactInfo;
    /**
     * Set to 1 by bindPrimaryAction; no other value is assigned in this class.
     */
    public int rowMode;
    public int rowIndex;
    public PhoneAccountHandle phoneAccount;
    public final QuickContactBadge photoBadge;
    public CharSequence displayLabel;
    public String number;
    public final View primaryActionView;
    public final CallLogRowViews actionViews;
    private final PhoneAccountLabelCache accountLabeler;
    private final CallLogItemHelper itemHelper;
    private final int photoSize;
    private View.OnClickListener listener;
    public final View rootView;
    private TextView locationDateView;

    /**
     * The dial button is wired to this holder's own onClick, while taps on the row's primary view
     * go to the listener passed in.
     */
    private CallLogViewHolder(Context context, View.OnClickListener listener,
                              PhoneAccountLabelCache phoneAccountLabelCache, CallLogItemHelper callLogListItemHelper,
                              View rootView, QuickContactBadge quickContactBadge, View primaryActionView,
                              CallLogRowViews callLogRowViews, CardView callLogRow, TextView dayGroupLabel,
                              ImageView primaryActionButton) {
        super(rootView);
        this.context = context;
        this.listener = listener;
        this.accountLabeler = phoneAccountLabelCache;
        this.itemHelper = callLogListItemHelper;
        this.rootView = rootView;
        this.photoBadge = quickContactBadge;
        this.primaryActionView = primaryActionView;
        this.actionViews = callLogRowViews;
        this.callLogRow = callLogRow;
        this.dayGroupLabel = dayGroupLabel;
        this.primaryActionButton = primaryActionButton;
        ((CardView) rootView.findViewById(R.id.call_log_row)).setCardElevation(0f);
        ((CardView) rootView.findViewById(R.id.call_log_row))
                .setCardBackgroundColor(context.getResources().getColor(R.color.transparent));
        nameView = rootView.findViewById(R.id.name);
        locationDateView = rootView.findViewById(R.id.call_location_and_date);
        primaryActionButton.setImageResource(R.mipmap.ic_dial_gray);
        primaryActionButton.setColorFilter(context.getResources()
                .getColor(R.color.call_log_list_item_primary_action_icon_tint));
        context.getResources();
        photoSize = context.getResources().getDimensionPixelSize(R.dimen.contact_photo_size);
        callLogRowViews.nameView.setElegantTextHeight(false);
        callLogRowViews.callLocationAndDate.setElegantTextHeight(false);
        primaryActionButton.setOnClickListener(this);
        primaryActionView.setOnClickListener(listener);
    }

    /**
     * Every view is looked up by id in rootView, so the row layout must contain all of them.
     */
    public static CallLogViewHolder createViewHolder(View rootView, Context context,
                                                     View.OnClickListener onClickListener,
                                                     PhoneAccountLabelCache phoneAccountLabelCache, CallLogItemHelper callLogItemHelper) {
        return new CallLogViewHolder(context, onClickListener, phoneAccountLabelCache, callLogItemHelper,
                rootView, (QuickContactBadge) rootView.findViewById(R.id.quick_contact_photo),
                rootView.findViewById(R.id.primary_action_view),
                CallLogRowViews.fromView(rootView),
                (CardView) rootView.findViewById(R.id.call_log_row),
                (TextView) rootView.findViewById(R.id.call_log_day_group_label),
                (ImageView) rootView.findViewById(R.id.primary_action_button));
    }

    /**
     * Relies on inflateActions having set actionsView and the action fields, and is called at the
     * end of it. The delete listener is replaced on every bind, so it always reads this holder's
     * current ids.
     */
    private void bindActions() {
        this.callActionButton.setVisibility(View.GONE);
        this.detailsAction.setVisibility(View.VISIBLE);
        this.detailsAction.setTag(CallLogRowTag.forCallDetails(this.callLogId, this.callLogIds));
        deleteAction = actionsView.findViewById(R.id.delete_action);
        deleteAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteIds = new StringBuilder();
                deleteNumbers = new StringBuilder();
                // Each URI contributes its parsed row id to deleteIds and every number its query
                // returns to deleteNumbers, both comma-joined. For example, callLogIds {7, 9}
                // gives deleteIds "7,9".
                for (Uri buildCallUri : buildCallUris()) {
                    Cursor call = context.getContentResolver().query(buildCallUri, null,
                            "number", null, null);
                    while (call != null && call.moveToNext()) {
                        if (deleteNumbers.length() != 0) {
                            deleteNumbers.append(",");
                        }
                        String number = call.getString(call.getColumnIndexOrThrow("number"));
                        deleteNumbers.append(number);
                    }
                    if (call != null) {
                        call.close();
                    }
                    if (deleteIds.length() != 0) {
                        deleteIds.append(",");
                    }
                    deleteIds.append(ContentUris.parseId(buildCallUri));
                }
                PopupWindow popupWindow = buildDeletePopup(context);

                if (popupWindow != null) {
                    // Offsets are relative to the delete button's bottom-left corner. On a
                    // 1080-pixel-wide screen at density 3, xoff is 1080 - 510 = 570 and yoff is
                    // -366, placing the popup above and to the right.
                    popupWindow.showAsDropDown(deleteAction, screenWidth(context) - dpToPixels(context, 170f), dpToPixels(context, 122f) * -1);
                } else {
                    CallLogActions.deleteCalls(context, deleteIds.toString(), deleteCallback);
                }
            }
        });
        ContactInfo contactInfo = this.contactInfo;
        // The create-contact action appears only when VoicemailChecker accepts the contact URI.
        // Add-to-contact is hidden in both branches.
        if (contactInfo != null && VoicemailChecker.check(contactInfo.contactUri)) {
            this.createContactAction.setVisibility(View.VISIBLE);
            this.addToContactAction.setVisibility(View.GONE);
        } else {
            this.createContactAction.setVisibility(View.GONE);
            this.addToContactAction.setVisibility(View.GONE);
        }
        this.sendMessageAction.setTag(CallLogRowTag.forMessage(this.number));
        this.itemHelper.setActionDescriptions(this);
    }

    /**
     * Three buttons share deleteIds and deleteNumbers as filled by the last delete click: delete
     * these rows, delete every call with the number, or cancel. A focusable, outside-touchable
     * popup with a background drawable closes when the user taps outside it.
     */
    private PopupWindow buildDeletePopup(final Context context) {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View deleteView = inflate.inflate(R.layout.calllog_delete_popupwindow_menu, null);
        deleteView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final PopupWindow popup = new PopupWindow(deleteView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        ((TextView) deleteView.findViewById(R.id.delete_one_calllog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallLogActions.deleteCalls(context, deleteIds.toString(), deleteCallback);
                popup.dismiss();
            }
        });
        ((TextView) deleteView.findViewById(R.id.delete_all_same_calllog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallLogActions.deleteCallsByNumber(context, deleteNumbers.toString(), deleteCallback);
                popup.dismiss();
            }
        });
        ((TextView) deleteView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        return popup;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 170dp at density 2.75 gives
     * 467.5 + 0.5, which is 468.
     */
    private int dpToPixels(Context context, float dipValue) {
        return (int) ((dipValue * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Each Uri is callLogUri with a row id appended, so ContentUris.parseId recovers the id in
     * the delete click.
     */
    private Uri[] buildCallUris() {
        Uri uri = ContentUris.withAppendedId(CallLogDao.callLogUri, this.callLogId);
        // An empty callLogIds array yields no URIs, so a delete click then collects nothing.
        if (this.callLogIds == null) {
            return new Uri[]{uri};
        }
        long[] ids = this.callLogIds;
        int length = ids == null ? 0 : ids.length;
        Uri[] uris = new Uri[length];
        for (int i = 0; i < length; i++) {
            uris[i] = ContentUris.withAppendedId(CallLogDao.callLogUri, this.callLogIds[i]);
        }
        return uris;
    }

    /**
     * Each finished delete sends a broadcast with this action string. This holder never loads
     * details, so onCallDetailsLoaded does nothing.
     */
    private CallLogActions.CallLogCallback deleteCallback = new CallLogActions.CallLogCallback() {
        @Override
        public void onDeleteComplete() {
            Intent intent = new Intent("pref_key_delete_calllog_broadcast");
            context.sendBroadcast(intent);
        }

        @Override
        public void onCallDetailsLoaded(CallDetails[] callDetails) {

        }
    };

    private int screenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * The dial button is shown, tagged to call the number, only for numbers PhoneNumberHelper
     * accepts; otherwise its tag is cleared and it is hidden. Its description uses displayLabel,
     * so bindDescriptions should run before this.
     */
    private void bindPrimaryAction(boolean isActive) {
        rowMode = 1;
        if (PhoneNumberHelper.isCallNumber(number, 1)) {
            primaryActionButton.setTag(CallLogRowTag.forCall(number));
            primaryActionButton.setContentDescription(TextUtils.expandTemplate(context.getString(R.string.description_call_action),
                    displayLabel));
            primaryActionButton.setImageResource(R.mipmap.ic_dial_gray);
            primaryActionButton.setColorFilter(context.getResources().getColor(R.color.call_log_list_item_primary_action_icon_tint));
            primaryActionButton.setVisibility(View.VISIBLE);
        } else {
            primaryActionButton.setTag(null);
            primaryActionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: create-contact opens the contact editor with the number; the dial
     * button logs an analytics event and posts two messenger events; send-message starts a message
     * intent. Any other view falls through to its tag. A null tag does nothing, and any non-null
     * tag is cast to CallLogRowTag.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.create_new_contact_action) {
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(number);
            startActivitySafely(context, ContactEditActivity.createIntent(context, 0,
                    arrayList, "", 2));
            return;
        }
        if (v.getId() == R.id.primary_action_button) {
            Analytics.logEvent("click_call_record_dial");
            EventMessenger.post("messenger_jump", ValueBox.of(2, number));
            EventMessenger.post("pop_make_call");
        } else {
            if (v.getId() == R.id.send_message_action) {
                Intent intent = DateFormatter.createMessageIntent(this.context, this.number);
                if (intent != null) {
                    CallUtils.startActivity(this.context, intent);
                    return;
                }
                return;
            }
            Object tag = v.getTag();
            if (tag != null) {
                Intent tagIntent = ((CallLogRowTag) tag).buildIntent(this.context);
                if (tagIntent != null) {
                    CallUtils.startActivity(this.context, tagIntent);
                }
            }
        }
    }

    /**
     * A ViewStub leaves the hierarchy once inflated, so the stub is found, and the action fields
     * are set, only on the first call for this holder. bindActions still runs on every call.
     */
    public void inflateActions() {
        ViewStub callLogEntryActionsStub = rootView.findViewById(R.id.call_log_entry_actions_stub);
        if (callLogEntryActionsStub != null) {
            this.actionsView = callLogEntryActionsStub.inflate();
            ((ImageView) this.actionsView.findViewById(R.id.call_action_img))
                    .setImageResource(R.mipmap.ic_dial_gray);
            ((ImageView) this.actionsView.findViewById(R.id.create_new_contact_action_img))
                    .setImageResource(R.mipmap.ic_contact_gray_dial);
            ((ImageView) this.actionsView.findViewById(R.id.send_message_action_img))
                    .setImageResource(R.mipmap.ic_con_message);
            ((ImageView) this.actionsView.findViewById(R.id.details_action_img))
                    .setImageResource(R.mipmap.ic_con_detail);
            ((ImageView) this.actionsView.findViewById(R.id.delete_action_img))
                    .setImageResource(R.mipmap.ic_trash_gray);
            this.callActionButton = this.actionsView.findViewById(R.id.call_action);
            this.callActionButton.setOnClickListener(this);
            this.createContactAction = this.actionsView.findViewById(R.id.create_new_contact_action);
            this.createContactAction.setOnClickListener(this);
            this.addToContactAction = this.actionsView.findViewById(R.id.add_to_existing_contact_action);
            this.addToContactAction.setOnClickListener(this);
            this.sendMessageAction = this.actionsView.findViewById(R.id.send_message_action);
            this.sendMessageAction.setOnClickListener(this);
            this.detailsAction = this.actionsView.findViewById(R.id.details_action);
            this.detailsAction.setOnClickListener(this);
        }
        bindActions();
    }


    /**
     * VIP contacts use type 2 and others type 1; the lookup key stays null without a contact URI.
     * The photo is loaded from its URI only when photoId is 0 and a URI exists; every other case,
     * including id 0 with no URI, goes through loadThumbnail.
     */
    public void bindPhoto(long photoId, Uri photoUri, Uri contactUri, String displayName, boolean isVip) {
        int type = isVip ? 2 : 1;
        String lookupKey = null;
        if (contactUri != null) {
            lookupKey = CallHistoryHelper.getLookupKey(contactUri);
        }
        CallDetailsManager.CallDetailsParams callDetailsParams = new CallDetailsManager.CallDetailsParams(displayName, lookupKey, type, true);
        if (photoId == 0 && photoUri != null) {
            CallDetailsManager.getInstance(this.context).loadPhoto(this.photoBadge, photoUri, this.photoSize, false, true, callDetailsParams);
        } else {
            CallDetailsManager.getInstance(this.context).loadThumbnail(this.photoBadge, photoId, false, true, callDetailsParams);
        }
    }

    /**
     * Showing always goes through inflateActions, so the actions are rebound each time they become
     * visible. Hiding leaves a never-inflated bar untouched. The dial button is rebound either
     * way.
     */
    public void setActionsVisible(boolean visible) {
        if (visible) {
            inflateActions();
            this.actionsView.setVisibility(View.VISIBLE);
            this.actionsView.setAlpha(1.0f);
        } else {
            View view = this.actionsView;
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        bindPrimaryAction(visible);
    }

}
