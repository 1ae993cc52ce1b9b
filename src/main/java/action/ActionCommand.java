package action;

/**
 * Commands sent with ActionTarget.ATTACHMENT: store the clip list, show or hide the clipboard panel.
 */
public enum ActionCommand {
    SAVE_CLIP_FILE, SHOW_CLIPBOARD, HIDE_CLIPBOARD
}
