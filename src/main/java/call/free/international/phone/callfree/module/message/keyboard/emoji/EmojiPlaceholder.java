/*
 * Declares an empty abstract class with no fields or methods.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji;

public abstract class EmojiPlaceholder {}
