/*
 * Shows the conversation list screen: a ListView fed by a cursor adapter, with a native ad row as
 * the list header, a floating button that opens a new message, a banner with the user's number and
 * a remote notice banner. Cursor results arrive through ConversationDeleter's callback in
 * onQueryComplete, which swaps the cursor, toggles the empty view, loads or drops the ad and
 * restores the saved scroll position. A long press, or a tap while in edit mode, toggles
 * selection, and the adapter's display and selection modes, the toolbar title and the visible menu
 * items are kept in step. Title and add-to-contact changes go through MessageHandler on the main
 * looper. onStart loads threads and attaches listeners, the receiver and draft tracking, and
 * onStop undoes each of them, so the two must stay paired.
 */
package call.free.international.phone.callfree.module.message.fragment;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.contact.ContactEditActivity;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.activity.MsgSearchActivity;
import call.free.international.phone.callfree.module.message.activity.PushViewActivity;
import call.free.international.phone.callfree.module.message.adapter.item.ConversationListItem;
import call.free.international.phone.callfree.module.realization.billing.SubscriptionActivity;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.module.widgets.fab.FabAnimationListener;
import call.free.international.phone.callfree.module.widgets.fab.FloatingActionButton;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DraftManager;
import call.free.international.phone.callfree.tools.LocaleUtils;
import call.free.international.phone.callfree.tools.dao.bean.RemoteBCData;

import app.conversation.ui.ConversationCursorAdapter;
import adconfig.AdConfig;
import adconfig.AdSwitchConfig;
import alarm.PendingFlags;
import analytics.Analytics;
import app.conversation.mode.ItemMode;
import app.conversation.mode.SelectAllState;
import app.messaging.Contact;
import messaging.Conversation;
import app.messaging.ConversationDeleter;
import app.messaging.RecipientList;
import util.DateFormatter;
import msgutil.MessageFilter;
import app.util.image.PhoneNumberHelper;
import config.AppPrefsProvider;
import toast.ToastUtils;

import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class MessageFragment extends BaseFragment implements DraftManager.ChangeListener, ConversationDeleter.Callback, View.OnClickListener {
    /**
     * Points at conversationLoader after onCreate. The adapter gets it in onResume and
     * initListListeners and loses it in onPause, and deleteSelected hands it the chosen thread
     * ids.
     */
    private ConversationCursorAdapter.SelectionListener selectionListener;
    /**
     * First visible list row, saved in onPause or restored from the saved state; -1 means no
     * scroll position is waiting to be applied. onQueryComplete applies it once, then resets it to
     * -1.
     */
    private int listPosition = -1;
    /**
     * Pixel top of the first visible row relative to the list, paired with listPosition for
     * setSelectionFromTop; it is 0 when the list had no child.
     */
    private int listOffset;
    private boolean enabled = true;

    private ListView conversationList;
    private ConversationCursorAdapter conversationAdapter;
    /**
     * Row count from the token 1802 result; that cursor is closed right after counting.
     */
    private int conversationCount = 0;
    private Toolbar toolbar;
    private View rootView;
    /**
     * Created in onCreate on the main looper, so messages and runnables posted from callbacks
     * touch views on the UI thread.
     */
    private MessageHandler uiHandler;
    private ButtonClickListener clickListener = new ButtonClickListener();
    private ItemClickListener itemClickListener = new ItemClickListener();
    /**
     * The menu items are captured in onCreateOptionsMenu and stay null before it runs;
     * showNormalMenu and showEditMenu use them without null checks.
     */
    private MenuItem selectItem;
    private MenuItem subscribeItem;
    private MenuItem deleteItem;
    private MenuItem addToContactItem;
    private MenuItem searchItem;
    private MenuItem lockerItem;
    private MenuItem loginItem;
    /**
     * Set by the close_subscribe_entry_event message and cleared by reset_subscribe_entry_event;
     * updateSubscribeItem hides the subscribe icon while it is true.
     */
    private boolean subscribeEntryClosed = false;
    /**
     * Runs the thread queries and deletions and reports back through the Callback methods of this
     * fragment; it also serves as the selection listener.
     */
    protected ConversationDeleter conversationLoader;
    private SearchView searchView;

    /**
     * Banner showing the user's own number, kept visible only while the pref_msg_number_hint_show
     * setting is true.
     */
    private View numberHintView;

    /**
     * Decides whether the ad header gets the divider-coloured background. The JSON stored under
     * json_control_ad_bg is parsed with Gson. Bad JSON is swallowed and, like a missing value,
     * falls back to a config with its list, subscribe and default flags all false, and the final
     * choice is left to isAdEnabled.
     */
    private boolean readAdSwitch(Context context) {
        String control = AppPrefsProvider.getInstance().getString("json_control_ad_bg");
        AdSwitchConfig adSwitchConfig = null;
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<AdSwitchConfig>() {
            }.getType();
            adSwitchConfig = gson.fromJson(control, type);
        } catch (Exception ignored) {
        }
        // Gson returns null for null or empty input, so those cases also land here.
        if (adSwitchConfig == null) {
            adSwitchConfig = new AdSwitchConfig();
            adSwitchConfig.convListEnabled = false;
            adSwitchConfig.subscribeEnabled = false;
            adSwitchConfig.defaultEnabled = false;
        }
        return isAdEnabled(adSwitchConfig);
    }

    /**
     * Header row added to the list in initConversationList. The native ad is drawn into it, and
     * its children are removed when the list is empty or the ad is clicked.
     */
    private ViewGroup adContainer;
    private View adLayout;

    /**
     * native ad
     */
    private OxNativeAdHelper adHelper;
    /**
     * Tracks the native ad: 0 means none or destroyed, 1 means loading, 2 means shown and 3 means
     * the load failed. onQueryComplete only starts a load in state 0, so a failed load is not
     * retried by later cursor loads.
     */
    private int adState = 0;

    /**
     * Handles the floating button and the number hint. Tapping the hint copies the user's number
     * and toasts success, or toasts that there is no number. The close button hides the hint and
     * stores false, so updateNumberHint keeps it hidden on later views.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            SharedPreferences settingPrefs = AppPrefs.getInstance().getSettingPrefs();
            switch (arg0.getId()) {
                case R.id.new_msg_floating_button:
                    openNewMessage();
                    break;
                case R.id.number_hint_close:
                    numberHintView.setVisibility(View.GONE);
                    // commit writes synchronously, so the flag is stored before any later
                    // updateNumberHint reads it.
                    settingPrefs.edit().putBoolean("pref_msg_number_hint_show", false).commit();
                    break;
                case R.id.number_hint_layout:
                    if (!TextUtils.isEmpty(User.getInstance().getNumber())) {
                        CommonTools.copyToClipboard(User.getInstance().getNumber(), getActivity());
                        ToastUtils.show(toolbar, getActivity().getResources().getString(R.string.prompt_copy_success));
                    } else {
                        ToastUtils.show(toolbar, getActivity().getResources().getString(R.string.prompt_no_number));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; it forwards to onSyncBroadcast, which
     * subclasses may override.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSyncBroadcast(context, intent);
        }
    };

    /**
     * Undoes initListListeners on stop so the list holds no listeners while the fragment is
     * stopped; onStart reattaches them.
     */
    private void detachListeners() {
        conversationList.setRecyclerListener(null);
        conversationList.setOnItemClickListener(null);
        conversationList.setOnItemLongClickListener(null);
    }

    /**
     * Shows add-to-contact only when exactly one conversation is selected. updateSelectionMenu,
     * called after this in both click paths, posts a message that can hide the item again, and
     * because that message runs later it has the last word.
     */
    private void updateDeleteVisibility() {
        int count = conversationAdapter.getSelectedItems().size();
        if (count == 1) {
            addToContactItem.setVisible(true);
        } else {
            addToContactItem.setVisible(false);
        }
    }

    /**
     * Tap handler: in edit mode a tap toggles the row's selection, otherwise it opens the
     * conversation.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // The ad header sits at position 0 and yields no Cursor, so taps on it return here
            // without effect.
            Object object = conversationList.getItemAtPosition(position);
            if (!(object instanceof Cursor)) {
                return;
            }
            Cursor cursor = (Cursor) object;
            Conversation conversation = Conversation.from(getContext(), cursor);

            long threadId = conversation.getThreadId();
            conversation.getRecipients().join(", ");
            // In edit mode the selection mode becomes empty, meaning picks made by hand, before
            // the row is toggled. The title then follows the count. With 5 rows and 2 selected,
            // EXIT_SELECT_ALL sets the title to 2/5. Selecting all 5 sends DESELECT_ALL, which
            // sets 5/5. Unselecting the last one sends EXIT_EDIT and restores the app name.
            if (conversationAdapter.getDisplayMode() == ItemMode.edit) {
                SelectAllState state = conversationAdapter.getSelectionMode();
                if (state != SelectAllState.empty) {
                    conversationAdapter.setSelectionMode(SelectAllState.empty);
                }
                conversationAdapter.toggleSelection(conversation);
                if (conversationAdapter.getCount() == conversationAdapter.getSelectedItems().size()) {
                    uiHandler.sendEmptyMessage(MessageHandler.DESELECT_ALL);
                } else if (conversationAdapter.getSelectedItems().size() == 0) {
                    uiHandler.sendEmptyMessage(MessageHandler.EXIT_EDIT);
                    setTitleText(getString(R.string.primary_name));
                } else {
                    uiHandler.sendEmptyMessage(MessageHandler.EXIT_SELECT_ALL);
                }
                updateDeleteVisibility();
                conversationAdapter.notifyDataSetChanged();
                updateSelectionMenu();
                // The row view is refreshed directly so its avatar and text show the new checked
                // state at once.
                ConversationListItem listItem = (ConversationListItem) view;
                listItem.refreshAvatarAndText();
                return;
            }
            // Push threads open PushViewActivity, with the thread URI attached only for a positive
            // id; all other threads open the compose screen.
            if (DateFormatter.isPushConversation(getContext(), threadId)) {
                Intent pushIntent = new Intent(getContext(), PushViewActivity.class);
                if (threadId > 0) {
                    pushIntent.setData(Conversation.getUri(threadId));
                }
                getContext().startActivity(pushIntent);
                return;
            }
            openConversation(threadId);
        }
    }


    private void openConversation(long conversationId) {
        startActivity(ComposeMessageActivity.createComposeIntent(getContext(), conversationId));
    }

    /**
     * Thread id 0 asks the compose screen for a blank new message.
     */
    private void openNewMessage() {
        startActivity(ComposeMessageActivity.createComposeIntent(getContext(), 0));
    }

    /**
     * Passes the selected thread ids to the selection listener, which is conversationLoader once
     * onCreate has run. Deletion then reports back through onDeleteRequested and onQueryComplete.
     * With nothing selected it only shows a toast.
     */
    private void deleteSelected() {
        if (conversationAdapter == null) {
            return;
        }
        Set<Long> selectedThreads = conversationAdapter.getSelectedItems();
        if (selectedThreads != null && selectedThreads.size() > 0) {
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedThreads);
            }
            conversationAdapter.notifyDataSetChanged();
        } else {
            ToastUtils.show(toolbar, getString(R.string.delete_no_item));
        }
    }

    @Override
    public void onConversationUpdated(long threadId, boolean markRead) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                conversationAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public String getFragmentTag() {
        return "MessageFragment";
    }

    @Override
    public void onQueryStarted() {
        if (conversationList.getEmptyView() != null) {
            conversationList.getEmptyView().findViewById(R.id.invite_friends_layout).setVisibility(View.GONE);
            conversationList.getEmptyView().findViewById(R.id.loading_tv).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onQueryComplete(int token, Cursor cursor) {
        switch (token) {
            // conversation list query
            case 1701:
                // changeCursor replaces the adapter's data with the new thread cursor.
                conversationAdapter.changeCursor(cursor);

                if (conversationAdapter.getCount() == 0 && conversationList.getEmptyView() != null) {
                    conversationList.getEmptyView().findViewById(R.id.invite_friends_layout).setVisibility(View.VISIBLE);
                    conversationList.getEmptyView().findViewById(R.id.loading_tv).setVisibility(View.GONE);
                }

                // An empty list drops the ad: the header is cleared, the helper is destroyed and
                // adState is reset to 0, so the next non-empty result starts a fresh load.
                if (conversationAdapter.getCount() == 0) {
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }
                    adState = 0;
                    if (adHelper != null) {
                        adHelper.destroyAd();
                    }

                } else {
                    // Non-empty lists refresh the ad config and load an ad unless one is already
                    // loading, shown or failed. Users detected as Chinese get neither. The stored
                    // pref_conv_ad_type is the merged adType.
                    if (getActivity() != null && !LocaleUtils.isChineseUser(getActivity())) {
                        loadConvListAdConfig();

                        if (adState == 0) {
                            loadNativeAd();
                        }

                        AppPrefs.getInstance().putInt2("pref_conv_ad_type", adConfig.adType);
                    }
                }

                updateSelectionMenu();
                // The scroll position saved by onPause or the saved state is applied once, after
                // the data is in place, then cleared so later reloads do not jump.
                if (listPosition != -1) {
                    conversationList.setSelectionFromTop(listPosition, listOffset);
                    listPosition = -1;
                }
                break;
            case 1801:
                // Leaves edit mode if it is active, using the same steps as exitEditMode.
                if (conversationAdapter.getDisplayMode() == ItemMode.edit) {
                    setListMode(ItemMode.normal);
                    showEditMenu();
                    setTitleText(getString(R.string.primary_name));
                    conversationAdapter.setSelectionMode(SelectAllState.unselect);
                    conversationAdapter.notifyDataSetChanged();
                }
                break;
            // conversation count query
            case 1802:
                // The count cursor is owned here and closed after reading; a null result leaves
                // conversationCount unchanged.
                if (cursor == null) {
                    break;
                }
                conversationCount = cursor.getCount();
                cursor.close();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the stored int with a default of 10001. Any value other than 10005 uses
     * defaultEnabled; only 10005 uses newVersionEnabled.
     */
    public static boolean isAdEnabled(AdSwitchConfig adSwitchConfig) {
        int version = AppPrefs.getInstance().getInt("com.install.referrer.audiences.type.version2", 10001);
        if (version != 10005) {
            return adSwitchConfig.defaultEnabled;
        } else {
            return adSwitchConfig.newVersionEnabled;
        }
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        if (conversationAdapter != null && conversationAdapter.getDisplayMode() == ItemMode.edit) {
            setListMode(ItemMode.normal);
            showEditMenu();
            setTitleText(getString(R.string.primary_name));
            conversationAdapter.setSelectionMode(SelectAllState.unselect);
            conversationAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Runs UI updates for the selection flow. DESELECT_ALL and EXIT_SELECT_ALL both set the title
     * to selected/total, for example 3/7, and the latter also rechecks add-to-contact. EXIT_EDIT
     * calls exitEditMode, and the last two constants show or hide add-to-contact.
     */
    private class MessageHandler extends Handler {
        private static final int DESELECT_ALL = 0;
        private static final int EXIT_SELECT_ALL = 1;
        private static final int EXIT_EDIT = 2;
        private static final int ADD_TO_CONTACT_VISIBLE = 4;
        private static final int ADD_TO_CONTACT_GONE = 3;

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DESELECT_ALL:
                    String title = conversationAdapter.getSelectedItems().size() + "/" + conversationAdapter.getCount();
                    setTitleText(title);
                    break;
                case EXIT_SELECT_ALL:
                    updateDeleteVisibility();
                    title = conversationAdapter.getSelectedItems().size() + "/" + conversationAdapter.getCount();
                    setTitleText(title);
                    break;
                case EXIT_EDIT:
                    exitEditMode();
                    break;
                case ADD_TO_CONTACT_GONE:
                    addToContactItem.setVisible(false);
                    break;
                case ADD_TO_CONTACT_VISIBLE:
                    addToContactItem.setVisible(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.invite_now:
                openNewMessage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        uiHandler = new MessageHandler(Looper.getMainLooper());
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("last_list_pos", -1);
            listOffset = savedInstanceState.getInt("last_list_offset", 0);
        } else {
            listPosition = -1;
            listOffset = 0;
        }
        conversationLoader = new ConversationDeleter(getContext());
        selectionListener = conversationLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isAdded()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        menu.clear();
        inflater.inflate(R.menu.conversation_list_menu, menu);
        selectItem = menu.findItem(R.id.conversation_select);
        subscribeItem = menu.findItem(R.id.conversation_sub);
        // Runs before the other items are looked up, since it only needs subscribeItem.
        updateSubscribeItem();
        deleteItem = menu.findItem(R.id.conversation_delete);
        addToContactItem = menu.findItem(R.id.conversation_add_to_contact);
        searchItem = menu.findItem(R.id.conversation_search);
        lockerItem = menu.findItem(R.id.conversation_locker);
        loginItem = menu.findItem(R.id.conversation_login);
        // The menu starts in its non-edit layout, with only search visible.
        showEditMenu();

        // The subscribe item uses a custom view, so clicks on it are handled by this listener
        // rather than by onOptionsItemSelected.
        View actionView = LayoutInflater.from(getContext()).inflate(R.layout.menu_pro_action_view, null);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("click_sub_icon_msg");
                startActivity(new Intent(getContext(), SubscriptionActivity.class));
            }
        });
        if (subscribeItem != null) {
            subscribeItem.setActionView(actionView);
        }
        try {

            // Search is bound to MsgSearchActivity's searchable info, so submitted queries go to
            // that activity. Closing the search restores the app name, and focusing it clears the
            // title. Any exception here is printed and the menu still finishes building.
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchItem != null) {
                searchView = (SearchView) searchItem.getActionView();
            }
            if (searchView != null) {
                SearchableInfo info = searchManager.getSearchableInfo(new ComponentName(getActivity(), MsgSearchActivity.class));
                searchView.setSearchableInfo(info);
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        setTitleText(getString(R.string.primary_name));
                        return false;
                    }
                });
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            toolbar.setTitle("");
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Leaves edit mode in this order: normal display mode, search-only menu, app-name title,
     * selection mode unselect, then a redraw. It does nothing when not in edit mode or before the
     * adapter exists.
     */
    public void exitEditMode() {
        if (conversationAdapter != null && conversationAdapter.getDisplayMode() == ItemMode.edit) {
            setListMode(ItemMode.normal);
            showEditMenu();
            setTitleText(getString(R.string.primary_name));
            conversationAdapter.setSelectionMode(SelectAllState.unselect);
            conversationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws rows when the sync-all-data action arrives; other actions are ignored.
     */
    protected void onSyncBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA")) {
            conversationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        numberHintView = rootView.findViewById(R.id.number_hint_layout);
        updateNumberHint();
        initAdHeader((ViewGroup) rootView);
        initConversationList();
        bindRemoteBroadcast(rootView);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        addMessengers();
        return rootView;
    }

    @Override
    public void onDestroy() {
        conversationLoader.release();
        destroyNativeAd();
        exitEditMode();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyNativeAd();
        conversationAdapter.changeCursor(null);
        final int itemCount = conversationList != null ? conversationList.getChildCount() : 0;

        for (int i = 0; i < itemCount; i++) {
            View view = conversationList.getChildAt(i);
            conversationAdapter.onMovedToScrapHeap(view);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (getActivity() != null) {
            if (hidden) {
                exitEditMode();
            } else {
                ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            }
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (conversationAdapter.getDisplayMode() == ItemMode.edit) {
                    setListMode(ItemMode.normal);
                    showEditMenu();
                    setTitleText(getString(R.string.primary_name));
                    conversationAdapter.setSelectionMode(SelectAllState.unselect);
                    conversationAdapter.notifyDataSetChanged();
                    return true;
                }
                getActivity().finish();
                return true;
            case R.id.conversation_add_to_contact:
                // Finds the first checked row on screen. If its conversation has exactly one
                // recipient, it opens ContactEditActivity with that number. The search stops at
                // the first checked row even when that row has more recipients.
                final int itemCount = conversationList.getChildCount();
                for (int i = 0; i < itemCount; i++) {
                    View view = conversationList.getChildAt(i);
                    if (view instanceof ConversationListItem) {
                        ConversationListItem listItem = (ConversationListItem) view;

                        if (listItem.isChecked()) {
                            RecipientList recipientList = listItem.getConversation().getRecipients();
                            if (recipientList.size() == 1) {
                                Contact contact = recipientList.get(0);
                                ArrayList<String> numbers = new ArrayList<>();
                                numbers.add(contact.getNumber());
                                startActivity(ContactEditActivity.createIntent(getContext(), 0, numbers, "", 2));
                            }
                            return true;
                        }
                    }
                }
                return true;
            case R.id.conversation_delete:
                deleteSelected();
                return true;
            case R.id.conversation_select:
                // Toggles select-all; when every row is already selected it leaves edit mode
                // instead. Otherwise select becomes unselect and unselect becomes select. From the
                // empty state it moves to select, unless every row counts as selected. The title
                // message is posted, so it runs after this method returns.
                SelectAllState state = conversationAdapter.getSelectionMode();
                if (conversationAdapter.getCount() == conversationAdapter.getSelectedItems().size()) {
                    exitEditMode();
                    return true;
                }
                switch (state) {
                    case select:
                        conversationAdapter.setSelectionMode(SelectAllState.unselect);
                        uiHandler.sendEmptyMessage(MessageHandler.EXIT_SELECT_ALL);
                        break;
                    case unselect:
                        conversationAdapter.setSelectionMode(SelectAllState.select);
                        uiHandler.sendEmptyMessage(MessageHandler.DESELECT_ALL);
                        break;
                    case empty:
                        if (conversationAdapter.getCount() == conversationAdapter.getSelectedItems().size()) {
                            conversationAdapter.setSelectionMode(SelectAllState.unselect);
                            uiHandler.sendEmptyMessage(MessageHandler.DESELECT_ALL);
                        } else {
                            conversationAdapter.setSelectionMode(SelectAllState.select);
                            uiHandler.sendEmptyMessage(MessageHandler.EXIT_SELECT_ALL);
                        }
                        break;

                    default:
                        break;
                }
                conversationAdapter.notifyDataSetChanged();
                updateSelectionMenu();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        conversationAdapter.setSelectionListener(null);
        listPosition = conversationList.getFirstVisiblePosition();
        // With no child on screen the offset is 0.
        listOffset = conversationList.getChildAt(0) != null ? conversationList.getChildAt(0).getTop() : 0;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        conversationAdapter.setSelectionListener(selectionListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("last_list_pos", listPosition);
        outState.putInt("last_list_offset", listOffset);
    }

    /**
     * The callback is set before loadThreads so the results reach onQueryComplete. The receiver is
     * registered exported and is unregistered in onStop. initListListeners reattaches what
     * detachListeners removed in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        conversationLoader.setCallback(this);
        conversationLoader.loadThreads(true);
        initListListeners();
        DraftManager.getInstance().addListener(this);
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA");
        if (Build.VERSION.SDK_INT >= 33) {
            requireContext().registerReceiver(syncReceiver, syncFilter, Context.RECEIVER_EXPORTED);
        } else {
            requireContext().registerReceiver(syncReceiver, syncFilter);
        }
        Contact.clearCache();
    }

    @Override
    public void onStop() {
        super.onStop();
        conversationLoader.cancelQueries();
        getActivity().unregisterReceiver(syncReceiver);
        DraftManager.getInstance().removeListener(this);
        detachListeners();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            exitEditMode();
        }
    }

    /**
     * Menu for edit mode: the selection actions are shown, and search, locker and login are
     * hidden.
     */
    public void showNormalMenu() {
        selectItem.setVisible(true);
        deleteItem.setVisible(true);
        addToContactItem.setVisible(true);
        searchItem.setVisible(false);
        lockerItem.setVisible(false);
        loginItem.setVisible(false);
    }

    /**
     * Menu outside edit mode: only search is visible.
     */
    public void showEditMenu() {
        selectItem.setVisible(false);
        deleteItem.setVisible(false);
        addToContactItem.setVisible(false);
        searchItem.setVisible(true);
        lockerItem.setVisible(false);
        loginItem.setVisible(false);
    }

    /**
     * Empty titles are ignored. The app-name title removes the navigation icon. Any other title,
     * such as a 2/5 count, shows the back icon, which routes to android.R.id.home in
     * onOptionsItemSelected.
     */
    public void setTitleText(String titleText) {
        if (!TextUtils.isEmpty(titleText)) {
            if (titleText.equals(getString(R.string.primary_name))) {
                toolbar.setNavigationIcon(null);
            } else {
                toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
            }
            toolbar.setTitle(titleText);
        }
    }

    /**
     * Releases the badge on every on-screen row whose thread id is in threadIds; a null collection
     * releases all on-screen rows. Rows off screen are not touched.
     */
    public void refreshSelectedItems(Collection<Long> threadIds) {
        final int itemCount = conversationList.getChildCount();

        for (int i = 0; i < itemCount; i++) {
            View view = conversationList.getChildAt(i);
            if (view instanceof ConversationListItem) {
                ConversationListItem listItem = (ConversationListItem) view;
                if (threadIds == null) {
                    listItem.releaseBadge();
                } else if (threadIds.contains(listItem.getConversation().getThreadId())) {
                    listItem.releaseBadge();
                }
            }
        }
    }

    @Override
    public void onDeleteRequested(final Collection<Long> threadIds) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshSelectedItems(threadIds);
            }
        });
    }

    /**
     * The adapter's display mode changes only when it has rows; on an empty list the mode stays as
     * it was.
     */
    protected void setListMode(ItemMode mode) {
        if (conversationAdapter != null && conversationAdapter.getCount() > 0) {
            conversationAdapter.setDisplayMode(mode);
        }
    }

    /**
     * Subscribes to app events with this fragment as owner. A bought number refreshes the
     * subscribe icon, the close and reset events set subscribeEntryClosed, and the remote
     * broadcast event re-runs showRemoteBroadcast. The close event uses RegisteredLetter while the
     * others use GeneralLetter.
     */
    private void addMessengers() {
        EventMessenger.observe(new GeneralLetter("messenger_buy_number_success", this) {

            @Override
            public void onReceived(ValueBox arg) {
                updateSubscribeItem();
            }
        });

        EventMessenger.observe(new RegisteredLetter("close_subscribe_entry_event", this) {

            @Override
            public void onReceived(ValueBox arg) {
                closeSubscribeEntry();
            }
        });

        EventMessenger.observe(new GeneralLetter("reset_subscribe_entry_event", this) {

            @Override
            public void onReceived(ValueBox arg) {
                subscribeEntryClosed = false;
            }
        });

        // AlarmReceiver posts this when the broadcast alarm (request code 105) fires.
        EventMessenger.observe(new GeneralLetter("messenger_refresh_remote_bc", this) {

            @Override
            public void onReceived(ValueBox arg) {
                showRemoteBroadcast();
            }
        });
    }

    private void updateNumberHint() {
        // The hint shows only when the user is logged in, has a number and has not closed it; the
        // setting defaults to true. The number is shown with a leading + and formatted.
        boolean first = AppPrefs.getInstance().getSettingPrefs().getBoolean("pref_msg_number_hint_show", true);
        if (User.getInstance().isLoggedIn() && numberHintView != null && first && !TextUtils.isEmpty(User.getInstance().getNumber())) {
            numberHintView.setVisibility(View.VISIBLE);
            ((TextView) numberHintView.findViewById(R.id.number_hint_number)).setText(PhoneNumberHelper.format("+" + User.getInstance().getNumber()));
            numberHintView.findViewById(R.id.number_hint_close).setOnClickListener(clickListener);
            numberHintView.findViewById(R.id.number_hint_layout).setOnClickListener(clickListener);
        } else {
            numberHintView.setVisibility(View.GONE);
        }
    }

    private void closeSubscribeEntry() {
        subscribeEntryClosed = true;
    }

    private void updateSubscribeItem() {
        // The item is hidden once the user has a number, and otherwise shown unless the entry was
        // closed by event. Before the menu exists this does nothing.
        if (subscribeItem == null) {
            return;
        }
        if (!TextUtils.isEmpty(User.getInstance().getNumber())) {
            subscribeItem.setVisible(false);
            return;
        }
        subscribeItem.setVisible(!subscribeEntryClosed);
    }

    private void updateSelectionMenu() {
        // Decides add-to-contact visibility after a selection change. It is shown only with
        // exactly one selection whose on-screen row's first recipient is not already a contact and
        // passes MessageFilter.canAddToContacts. The change is posted through uiHandler, so it
        // lands after any direct setVisible made earlier in the same click.
        int count = conversationAdapter.getSelectedItems().size();
        boolean hasEntryInContacts = false;
        if (count == 1) {
            for (int i = 0; i < conversationList.getChildCount(); i++) {
                View view = conversationList.getChildAt(i);
                if (view instanceof ConversationListItem) {
                    ConversationListItem listItem = (ConversationListItem) view;
                    if (listItem.isChecked()) {
                        RecipientList recipientList = listItem.getConversation().getRecipients();
                        if (recipientList != null && recipientList.size() > 0) {
                            Contact contact = recipientList.get(0);
                            if (!contact.existsInContacts() && MessageFilter.canAddToContacts(contact)) {
                                hasEntryInContacts = true;
                            }
                        }
                    }
                }
            }
        }
        if (addToContactItem != null) {
            if (hasEntryInContacts) {
                uiHandler.sendEmptyMessage(MessageHandler.ADD_TO_CONTACT_VISIBLE);
            } else {
                uiHandler.sendEmptyMessage(MessageHandler.ADD_TO_CONTACT_GONE);
            }
        }
    }

    /**
     * Ad settings merged from remote JSON by loadConvListAdConfig; fields that are absent or
     * invalid in the JSON keep their previous values.
     */
    AdConfig adConfig = new AdConfig();

    private void loadConvListAdConfig() {
        // Copies only usable fields: a non-empty unitId, an adType of 0 or more, and a non-empty
        // placement. For example, JSON with adType -1 and a placement set changes only placement.
        // Parse errors leave the config unchanged.
        String json = AppPrefsProvider.getInstance().getString("json_conv_list_ad_config");
        try {
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                Type type = new TypeToken<AdConfig>() {
                }.getType();
                AdConfig temp = gson.fromJson(json, type);

                if (temp != null) {
                    if (!TextUtils.isEmpty(temp.unitId)) {
                        adConfig.unitId = temp.unitId;
                    }
                    if (temp.adType >= 0) {
                        adConfig.adType = temp.adType;
                    }

                    if (!TextUtils.isEmpty(temp.placement)) {
                        adConfig.placement = temp.placement;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Remote notice banner views, found in bindRemoteBroadcast.
     */
    private View remoteBroadcastLayout;
    private TextView remoteBroadcastContent;
    private View remoteBroadcastClose;

    private void showRemoteBroadcast() {
        // Shows the remote notice once its time point has passed. It returns early when the
        // content or time is empty, when the content equals the one the user dismissed, when the
        // time does not parse, or when the fragment is detached. A time 10 minutes ahead gives
        // left = 600000, so the alarm with request code 105 is cancelled and set again for that
        // time. When it fires, this runs again, left is now 0 or less, and the banner is shown and
        // logged.
        RemoteBCData data = CommonTools.getRemoteSmsBroadcastContent();
        String content = data.content;
        String timePonit = data.time_point;
        //check content
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(timePonit)) {
            return;
        }
        String clickContent = CommonTools.getClickSmsBroadcastContent();
        if (TextUtils.equals(content, clickContent)) {
            return;
        }

        Date date = CommonTools.parseDateTime(timePonit);
        if (date == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        long left = date.getTime() - System.currentTimeMillis();
        if (left > 0) {
            try {
                // Cancelling first keeps a single pending alarm for this notice. A
                // SecurityException from the alarm calls is ignored, leaving no alarm.
                CommonTools.cancelAlarm(getContext(), 105, PendingFlags.createIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                CommonTools.scheduleAlarm(getContext(), date.getTime(), 105, PendingFlags.createIntent(getContext()));
            } catch (SecurityException ignored) {
            }
        } else {
            Analytics.logEvent("action_sms_notify");
            remoteBroadcastLayout.setVisibility(View.VISIBLE);
            remoteBroadcastContent.setText(content);
        }
    }

    private void loadNativeAd() {

        adHelper = OxNativeAdHelper.createAd(getContext().getApplicationContext(),
                "YOUR_AD_UNIT_ID");
        adHelper.setViewBinder(new ViewBinder.Builder()
                .setLayoutId(R.layout.conversation_list_native_ad_layout)
                .setIconId(R.id.native_ad_icon_image)
                .setTitleId(R.id.native_ad_title)
                .setBodyId(R.id.native_ad_text)
                .setActionId(R.id.native_ad_atc)
                .setOptionViewId(R.id.ad_options_view).build());

        adHelper.setAdListener(new NativeAdListener() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adContainer.removeAllViews();
                if (adHelper != null) {
                    adHelper.destroyAd();
                }
                loadNativeAd();
            }

            @Override
            public void onAdLoadFailed(String s, String s1) {
                super.onAdLoadFailed(s, s1);
                adState = 3;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (MessageFragment.this.isAdded()) {
                    adContainer.removeAllViews();
                    if (adHelper != null) {
                        adHelper.showAd(adContainer,"CF_NB_in Conversation List");
                    }
                    adState = 2;
                }
            }
        });

        adHelper.loadAd("CF_NB_in Conversation List");
        adState = 1;
    }

    /**
     * Destroys the current ad if there is one and sets adState to 0, so the next non-empty query
     * loads again. The header views are left as they are.
     */
    public void destroyNativeAd() {
        if (adHelper != null) {
            adHelper.destroyAd();
        }
        adState = 0;
    }

    /**
     * Finds the banner views, wires the close button and shows the notice if it is due. Closing
     * hides the banner, stores its text so showRemoteBroadcast skips that content later, and
     * cancels the pending alarm.
     */
    private void bindRemoteBroadcast(View view) {
        remoteBroadcastLayout = view.findViewById(R.id.remote_broadcast_layout);
        remoteBroadcastContent = view.findViewById(R.id.remote_broadcast_content);
        remoteBroadcastClose = view.findViewById(R.id.remote_broadcast_close);
        remoteBroadcastClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remoteBroadcastLayout.setVisibility(View.GONE);
                Analytics.logEvent("action_sms_notify_close");
                if (!TextUtils.isEmpty(remoteBroadcastContent.getText())) {
                    CommonTools.setClickSmsBroadcastContent(remoteBroadcastContent.getText().toString());
                }
                try {
                    CommonTools.cancelAlarm(getContext(), 105, PendingFlags.createIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (SecurityException ignored) {
                }
            }
        });
        showRemoteBroadcast();
    }

    /**
     * Inflates the ad header against rootView for its layout parameters without attaching it; the
     * list adds it later. AbsListView layout params, full width and wrapped height, are set
     * because the view lives in the list as a header row. The divider background is applied only
     * when readAdSwitch is true.
     */
    private void initAdHeader(ViewGroup rootView) {
        adContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.conversation_list_native_ad_layout, rootView, false);
        adLayout = adContainer.findViewById(R.id.conversation_list_ad_layout);
        if (readAdSwitch(getContext())) {
            adContainer.setBackgroundColor(getResources().getColor(R.color.divider_color));
        }
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(layoutParams);
    }

    private FloatingActionButton newMessageButton;

    private void initConversationList() {
        // Wires the floating button to hide and show with list scrolling, using no-op callbacks.
        // The adapter starts with no cursor, and data arrives in onQueryComplete. The header is
        // added before setAdapter, so list positions include it; the Cursor checks in the click
        // handlers skip it. The empty view's invite button goes to onClick.
        conversationList = (ListView) rootView.findViewById(R.id.main_conversation_list);
        newMessageButton = rootView.findViewById(R.id.new_msg_floating_button);
        newMessageButton.setOnClickListener(clickListener);
        newMessageButton.attachToListView(conversationList, new FabAnimationListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onHidden() {
            }

        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        conversationAdapter = new ConversationCursorAdapter(getContext(), null);
        conversationList.addHeaderView(adContainer);
        conversationList.setAdapter(conversationAdapter);

        // The list must be long-clickable for the long-press handler set in initListListeners to
        // fire.
        if (!conversationList.isLongClickable()) {
            conversationList.setLongClickable(true);
        }
        View emptyView = rootView.findViewById(R.id.empty_layout);
        emptyView.findViewById(R.id.invite_now).setOnClickListener(this);
        conversationList.setEmptyView(emptyView);
        // The inner ad layout starts hidden.
        adLayout.setVisibility(View.GONE);
    }

    private void initListListeners() {
        // Called from onStart: it sets the selection and recycler listeners, a long-press handler
        // and the tap handler.
        conversationAdapter.setSelectionListener(selectionListener);
        conversationList.setRecyclerListener(conversationAdapter);

        conversationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // A long press collapses the search view, switches to edit mode and its menu, then
            // toggles the pressed row as a tap does in edit mode. It always returns true, so no
            // tap follows the long press.
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                if (searchView != null) {
                    searchView.onActionViewCollapsed();
                }
                setListMode(ItemMode.edit);
                showNormalMenu();
                Object object = conversationList.getItemAtPosition(position);
                if (!(object instanceof Cursor)) {
                    return true;
                }
                Cursor cursor = (Cursor) object;
                Conversation conversation = Conversation.from(
                        getContext(), cursor);
                if (conversation == null) {
                    return true;
                }

                // setListMode above switches to edit only when the adapter has rows, so this check
                // guards the toggle.
                if (conversationAdapter.getDisplayMode() == ItemMode.edit) {
                    SelectAllState locker = conversationAdapter.getSelectionMode();
                    if (locker != SelectAllState.empty) {
                        conversationAdapter.setSelectionMode(SelectAllState.empty);
                    }
                    conversationAdapter.toggleSelection(conversation);
                    if (conversationAdapter.getCount() == conversationAdapter.getSelectedItems().size()) {
                        uiHandler.sendEmptyMessage(MessageHandler.DESELECT_ALL);
                    } else if (conversationAdapter.getSelectedItems().size() == 0) {
                        uiHandler.sendEmptyMessage(MessageHandler.EXIT_EDIT);
                    } else {
                        uiHandler.sendEmptyMessage(MessageHandler.EXIT_SELECT_ALL);
                    }
                    updateDeleteVisibility();
                    conversationAdapter.notifyDataSetChanged();
                    updateSelectionMenu();
                    ConversationListItem listItem = (ConversationListItem) view;
                    listItem.refreshAvatarAndText();
                    return true;
                }
                return true;
            }
        });
        conversationList.setOnItemClickListener(itemClickListener);
    }
}
