package app.conversation.mode;

/**
 * Select-all state of a list: empty means a partial selection kept per row.
 */
public enum SelectAllState {
    empty,
    select,
    unselect
}
