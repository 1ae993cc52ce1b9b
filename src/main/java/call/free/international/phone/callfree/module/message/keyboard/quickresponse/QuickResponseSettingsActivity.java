/*
 * Shows the saved quick responses and lets the user add or edit them; deletion is handed to
 * QuickResponseDeleteActivity. responses is loaded from the JSON string under
 * pref_quick_response_list, or from the default_quick_response array when that string is empty,
 * and it backs the list adapter. The floating button opens an add dialog, and tapping a row opens
 * an edit dialog for that position. Each confirmed, non-empty text changes responses, is saved
 * back under the same key, and refreshes the list. onResume reloads from storage, so the list
 * reflects whatever the delete screen saved.
 */
package call.free.international.phone.callfree.module.message.keyboard.quickresponse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.widgets.fab.FloatingActionButton;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dialog.MaterialDialog;

import toast.ToastUtils;

public class QuickResponseSettingsActivity extends PermissionActivity {
    /**
     * In-memory copy of the stored responses; index 0 is the top row, and newly added text is
     * inserted there.
     */
    private ArrayList responses = new ArrayList();
    private ListView listView;
    private ResponseListAdapter adapter;
    /**
     * The add and edit dialogs are kept in fields so each show method can dismiss the other and
     * the button callbacks can dismiss their own dialog. addInput and editInput hold each dialog's
     * custom view so the typed text can be read.
     */
    private MaterialDialog addDialog;
    private EditText addInput;
    private MaterialDialog editDialog;
    private EditText editInput;

    private class ResponseListAdapter extends ArrayAdapter {
        public ResponseListAdapter(Context context, List items) {
            super(context, 0, items);
        }

        @Override
        public int getCount() {
            // Counts the activity's own list, so calling notifyDataSetChanged after an add, edit
            // or reload updates the number of rows.
            return responses.size();
        }

        @Override
        public View getView(int pos, View convertview, ViewGroup parent) {
            String response = (String) responses.get(pos);
            LayoutInflater inflater = (LayoutInflater) QuickResponseSettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row keeps its old text, so the text is set again below on every call.
            if (convertview == null) {
                convertview = inflater.inflate(R.layout.quick_response_setting_list_item, null, false);
            }
            TextView textView = convertview.findViewById(R.id.response);
            textView.setText(response);
            return convertview;
        }
    }

    private class ItemEditListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long i) {
            // The clicked position indexes responses directly; the edit dialog's OK button reuses
            // it to replace that same entry.
            showEditDialog(position);
        }
    }

    private void loadResponses() {
        // Clearing first lets onResume call this repeatedly without duplicating entries.
        responses.clear();
        String responsesJson = PreferenceHelper.getInstance().getString("pref_quick_response_list", null);

        // A missing or empty stored value falls back to the bundled default responses.
        if (TextUtils.isEmpty(responsesJson)) {
            List responsesArray = Arrays.asList(QuickResponseSettingsActivity.this.getResources().getStringArray(R.array.default_quick_response));
            responses.addAll(responsesArray);
        } else {
            Gson gson = new Gson();
            // The TypeToken keeps the List<String> element type, so Gson returns a list of
            // strings.
            List responseList = gson.fromJson(responsesJson, new TypeToken<List<String>>() {
            }.getType());
            responses.addAll(responseList);
        }
    }

    private void showAddDialog() {
        // Only one dialog is shown at a time, so an open edit dialog is closed before the add
        // dialog takes its place.
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The dialog is rebuilt on every call, so addInput always points at a fresh, empty field.
        addDialog = new MaterialDialog.DialogBuilder(this)
                .title(R.string.add_response)
                .customView(R.layout.text_in_preview_dialog)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .backgroundColor(R.color.black_87_alpha)
                .callback(new MaterialDialog.DialogButtonListener() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        addDialog.dismiss();
                        // Sets the activity window's keyboard state to always hidden, then closes
                        // the keyboard through the custom view's window token.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        inputManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String text = addInput.getText().toString();
                        // Empty text only shows a toast; the list and storage are left unchanged,
                        // and the dialog still closes below.
                        if (TextUtils.isEmpty(text)) {
                            ToastUtils.makeText(QuickResponseSettingsActivity.this, R.string.response_cannot_be_null, Toast.LENGTH_SHORT).show();
                        } else {
                            // Inserting at index 0 puts the new response at the top of both the
                            // list and the saved JSON array; for example, [a, b] becomes [new, a,
                            // b].
                            responses.add(0, text);
                            // Saves right away so the delete screen and later loads see the new
                            // entry.
                            saveResponses();
                            adapter.notifyDataSetChanged();
                        }
                        addDialog.dismiss();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        inputManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
                    }
                })
                .build();
        // the dialog's custom view is the input field itself
        addInput = (EditText) addDialog.getCustomView();

        // Anchors the dialog to the top center of the screen instead of the default position.
        addDialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        addDialog.show();
        // Toggles the keyboard right after showing the dialog. The delayed task below then sets
        // the dialog window to a visible keyboard state and asks for the keyboard on the input
        // field.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // The 100 ms delay runs the keyboard request after show() has returned, so it targets a
        // dialog window that is already on screen.
        addInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                addDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                inputManager.showSoftInput(addInput, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    private void showEditDialog(final int position) {
        // Mirrors showAddDialog: an open add dialog is closed so only the edit dialog is shown.
        if (addDialog != null && addDialog.isShowing()) {
            addDialog.dismiss();
        }
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        editDialog = new MaterialDialog.DialogBuilder(this)
                .title(R.string.edit_response)
                .customView(R.layout.text_in_preview_dialog)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .backgroundColor(R.color.black_87_alpha)
                .callback(new MaterialDialog.DialogButtonListener() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String text = editInput.getText().toString();
                        if (TextUtils.isEmpty(text)) {
                            ToastUtils.makeText(QuickResponseSettingsActivity.this, R.string.response_cannot_be_null, Toast.LENGTH_SHORT).show();
                        } else {
                            // Replaces the entry in place, so it keeps its position; position is
                            // the row index captured when this dialog was opened.
                            responses.set(position, text);
                            saveResponses();
                            adapter.notifyDataSetChanged();
                        }
                        // Empty text leaves the entry as it was; the dialog closes either way.
                        editDialog.dismiss();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        inputManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        editDialog.dismiss();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        inputManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
                    }
                })
                .build();

        // the dialog's custom view is the input field itself
        editInput = (EditText) editDialog.getCustomView();
        editDialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        editDialog.show();
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        String response = (String) responses.get(position);
        // Prefills the field with the current text of the tapped entry, so the user edits it
        // instead of retyping it.
        editInput.setText(response);
        editInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                inputManager.showSoftInput(editInput, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    /**
     * Serializes the whole list and stores it under the key that loadResponses and
     * QuickResponseDeleteActivity read.
     */
    private void saveResponses() {
        Gson gson = new Gson();
        String responsesJson = gson.toJson(responses);
        PreferenceHelper.getInstance().putString2("pref_quick_response_list", responsesJson);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_response_settings_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.quick_response_title);
        }

        // Sets the quick_response_new_hint preference to true every time this screen is created.
        PreferenceHelper.getInstance().putBoolean2("quick_response_new_hint", true);

        // Loads responses before the adapter wraps the list.
        loadResponses();
        listView = findViewById(R.id.response_list);
        adapter = new ResponseListAdapter(this, responses);
        View footerView = new View(this);
        // The footer is an empty view set to GONE, so it takes no space.
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemEditListener());

        FloatingActionButton addBtn = findViewById(R.id.fab);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.quick_response_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The delete screen writes its result straight to preferences; this activity picks up the
        // change in onResume, not through a result callback.
        if (id == R.id.menu_delete) {
            Intent deleteIntent = new Intent(QuickResponseSettingsActivity.this, QuickResponseDeleteActivity.class);
            QuickResponseSettingsActivity.this.startActivity(deleteIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate and the return from
        // QuickResponseDeleteActivity, so deletions made there show up here.
        loadResponses();
        adapter.notifyDataSetChanged();
    }
}
