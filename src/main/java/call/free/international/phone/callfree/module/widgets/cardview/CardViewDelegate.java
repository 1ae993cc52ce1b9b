/*
 * Callbacks a card view exposes so an implementation can store its background drawable and push
 * shadow padding and minimum size back to it.
 */
package call.free.international.phone.callfree.module.widgets.cardview;

import android.graphics.drawable.Drawable;

interface CardViewDelegate {
    Drawable getCardBackground();

    void setShadowPadding(int left, int top, int right, int bottom);

    void setCardBackground(Drawable drawable);

    boolean getPreventCornerOverlap();

    void setMinWidthHeightInternal(int width, int height);
}
