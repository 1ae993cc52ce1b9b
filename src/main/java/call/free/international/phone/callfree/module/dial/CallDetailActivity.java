/*
 * Shows one or more call log entries. It builds URIs from the intent data or an id array and
 * passes them to CallLogActions.fetchCallDetails with a shared callback. The callback fills the
 * header views, the history list and the contact photo, then reveals the call_detail container. It
 * also sets canReport and showCallBack, which reach the options menu through
 * invalidateOptionsMenu. Details reload on every onResume, and removing entries sends comma-joined
 * ids to CallLogActions.deleteCalls, whose completion closes the activity.
 */
package call.free.international.phone.callfree.module.dial;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.internal.PermissionActivity;

import app.calls.CallDetailHistoryAdapter;
import app.calls.CallDetails;
import app.calls.CallHistoryHelper;
import app.calls.CallLogActions;
import app.calls.CallTypeLabels;
import app.calls.PhoneAccountHelper;

import app.util.image.PhoneNumberHelper;

import support.CallDetailsManager;
import support.DeviceIdProvider;

import app.calllog.CallLogDao;

import toast.ToastUtils;

import analytics.Analytics;

/**
 * Displays the details of a specific call log entry.
 * <p>
 * This activity can be either started with the URI of a single call log entry, or with the
 * EXTRA_CALL_LOG_IDS extra to specify a group of call log entries.
 */
public class CallDetailActivity extends PermissionActivity implements
        MenuItem.OnMenuItemClickListener {

    /**
     * Whether the number can be called back and is not an emergency number.
     */
    private boolean showCallBack;
    /**
     * Whether the report menu item is shown.
     */
    private boolean canReport;
    /**
     * Built in onCreate and handed to each CallDetailHistoryAdapter the callback creates.
     */
    CallTypeLabels resourceHelper;
    LayoutInflater layoutInflater;
    Resources resources;
    /**
     * Remote number of the displayed call
     */
    protected String remoteNumber;
    private QuickContactBadge contactBadge;
    private TextView callerName;
    private TextView callerNumber;
    private TextView phoneAccountLabel;
    private ImageView callBackButton;
    /**
     * Set to this in onCreate; the callback uses it for toasts, the adapter and the account label.
     */
    private Context context;
    private CallDetailsManager callDetailsManager;
    private CallHistoryHelper callLogHelper;
    private String deviceId;
    /**
     * One callback serves both loading and deleting: details[0] drives the header, while the whole
     * array feeds the history list.
     */
    private CallLogActions.CallLogCallback callLogCallback = new CallLogActions.CallLogCallback() {
        @Override
        public void onCallDetailsLoaded(CallDetails[] details) {
            // No details could be loaded
            if (null == details || 0 == details.length || details[0] == null) {
                // A null array, an empty array or a null first element all end here with a toast
                // and finish, so the lines below can safely read details[0].
                ToastUtils.makeText(context, R.string.toast_call_detail_error,
                        Toast.LENGTH_SHORT).show();

                finish();
                return;
            }

            CallDetails firstDetails = details[0];

            // An empty number leaves remoteNumber null, and the null value then reaches the
            // callability and emergency checks and the call-back event.
            remoteNumber = TextUtils.isEmpty(firstDetails.number) ? null
                    : firstDetails.number.toString();
            int presentation = firstDetails.numberPresentation;
            Uri contactUri = firstDetails.contactUri;
            Uri photoUri = firstDetails.photoUri;
            PhoneAccountHandle accountHandle = firstDetails.phoneAccountHandle;
            boolean canCallBack = PhoneNumberHelper.isCallNumber(remoteNumber, presentation);
            boolean emergencyNumber = PhoneNumberHelper.isEmergencyNumber(remoteNumber);

            CharSequence accountLabel = typeLabel(firstDetails);
            final String formattedNumber = firstDetails.formattedNumber.toString();

            // With a name, the second line joins label and number with a space, so label Mobile
            // and number 123 give "Mobile 123". Without a name, the formatted number becomes the
            // title and the label line is hidden when typeLabel returns empty.
            if (!TextUtils.isEmpty(firstDetails.name)) {
                callerName.setText(firstDetails.name);
                callerNumber.setText(accountLabel + " " + formattedNumber);
            } else {
                callerName.setText(formattedNumber);
                if (!TextUtils.isEmpty(accountLabel)) {
                    callerNumber.setText(accountLabel);
                    callerNumber.setVisibility(View.VISIBLE);
                } else {
                    callerNumber.setVisibility(View.GONE);
                }
            }
            // The same callable-and-not-emergency test is stored in showCallBack below.
            callBackButton.setVisibility(canCallBack && !emergencyNumber ? View.VISIBLE : View.GONE);
            String label = PhoneAccountHelper.getLabel(context,
                    accountHandle);
            // The account row is hidden whenever PhoneAccountHelper returns an empty label for the
            // handle.
            if (!TextUtils.isEmpty(label)) {
                phoneAccountLabel.setText(label);
                phoneAccountLabel.setVisibility(View.VISIBLE);
            } else {
                phoneAccountLabel.setVisibility(View.GONE);
            }

            // canReport 决定 report incorrect的显示
            showCallBack = canCallBack && !emergencyNumber;
            canReport = callLogHelper.canReportNumber(
                    firstDetails.sourceType, firstDetails.objectId);
            // This must follow the canReport assignment, because the rebuilt menu reads canReport
            // in onPrepareOptionsMenu.
            invalidateOptionsMenu();

            ListView historyList = ((ListView) findViewById(R.id.history));
            CallDetailHistoryAdapter adapter = new CallDetailHistoryAdapter(context,
                    layoutInflater, resourceHelper, details);

            String lookupUriStr = null;
            // The lookup key is only derived when a contact URI exists; otherwise null goes to
            // showCallDetails.
            if (null != contactUri) {
                lookupUriStr = CallHistoryHelper.getLookupKey(contactUri);
            }

            historyList.setAdapter(adapter);

            // Mode 2 when isContactSource accepts the source type, else 1; it is only forwarded
            // inside CallDetailsParams.
            int presentationMode = callLogHelper.isContactSource(firstDetails.sourceType)
                    ? 2 : 1;

            String caller = TextUtils.isEmpty(firstDetails.name)
                    ? firstDetails.formattedNumber.toString() : firstDetails.name.toString();

            showCallDetails(contactUri, photoUri, caller,
                    lookupUriStr, presentationMode);

            // The container is revealed only after every view is bound, so a failed load, which
            // finishes earlier, never shows it.
            findViewById(R.id.call_detail).setVisibility(View.VISIBLE);
        }

        // With no contact name the geocode is returned; otherwise ContactsContract turns
        // numberType and numberLabel into a localized type label.
        private CharSequence typeLabel(CallDetails details) {
            // Without a contact name, the number's description is shown instead
            if (TextUtils.isEmpty(details.name)) {
                return details.geocode;
            } else {
                return ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, details.numberType,
                        details.numberLabel);
            }
        }

        @Override
        public void onDeleteComplete() {
            // Closing after deletion stops the screen from showing entries that no longer exist.
            finish();
        }
    };

    /**
     * Close the system dialogs
     */
    private void closeSystemDialogWindows() {
        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close open system dialogs such as the
        // notification shade.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Returns the URIs of the call log entries which this activity displays.
     */
    private Uri[] getCallLogUris() {
        // Intent data takes priority over the id extra. When neither is present, the extra gives a
        // null array, numIds becomes 0, and an empty array is returned.
        final Uri uri = getIntent().getData();
        if (uri != null) {
            return new Uri[]{uri};
        } else {
            final long[] ids = getIntent().getLongArrayExtra("EXTRA_CALL_LOG_IDS");
            final int numIds = ids == null ? 0 : ids.length;
            final Uri[] uris = new Uri[numIds];
            for (int index = 0; index < numIds; ++index) {
                // Each id is appended to CallLogDao.callLogUri as a path segment, so id 42 gives
                // callLogUri/42.
                uris[index] = ContentUris.withAppendedId(CallLogDao.callLogUri, ids[index]);
            }
            return uris;
        }
    }

    /**
     * Load the caller's photo into the contact badge
     */
    private void showCallDetails(Uri contactUri, Uri photoUri, String name, String lookupUri,
                                 int presentation) {
        // Caller name, lookup key and presentation mode are packed with a true flag and passed
        // with the photo URI to CallDetailsManager.loadPhoto.
        CallDetailsManager.CallDetailsParams params = new CallDetailsManager.CallDetailsParams(
                name, lookupUri, presentation, true);

        callDetailsManager.loadPhoto(contactBadge, photoUri, false,
                true, params);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first so the callback, which is created at construction, has a context once
        // results arrive.
        context = this;
        setContentView(R.layout.call_detail);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.primary_name));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_nav_back));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layoutInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        resources = getResources();
        resourceHelper = new CallTypeLabels(getResources());
        contactBadge = findViewById(R.id.quick_contact_photo);
        callerName = findViewById(R.id.caller_name);
        callerNumber = findViewById(R.id.caller_number);

        phoneAccountLabel = findViewById(R.id.phone_account_label);
        deviceId = DeviceIdProvider.getDeviceId(this);
        callDetailsManager = CallDetailsManager.getInstance(this);

        callBackButton = (ImageView) findViewById(R.id.call_back_button);
        callBackButton.setImageResource(R.mipmap.ic_dial_gray);
        callBackButton.setColorFilter(context.getResources().getColor(R.color.call_log_list_item_primary_action_icon_tint));
        // Clears any tint on the navigation icon set on the toolbar earlier.
        toolbar.getNavigationIcon().clearColorFilter();
        callBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("tf_make_call_from_log_detail");

                // Posts the "messenger_jump" event with 5 and the current remoteNumber, then
                // closes this screen.
                EventMessenger.post("messenger_jump", ValueBox.of(5, remoteNumber));
                finish();
            }
        });

        // Created at the end of onCreate; the callback depends on it, and loading only starts in
        // onResume, after onCreate.
        callLogHelper = new CallHistoryHelper(this, DeviceIdProvider.getDeviceId(this));

        // Only a launch with EXTRA_FROM_NOTIFICATION set to true closes system dialogs.
        if (getIntent().getBooleanExtra("EXTRA_FROM_NOTIFICATION", false)) {
            closeSystemDialogWindows();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.call_details_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int menuItemId = item.getItemId();
        // Ids come from the last path segment of each URI and are joined with commas, so URIs
        // ending /42 and /43 give "42,43".
        if (menuItemId == R.id.menu_remove_from_call_log) {
            final StringBuilder callIds = new StringBuilder();
            for (Uri callUri : getCallLogUris()) {
                if (callIds.length() != 0) {
                    callIds.append(",");
                }
                callIds.append(ContentUris.parseId(callUri));
            }
            CallLogActions.deleteCalls(this, callIds.toString(), callLogCallback);
        }
        // Returns true for any item, marking every click handled whether or not a branch ran.
        return true;
    }

    /**
     * 动态设置menu option的显示与隐藏
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_remove_from_call_log).getIcon().clearColorFilter();
        menu.findItem(R.id.menu_remove_from_call_log).getIcon().clearColorFilter();
        // Listeners are attached here, so each menu rebuild reattaches them to the freshly
        // prepared items.
        menu.findItem(R.id.menu_remove_from_call_log).setOnMenuItemClickListener(this);

        // The edit-before-call item is always hidden.
        menu.findItem(R.id.menu_edit_number_before_call).setVisible(false).setOnMenuItemClickListener(this);

        // canReport is false until the callback sets it, so the report item stays hidden before
        // details load.
        menu.findItem(R.id.menu_report).setVisible(canReport).setOnMenuItemClickListener(this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume keeps the header and history current after the user returns
        // from elsewhere.
        loadCallDetails();
    }

    /**
     * Load the call details of the displayed call log entries
     */
    public void loadCallDetails() {
        CallLogActions.fetchCallDetails(this, getCallLogUris(), callLogCallback);
    }

}
