/*
 * A drawable span whose height is fixed at the emoji size and whose width keeps the drawable's
 * aspect ratio; EmojiconSpanner and EmojiconView attach it over emoji characters.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class EmojiconSpan extends DynamicDrawableSpan {
    private final Context context;

    private Drawable drawable;
    private final int emojiSize;

    public EmojiconSpan(Context context, Drawable drawable, int emojiSize) {
        this.context = context;
        this.drawable = drawable;
        this.emojiSize = emojiSize;
    }

    @Override
    public Drawable getDrawable() {
        int width = emojiSize;
        // Width is scaled by intrinsic width over height, so a 64x32 drawable at size 40 gets
        // width 80; a drawable without a positive intrinsic size is drawn square.
        if(drawable.getIntrinsicHeight() > 0 && drawable.getIntrinsicWidth() > 0){
            width = (int)(drawable.getIntrinsicWidth() /(drawable.getIntrinsicHeight() * 1.0f) * emojiSize);
        }
        drawable.setBounds(0, 0, width, emojiSize);
        return drawable;
    }
}
