package action;

/**
 * Where a compose-keyboard action comes from; AttachmentViewContainer.InputListener.onAction
 * receives it with the action's data (the text to insert, a key code or an ActionCommand).
 */
public enum ActionTarget {
    ATTACHMENT, EMOTICON, ART, ACTION, EMOJI, SYMBOL, RESPONSE, CLIPBOARD
}
