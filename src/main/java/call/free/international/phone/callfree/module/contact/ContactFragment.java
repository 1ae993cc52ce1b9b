/*
 * Shows the device contacts as a list, with a native ad header, a floating add-contact button, an
 * empty-state view and a toolbar whose subscription item reacts to app events. A tap on a row has
 * two paths. ContactAdapter's row listener opens the editor for a result. onItemClick resolves the
 * contact's first number on a worker thread and posts a jump event. Scroll state moves between
 * lifecycle calls: onPause saves the first visible position and its offset, and onResume restores
 * them. checkEmptyOnLoad is set before a reload and cleared by the next onLoadFinished. The
 * fragment expects a MainActivity host that is an AppCompatActivity.
 */
package call.free.international.phone.callfree.module.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.realization.billing.SubscriptionActivity;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.module.widgets.EmptyContentView;
import call.free.international.phone.callfree.module.widgets.fab.FloatingActionButton;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LocaleUtils;
import call.free.international.phone.callfree.tools.Logger2;

import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.android.contacts.common.list.ContactListFilter;
import com.android.contacts.common.list.ContactEntryListAdapter;
import com.android.contacts.common.list.DefaultContactListAdapter;
import com.safedk.android.utils.Logger;

import constants.PermissionConstants;

import permission.PermissionUtils;

import java.util.ArrayList;

import toast.ToastUtils;

import app.calllog.ContactHelper;
import config.AppPrefsProvider;
import analytics.Analytics;

/**
 * Acts as its own empty-view action listener and as the add button's click listener.
 */
public class ContactFragment extends ContactListFragment<ContactEntryListAdapter> implements EmptyContentView.EmptyContentActionListener, View.OnClickListener {
    private EmptyContentView emptyView;

    private OxNativeAdHelper adHelper;
    private static final int AD_OFF_STATE = 0;
    private static final int AD_LOADING_STATE = 1;
    private static final int AD_LOADED_STATE = 2;
    private static final int AD_FAIL_STATE = 3;
    /**
     * adState goes to LOADING in loadNativeAd, to LOADED or FAIL from the ad listener, and back to
     * OFF in resetAd.
     */
    private int adState = AD_OFF_STATE;
    private ViewGroup adContainer;
    private View adView;

    private MenuItem proMenuItem;
    private Menu optionsMenu;
    private boolean subscribeClosed = false;
    private Toolbar toolbar;
    private FloatingActionButton addButton;
    /**
     * First visible list position and that child's top edge in pixels. Both are set in onPause and
     * used by onResume.
     */
    private int savedPosition;
    private int savedOffset;

    private DefaultContactListAdapter adapter;
    private boolean firstResume = true;
    /**
     * Set only by the empty-view permission flow, so the "no contacts" toast appears after that
     * reload and not after ordinary loads.
     */
    private boolean checkEmptyOnLoad = false;
    private String inviteBonusText;

    public ContactFragment() {
        // These list options are set in the constructor so the base list fragment has them before
        // it builds its views and adapter.
        setVisibleScrollbarEnabled(false);
        setSectionHeaderDisplayEnabled(true);
        setPhotoLoaderEnabled(true);
        setQuickContactEnabled(true);
        setIncludeProfile(false);
        setAdjustSelectionBoundsEnabled(true);
    }

    private void addMessengers() {
        // After a number purchase, the pro menu item's visibility is recomputed against the user's
        // number.
        EventMessenger.observe(new GeneralLetter("messenger_buy_number_success", this) {
            @Override
            public void onReceived(ValueBox valueBox) {
                updateContactMenuItem();
            }
        });
        // A close event hides the subscription entry through subscribeClosed, which
        // updateContactMenuItem reads the next time it runs.
        EventMessenger.observe(new RegisteredLetter("close_subscribe_entry_event", this) {
            @Override
            public void onReceived(ValueBox valueBox) {
                closeSubscribeEntry();
            }
        });
        // A reset event clears subscribeClosed, so the subscription entry can show again.
        EventMessenger.observe(new GeneralLetter("reset_subscribe_entry_event", this) {
            @Override
            public void onReceived(ValueBox valueBox) {
                setHasOptionsMenu(true);
                subscribeClosed = false;
            }
        });
    }

    private void closeSubscribeEntry() {
        setHasOptionsMenu(true);
        subscribeClosed = true;
    }

    private boolean isContactAdEnabled() {
        // Only a config value of exactly 1 turns the list ad on; any other value, including 0,
        // keeps it off.
        return AppPrefsProvider.getInstance().getConfig().getLong("long_contact_list_ad_enable") == 1L;
    }

    private void resetAd() {
        // Puts the state back to OFF and destroys the helper's ad. The helper field itself stays
        // set.
        adState = AD_OFF_STATE;
        if (adHelper != null) {
            adHelper.destroyAd();
        }
    }

    // Logs the call and skips a null intent.
    private static void startActivitySafely(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreateListHeader(LayoutInflater inflater, ViewGroup container) {
        // The header is built only once the base class has a list view. inflateAdView must run
        // first because addHeaderView uses the container it creates.
        super.onCreateListHeader(inflater, container);
        if (listView != null) {
            inflateAdView(container);
            listView.addHeaderView(adContainer);
            // The ad content stays hidden until an ad is shown into the container.
            adView.setVisibility(View.GONE);
            // addButton comes from createContentView, so the content view must be built before the
            // header.
            addButton.attachToListView(listView);
            if (!LocaleUtils.isChineseUser(getContext())) {
                loadNativeAd();
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent. The toolbar becomes the host's support action bar, so the host
        // must be an AppCompatActivity.
        View view = inflater.inflate(R.layout.fragment_contact, null);
        toolbar = view.findViewById(R.id.toolbar);
        addButton = view.findViewById(R.id.add_contact_floating_button);
        addButton.setOnClickListener(this);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        }
        // No item is handled here; returning false lets other handlers take the selection.
        return false;
    }

    @Override
    protected void onListItemClick(int position, long id) {
    }

    @Override
    public void onClick(View view) {
        // Only the floating add button is handled. Its flow runs through MainActivity's permission
        // helper, with analytics event names for request, denial and grant.
        switch (view.getId()) {
            case R.id.add_contact_floating_button:
                Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/6/13 2:27 PM");
                Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## ContactFragment --> 515");
                Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
                ((MainActivity) getActivity()).performCodeWithPermission(new PermissionActivity.PermissionCallback() {
                    @Override
                    public void hasPermission() {
                        // A new contact is opened with id 0, an empty name, mode 2 and a number
                        // list holding one empty entry rather than none.
                        ArrayList<String> phoneNumbers = new ArrayList<>();
                        phoneNumbers.add("");
                        startActivitySafely(ContactFragment.this, ContactEditActivity.createIntent(getContext(), 0, phoneNumbers, "", 2));
                    }

                    @Override
                    public void noPermission() {
                        Analytics.logEvent("frag_add_contact_btn_no");
                    }

                    @Override
                    public void allowPermission() {
                        Analytics.logEvent("frag_add_contact_btn_allow");
                    }
                }, getResources().getString(R.string.dialog_contact_perm_title), getResources().getString(R.string.dialog_contact_perm_des), getResources().getString(R.string.dialog_contact_perm_grant), true, "frag_add_contact_btn_req", PermissionConstants.CONTACT);
                break;
        }
    }

    /**
     * Asks for contacts permission and then reloads the list. If the reloaded list has zero
     * rows, a message says the address book is empty.
     */
    @Override
    public void onEmptyActionClick() {
        ((MainActivity) getActivity()).performCodeWithPermission(new PermissionActivity.PermissionCallback() {
            @Override
            public void hasPermission() {
                // The permission result can arrive after the fragment has left its activity, and
                // then nothing is reloaded.
                if (getActivity() == null) {
                    return;
                }
                // Set before reloadContacts so that the onLoadFinished for this reload can show
                // the empty-address-book toast.
                checkEmptyOnLoad = true;
                reloadContacts();
            }

            @Override
            public void noPermission() {
                Analytics.logEvent("frag_empty_contact_no");
            }

            @Override
            public void allowPermission() {
                Analytics.logEvent("frag_empty_contact_allow");
            }
        }, getResources().getString(R.string.dialog_contact_perm_title), getResources().getString(R.string.dialog_contact_perm_des), getResources().getString(R.string.dialog_contact_perm_grant), true, "frag_empty_contact_req", PermissionConstants.CONTACT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The invite bonus is read as a cents value and formatted once per creation.
        double centsValue = AppPrefsProvider.getInstance().getDouble("double_invite_friends_bonus");
        inviteBonusText = CommonTools.formatCentsValue(getContext(), centsValue, false);
        // On a first creation the menu item is still null, so this returns early.
        // onCreateOptionsMenu applies visibility later.
        updateContactMenuItem();
        addMessengers();
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before the base teardown.
        resetAd();
        super.onDestroy();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the fragment is shown again, its toolbar is put back as the activity's support
        // action bar.
        if (getActivity() != null && !hidden) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores only when the list has rows. For example, position 12 with offset -40 puts row
        // 12 forty pixels above the list's top edge.
        if (listView != null && listView.getCount() > 0) {
            listView.setSelectionFromTop(savedPosition, savedOffset);
        }
        if (firstResume) {
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## 2020/6/13 11:23 AM");
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "## ContactFragment --> 294");
            Logger2.log(">>>\u26a0\ufe0f\u6ce8\u610f\u26a0\ufe0f<<<", "##########################################################");
        }
    }

    private void updateContactMenuItem() {
        // The item is null until onCreateOptionsMenu has run.
        if (proMenuItem == null) {
            return;
        }

        // With no user number, the item shows unless the entry was closed. With a number, it is
        // always hidden.
        if (TextUtils.isEmpty(User.getInstance().getNumber())) {
            proMenuItem.setVisible(!subscribeClosed);
        } else {
            proMenuItem.setVisible(false);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view starts hidden, and onLoadFinished decides whether to show it.
        emptyView = view.findViewById(R.id.empty_list_view);
        emptyView.setImage(R.mipmap.empty_contacts);
        emptyView.setDescription(R.string.all_contacts_empty);
        emptyView.setActionClickedListener(this);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // A null cursor counts the same as zero rows. The empty view shows and the ad header is
        // emptied, so an ad does not sit above an empty list.
        if (data == null || data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (checkEmptyOnLoad) {
                ToastUtils.show(emptyView, "You've got no contacts in your address book.");
            }
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Cleared after every load, so only the load that follows the empty-view action can toast.
        checkEmptyOnLoad = false;
    }


    public void loadNativeAd() {
        // Returns without changing adState when the ad is switched off or the user is Chinese.
        // Each other call makes a new helper and replaces the old one.
        if (!isContactAdEnabled() || LocaleUtils.isChineseUser(getContext())) {
            return;
        }
        adState = AD_LOADING_STATE;
        adHelper = OxNativeAdHelper.createAd(getContext().getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
        ViewBinder viewBinder = new ViewBinder.Builder()
                .setLayoutId(R.layout.frag_contact_header_ad_view)
                .setIconId(R.id.ad_icon)
                .setTitleId(R.id.ad_headline)
                .setBodyId(R.id.ad_body)
                .setActionId(R.id.ad_action)
                .setOptionViewId(R.id.ad_options_view)
                .build();
        adHelper.setViewBinder(viewBinder);
        adHelper.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adState = AD_LOADED_STATE;
                // The container is emptied before showAd so only one ad view is ever inside it.
                // adContainer must already exist, which onCreateListHeader ensures.
                adContainer.removeAllViews();
                if (adHelper != null) {
                    adHelper.showAd(adContainer, "CF_NB_in Contact List");
                }
            }

            @Override
            public void onAdLoadFailed(String errorCode, String errorMsg) {
                super.onAdLoadFailed(errorCode, errorMsg);
                adState = AD_FAIL_STATE;
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // A click clears the shown ad, destroys it and starts a fresh request in its
                // place.
                adContainer.removeAllViews();
                resetAd();
                loadNativeAd();
            }

            @Override
            public void onAdDisplayed() {
                super.onAdDisplayed();
                Analytics.logEvent("ad_impression_unit");
            }

        });
        // The request is logged to analytics after loadAd is called, whatever its outcome.
        adHelper.loadAd("CF_NB_in Contact List");
        Analytics.logEvent("ad_request_unit");
    }

    private void inflateAdView(ViewGroup listContainer) {
        // The parent is passed only for inflation with attach off. The params are then replaced
        // with AbsListView.LayoutParams, full width and content height, which a ListView header
        // needs.
        adContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.conversation_list_native_ad_layout, listContainer, false);
        adView = adContainer.findViewById(R.id.conversation_list_ad_layout);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(params);
    }

    @Override
    public String getFragmentTag() {
        return "ContactFragment";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1200 is the request ContactEditTask starts. A result with no data is ignored.
        if (requestCode == 1200 && data != null) {
            String action = data.getStringExtra("contact_action");
            // A toast shows only when the editor returned OK and reported the action "delete".
            if (resultCode == Activity.RESULT_OK && "delete".equals(action)) {
                ToastUtils.show(emptyView, getResources().getString(R.string.delete_contact_success_prompt));
            }
            String number = data.getStringExtra("contact_details_call_number");
        }
    }

    @Override
    protected void initEmptyView() {
        // After the base set-up, the empty view gets the all-contacts text and an add-contact
        // action label.
        super.initEmptyView();
        emptyView.setDescription(R.string.all_contacts_empty);
        emptyView.setActionLabel(R.string.all_contacts_empty_add_contact_action);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When not attached, only the base menu is built and no fields are touched.
        if (!isAdded()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        optionsMenu = menu;
        // The menu is cleared before inflating so repeated calls do not stack duplicate items.
        menu.clear();
        inflater.inflate(R.menu.contact_menu, menu);
        proMenuItem = optionsMenu.findItem(R.id.contact_sub);
        // A custom action view replaces the item's default look, and a tap on it opens
        // SubscriptionActivity.
        View proActionView = LayoutInflater.from(getContext()).inflate(R.layout.menu_pro_action_view, null);
        proActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("click_sub_icon_contact");
                startActivitySafely(ContactFragment.this, new Intent(getContext(), SubscriptionActivity.class));
            }
        });
        if (proMenuItem != null) {
            proMenuItem.setActionView(proActionView);
        }
        // Visibility is set here because this is the first point at which proMenuItem exists.
        updateContactMenuItem();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected ContactEntryListAdapter createAdapter() {
        // The adapter is kept in a field.
        adapter = new ContactAdapter(this, getActivity(), true);
        adapter.setDisplayPhotos(true);
        adapter.setFilter(ContactListFilter.createFilterWithType(-1));
        // Section headers follow the fragment's display mode.
        adapter.setSectionHeaderDisplayEnabled(getDisplayMode());
        return adapter;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listView != null) {
            // With rows on screen, the first visible position and its child's top are saved, for
            // example 12 and -40. With no rows or no list, both are reset to 0 so onResume starts
            // at the top.
            int count = listView.getChildCount();
            if (count > 0) {
                View v = listView.getChildAt(0);
                savedPosition = listView.getFirstVisiblePosition();
                savedOffset = (v == null) ? 0 : v.getTop();
            } else {
                savedPosition = 0;
                savedOffset = 0;
            }
        } else {
            savedPosition = 0;
            savedOffset = 0;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Without read-contacts permission the tap does nothing.
        if (!PermissionUtils.hasReadContactsPermission(getContext())) {
            return;
        }

        // The URI is the tag that ContactAdapter.bindView put on the row.
        Uri contactUri = (Uri) view.getTag();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                if (context == null) {
                    return;
                }
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                // The id stays 0 when the URI is null or matches nothing. If several rows match,
                // the last one wins.
                int contactId = 0;
                if (contactUri != null) {
                    Cursor cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        }
                        cursor.close();
                    }
                }
                ArrayList<String> numberList = ContactHelper.getPhoneNumbers(contactId, context.getContentResolver());
                // With at least one number, the first number is posted under "messenger_jump" with
                // value 2. With none, a "no number" toast is shown.
                if (numberList.size() > 0) {
                    EventMessenger.post("messenger_jump", ValueBox.of(2, numberList.get(0)));
                } else {
                    // The message is shown on the main thread.
                    final String message = context.getResources().getString(R.string.no_number);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(emptyView, message);
                        }
                    });
                }
            }
        }).start();
    }
}
