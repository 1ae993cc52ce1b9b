/*
 * Shows the stored quick-response texts as a checkable list so entries can be picked for deletion.
 * onCreate loads the texts from the "pref_quick_response_list" preference, a Gson JSON array of
 * strings, or from the default string array when that preference is unset or empty. It also builds
 * a parallel checkedStates list whose entry i records whether row i is ticked. Tapping a row flips
 * its flag and redraws the list, and saveResponses writes the current responses list back as JSON
 * under the same key.
 */
package com.prinono.callfree.modules.msg.keyboard.quickresponse;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.google.gson.Gson;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.modules.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickResponseDeleteActivity extends BaseActivity {
    /**
     * responses and checkedStates are parallel lists: checkedStates needs one entry per response
     * at the same index, because getView and the item click both look up checkedStates by row
     * position.
     */
    ArrayList<String> responses = new ArrayList<String>();
    ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    private QuickResponseDeleteActivity.DeleteResponseAdapter adapter;
    private ListView responseList;
    private Button cancelButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_quick_response);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new DeleteBackClickListener(this));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.delete_response);
        }

        // Runs before the adapter is created, so the adapter is given the already filled responses
        // list, the same object this activity keeps using.
        loadResponses();

        responseList = (ListView) findViewById(R.id.response_list);
        adapter = new DeleteResponseAdapter(this, responses);
        responseList.setAdapter(adapter);
        responseList.setOnItemClickListener(new DeleteItemClickListener());
        responseList.addFooterView(new View(this));

        cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new DeleteCancelClickListener(this));

        deleteButton = (Button) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new DeleteConfirmClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadResponses() {
        // Starts from an empty list so the entries come only from the stored or default source
        // read below.
        responses.clear();

        String responseStr = AppPreferences.getInstance().getPreferences().getString("pref_quick_response_list", null);
        // A missing key (null) and an empty string both fall back to the default array.
        if (TextUtils.isEmpty(responseStr)) {
            List<String> stringList = Arrays.asList(getResources().getStringArray(R.array.default_quick_response));
            responses.addAll(stringList);
        } else {
            Gson gson = new Gson();
            // DeleteResponseListType supplies the type object that tells Gson what to build from
            // the JSON text.
            java.lang.reflect.Type type = new DeleteResponseListType(this).getType();
            List<String> stringList =  gson.fromJson(responseStr, type);
            responses.addAll(stringList);
        }

        // update checked states list
        for (int i = 0; i < responses.size(); i++) {
            checkedStates.add(false);
        }
    }

    /**
     * Serializes the whole responses list as a JSON array, for example ["Hi","Bye"], and commit()
     * writes it synchronously, replacing the previous value that loadResponses reads.
     */
    final void saveResponses() {
        Gson gson = new Gson();
        String responseStr = gson.toJson(responses);
        AppPreferences.getInstance().getPreferences().edit().putString("pref_quick_response_list", responseStr).commit();
    }


    private class DeleteResponseAdapter extends ArrayAdapter<String> {

        public DeleteResponseAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public int getCount() {
            // The row count comes straight from the activity's responses list.
            return responses.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = responses.get(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when no recycled view is passed in; text and checkbox are
            // set on both paths, so a reused row shows the data for its current position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.quick_response_delete_list_item, null, false);
            }
            TextView responseText = (TextView) convertView.findViewById(R.id.response);
            responseText.setText(item);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_cb);
            // The checkbox only mirrors checkedStates; the state changes in the item click
            // listener, so it is reapplied on every bind.
            checkBox.setChecked(checkedStates.get(position));

            return convertView;
        }
    }


    private class DeleteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Flips the flag for the tapped row, for example false becomes true;
            // notifyDataSetChanged then reruns getView so the checkbox shows the new value.
            boolean preState = checkedStates.get(position);
            preState = !preState;
            checkedStates.set(position, preState);
            adapter.notifyDataSetChanged();
        }
    }

}
