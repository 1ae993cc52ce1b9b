package app.conversation.mode;

/**
 * Display mode of a list row: normal, or edit with a selection circle.
 */
public enum ItemMode {
    normal,
    edit
}
