/*
 * Shows one SMS thread and sends to it, or starts a new message. initConversation chooses the
 * conversation from the intent, fills the editor and starts an async query through
 * MessageQueryHandler, whose cursor goes to MessageCursorAdapter. sendMessage creates the
 * conversation when needed, queues the text and queries again. A thread's draft is read and
 * removed when the thread is opened, and written back on stop or before a new intent replaces the
 * thread. The clipboard panel's clips live in the static clipItems, which is shared by every
 * instance, and are saved as JSON in the app's files directory.
 */
package call.free.international.phone.callfree.module.message.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import action.ActionCommand;
import action.ActionTarget;
import app.calllog.CallLogException;
import app.conversation.ui.MessageCursorAdapter;
import app.messaging.RecipientList;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.message.keyboard.AttachmentViewContainer;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconEditText;
import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;
import call.free.international.phone.callfree.module.message.transaction.QueuedSmsSender;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.DraftManager;
import messaging.Conversation;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The compose screen: a thread's messages (or, for a new message, a recipients field) and an
 * editor that queues the text through QueuedSmsSender. Unsent text is kept as the thread's draft.
 * The emoji button swaps the soft keyboard for the compose keyboard (AttachmentViewContainer),
 * whose keys go into the editor.
 */
public class ComposeMessageActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * The same token is used to start and to cancel, so each new query replaces any query still
     * running.
     */
    private static final int QUERY_MESSAGES_TOKEN = 9527;

    /** The clipboard slots of the compose keyboard, newest first. */
    public static List clipItems = new ArrayList();

    /**
     * One clip slot. A locked slot is never evicted when the panel overflows.
     */
    public static class ClipItem {
        public String text;
        public boolean locked;

        public ClipItem(String text, boolean locked) {
            this.text = text;
            this.locked = locked;
        }
    }

    /** Told to redraw after clipItems changed. */
    public interface ClipChangeListener {
        void refreshClips();
    }

    public EditText recipientsEditor;
    private EmojiconEditText textEditor;
    private AttachmentViewContainer keyboardView;
    private ListView messageList;
    private MessageCursorAdapter adapter;
    /**
     * Null when the intent names no thread, URI or address. A new message gets a conversation on
     * send or when its draft is saved.
     */
    private Conversation conversation;
    private MessageQueryHandler queryHandler;

    /** Opens the thread, or a new message for threadId 0. */
    public static Intent createIntent(Context context, long threadId) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        // A threadId of 0 or less leaves the intent without data or extras, which initConversation
        // treats as a new message.
        if (threadId > 0) {
            intent.setData(Conversation.getUri(threadId));
            intent.putExtra("thread_id", threadId);
        }
        return intent;
    }

    public static Intent createComposeIntent(Context context, long threadId) {
        return createIntent(context, threadId);
    }

    private final class MessageQueryHandler extends Conversation.ConversationQueryHandler {
        MessageQueryHandler() {
            super(getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A query can finish after the activity has started finishing. No adapter takes the
            // cursor then, so it is closed here.
            if (isFinishing() || isActivityDestroyed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            adapter.changeCursor(cursor);
            // The list is scrolled to its last row once the new cursor is in place.
            messageList.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recipientsEditor = (EditText) findViewById(R.id.recipients_editor);
        textEditor = (EmojiconEditText) findViewById(R.id.embedded_text_editor);
        textEditor.setOnClickListener(this);
        findViewById(R.id.emoji_button).setOnClickListener(this);
        keyboardView = (AttachmentViewContainer) findViewById(R.id.attachment_view_container);
        keyboardView.setInputListener(new KeyboardListener());
        // clipItems is static and outlives this activity, so the file is read only while the list
        // is empty.
        if (clipItems.isEmpty()) {
            loadClips();
        }
        messageList = (ListView) findViewById(R.id.history);
        ((Button) findViewById(R.id.send_button)).setOnClickListener(this);
        TextView empty = (TextView) findViewById(R.id.empty);
        messageList.setEmptyView(empty);
        adapter = new MessageCursorAdapter(this, null, messageList, true, null);
        adapter.setListener(new MessageCursorAdapter.MessageListener() {
            @Override
            public void onContentChanged(MessageCursorAdapter changed) {
                // A change in the data behind the cursor starts a fresh query instead of reusing
                // the old cursor.
                queryMessages();
            }

            @Override
            public void onDataSetChanged(MessageCursorAdapter changed) {
            }
        });
        messageList.setAdapter(adapter);
        queryHandler = new MessageQueryHandler();
        initConversation(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The draft of the thread being left must be saved before setIntent and initConversation
        // replace the conversation, because saveDraft reads the current conversation and editor.
        saveDraft();
        setIntent(intent);
        initConversation(intent);
    }

    /**
     * The thread comes from the "thread_id" extra or a conversations/# URI; an sms:/smsto: URI or
     * the "address" extra gives the recipients of a new message; "sms_body" fills the editor.
     */
    private void initConversation(Intent intent) {
        long threadId = intent.getLongExtra("thread_id", 0);
        Uri data = intent.getData();
        // The thread id extra comes first, then the intent's URI, then the address extra. With
        // none of them, conversation is null and the typed recipients are used.
        if (threadId > 0) {
            conversation = Conversation.get(this, threadId, true);
        } else if (data != null) {
            conversation = Conversation.fromUri(this, data, true);
        } else if (!TextUtils.isEmpty(intent.getStringExtra("address"))) {
            conversation = Conversation.fromRecipients(this,
                    RecipientList.fromSemicolonList(intent.getStringExtra("address"), false, true), true);
        } else {
            conversation = null;
        }
        boolean hasRecipients = conversation != null && !conversation.getRecipients().isEmpty();
        // The recipients field shows only when no recipient is known yet.
        recipientsEditor.setVisibility(hasRecipients ? View.GONE : View.VISIBLE);
        setTitle(hasRecipients ? conversation.getRecipients().join(", ") : getString(R.string.new_message));
        String body = intent.getStringExtra("sms_body");
        String draft = loadDraft();
        // An sms_body extra wins over the draft. loadDraft has already run, so the stored draft
        // row is removed either way.
        textEditor.setText(!TextUtils.isEmpty(body) ? body : draft);
        queryMessages();
    }

    private long getThreadId() {
        return conversation == null ? 0 : conversation.getThreadId();
    }

    private void queryMessages() {
        // Cancelling first stops an older, slower result from replacing a newer one.
        queryHandler.cancelQuery(QUERY_MESSAGES_TOKEN);
        Uri uri = conversation == null ? null : conversation.getUri();
        // Without a conversation URI the list is emptied instead of queried.
        if (uri == null) {
            adapter.changeCursor(null);
            return;
        }
        queryHandler.startMessageQuery(QUERY_MESSAGES_TOKEN, getThreadId(), uri,
                MessageCursorAdapter.MESSAGE_PROJECTION, "type <> 3", null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This thread is marked as the one on screen only while the activity is resumed; onPause
        // sets 0 again.
        MessagingNotification.setActiveThreadId(getThreadId());
        if (conversation != null && conversation.hasNewMessages()) {
            conversation.setRead(true);
            MessagingNotification.updateNewMessageIndicatorInBackground(this, -2, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagingNotification.setActiveThreadId(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on stop covers leaving by home, back or another screen, since the activity may
        // not return.
        saveDraft();
    }

    @Override
    protected void onDestroy() {
        // The adapter's cursor is released before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_button) {
            sendMessage();
        } else if (v.getId() == R.id.emoji_button) {
            // The emoji button toggles: a visible panel is hidden and a hidden panel is shown.
            showKeyboardView(keyboardView.getVisibility() != View.VISIBLE);
        } else if (v == textEditor) {
            // Tapping the editor closes the compose keyboard so the soft keyboard can take over.
            keyboardView.setState(AttachmentViewContainer.ViewState.Hide_Attachment);
        }
    }

    /** Shows the compose keyboard's emoji panel in place of the soft keyboard, or the other way round. */
    private void showKeyboardView(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // The soft keyboard is hidden before the panel appears so the two do not stack.
            imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
            keyboardView.setState(AttachmentViewContainer.ViewState.Emoji_View);
        } else {
            keyboardView.setState(AttachmentViewContainer.ViewState.Hide_Attachment);
            textEditor.requestFocus();
            imm.showSoftInput(textEditor, 0);
        }
    }

    /**
     * Puts what the compose keyboard sends into the editor: an emoji (a code point, or text for a
     * sequence), art, an emoticon, a symbol, a quick response or a clip; key -5 deletes, -3 goes
     * back to the soft keyboard. Held deletes repeat on a worker thread, so all runs on the UI thread.
     */
    private final class KeyboardListener implements AttachmentViewContainer.InputListener {
        @Override
        public void onAction(final ActionTarget target, final Object data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An ATTACHMENT target carries a clipboard command, an ACTION target carries a
                    // key code, and any other target carries what to insert.
                    if (target == ActionTarget.ATTACHMENT) {
                        onClipCommand((ActionCommand) data);
                    } else if (target == ActionTarget.ACTION) {
                        // Every ACTION code other than -5, not only -3, switches back to the soft
                        // keyboard.
                        if ((Integer) data == -5) {
                            textEditor.backspace();
                        } else {
                            showKeyboardView(false);
                        }
                    } else if (data instanceof Integer) {
                        // An Integer is a Unicode code point. Character.toChars gives one or two
                        // chars; for example, 0x1F600 becomes a surrogate pair of length 2.
                        textEditor.insertEmojicon(new String(Character.toChars((Integer) data)));
                    } else if (data != null) {
                        // Any other non-null object is inserted as its toString text.
                        textEditor.insertEmojicon(data.toString());
                    }
                }
            });
        }
    }

    /** The clipboard panel opens with the text on the system clipboard added as the newest clip. */
    private void onClipCommand(ActionCommand command) {
        if (command == ActionCommand.SHOW_CLIPBOARD) {
            addSystemClip();
            keyboardView.setState(AttachmentViewContainer.ViewState.Clipboard_View);
            keyboardView.getClipChangedListener().refreshClips();
        } else if (command == ActionCommand.HIDE_CLIPBOARD) {
            keyboardView.setState(AttachmentViewContainer.ViewState.Container_View);
        } else {
            // Any command other than show or hide only writes the current clips to the file.
            saveClips();
        }
    }

    private void addSystemClip() {
        ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Only the first item of the primary clip is read. No clip, no items or empty text adds
        // nothing.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Text that is already a clip is not added twice, and the existing clip keeps its place.
        for (Object item : clipItems) {
            if (((ClipItem) item).text.contentEquals(text)) {
                return;
            }
        }
        // Index 0 holds the newest clip, so eviction starts from the end of the list.
        clipItems.add(0, new ClipItem(text.toString(), false));
        // The panel has 12 slots: the oldest unlocked clips make room.
        for (int i = clipItems.size() - 1; i >= 0 && clipItems.size() > 12; i--) {
            // Locked clips are skipped, so with more than 12 locked the list stays above 12. For
            // example, with 13 clips where the last is unlocked, index 12 is removed and the loop
            // stops at 12.
            if (!((ClipItem) clipItems.get(i)).locked) {
                clipItems.remove(i);
            }
        }
        // Saved at once, so the new clip survives the process.
        saveClips();
    }

    private File getClipFile() {
        return new File(getFilesDir(), "clip_items.json");
    }

    private void saveClips() {
        try {
            // The whole file is rewritten with the full list as JSON on every save.
            FileWriter writer = new FileWriter(getClipFile());
            writer.write(new Gson().toJson(clipItems));
            writer.close();
        } catch (IOException e) {
            // the clips stay in memory
        }
    }

    private void loadClips() {
        try {
            FileReader reader = new FileReader(getClipFile());
            // The TypeToken makes Gson build ClipItem objects rather than generic maps.
            List items = new Gson().fromJson(reader, new TypeToken<List<ClipItem>>() {
            }.getType());
            reader.close();
            // Gson returns null for an empty file.
            if (items != null) {
                // Appended to the list, which is empty at the only call site.
                clipItems.addAll(items);
            }
        } catch (IOException | JsonParseException e) {
            // no saved clips yet
        }
    }

    /** Numbers from the recipients field, split at commas and semicolons. */
    private String[] getRecipientNumbers() {
        if (conversation != null && !conversation.getRecipients().isEmpty()) {
            // Known recipients of the conversation take priority over anything typed in the field.
            return conversation.getRecipients().getNumbers();
        }
        // Both separators are turned into semicolons. For example, "555 1234, 555 9876" gives two
        // numbers.
        String text = recipientsEditor.getText().toString().replace(',', ';');
        return RecipientList.fromSemicolonList(text, true, false).getNumbers();
    }

    private void sendMessage() {
        String body = textEditor.getText().toString();
        String[] numbers = getRecipientNumbers();
        // Nothing is sent for blank text or no recipients, and the editor keeps its text.
        if (TextUtils.isEmpty(body.trim()) || numbers.length == 0) {
            return;
        }
        if (conversation == null || conversation.getRecipients().isEmpty()) {
            // A new message builds its conversation from the typed numbers here, before prepare
            // and before the thread id is read.
            conversation = Conversation.fromRecipients(this, RecipientList.fromSemicolonList(
                    TextUtils.join(";", numbers), false, false), true);
        }
        conversation.prepare();
        long threadId = getThreadId();
        // The draft is removed before sending so the sent text does not come back as a draft.
        deleteDraft();
        // The type handed to the sender depends only on whether the user has a number set.
        int smsType = TextUtils.isEmpty(User.getInstance().getNumber()) ? 0 : 4;
        try {
            new QueuedSmsSender(this, numbers, body, threadId, smsType).send(threadId);
        } catch (CallLogException e) {
            // When sending fails, the editor, title and list are left as they were.
            return;
        }
        // An empty editor also stops onStop's saveDraft from storing the sent text.
        textEditor.setText("");
        // The conversation now has recipients, so the field is hidden and the title names them.
        recipientsEditor.setVisibility(View.GONE);
        setTitle(conversation.getRecipients().join(", "));
        MessagingNotification.setActiveThreadId(threadId);
        queryMessages();
    }

    /** The thread's draft text, whose row is then removed (it is saved again on leaving). */
    private String loadDraft() {
        long threadId = getThreadId();
        // A new message (thread 0) and threads that DraftManager marks as having no draft skip the
        // query.
        if (threadId <= 0 || !DraftManager.getInstance().hasDraft(threadId)) {
            return null;
        }
        String draft = null;
        Cursor cursor = getContentResolver().query(DraftManager.DRAFT_URI, new String[]{"body"},
                "thread_id = ?", new String[]{String.valueOf(threadId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    draft = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        deleteDraft();
        return draft;
    }

    private void deleteDraft() {
        long threadId = getThreadId();
        if (threadId > 0) {
            // Both the stored row and DraftManager's flag are cleared, so hasDraft agrees with the
            // provider.
            getContentResolver().delete(DraftManager.DRAFT_URI, "thread_id = ?", new String[]{String.valueOf(threadId)});
            DraftManager.getInstance().setDraftState(threadId, false);
        }
    }

    /** Keeps unsent text as the draft of the thread. */
    private void saveDraft() {
        String body = textEditor.getText().toString();
        // Blank text or no recipients saves nothing, and any draft row that loadDraft removed
        // stays gone.
        if (TextUtils.isEmpty(body.trim()) || getRecipientNumbers().length == 0) {
            return;
        }
        DraftManager drafts = DraftManager.getInstance();
        // The saving flag stays set for the whole write and is cleared in finally, even on the
        // early return or an exception.
        drafts.setSavingDraft(true);
        try {
            // A new message has no thread yet, so one is created from the typed numbers to give
            // the draft a thread id.
            if (getThreadId() <= 0) {
                conversation = Conversation.fromRecipients(this, RecipientList.fromSemicolonList(
                        TextUtils.join(";", getRecipientNumbers()), false, false), true);
                conversation.prepare();
            }
            long threadId = getThreadId();
            // If there is still no thread id, nothing is stored.
            if (threadId <= 0) {
                return;
            }
            // Any older draft row of the thread is deleted first, so each thread keeps at most
            // one.
            getContentResolver().delete(DraftManager.DRAFT_URI, "thread_id = ?", new String[]{String.valueOf(threadId)});
            ContentValues values = new ContentValues(3);
            values.put("thread_id", threadId);
            values.put("body", body);
            values.put("read", 1);
            getContentResolver().insert(DraftManager.DRAFT_URI, values);
            drafts.setDraftState(threadId, true);
        } finally {
            drafts.setSavingDraft(false);
        }
    }
}
