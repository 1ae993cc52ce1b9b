/*
 * Shows the signed-in user's call recordings: records are read from the local RecordDao first,
 * then a signed request to the record-list endpoint is sent, and RecordListHandler applies results
 * by merging pendingRecords into the database (message 1) or rebinding the adapter (message 2).
 * RecordListAdapter copies the records into its own sorted list, and filtering, selection and
 * playback state live in the observable fields of the shared RecordInfo objects, so the activity
 * and the adapter stay in sync. Playback goes through the RecordPlayer instance, whose progress
 * drives a self-rescheduling ProgressHandler loop while PlayerManager events flip the playing
 * flags. Edit mode, a search filter and delete, rename and share dialogs act on these same
 * objects.
 */
package com.prinono.callfree.modules.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import call.free.international.phone.call.R;

import com.cipher.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.prinono.callfree.databinding.ActivityRecordBinding;
import com.prinono.callfree.external.widget.materialdialogs.DialogAction;
import com.prinono.callfree.external.widget.materialdialogs.MaterialDialog;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.player.PlayerListener;
import com.prinono.callfree.modules.player.PlayerManager;
import com.prinono.callfree.modules.player.RecordPlayer;
import com.prinono.callfree.utils.ActivityLauncher;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.DialogUtils;
import com.prinono.callfree.utils.FileSizeUtils;
import com.prinono.callfree.utils.toast.ToastCompat;
import com.loopj.android.http.RequestParams;
import base.lib.net.http.client.AnalyticsManager;
import base.lib.util.EventLogger;
import base.lib.util.Logger;
import base.lib.util.TimeFormatter;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordListActivity extends BaseActivity  {

    /**
     * Records currently shown, in database order; the adapter sorts its own copy, and every
     * filter, edit-mode or status change is applied to these objects.
     */
    List<RecordInfo> records = new ArrayList<>();
    /**
     * Records waiting to be written to the database by refreshRecords; that method reads this list
     * but never clears it.
     */
    List<RecordInfo> pendingRecords = new ArrayList<>();

    Toolbar toolbar;
    private MenuItem editMenuItem;
    private MenuItem closeMenuItem;
    private RecordListAdapter adapter;

    RecordListHandler mHandler;

    Dialog progressDialog;

    private SearchView searchView;

    /**
     * True while the multi-select delete mode is active; it drives the menu items, toolbar, search
     * view, delete bar and each record's edit_status.
     */
    boolean editMode;

    private ActivityRecordBinding binding;

    private MaterialDialog deleteDialog;

    private AnalyticsManager analyticsManager;

    MaterialDialog editDialog;
    /**
     * The text field of the rename dialog last built; the dialog's OK callback reads this field,
     * so opening a new dialog replaces what it reads.
     */
    EditText editText;

    RecordPlayer recordPlayer;

    /**
     * While in edit mode, Back only leaves edit mode and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Local records are shown right away, and loadRecords then asks the server for the list. The
     * waiting dialog must be created before loadRecords, because loadRecords shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.record_activity);
        binding.setClickListener(new RecordClickListener());

        adapter = new RecordListAdapter(this);
        binding.recordList.setLayoutManager(new LinearLayoutManager(this));

        recordPlayer = RecordPlayer.getInstance(this);

        CommonUser user = CommonUser.getCurrentUser();

        // Only records stored under the current user's uid are loaded; a null or empty result
        // leaves the list empty and shows the empty view.
        List<RecordInfo> infos = RecordDao.getInstance(this).queryRecords(user.getUid());
        if (infos != null && infos.size() > 0 ) {
            records.addAll(infos);
        }

        adapter.setRecords(records);
        updateEmptyView();

        binding.recordList.setAdapter(adapter);

        analyticsManager = AnalyticsManager.getInstance();

        mHandler = new RecordListHandler(this);

        progressDialog = DialogUtils.createWaitingDialog((Context) this, getString(R.string.Waiting));
        loadRecords();

        // The toolbar is only assigned here, so code that touches the toolbar field depends on
        // onCreate having finished.
        setupToolbar();

    }

    /**
     * Menu item visibility is set from editMode, so if the menu is rebuilt it matches the current
     * mode instead of defaulting to non-edit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_menu, menu);

        editMenuItem = menu.findItem(R.id.menu_edit);
        closeMenuItem = menu.findItem(R.id.menu_close);

        editMenuItem.setVisible(!editMode);
        closeMenuItem.setVisible(editMode);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        setupSearch();
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Each dialog is dismissed in its own try block, so a failure while dismissing one still lets
     * the others close and the player and listeners be released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) { }

        try {
            if (editDialog != null && editDialog.isShowing()) {
                editDialog.dismiss();
            }
        } catch (Exception e) { }

        try {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) { }

        recordPlayer.release();

        if (adapter != null) {
            // Pairs with registerListeners in the adapter constructor so that PlayerManager stops
            // calling back into this adapter.
            adapter.unregisterListeners();
        }

        analyticsManager.cancelRequests(this, true);
    }

    /**
     * Edit and close both toggle edit mode. Playback is paused and the playing row's controls are
     * hidden first, even when there are no records and the mode stays unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_close || id == R.id.menu_edit) {
            RecordPlayer recordPlayer = RecordPlayer.getInstance(this);
            if (recordPlayer.isPlaying()) {
                recordPlayer.pause();
            }
            RecordInfo playInfo = this.recordPlayer.getPlayingRecord();
            if (playInfo != null) {
                playInfo.play_show.set(false);
            }
            // With no records, the mode is not switched, but the item is still reported as
            // handled.
            if (records != null && records.size() > 0) {
                editMode = !editMode;
                editMenuItem.setVisible(!editMode);
                closeMenuItem.setVisible(editMode);

                if (editMode) {
                    toolbar.setNavigationIcon(R.drawable.ic_recordings_crop_white);
                    toolbar.setTitle(R.string.all);
                    searchView.setVisibility(View.GONE);
                    binding.deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_nav_back);
                    toolbar.setTitle(R.string.record_calls);
                    searchView.setVisibility(View.VISIBLE);
                    binding.deleteLayout.setVisibility(View.GONE);
                }

                // Entering edit mode shows the checkboxes on every row. Leaving it also clears
                // every selection, so nothing stays checked the next time edit mode is entered.
                for (RecordInfo info : records) {
                    info.edit_status.set(editMode);
                    if (!editMode) {
                        info.checked.set(false);
                    }
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RecordPlayer recordPlayer = RecordPlayer.getInstance(this);
        if (recordPlayer.isPlaying()) {
            recordPlayer.pause();
        }
    }

    /**
     * A downloaded file may have been added or removed while the activity was away, so each
     * record's download status is re-evaluated. Status 1 is set when needDownloaded is true, with
     * play controls hidden; otherwise status 3 is set, the same values setRecords uses.
     */
    @Override
    protected void onResume() {
        super.onResume();

        for (RecordInfo info : records) {
            if (info.needDownloaded(this)) {
                info.download_status.set(1);
                info.play_show.set(false);
            } else {
                info.download_status.set(3);
            }
        }
    }

    /**
     * Unlike the menu toggle, this always leaves edit mode and runs even when the list is empty;
     * it is used by Back and by the bulk-delete button.
     */
    private void exitEditMode() {
        editMode = false;
        editMenuItem.setVisible(!editMode);
        closeMenuItem.setVisible(editMode);

        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setTitle(R.string.record_calls);
        searchView.setVisibility(View.VISIBLE);

        binding.deleteLayout.setVisibility(View.GONE);
        for (RecordInfo info : records) {
            info.edit_status.set(false);
            info.checked.set(false);
        }
    }

    private void updateEmptyView() {
        if (records != null && records.size() > 0) {
            binding.emptyView.setVisibility(View.GONE);
            binding.recordList.setVisibility(View.VISIBLE);
        } else {
            binding.emptyView.setVisibility(View.VISIBLE);
            binding.recordList.setVisibility(View.GONE);
        }
    }

    /**
     * Writes pendingRecords into the database and reloads the list from it. A pending record is
     * skipped when a displayed record with the same CallUUID belongs to the current uid; if
     * nothing is displayed, every pending record is inserted. Example: with displayed records A
     * and B and pending B and C, only C is inserted. Nothing happens when pendingRecords is empty.
     */
    private void refreshRecords() {
        if (pendingRecords != null && pendingRecords.size() > 0) {
            if (records != null && records.size() > 0) {
                List<RecordInfo> temp = new ArrayList<>();

                CommonUser user = CommonUser.getCurrentUser();

                // only store records of the current user that are not stored yet
                for (RecordInfo olderItem : pendingRecords) {
                    boolean canAdd = false;
                    for (RecordInfo item : records) {
                        if (TextUtils.equals(olderItem.CallUUID, item.CallUUID)  && TextUtils.equals(item.uid, user.getUid())) {
                            canAdd = true;
                        }
                    }

                    if (!canAdd) {
                        temp.add(olderItem);
                    }
                }
                if (temp.size() > 0) {
                    RecordDao.getInstance(this).insertRecords(temp);
                }
            } else {
                RecordDao.getInstance(this).insertRecords(pendingRecords);
            }

            // The list is re-read from the database, so the activity's list reflects what was
            // actually stored and not the pending input.
            List<RecordInfo> records = RecordDao.getInstance(this).queryRecords(CommonUser.getCurrentUser().getUid());

            if (records != null) {
                this.records.clear();
                this.records.addAll(records);
                adapter.setRecords(this.records);
                updateEmptyView();
            }
        }
    }

    /**
     * Submit, text change and close all funnel into filterRecords, so the list filters live as the
     * user types; closing the search passes an empty filter, which shows every record again.
     */
    private void setupSearch() {
        styleSearchView(searchView);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                filterRecords("");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterRecords(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterRecords(newText);
                return false;
            }
        });
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.record_calls);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Fetches the record list from the server. With no network, only a toast is shown and the
     * locally loaded records remain. Any exception is logged and swallowed, so in that case the
     * waiting dialog shown here may stay open.
     */
    public void loadRecords() {
        if (!ActivityLauncher.isNetworkAvailable(this)) {
            ToastCompat.makeText(this, getResources().getString(R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }

            CommonUser user = CommonUser.getCurrentUser();

            RequestParams requestParams = new RequestParams();
            String area = user.getRegArea();
            String num = user.getNumParam();
            String type = user.getLoginType();
            // For the "device" login type, the area is sent as empty, and the signature below is
            // built from that empty value as well.
            if ("device".equals(type)) {
                area = "";
            }
            requestParams.put("area", area);
            requestParams.put("num", num);
            requestParams.put("type", type);

            // The md5 signature is computed over area, num and type in the same order they are
            // sent, followed by two keys, so the parameters and this concatenation must change
            // together.
            String signString = area + num + type + AppUtils.getSignKey(this) + CipherUtils.getCipherKeyFromJNI() ;
            String sign = AnalyticsManager.md5(signString.getBytes());
            requestParams.put("md5", sign);


            analyticsManager.setAuthHeaders(user.getUid(), CommonUser.getTimestampStr());
            analyticsManager.setTimeout(7000);
            // The response is handled asynchronously by LoadRecordResponseHandler; the 7000 ms
            // timeout is set on the shared manager just before each request.
            analyticsManager.sendRequest(ApiConstants.RECORD_LIST_URL, requestParams, new LoadRecordResponseHandler(this, this, 2));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("RecordListActivity", "exception: " + e.getMessage());
        }
    }

    /**
     * Static so it can style any SearchView; it only sets the query text to 14sp.
     */
    public static void styleSearchView(SearchView searchView) {
        TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    /**
     * Hides records by setting their gone flag, which onBindViewHolder turns into a zero-size row;
     * the list itself is never shortened. The match is a case-sensitive substring test on the
     * display name. Example: filter "ome" keeps "Home" and "home", while filter "Ho" hides "home".
     * A record whose name is empty keeps whatever gone value it had before.
     */
    private void filterRecords(String filter) {
        if (records == null || records.size() <= 0) {
            return;
        }

        for (RecordInfo info : records) {
            if (TextUtils.isEmpty(filter)) {
                info.gone.set(false);
            } else {
                String title = info.display_nameObserver.get();
                if (!TextUtils.isEmpty(title)) {
                    info.gone.set(title.contains(filter) ? false : true);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Asks the server to delete the given records; the same list is handed to
     * DeleteRecordResponseHandler. With no network, only a toast is shown and nothing is deleted.
     */
    public void deleteRecords(List<RecordInfo> list) {
        if (!ActivityLauncher.isNetworkAvailable(this)) {
            ToastCompat.makeText(this, getResources().getString(R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        EventLogger.logEvent(this, "click_recorder_delete");

        try {
            if (progressDialog != null) {
                progressDialog.show();
            }

            // The CallUUIDs are sent as one Gson JSON array string; for example, two records give
            // ["u1","u2"] in the uuid_list parameter.
            List<String> uuids = new ArrayList<>();

            for (RecordInfo info : list) {
                uuids.add(info.CallUUID);
            }

            CommonUser user = CommonUser.getCurrentUser();

            RequestParams requestParams = new RequestParams();
            String area = user.getRegArea();
            String num = user.getNumParam();
            String type = user.getLoginType();
            if ("device".equals(type)) {
                area = "";
            }
            requestParams.put("area", area);
            requestParams.put("num", num);
            requestParams.put("type", type);

            Gson gson = new Gson();
            String uuidsString = gson.toJson(uuids);
            requestParams.put("uuid_list", uuidsString);

            // Same signature scheme as loadRecords. uuid_list is not part of the signed string.
            String signString = area + num + type + AppUtils.getSignKey(this) + CipherUtils.getCipherKeyFromJNI();
            String sign = AnalyticsManager.md5(signString.getBytes());
            requestParams.put("md5", sign);


            analyticsManager.setAuthHeaders(user.getUid(), CommonUser.getTimestampStr());
            analyticsManager.setTimeout(7000);
            analyticsManager.sendRequest(ApiConstants.RECORD_DELETE_URL, requestParams, new DeleteRecordResponseHandler(this, this, 2, list));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("RecordListActivity", "exception: " + e.getMessage());
        }
    }

    /**
     * Playback is paused before the empty-list check, so even an empty selection stops playback. A
     * second request while the dialog is showing is ignored, which keeps the confirmation from
     * stacking. Deletion only starts when the positive button is pressed.
     */
    private void showDeleteDialog(final List<RecordInfo> list) {

        RecordPlayer recordPlayer = RecordPlayer.getInstance(this);
        if (recordPlayer.isPlaying()) {
            recordPlayer.pause();
        }

        if (list == null || list.size() <= 0) {
            return;
        }

        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.delete_record_title)
                .customView(new TextView(this))
                .positiveText(R.string.dialog_ok)
                .positiveColorRes(R.color.edit_dialog_positive_color)
                .negativeText(R.string.dialog_cancel)
                .negativeColorRes(R.color.dialog_text_gray)
                .titleColorRes(R.color.text_fun_profile_setting_item_color)
                .callback(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (which == DialogAction.POSITIVE) {
                            deleteRecords(list);
                        }
                    }
                });

        // The custom view passed to the builder is a plain TextView, so the cast is valid and the
        // message text is styled here instead of in a layout.
        deleteDialog = builder.build();
        TextView contentView = (TextView) deleteDialog.getCustomView();
        contentView.setText(R.string.delete_record_content);

        int tv_h_s = getResources().getDimensionPixelSize(R.dimen.text_size_huge);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_h_s);

        int tc = getResources().getColor(R.color.md_gray_0);
        contentView.setTextColor(tc);

        Window window = deleteDialog.getWindow();
        android.view.WindowManager.LayoutParams p = window.getAttributes();
        p.gravity = Gravity.CENTER;
        deleteDialog.show();
    }

    /**
     * Rename dialog. The OK callback trims the input and writes it to both display_name, which is
     * stored, and the observable field, which updates the row, before updating the database. An
     * empty input is stored as an empty name.
     */
    private void showEditDialog(final RecordInfo recordInfo) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.edit_note)
                .customViewLayout(R.layout.text_in_preview_dialog)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .titleColorRes(R.color.black_87_alpha)
                .callback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (which == DialogAction.POSITIVE) {
                            String name = editText.getText().toString();
                            name = name.trim();
                            recordInfo.display_name = name;
                            recordInfo.display_nameObserver.set(name);
                            RecordDao.getInstance(RecordListActivity.this).updateRecord(recordInfo);

                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                });
        editDialog = builder.build();
        // The cast relies on text_in_preview_dialog having an EditText as its root view.
        editText = (EditText) editDialog.getCustomView();
        editText.setText(recordInfo.display_nameObserver.get());
        Window win = editDialog.getWindow();
        android.view.WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        editDialog.show();

        // The keyboard is forced open at once, and showSoftInput is requested again after 100 ms,
        // once the dialog's EditText is on screen.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);

        editText.postDelayed(new Runnable() {
            public void run() {
                imm.showSoftInput(editText, 0);
            }
        }, 100);

    }

    /**
     * Click handler bound into the activity layout and into every row; onClick serves
     * activity-level buttons and onItemClick serves per-row buttons.
     */
    public class RecordClickListener {
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.empty_btn:
                    // The empty-state button posts a ShowTargetFragEvent with index 0 on the
                    // default EventBus, then closes this screen.
                    ShowTargetFragEvent event = new ShowTargetFragEvent(0, null);
                    EventBus.getDefault().post(event);
                    finish();
                    break;

                case R.id.delete_btn:
                    // Checked records must be collected before exitEditMode, because that method
                    // clears every checked flag.
                    List<RecordInfo> list = new ArrayList<>();
                    for (RecordInfo info : records) {
                        if (info.checked.get()) {
                            list.add(info);
                        }
                    }
                    exitEditMode();
                    showDeleteDialog(list);
                    break;
                default:
                    break;
            }
        }

        public void onItemClick(View view, final RecordInfo info) {
            int id = view.getId();

            switch (id) {
                // Row-level delete sends a single-record list through the same confirmation dialog
                // as bulk delete.
                case R.id.tv_delete_btn:
                    List<RecordInfo> list = new ArrayList<>();
                    list.add(info);
                    showDeleteDialog(list);
                    break;
                case R.id.tv_edit:
                    RecordPlayer recordPlayer = RecordPlayer.getInstance(RecordListActivity.this);
                    if (recordPlayer.isPlaying()) {
                        recordPlayer.pause();
                    }
                    showEditDialog(info);
                    break;
                case R.id.tv_share_btn:
                    RecordPlayer recordPlayer1 = RecordPlayer.getInstance(RecordListActivity.this);
                    if (recordPlayer1.isPlaying()) {
                        recordPlayer1.pause();
                    }
                    EventLogger.logEvent(RecordListActivity.this, "click_recorder_share");
                    AppUtils.shareRecord(info, RecordListActivity.this);
                    break;
            }
        }
    }


    /**
     * Adapter over its own sorted copy of the records. It is the SeekBar listener for every row
     * and a PlayerManager listener, and it routes progress updates to currentHolder, the row whose
     * play button was pressed last.
     */
    class RecordListAdapter extends RecyclerView.Adapter<RecordViewHolder>
            implements SeekBar.OnSeekBarChangeListener, PlayerListener {

        private List<RecordInfo> items;
        private LayoutInflater inflater;

        private ProgressHandler progressHandler;

        private PlayerManager playerManager;

        /**
         * Set when a play button is clicked; progress text updates only reach this row, and it
         * stays null until the first play click.
         */
        RecordViewHolder currentHolder;

        /**
         * Only user drags seek: progress is in seconds, so 42 seeks to 42000 ms. If the thumb
         * reaches the end (progress equal to duration/1000, for example 65 for a 65400 ms record)
         * while nothing is playing, the position and the shown time are reset to the start.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                long seek = progress * 1000;
                recordPlayer.seekTo(seek);

                if (getCurrentHolder() != null) {
                    getCurrentHolder().progressText.setText(TimeFormatter.formatDuration(Long.valueOf(seek)));

                        if (progress == (recordPlayer.getDuration() / 1000) && !recordPlayer.isPlaying()) {
                            //播放结束
                            RecordInfo playInfo = recordPlayer.getPlayingRecord();
                            if (playInfo != null) {
                                playInfo.play_progress.set(0);
                            }
                            recordPlayer.seekTo(0);
                            getCurrentHolder().progressText.setText("00:00");
                        }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        /**
         * Orders records newest first by StartTime; for example, 200 sorts before 100, and equal
         * times compare as 0.
         */
        private class StartTimeComparator implements Comparator<RecordInfo> {

            @Override
            public int compare(RecordInfo o1, RecordInfo o2) {

                if (o1.StartTime > o2.StartTime)
                    return -1;
                if (o1.StartTime < o2.StartTime)
                    return 1;
                return 0;
            }
        }

        /**
         * Holds the adapter through a weak reference. Message 100 runs updateProgress, and any
         * other value is ignored.
         */
        class ProgressHandler extends Handler {
            final WeakReference<RecordListAdapter> adapterRef;

            ProgressHandler(RecordListAdapter adapter) {
                adapterRef = new WeakReference<>(adapter);
            }

            @Override
            public void handleMessage(Message msg) {
                RecordListAdapter adapter = adapterRef.get();

                if (adapter != null) {
                    switch (msg.what) {
                        case 100:
                            adapter.updateProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Registers with PlayerManager as soon as it is built, so every instance must later call
         * unregisterListeners.
         */
        public RecordListAdapter(Activity activity) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<RecordInfo>();
            progressHandler = new ProgressHandler(this);

            playerManager = PlayerManager.getInstance();
            registerListeners();
        }

        RecordViewHolder getCurrentHolder() {
            return currentHolder;
        }

        /**
         * The codes registered here must match those handled in onPlayerEvent and removed in
         * unregisterListeners.
         */
        public void registerListeners() {
            playerManager.register(1002, RecordListAdapter.this);
            playerManager.register(1004, RecordListAdapter.this);
            playerManager.register(1008, RecordListAdapter.this);
            playerManager.register(1010, RecordListAdapter.this);
            playerManager.register(1009, RecordListAdapter.this);
            playerManager.register(1003, RecordListAdapter.this);
        }

        public void unregisterListeners() {
            playerManager.unregister(1002, RecordListAdapter.this);
            playerManager.unregister(1004, RecordListAdapter.this);
            playerManager.unregister(1008, RecordListAdapter.this);
            playerManager.unregister(1010, RecordListAdapter.this);
            playerManager.unregister(1009, RecordListAdapter.this);
            playerManager.unregister(1003, RecordListAdapter.this);
        }


        /**
         * Copies the player position into the playing record's progress in whole seconds (65400 ms
         * gives 65) and into the current row's text. While playback continues, it posts message
         * 100 again after 1000 ms, forming a once-per-second loop that stops when playback stops.
         */
        void updateProgress() {
            int pos = recordPlayer.getCurrentPosition();
            int seconds = pos / 1000;

            RecordInfo playInfo = recordPlayer.getPlayingRecord();
            if (playInfo != null) {
                playInfo.play_progress.set(seconds);
            }

            if (getCurrentHolder() != null) {
                getCurrentHolder().progressText.setText(TimeFormatter.formatDuration(Long.valueOf(pos)));
            }

            // check again
            if (recordPlayer.isPlaying()) {
                if (progressHandler != null) {
                    progressHandler.sendEmptyMessageDelayed(100, 1000);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Filtered rows cannot simply be skipped here, so a hidden record gets a GONE view with
         * zero width and height, and a visible one restores MATCH_PARENT by WRAP_CONTENT. Both
         * branches must set the size because rows are recycled.
         */
        @Override
        public void onBindViewHolder(final RecordViewHolder holder, final int position) {
            final RecordInfo info = items.get(position);

            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

            if (info.gone.get()) {
                holder.itemView.setVisibility(View.GONE);
                lp.height = 0;
                lp.width = 0;
            } else {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                holder.itemView.setVisibility(View.VISIBLE);
            }

            // RecordingDuration and StartTime are in seconds and are multiplied by 1000L to
            // milliseconds for the formatter; for example, 90 is formatted from 90000.
            String timeString = TimeFormatter.formatDuration(Long.valueOf(info.RecordingDuration  * 1000L));

            holder.durationText.setText(timeString);
            holder.totalTimeText.setText(timeString);

            holder.startTimeText.setText(TimeFormatter.formatDate(info.StartTime * 1000L));

            // Row taps only toggle selection while in edit mode; otherwise they do nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!info.edit_status.get()) {
                        return;
                    }
                    boolean checked = info.checked.get();
                    info.checked.set(!checked);
                }
            });

            View actionView = holder.getBinding().getRoot().findViewById(R.id.iv_play);
            // If play controls are showing, the click pauses and hides them. Otherwise it starts
            // playback only when the file is already downloaded, marks the record playing at
            // progress 1, and kicks off the updateProgress loop with message 100.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentHolder = holder;
                    if (info.play_show.get()) {
                        RecordPlayer recordPlayer = RecordPlayer.getInstance(RecordListActivity.this);
                        if (recordPlayer.isPlaying()) {
                            recordPlayer.pause();
                        }

                        info.play_show.set(false);

                    } else {

                        if (!info.needDownloaded(RecordListActivity.this)) {
                            recordPlayer.play(getApplicationContext(), info, progressHandler);

                            info.play_show.set(true);

                            RecordInfo tempInfo = recordPlayer.getPlayingRecord();
                            tempInfo.is_playing.set(true);
                            tempInfo.play_progress.set(1);

                            if (progressHandler != null) {
                                progressHandler.sendEmptyMessage(100);
                            }

                        }
                    }
                }
            });

            SeekBar seekBar = (AppCompatSeekBar) holder.getBinding().getRoot().findViewById(R.id.seek_bar_controls);
            seekBar.setOnSeekBarChangeListener(RecordListAdapter.this);

            // Binds the record and a fresh click listener to the row layout's variables.
            // executePendingBindings applies them at once so a recycled row does not briefly show
            // the previous record.
            holder.getBinding().setVariable(1, info);

            holder.getBinding().setVariable(2, new RecordClickListener());

            holder.getBinding().executePendingBindings();

        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.record_list_item, parent, false);
            RecordViewHolder holder = new RecordViewHolder<>(binding);
            return holder;
        }


        /**
         * Replaces the contents with a copy of the given list, so sorting here does not reorder
         * the activity's list. Each record's observable name, download status and, for downloaded
         * files, file size are refreshed, then the list is sorted newest first. A null or empty
         * list still notifies, which clears the shown rows.
         */
        public void setRecords(List<RecordInfo> records) {
            items.clear();
            if (records != null && records.size() > 0) {
                items.addAll(records);
                for (RecordInfo info : items) {
                    info.display_nameObserver.set(info.display_name);
                    if (info.needDownloaded(RecordListActivity.this)) {
                        info.download_status.set(1);
                    } else {
                        info.download_status.set(3);
                        info.file_size.set(FileSizeUtils.getFileSize(info.generateRecordCompletePath(RecordListActivity.this), 2));
                    }
                }
                Collections.sort(items, new StartTimeComparator());
            }
            notifyDataSetChanged();
        }

        /**
         * Player callbacks. Code 1002 clears the playing flag, rewinds to 0 and sends one progress
         * update so the row shows the start. Codes 1004, 1009 and 1010 only clear the flag. Code
         * 1008 sets it and restarts the progress loop.
         */
        @Override
        public void onPlayerEvent(Message message) {
            switch (message.what) {
                case 1002:
                    RecordInfo tempInfo = recordPlayer.getPlayingRecord();
                    if (tempInfo != null) {
                        tempInfo.is_playing.set(false);
                    }
                    recordPlayer.seekTo(0);
                    progressHandler.sendEmptyMessage(100);

                    break;

                case 1004:
                case 1009:
                case 1010:
                    RecordInfo tempInfo1 = recordPlayer.getPlayingRecord();
                    if (tempInfo1 != null) {
                        tempInfo1.is_playing.set(false);
                    }
                    break;
                case 1008:
                    progressHandler.sendEmptyMessage(100);

                    RecordInfo tempInfo2 = recordPlayer.getPlayingRecord();
                    if (tempInfo2 != null) {
                        tempInfo2.is_playing.set(true);
                    }
                    break;
            }
        }
    }

    /**
     * Holds the activity weakly and drops messages once it has been collected. Message 1 merges
     * pendingRecords through refreshRecords, and message 2 only rebinds the current records and
     * empty view.
     */
    static class RecordListHandler extends Handler {
        WeakReference<RecordListActivity> activityRef;

        RecordListHandler(RecordListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            RecordListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.refreshRecords();
                    break;
                case 2:
                    activity.adapter.setRecords(activity.records);
                    activity.updateEmptyView();
                    break;
            }

        }
    }

}
