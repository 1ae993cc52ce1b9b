package conversation;

import app.conversation.ui.MessageCursorAdapter;

/**
 * Columns of a thread's message query; the order is that of MessageCursorAdapter's default
 * column indexes (_id at 1).
 */
public final class MessageColumns {
    public static final String[] PROJECTION = MessageCursorAdapter.MESSAGE_PROJECTION;

    private MessageColumns() {
    }
}
