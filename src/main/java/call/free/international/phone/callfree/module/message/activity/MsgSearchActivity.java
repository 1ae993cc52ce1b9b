/*
 * Runs a LIKE search over the message provider each time a search intent arrives, first in
 * onCreate and again in onNewIntent, and shows address and body in a two-line list, newest first.
 * The query is kept in a field so a later tap can pass it on. The tapped row supplies the thread
 * id, and its list item id supplies the message's _id.
 */
package call.free.international.phone.callfree.module.message.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;
import messaging.Conversation;
import telephony.OutboxManager;
import util.DateFormatter;

/**
 * The searchable activity of the Messages tab's search view: lists the messages whose text holds
 * the query. A tap opens the message's thread with the query highlighted and the message selected.
 */
public class MsgSearchActivity extends AppCompatActivity {
    /**
     * Column order matters: the click handler reads thread_id as index 1, and the cursor adapter
     * needs _id for the item ids it hands to clicks.
     */
    private static final String[] PROJECTION = {"_id", "thread_id", "address", "body"};

    private String query;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView listView = findViewById(R.id.search_result_list);
        listView.setEmptyView(findViewById(R.id.search_empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"address", "body"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                // id here is the row's _id, because a cursor adapter uses that column as the item
                // id.
                openMessage(cursor.getLong(1), id);
            }
        });
        search(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent keeps getIntent in step with the latest search, and search swaps in a new
        // cursor for the new query.
        search(intent);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the cursor it replaces, so passing null releases the last query's
        // cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private void search(Intent intent) {
        query = intent.getStringExtra(SearchManager.QUERY);
        if (TextUtils.isEmpty(query)) {
            // A missing or empty query becomes "", which gives the pattern "%%" and so matches
            // every row with a non-null body, apart from rows whose type is 3.
            query = "";
        }
        getSupportActionBar().setTitle(query);
        Cursor cursor = getContentResolver().query(OutboxManager.CONTENT_URI, PROJECTION,
                "body LIKE ? AND type <> 3", new String[]{"%" + query + "%"}, "date DESC");
        adapter.changeCursor(cursor);
    }

    private void openMessage(long threadId, long messageId) {
        Intent intent;
        if (DateFormatter.isPushConversation(this, threadId)) {
            intent = new Intent(this, PushViewActivity.class);
            intent.setData(Conversation.getUri(threadId));
        } else {
            intent = ComposeMessageActivity.createComposeIntent(this, threadId);
        }
        intent.putExtra("highlight", query);
        intent.putExtra("select_id", messageId);
        startActivity(intent);
    }
}
