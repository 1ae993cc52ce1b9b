/*
 * Lists the signed-in user's call recordings, loaded first from the local RecordInfoManager store
 * and then merged with a list fetched from the server. A static weak-reference handler runs two
 * follow-up steps on the activity: message 1 merges fetched remote records into the store and
 * reloads the list, and message 2 rebinds the list after a delete. The activity and its inner
 * adapter share the same RecordInfo objects and one RecordPlayer, and observable flags on each
 * record (checked, gone, play_show, is_playing, edit_status) drive the row views. A menu-driven
 * edit mode adds multi-select and a delete bar. Deletes go to the server first, and only then are
 * local files and stored rows removed.
 */
package call.free.international.phone.callfree.module.dial.record;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;
import call.free.international.phone.callfree.module.dial.record.bean.RecordListModel;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.FileUtils;
import call.free.international.phone.callfree.tools.FormatUtils;
import binding.RecordListBinding;
import dialog.MaterialDialog;
import app.playback.MessageDispatcher;
import app.playback.MessageListener;
import app.playback.RecordPlayer;
import toast.ToastUtils;

import com.cysabex.nethunter.NetHunter;
import com.cysabex.nethunter.callback.DataCallback;
import com.cysabex.nethunter.request.ParamsBuilder;
import com.cysabex.nethunter.response.EmptyModel;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * editMenuItem, closeMenuItem and searchView are set only in onCreateOptionsMenu, so any code that
 * can run before the menu exists must allow them to be null, as mergeRecords does.
 */
public class RecordListActivity extends PermissionActivity {
    private Toolbar toolbar;
    private RecordListBinding binding;
    private RecordListAdapter adapter;
    /**
     * True while multi-select is on. Only onOptionsItemSelected turns it on, and only when records
     * exist; onOptionsItemSelected and resetToNormalMode turn it off.
     */
    private boolean editMode;
    private RecordListHandler handler;
    private android.app.Dialog loadingDialog;
    private SearchView searchView;
    private MaterialDialog editDialog;
    private EditText editText;
    private MaterialDialog deleteDialog;
    private RecordPlayer player;
    private MenuItem editMenuItem;
    private MenuItem closeMenuItem;
    /**
     * The current user's recordings as loaded from the store. The adapter copies this list into
     * its own items list, but both hold the same RecordInfo objects, so a flag set here shows in
     * the rows.
     */
    private List<RecordInfo> records = new ArrayList<>();
    /**
     * The last non-empty server result. It is replaced only when a fetch returns at least one
     * record, and mergeRecords consumes it.
     */
    private List<RecordInfo> remoteRecords = new ArrayList<>();

    /**
     * The order matters. The handler and loading dialog are created before fetchRecordList because
     * its callbacks post to the handler and show the dialog. Local records are bound first, so the
     * list appears before the server answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = DataBindingUtil.setContentView(this, R.layout.record_activity);
        this.binding.setListener(new RecordActionHandler());
        this.adapter = new RecordListAdapter(this);
        this.binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.player = RecordPlayer.getInstance(this);
        // Only the current uid's recordings are loaded. A null or empty result leaves records
        // empty and the empty view showing.
        List<RecordInfo> list = RecordInfoManager.getInstance(this).findRecordsByUid(User.getInstance().getUid());
        if (list != null && list.size() > 0) {
            this.records.addAll(list);
        }

        this.adapter.setRecords(this.records);
        this.updateEmptyView();
        this.binding.recyclerView.setAdapter(this.adapter);
        this.handler = new RecordListHandler(this);
        this.loadingDialog = DialogUtils.createLoadingDialog(this, this.getString(R.string.Waiting));
        this.fetchRecordList();
        this.initToolbar();
    }

    /**
     * The menu items and searchView become available here. Edit is offered only when the adapter
     * has rows and edit mode is off; close is offered only in edit mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.record_menu, menu);
        this.editMenuItem = menu.findItem(R.id.menu_edit);
        this.closeMenuItem = menu.findItem(R.id.menu_close);
        this.editMenuItem.setVisible(this.adapter != null && this.adapter.getItemCount() > 0 && !this.editMode);
        this.closeMenuItem.setVisible(this.editMode);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        this.initSearchView();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opening the search hides the edit item, pauses playback and closes the current record's
     * player panel. Closing the search offers edit again when rows exist. Each text change
     * refilters the rows in place.
     */
    private void initSearchView() {
        setSearchTextSize(this.searchView);
        this.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordListActivity.this.editMenuItem.setVisible(false);
                RecordPlayer player = RecordPlayer.getInstance(RecordListActivity.this);
                if (player.isPlaying()) {
                    player.pause();
                }

                RecordInfo currentInfo = RecordListActivity.this.player.getRecordInfo();
                if (currentInfo != null) {
                    currentInfo.play_show.set(false);
                }

            }
        });
        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                RecordListActivity.this.editMenuItem.setVisible(RecordListActivity.this.adapter != null && RecordListActivity.this.adapter.getItemCount() > 0);
                // Returning false keeps SearchView's default close behaviour.
                return false;
            }
        });
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false keeps the default submit handling, because filtering already
                // happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                RecordListActivity.this.filterRecords(newText);
                return false;
            }
        });
    }

    /**
     * In normal mode the navigation button hides the keyboard and finishes the activity. In edit
     * mode it toggles select-all instead.
     */
    private void initToolbar() {
        this.toolbar = this.findViewById(R.id.toolbar);
        this.toolbar.setTitle(R.string.record_calls);
        this.setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RecordListActivity.this.editMode) {
                    CommonTools.hideKeyboard(RecordListActivity.this.toolbar, RecordListActivity.this);
                    RecordListActivity.this.finish();
                } else {
                    // In edit mode the navigation icon toggles "select all"
                    boolean flag = true;
                    // flag ends true only if every record is checked, which also holds for an
                    // empty list. For example, three records with two checked give false, so the
                    // second loop checks all three and the icon becomes the checkbox. A second
                    // press, with all checked, unchecks them all.
                    Iterator<RecordInfo> iterator = RecordListActivity.this.records.iterator();

                    while (iterator.hasNext()) {
                        RecordInfo recordInfo = iterator.next();
                        if (!recordInfo.checked.get()) {
                            flag = false;
                        }
                    }

                    RecordListActivity.this.toolbar.setNavigationIcon(flag ? R.mipmap.ic_recordings_crop_white : R.mipmap.ic_check_box_white);
                    iterator = RecordListActivity.this.records.iterator();

                    while (iterator.hasNext()) {
                        RecordInfo recordInfo = iterator.next();
                        if (flag) {
                            recordInfo.checked.set(false);
                        } else {
                            recordInfo.checked.set(true);
                        }
                    }

                }
            }
        });
    }

    /**
     * Rows are hidden by setting each record's gone flag, not by removing records, so records and
     * the adapter keep the same contents. The match is a case-sensitive substring: "Jo" keeps
     * "John" and hides "john". An empty keyword shows every row. A record with no display name
     * keeps whatever gone state it had.
     */
    private void filterRecords(String keyword) {
        if (this.records != null && this.records.size() > 0) {
            Iterator<RecordInfo> iterator = this.records.iterator();

            while (iterator.hasNext()) {
                RecordInfo recordInfo = iterator.next();
                if (TextUtils.isEmpty(keyword)) {
                    recordInfo.gone.set(false);
                } else {
                    String name = recordInfo.display_nameObserver.get();
                    if (!TextUtils.isEmpty(name)) {
                        recordInfo.gone.set(!name.contains(keyword));
                    }
                }
            }

            // bindItem reads gone to collapse each row, so every row has to be rebound.
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Playback is paused even when the list is empty. The dialog is built and shown only for a
     * non-empty list, and not while an earlier delete dialog is still showing. Only the positive
     * button passes the captured list on to deleteRecords.
     */
    private void showDeleteDialog(final List<RecordInfo> list) {
        RecordPlayer player = RecordPlayer.getInstance(this);
        if (player.isPlaying()) {
            player.pause();
        }

        if (list != null && list.size() > 0) {
            if (this.deleteDialog == null || !this.deleteDialog.isShowing()) {
                View customView = (this.deleteDialog = (new MaterialDialog.DialogBuilder(this)).title(R.string.delete_record_title).customView(new TextView(this)).positiveText(R.string.dialog_ok).positiveColor(R.color.edit_dialog_positive_color).negativeText(R.string.dialog_cancel).negativeColor(R.color.dialog_text_gray).contentColor(R.color.text_fun_profile_setting_item_color).setButtonListener(new MaterialDialog.DialogButtonListener() {
                    public void onPositive(MaterialDialog dialog) {
                        RecordListActivity.this.deleteRecords(list);
                        dialog.dismiss();
                    }

                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).build()).getCustomView();
                ((TextView) customView).setText(R.string.delete_record_content);
                ((TextView) customView).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_huge));
                ((TextView) customView).setTextColor(this.getResources().getColor(R.color.md_gray_0));
                this.deleteDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                this.deleteDialog.show();
            }
        }
    }

    /**
     * Edits a record's display name. On OK a non-empty entry is written to both display_name and
     * its observable and saved with info.save(); an empty entry is ignored, so the name can't be
     * cleared here. Both buttons dismiss the dialog and hide the keyboard.
     */
    private void showEditNoteDialog(final RecordInfo info) {
        final InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
        View customView = (this.editDialog = (new MaterialDialog.DialogBuilder(this)).title(R.string.edit_note).customLayout(R.layout.text_in_preview_dialog).positiveText(R.string.dialog_ok).negativeText(R.string.dialog_cancel).contentColor(R.color.black_87_alpha).setButtonListener(new MaterialDialog.DialogButtonListener() {
            public void onPositive(MaterialDialog dialog) {
                // editText is the field set further down from this dialog's custom view. Each new
                // dialog replaces it.
                String name = RecordListActivity.this.editText.getText().toString();
                if (!TextUtils.isEmpty(name)) {
                    info.display_name = name;
                    info.display_nameObserver.set(name);
                    info.save();
                }

                RecordListActivity.this.editDialog.dismiss();
                // Both buttons do the same teardown: dismiss the dialog, set the activity window's
                // soft input mode, then hide the keyboard using the dialog view's window token.
                RecordListActivity.this.getWindow().setSoftInputMode(3);
                imm.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
            }

            public void onNegative(MaterialDialog dialog) {
                RecordListActivity.this.editDialog.dismiss();
                RecordListActivity.this.getWindow().setSoftInputMode(3);
                imm.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
            }
        }).build()).getCustomView();
        this.editText = (EditText) customView;
        this.editText.setText(info.display_nameObserver.get());
        // Top and centred horizontally, which keeps the dialog above the keyboard.
        this.editDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        this.editDialog.show();
        // The keyboard is requested right away and again 100 ms after show, through the dialog
        // window's soft input mode and the EditText.
        imm.toggleSoftInput(0, 2);
        this.editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                RecordListActivity.this.editDialog.getWindow().setSoftInputMode(4);
                imm.showSoftInput(RecordListActivity.this.editText, 2);
            }
        }, 100L);
    }

    /**
     * Swaps the empty placeholder and the list; 8 and 0 are View.GONE and View.VISIBLE. The check
     * uses records, not the visible rows, so a search that hides every row still shows the list.
     */
    private void updateEmptyView() {
        if (this.records != null && this.records.size() > 0) {
            this.binding.emptyView.setVisibility(8);
            this.binding.recyclerView.setVisibility(0);
        } else {
            this.binding.emptyView.setVisibility(0);
            this.binding.recyclerView.setVisibility(8);
        }

    }

    /**
     * Leaves edit mode and clears every record's edit_status and checked flag. It uses
     * editMenuItem, closeMenuItem and searchView directly, so it must run after
     * onCreateOptionsMenu. The edit item is made visible without checking whether rows exist.
     */
    private void resetToNormalMode() {
        this.editMode = false;
        this.editMenuItem.setVisible(true);
        this.closeMenuItem.setVisible(this.editMode);
        this.toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        this.toolbar.setTitle(R.string.record_calls);
        this.searchView.setVisibility(android.view.View.VISIBLE);
        this.binding.deleteLayout.setVisibility(android.view.View.GONE);
        Iterator<RecordInfo> iterator = this.records.iterator();

        while (iterator.hasNext()) {
            RecordInfo recordInfo = iterator.next();
            recordInfo.edit_status.set(false);
            recordInfo.checked.set(false);
        }

    }

    /**
     * Finds SearchView's inner text field by its AppCompat id and sets it to 14sp.
     */
    public static void setSearchTextSize(SearchView searchView) {
        TextView textView = (TextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    /**
     * Back first leaves edit mode. Only a press outside edit mode reaches the default handling.
     */
    @Override
    public void onBackPressed() {
        if (this.editMode) {
            this.resetToNormalMode();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Edit and close share one path that flips editMode. Playback is paused and the current
     * record's panel is hidden first. With no records the toggle is skipped, but the item still
     * counts as handled. Leaving edit mode here also unchecks every record, as resetToNormalMode
     * does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_close || i == R.id.menu_edit) {
            RecordPlayer player = RecordPlayer.getInstance(this);
            if (player.isPlaying()) {
                player.pause();
            }

            RecordInfo currentInfo = this.player.getRecordInfo();
            if (currentInfo != null) {
                currentInfo.play_show.set(false);
            }

            if (this.records != null && this.records.size() > 0) {
                this.editMode = !this.editMode;
                this.editMenuItem.setVisible(!this.editMode);
                this.closeMenuItem.setVisible(this.editMode);
                if (this.editMode) {
                    this.toolbar.setNavigationIcon(R.mipmap.ic_recordings_crop_white);
                    this.toolbar.setTitle(R.string.all);
                    this.searchView.setVisibility(android.view.View.GONE);
                    this.binding.deleteLayout.setVisibility(android.view.View.VISIBLE);
                } else {
                    this.toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
                    this.toolbar.setTitle(R.string.record_calls);
                    this.searchView.setVisibility(android.view.View.VISIBLE);
                    this.binding.deleteLayout.setVisibility(android.view.View.GONE);
                }

                Iterator<RecordInfo> iterator = this.records.iterator();

                while (iterator.hasNext()) {
                    RecordInfo recordInfo = iterator.next();
                    recordInfo.edit_status.set(this.editMode);
                    if (!this.editMode) {
                        recordInfo.checked.set(false);
                    }
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each dismiss has its own try, so a failure on one dialog does not skip the others or the
     * cleanup after them. Stopping the player and calling unregisterPlayerEvents undo what
     * onCreate and the adapter's constructor set up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
            ;
        }

        try {
            if (this.editDialog != null && this.editDialog.isShowing()) {
                this.editDialog.dismiss();
            }
        } catch (Exception ignored) {
            ;
        }

        try {
            if (this.deleteDialog != null && this.deleteDialog.isShowing()) {
                this.deleteDialog.dismiss();
            }
        } catch (Exception ignored) {
            ;
        }

        this.player.stop();
        if (this.adapter != null) {
            this.adapter.unregisterPlayerEvents();
        }

    }

    /**
     * With no connection it only shows a toast, and the list stays as loaded locally. Otherwise it
     * requests this uid's records for the user's region. onLoading shows the loading dialog, and
     * both success and error dismiss it.
     */
    public void fetchRecordList() {
        if (!CommonTools.isWifiOrMobileConnected(this)) {
            ToastUtils.showToast(this, this.getResources().getString(R.string.network_is_unavailable));
        } else {
            ParamsBuilder builder = new ParamsBuilder();
            builder.addUid(User.getInstance().getUid()).url("https://api.service.example/getRecordList.php").checkParam("area", User.getInstance().getRegion()).checkParam("uid", User.getInstance().getUid()).checkFingerprint();
            NetHunter.getInstance().execute(builder, new DataCallback(RecordListModel.class) {
                // Only a non-empty list replaces remoteRecords. The merge then runs through the
                // handler as message 1, which does nothing if the activity has been collected. An
                // empty answer changes nothing.
                public void onFetchSuccess(RecordListModel model) {
                    if (model != null && model.records != null && model.records.size() > 0) {
                        RecordListActivity.this.remoteRecords.clear();
                        RecordListActivity.this.remoteRecords.addAll(model.records);
                        RecordListActivity.this.handler.sendEmptyMessage(1);
                    }

                    if (RecordListActivity.this.loadingDialog != null && RecordListActivity.this.loadingDialog.isShowing()) {
                        RecordListActivity.this.loadingDialog.dismiss();
                    }

                }

                @Override
                public void onError(int code, String msg) {
                    if (RecordListActivity.this.loadingDialog != null && RecordListActivity.this.loadingDialog.isShowing()) {
                        RecordListActivity.this.loadingDialog.dismiss();
                    }

                }

                @Override
                public void onLoading(String msg) {
                    if (RecordListActivity.this.loadingDialog != null) {
                        RecordListActivity.this.loadingDialog.show();
                    }

                }

                @Override
                public void onSuccess(Object o) {
                    onFetchSuccess((RecordListModel) o);
                }
            });
        }
    }

    // Stores remote records not yet known locally, then reloads the local list.
    private void mergeRecords() {
        if (this.remoteRecords != null && this.remoteRecords.size() > 0) {
            if (this.records != null && this.records.size() > 0) {
                List<RecordInfo> unique_list = new ArrayList<>();
                Iterator<RecordInfo> remoteIterator = this.remoteRecords.iterator();

                // A remote record counts as known when any local record has the same CallUUID and
                // belongs to the current uid. For example, remote {A, B} against local {A} saves
                // only B. Every remote record is checked against every local one.
                while (remoteIterator.hasNext()) {
                    RecordInfo ui = remoteIterator.next();
                    boolean containFlag = false;
                    Iterator<RecordInfo> localIterator = this.records.iterator();

                    while (localIterator.hasNext()) {
                        RecordInfo li = localIterator.next();
                        if (TextUtils.equals(ui.CallUUID, li.CallUUID) && TextUtils.equals(li.uid, User.getInstance().getUid())) {
                            containFlag = true;
                        }
                    }

                    if (!containFlag) {
                        unique_list.add(ui);
                    }
                }

                if (unique_list.size() > 0) {
                    RecordInfoManager.getInstance(this).saveRecords(unique_list);
                }
            } else {
                // With no local records, every remote record is saved as it is.
                RecordInfoManager.getInstance(this).saveRecords(this.remoteRecords);
            }

            // The list is reloaded from the store rather than appended to, so it shows what
            // saveRecords kept. setRecords then sorts it newest first.
            List<RecordInfo> list = RecordInfoManager.getInstance(this).findRecordsByUid(User.getInstance().getUid());
            if (list != null) {
                this.records.clear();
                this.records.addAll(list);
                this.adapter.setRecords(this.records);
                this.updateEmptyView();
                // The edit item is changed only when the menu exists and the search is collapsed,
                // because an open search keeps it hidden.
                if (this.editMenuItem != null && (this.searchView == null || this.searchView.isIconified())) {
                    this.editMenuItem.setVisible(this.adapter.getItemCount() > 0 && !this.editMode);
                }
            }

        }
    }

    /**
     * The server is asked first and local data changes only on success; on error or with no
     * connection nothing is removed. The CallUUIDs go as a JSON array built by Gson, so two
     * records give ["u1","u2"].
     */
    public void deleteRecords(final List<RecordInfo> list) {
        if (!CommonTools.isWifiOrMobileConnected(this)) {
            ToastUtils.showToast(this, this.getResources().getString(R.string.network_is_unavailable));
        } else {
            Analytics.logEvent("click_recorder_delete");
            if (this.loadingDialog != null) {
                this.loadingDialog.show();
            }

            List<String> uuidList = new ArrayList<>();
            Iterator<RecordInfo> params = list.iterator();

            while (params.hasNext()) {
                RecordInfo model = params.next();
                uuidList.add(model.CallUUID);
            }

            ParamsBuilder builder = new ParamsBuilder();
            builder.addUid(User.getInstance().getUid()).url("https://api.service.example/deleteRecord.php").checkParam("area", User.getInstance().getRegion()).checkParam("uid", User.getInstance().getUid()).addParam("uuid_list", (new Gson()).toJson(uuidList)).checkFingerprint();
            NetHunter.getInstance().execute(builder, new DataCallback(EmptyModel.class) {
                // For each record, the audio file at its complete path is deleted if it exists and
                // the record is dropped from records. Message 2 then rebinds the adapter and the
                // empty view, and the stored rows are removed last.
                public void onDeleteSuccess(EmptyModel model) {
                    if (RecordListActivity.this.loadingDialog != null && RecordListActivity.this.loadingDialog.isShowing()) {
                        RecordListActivity.this.loadingDialog.dismiss();
                    }

                    Iterator<RecordInfo> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        RecordInfo file = iterator.next();
                        File file1 = new File(file.generateRecordCompletePath(RecordListActivity.this));
                        if (file1.exists()) {
                            file1.delete();
                        }

                        if (RecordListActivity.this.records.contains(file)) {
                            RecordListActivity.this.records.remove(file);
                        }
                    }

                    RecordListActivity.this.handler.sendEmptyMessage(2);
                    RecordInfoManager.getInstance(RecordListActivity.this).deleteRecords(list);
                }

                @Override
                public void onError(int code, String msg) {
                    if (RecordListActivity.this.loadingDialog != null && RecordListActivity.this.loadingDialog.isShowing()) {
                        RecordListActivity.this.loadingDialog.dismiss();
                    }

                }

                @Override
                public void onLoading(String msg) {
                    if (RecordListActivity.this.loadingDialog != null) {
                        RecordListActivity.this.loadingDialog.show();
                    }

                }

                @Override
                public void onSuccess(Object o) {
                    // The same cast as in fetchRecordList, here to EmptyModel.
                    onDeleteSuccess((EmptyModel) o);
                }
            });
        }
    }

    /**
     * Playback is only paused, so the player keeps its record and position and a later tap can
     * resume it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        RecordPlayer player = RecordPlayer.getInstance(this);
        if (player.isPlaying()) {
            player.pause();
        }

    }

    /**
     * On every resume, each record's download state is recomputed from needDownloaded. Status 1
     * also closes the record's player panel; otherwise the status is 3. Unlike setRecords, this
     * does not refresh file_size or rebind the rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Iterator<RecordInfo> iterator = this.records.iterator();

        while (iterator.hasNext()) {
            RecordInfo info = iterator.next();
            if (info.needDownloaded(this)) {
                info.download_status.set(1);
                info.play_show.set(false);
            } else {
                info.download_status.set(3);
            }
        }

    }

    /**
     * Holds the activity weakly, so a pending message neither keeps it alive nor runs once it is
     * gone. Message 1 runs mergeRecords, message 2 rebinds records and updates the empty view, and
     * other codes do nothing.
     */
    private static class RecordListHandler extends Handler {
        WeakReference<RecordListActivity> ref;

        RecordListHandler(RecordListActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecordListActivity activity = this.ref.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.mergeRecords();
                    break;
                case 2:
                    activity.adapter.setRecords(activity.records);
                    activity.updateEmptyView();
            }

        }
    }

    /**
     * Click target for the screen's data binding (through setListener) and for each row (bound in
     * bindItem).
     */
    public class RecordActionHandler {
        public RecordActionHandler() {
        }

        public void onActionClick(View v) {
            switch (v.getId()) {
                case R.id.delete_btn:
                    // The checked records are collected before resetToNormalMode because that call
                    // clears every checked flag; the dialog gets this snapshot. With nothing
                    // selected, edit mode is left and no dialog appears.
                    List<RecordInfo> list = new ArrayList<>();
                    Iterator<RecordInfo> iterator = RecordListActivity.this.records.iterator();

                    while (iterator.hasNext()) {
                        RecordInfo recordInfo = iterator.next();
                        if (recordInfo.checked.get()) {
                            list.add(recordInfo);
                        }
                    }

                    RecordListActivity.this.resetToNormalMode();
                    RecordListActivity.this.showDeleteDialog(list);
                    break;
                case R.id.empty_btn:
                    // Posts the "messenger_jump" event with value 2 through EventMessenger, then
                    // closes this activity.
                    EventMessenger.post("messenger_jump", ValueBox.of(2));
                    RecordListActivity.this.finish();
                    break;
            }

        }

        /**
         * The row's delete button wraps the single record in a list and uses the same confirm
         * dialog. Edit and share pause playback first.
         */
        public void onItemAction(View v, final RecordInfo info) {
            RecordPlayer player;
            switch (v.getId()) {
                case R.id.tv_delete_btn:
                    List<RecordInfo> list = new ArrayList<>();
                    list.add(info);
                    RecordListActivity.this.showDeleteDialog(list);
                    break;
                case R.id.tv_edit:
                    player = RecordPlayer.getInstance(RecordListActivity.this);
                    if (player.isPlaying()) {
                        player.pause();
                    }

                    RecordListActivity.this.showEditNoteDialog(info);
                    break;
                case R.id.tv_share_btn:
                    player = RecordPlayer.getInstance(RecordListActivity.this);
                    if (player.isPlaying()) {
                        player.pause();
                    }

                    Analytics.logEvent("click_recorder_share");
                    FileUtils.shareRecord(info, RecordListActivity.this);
            }

        }
    }

    /**
     * Keeps its own copy of the records (items), sorted newest first. It is the seek bar listener
     * for every row and a MessageDispatcher listener for player events. currentHolder is the row
     * last tapped to play, and progress updates write to that row.
     */
    class RecordListAdapter extends RecyclerView.Adapter implements SeekBar.OnSeekBarChangeListener, MessageListener {
        private List<RecordInfo> items;
        private ProgressHandler progressHandler;
        private LayoutInflater layoutInflater;
        private MessageDispatcher playerManager;
        private RecordViewHolder currentHolder;

        /**
         * Registers for player events during construction, so onDestroy has to call
         * unregisterPlayerEvents.
         */
        public RecordListAdapter(Activity context) {
            this.layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.items = new ArrayList<>();
            this.progressHandler = new ProgressHandler(this);
            this.playerManager = MessageDispatcher.getInstance();
            this.registerPlayerEvents();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewDataBinding binding = DataBindingUtil.inflate(this.layoutInflater, R.layout.record_list_item, parent, false);
            RecordViewHolder holder = new RecordViewHolder(binding);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindItem((RecordViewHolder) holder, position);
        }

        /**
         * Filtered rows stay in the list but are set to GONE and sized 0 by 0. Visible rows get -1
         * width and -2 height, that is MATCH_PARENT and WRAP_CONTENT. Because holders are reused,
         * both cases must be set on every bind.
         */
        public void bindItem(final RecordViewHolder holder, int position) {
            final RecordInfo record = this.items.get(position);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (record.gone.get()) {
                holder.itemView.setVisibility(8);
                layoutParams.height = 0;
                layoutParams.width = 0;
            } else {
                layoutParams.width = -1;
                layoutParams.height = -2;
                holder.itemView.setVisibility(0);
            }

            // Durations and start times are stored in seconds and formatted from milliseconds; 90
            // becomes 90000.
            String duration = FormatUtils.formatDuration(record.RecordingDuration * 1000L);
            holder.tvDuration.setText(duration);
            holder.tvTotalTime.setText(duration);
            holder.tvDate.setText(FormatUtils.formatDate(record.StartTime * 1000L));
            // A row tap toggles checked in edit mode. If the file still needs downloading, the tap
            // starts the download. Otherwise it toggles the player panel and controls playback.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RecordListActivity.this.editMode) {
                        record.checked.set(!record.checked.get());
                    } else if (record.needDownloaded(RecordListActivity.this)) {
                        RecordManager.getInstance(RecordListActivity.this).download(record);
                        Analytics.logEvent("click_recorder_download");
                    } else {
                        RecordListAdapter.this.currentHolder = holder;
                        record.play_show.set(!record.play_show.get());
                        RecordInfo currentInfo = RecordListActivity.this.player.getRecordInfo();
                        // For the player's current record, closing the panel pauses playback.
                        // Opening it resumes a paused record and otherwise restarts the record
                        // from 0.
                        if (record == currentInfo) {
                            if (!record.play_show.get()) {
                                if (RecordListActivity.this.player.isPlaying()) {
                                    RecordListActivity.this.player.pause();
                                    record.is_playing.set(false);
                                }

                                return;
                            }

                            if (RecordListActivity.this.player.isPaused()) {
                                RecordListActivity.this.player.play();
                                Analytics.logEvent("click_recorder_play");
                                record.is_playing.set(true);
                            } else {
                                RecordListActivity.this.player.stop();
                                RecordListActivity.this.player.playRecord(record);
                                record.is_playing.set(true);
                                record.play_progress.set(0);
                                holder.tvCurrentTime.setText("00:00");
                            }
                        } else {
                            // For a different record, the previous record's panel and playing flag
                            // are cleared. The player is then stopped and started on this record
                            // from the beginning.
                            if (currentInfo != null) {
                                currentInfo.play_show.set(false);
                                currentInfo.is_playing.set(false);
                            }

                            RecordListActivity.this.player.stop();
                            RecordListActivity.this.player.playRecord(record);
                            record.is_playing.set(true);
                            record.play_progress.set(0);
                            holder.tvCurrentTime.setText("00:00");
                        }

                    }
                }
            });
            // The play button controls playback without touching play_show. For the current record
            // it pauses if playing, resumes if paused, and otherwise restarts; for another record
            // it switches playback as the row tap does.
            holder.getBinding().getRoot().findViewById(R.id.iv_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordListAdapter.this.currentHolder = holder;
                    RecordInfo currentInfo = RecordListActivity.this.player.getRecordInfo();
                    if (record == currentInfo) {
                        if (RecordListActivity.this.player.isPlaying()) {
                            RecordListActivity.this.player.pause();
                            record.is_playing.set(false);
                        } else if (RecordListActivity.this.player.isPaused()) {
                            RecordListActivity.this.player.play();
                            record.is_playing.set(true);
                        } else {
                            RecordListActivity.this.player.stop();
                            RecordListActivity.this.player.playRecord(record);
                            record.is_playing.set(true);
                            record.play_progress.set(0);
                            holder.tvCurrentTime.setText("00:00");
                        }
                    } else {
                        if (currentInfo != null) {
                            currentInfo.is_playing.set(false);
                        }

                        RecordListActivity.this.player.stop();
                        RecordListActivity.this.player.playRecord(record);
                        record.is_playing.set(true);
                        record.play_progress.set(0);
                        holder.tvCurrentTime.setText("00:00");
                    }

                }
            });
            ((AppCompatSeekBar) holder.getBinding().getRoot().findViewById(R.id.seek_bar_controls)).setOnSeekBarChangeListener(this);
            // Binds the record and a new RecordActionHandler to the row layout.
            // executePendingBindings applies them at once instead of waiting for the next frame.
            holder.getBinding().setVariable(1, record);
            holder.getBinding().setVariable(2, new RecordActionHandler());
            holder.getBinding().executePendingBindings();
        }

        /**
         * These six codes must match the set removed in unregisterPlayerEvents.
         */
        public void registerPlayerEvents() {
            this.playerManager.addListener(1002, this);
            this.playerManager.addListener(1004, this);
            this.playerManager.addListener(1008, this);
            this.playerManager.addListener(1010, this);
            this.playerManager.addListener(1009, this);
            this.playerManager.addListener(1003, this);
        }

        public void unregisterPlayerEvents() {
            this.playerManager.removeListener(1002, this);
            this.playerManager.removeListener(1004, this);
            this.playerManager.removeListener(1008, this);
            this.playerManager.removeListener(1010, this);
            this.playerManager.removeListener(1009, this);
            this.playerManager.removeListener(1003, this);
        }

        /**
         * Copies the given list, so records itself is not reordered. For each record it syncs the
         * display name observable from display_name and sets download_status, plus file_size for
         * files already present, then sorts newest first. A null or empty list clears the rows.
         */
        public void setRecords(List<RecordInfo> list) {
            this.items.clear();
            if (list != null && list.size() > 0) {
                this.items.addAll(list);
                Iterator<RecordInfo> iterator = this.items.iterator();

                while (iterator.hasNext()) {
                    RecordInfo info = iterator.next();
                    info.display_nameObserver.set(info.display_name);
                    if (info.needDownloaded(RecordListActivity.this)) {
                        info.download_status.set(1);
                    } else {
                        info.download_status.set(3);
                        info.file_size.set(FileUtils.getFileSize(info.generateRecordCompletePath(RecordListActivity.this), 2));
                    }
                }

                Collections.sort(this.items, new StartTimeComparator());
            }

            this.notifyDataSetChanged();
        }

        /**
         * The seek bar counts whole seconds and the player milliseconds, so progress 30 seeks to
         * 30000. Only user drags act. Dragging to the end while not playing (a duration of 65400
         * ms gives 65) rewinds to 0 and shows 00:00.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                RecordListActivity.this.player.seekTo(progress * 1000);
                if (this.getCurrentHolder() != null) {
                    this.getCurrentHolder().tvCurrentTime.setText(FormatUtils.formatDuration((long) (progress * 1000)));
                    if (progress == RecordListActivity.this.player.getDuration() / 1000 && !RecordListActivity.this.player.isPlaying()) {
                        if (RecordListActivity.this.player.getRecordInfo() != null) {
                            RecordListActivity.this.player.getRecordInfo().play_progress.set(0);
                        }

                        RecordListActivity.this.player.seekTo(0L);
                        this.getCurrentHolder().tvCurrentTime.setText("00:00");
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
         * Polls the player. A position of 12500 ms stores 12 in play_progress and shows the full
         * time in the current row. It schedules itself again after 1000 ms only while the player
         * reports playing, so the loop stops after a pause or the end.
         */
        void updateProgress() {
            int currPos = RecordListActivity.this.player.getCurrentPosition();
            int time = currPos / 1000;
            RecordInfo currentInfo = RecordListActivity.this.player.getRecordInfo();
            if (currentInfo != null) {
                currentInfo.play_progress.set(time);
            }

            if (this.getCurrentHolder() != null) {
                this.getCurrentHolder().tvCurrentTime.setText(FormatUtils.formatDuration((long) currPos));
            }

            if (RecordListActivity.this.player.isPlaying() && this.progressHandler != null) {
                this.progressHandler.sendEmptyMessageDelayed(100, 1000L);
            }

        }

        /**
         * For 1002, 1004, 1009 and 1010, the current record's is_playing is cleared. 1002 also
         * seeks to 0 and runs one progress update, so the row reads the rewound position. 1008
         * starts the once-a-second progress loop and sets is_playing.
         */
        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
                case 1002:
                case 1004:
                case 1009:
                case 1010:
                    if (RecordListActivity.this.player.getRecordInfo() != null) {
                        RecordListActivity.this.player.getRecordInfo().is_playing.set(false);
                    }

                    if (msg.what == 1002) {
                        RecordListActivity.this.player.seekTo(0L);
                        this.progressHandler.sendEmptyMessage(100);
                    }

                    return;
                case 1008:
                    this.progressHandler.sendEmptyMessage(100);
                    if (RecordListActivity.this.player.getRecordInfo() != null) {
                        RecordListActivity.this.player.getRecordInfo().is_playing.set(true);
                    }

                // 1008 falls through into this empty default.
                default:
            }
        }

        RecordViewHolder getCurrentHolder() {
            return this.currentHolder;
        }

        /**
         * Sorts by StartTime, largest first, so 200 comes before 100. Long.compare avoids the
         * overflow a subtraction could hit.
         */
        private class StartTimeComparator implements Comparator<RecordInfo> {
            private StartTimeComparator() {
            }

            @Override
            public int compare(RecordInfo a, RecordInfo b) {
                return Long.compare(b.StartTime, a.StartTime);
            }
        }

        /**
         * Holds the adapter weakly. Message 100 is its only code and runs updateProgress.
         */
        class ProgressHandler extends Handler {
            final WeakReference<RecordListAdapter> ref;

            ProgressHandler(RecordListAdapter recordListAdapter) {
                this.ref = new WeakReference<>(recordListAdapter);
            }

            @Override
            public void handleMessage(Message msg) {
                RecordListAdapter adapter = this.ref.get();
                if (adapter != null) {
                    switch (msg.what) {
                        case 100:
                            adapter.updateProgress();
                            break;
                    }

                }
            }
        }
    }
}
