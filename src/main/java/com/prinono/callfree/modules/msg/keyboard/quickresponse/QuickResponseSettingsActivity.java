/*
 * Lists the quick-response texts and lets the user add or edit them through dialogs. onCreate
 * stores true under "quick_response_new_hint", loads the list from "pref_quick_response_list" and
 * binds it to the ListView. The list comes from Gson JSON, or from the default string array when
 * the preference is unset or empty. onResume reloads it, so changes saved by
 * QuickResponseDeleteActivity, opened from the delete menu item, show on return. The floating
 * button opens the add dialog and tapping a row opens the edit dialog; both callbacks receive this
 * activity and the input method manager, and saveResponses writes the list back to the same key.
 */
package com.prinono.callfree.modules.msg.keyboard.quickresponse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.google.gson.Gson;
import com.prinono.callfree.external.widget.materialdialogs.MaterialDialog;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.modules.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickResponseSettingsActivity extends BaseActivity {
    /**
     * One shared list: the adapter, showEditDialog (which reads responses.get(position)) and
     * saveResponses all use this object, so loadResponses clears and refills it instead of
     * replacing it.
     */
    ArrayList<String> responses = new ArrayList<String>();
    SettingsResponseAdapter adapter;
    /**
     * showAddDialog dismisses editDialog, and showEditDialog dismisses addDialog, when the other
     * one is showing.
     */
    MaterialDialog addDialog;
    EditText addEditText;
    EditText editText;
    MaterialDialog editDialog;

    private ListView responseList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_response_settings_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new SettingsBackClickListener(this));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.quick_response_title);
        }

        // Writes true under "quick_response_new_hint" each time this screen is created.
        AppPreferences.getInstance().getPreferences().edit().putBoolean("quick_response_new_hint", true).commit();

        // Fills the list before the adapter is built so the first layout already has rows;
        // onResume runs it again.
        loadResponses();

        responseList = (ListView) findViewById(R.id.response_list);
        adapter = new SettingsResponseAdapter(this, responses);
        // The footer added after the last row is an empty view set to GONE.
        View footView = new View(this);
        footView.setVisibility(View.GONE);
        responseList.addFooterView(footView);
        responseList.setAdapter(adapter);
        responseList.setOnItemClickListener(new SettingsItemClickListener());

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new AddResponseClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.quick_response_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the delete screen; when it closes, onResume reloads the list from the preference,
        // so removed entries disappear here.
        if (id == R.id.menu_delete) {
            Intent intent = new Intent(this, QuickResponseDeleteActivity.class);
            startActivity(intent);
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
        // Reloads from the preference and redraws, picking up anything saved while another screen
        // was in front.
        loadResponses();
        adapter.notifyDataSetChanged();
    }

    private void loadResponses() {
        responses.clear();
        String responseStr = AppPreferences.getInstance().getPreferences().getString("pref_quick_response_list", null);
        // A missing key (null) and an empty string both fall back to the default array.
        if (TextUtils.isEmpty(responseStr)) {
            List<String> stringList = Arrays.asList(getResources().getStringArray(R.array.default_quick_response));
            responses.addAll(stringList);
        } else {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new SettingsResponseListType(this).getType();
            List<String> stringList = gson.fromJson(responseStr, type);
            responses.addAll(stringList);
        }
    }

    /**
     * Builds the add dialog from the text_in_preview_dialog layout with OK and cancel actions;
     * AddResponseCallback is given this activity and the same InputMethodManager used to raise the
     * keyboard below.
     */
    final void showAddDialog() {
        if (editDialog != null) {
            if (editDialog.isShowing())
                editDialog.dismiss();
        }

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.m(R.string.add_response);
        builder.c(R.layout.text_in_preview_dialog);
        builder.l(R.string.dialog_ok);
        builder.f(R.string.dialog_cancel);
        builder.o(R.color.black_87_alpha);
        builder.a(new AddResponseCallback(this, imm));
        addDialog = builder.a();
        // addEditText is kept in a field so code outside this method can reach the dialog's text
        // field.
        addEditText = (EditText) addDialog.b();
        Window window = addDialog.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        // Sets the gravity on the dialog window's attributes to top, centered horizontally.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        addDialog.show();
        // SHOW_FORCED raises the soft keyboard as soon as the dialog is shown; a runnable built
        // with the same imm is then posted on the text field to run 100 ms later.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        addEditText.postDelayed(new AddKeyboardRunnable(this, imm), 100);
    }

    /**
     * Serializes the full list as a JSON array and commits synchronously; loadResponses parses the
     * same format back, keeping the order.
     */
    final void saveResponses() {
        Gson gson = new Gson();
        String responseStr = gson.toJson(responses);
        AppPreferences.getInstance().getPreferences().edit().putString("pref_quick_response_list", responseStr).commit();
    }

    /**
     * position is the tapped row index and must be inside responses, because
     * responses.get(position) below reads the text to prefill; EditResponseCallback is built with
     * the same index.
     */
    private void showEditDialog(final int position) {
        if (addDialog != null) {
            if (addDialog.isShowing())
                addDialog.dismiss();
        }
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.m(R.string.edit_response);
        builder.c(R.layout.text_in_preview_dialog);
        builder.l(R.string.dialog_ok);
        builder.f(R.string.dialog_cancel);
        builder.o(R.color.black_87_alpha);
        builder.a(new EditResponseCallback(this, position, imm));
        editDialog = builder.a();
        editText = (EditText) editDialog.b();
        Window window = editDialog.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        editDialog.show();

        // Forces the soft keyboard up right after the dialog appears, before the text is filled
        // in.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);

        // Prefills the field with that row's current text; for example, tapping row 2 shows
        // responses.get(2) for editing.
        String str = responses.get(position);
        editText.setText(str);
        editText.postDelayed(new EditKeyboardRunnable(this, imm), 100);
    }

    class SettingsResponseAdapter extends ArrayAdapter<String> {

        public SettingsResponseAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public int getCount() {
            // The count comes directly from the activity's list, so after loadResponses refills
            // it, notifyDataSetChanged shows the new size.
            return responses.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = responses.get(position);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates only when no recycled row is given; the text is set on both paths so a
            // reused row shows the current entry.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.quick_response_setting_list_item, null, false);
            }
            TextView responseText = (TextView) convertView.findViewById(R.id.response);
            responseText.setText(item);

            return convertView;
        }
    }

    private class SettingsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Each tap opens the edit dialog for the tapped row's index.
            showEditDialog(position);
        }
    }
}
