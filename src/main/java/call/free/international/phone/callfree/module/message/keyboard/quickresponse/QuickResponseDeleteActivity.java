/*
 * Lets the user tick quick responses and remove them from the saved list. loadResponses reads the
 * JSON string stored under pref_quick_response_list into responses. If that string is missing or
 * empty, it uses the default_quick_response array instead. It then adds one false flag per entry
 * to the parallel selections list. The adapter draws each entry with a checkbox driven by
 * selections, and tapping a row flips the matching flag. The delete button removes the flagged
 * entries, writes the remaining list back as JSON under the same key, and finishes the activity.
 */
package call.free.international.phone.callfree.module.message.keyboard.quickresponse;

import android.content.Context;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickResponseDeleteActivity extends PermissionActivity {
    /**
     * Response strings in display order; index i here lines up with index i in selections.
     */
    private ArrayList responses = new ArrayList();
    /**
     * Holds one Boolean per response, true when that response is ticked for deletion;
     * loadResponses fills it to the same length as responses.
     */
    private ArrayList selections = new ArrayList();
    private ListView listView;
    private DeleteListAdapter adapter;
    private Button cancelButton;
    private Button deleteButton;

    private class DeleteListAdapter extends ArrayAdapter {
        public DeleteListAdapter(Context context, List items) {
            super(context, 0, items);
        }

        @Override
        public int getCount() {
            // Counts the activity's own list, so calling notifyDataSetChanged after that list
            // changes is enough to update the number of rows.
            return responses.size();
        }

        @Override
        public View getView(int pos, View convertview, ViewGroup parent) {
            String response = (String) responses.get(pos);
            LayoutInflater inflater = (LayoutInflater) QuickResponseDeleteActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row arrives with another row's content, so the text and checkbox below
            // are set again on every call rather than only when a row is inflated.
            if (convertview == null) {
                convertview = inflater.inflate(R.layout.quick_response_delete_list_item, null, false);
            }
            TextView textView = convertview.findViewById(R.id.response);
            textView.setText(response);
            CheckBox checkBox = convertview.findViewById(R.id.item_cb);
            checkBox.setChecked((Boolean) selections.get(pos));
            return convertview;
        }
    }

    private class ItemCheckListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long i) {
            boolean selected = (Boolean) selections.get(position);
            // The CheckBox itself is never read back; selections is the only record of the choice,
            // and refreshing the adapter redraws the checkbox from it.
            selections.set(position, !selected);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadResponses() {
        responses.clear();
        String responsesJson = PreferenceHelper.getInstance().getString("pref_quick_response_list", null);

        // A missing or empty stored value falls back to the bundled default responses.
        if (TextUtils.isEmpty(responsesJson)) {
            List responsesArray = Arrays.asList(QuickResponseDeleteActivity.this.getResources().getStringArray(R.array.default_quick_response));
            responses.addAll(responsesArray);
        } else {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List<String> element type at runtime, so
            // Gson builds a list of strings.
            List responseList = gson.fromJson(responsesJson, new TypeToken<List<String>>() {
            }.getType());
            responses.addAll(responseList);
        }
        // Every response starts unticked.
        for (int i = 0; i < responses.size(); i++) {
            selections.add(false);
        }
    }

    private void saveResponses() {
        Gson gson = new Gson();
        String responsesJson = gson.toJson(responses);
        // This is the key loadResponses reads, and the key QuickResponseSettingsActivity reads and
        // writes, so the settings screen sees the deletions.
        PreferenceHelper.getInstance().putString2("pref_quick_response_list", responsesJson);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_quick_response);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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
            actionBar.setTitle(R.string.delete_response);
        }
        // Fills responses and selections before the list is bound to the adapter.
        loadResponses();
        listView = findViewById(R.id.response_list);
        adapter = new DeleteListAdapter(this, responses);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemCheckListener());
        View footerview = new View(this);
        listView.addFooterView(footerview);

        cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteButton = (Button) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks from the last index down, so removing an entry never shifts the indices
                // still to be checked. For example, with flags [false, true, true], index 2 is
                // removed, then index 1, leaving only the first entry. selections is not trimmed
                // because the activity finishes straight after.
                for (int i = responses.size() - 1; i >= 0; --i) {
                    if ((Boolean) selections.get(i)) {
                        responses.remove(i);
                    }
                }
                // Saves even when nothing was ticked, which rewrites the same list.
                saveResponses();
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
