/*
 * Shared card logic that keeps all state in a RoundRectDrawable stored as the delegate's
 * background. initialize creates the drawable, copies the delegate's corner-overlap flag into it,
 * installs it and pushes padding. Getters read back from that drawable, and setters that change
 * its shape recompute padding and minimum size. Subclasses supply only initStatic.
 */
package call.free.international.phone.callfree.module.widgets.cardview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.RectF;

abstract class CardViewBaseImpl implements CardViewImpl {
    final RectF tempRectF = new RectF();

    private RoundRectDrawable createBackground(Context context,
                                               ColorStateList backgroundColor, float radius,
                                               float elevation, float maxElevation) {
        return new RoundRectDrawable(context.getResources(), backgroundColor, radius,
                elevation, maxElevation);
    }

    /**
     * Casts the delegate's background, so initialize must have installed a RoundRectDrawable
     * first; any other drawable throws ClassCastException.
     */
    private RoundRectDrawable getBackgroundOf(CardViewDelegate cardView) {
        return (RoundRectDrawable) cardView.getCardBackground();
    }

    @Override
    public float getRadius(CardViewDelegate delegate) {
        return getBackgroundOf(delegate).getRadius();
    }

    @Override
    public float getMinWidth(CardViewDelegate delegate) {
        return getBackgroundOf(delegate).getMinWidth();
    }

    /**
     * Radius changes the drawable's padding and minimum size, so padding is recomputed right
     * after.
     */
    @Override
    public void setRadius(CardViewDelegate delegate, float radius) {
        getBackgroundOf(delegate).setRadius(radius);
        updatePadding(delegate);
    }

    @Override
    public void updatePreventCornerOverlap(CardViewDelegate delegate) {
        getBackgroundOf(delegate).setPreventCornerOverlap(delegate.getPreventCornerOverlap());
        updatePadding(delegate);
    }

    /**
     * Intentionally empty here; overlap changes go through updatePreventCornerOverlap.
     */
    @Override
    public void onPreventCornerOverlapChanged(CardViewDelegate delegate) {
    }

    @Override
    public float getElevation(CardViewDelegate delegate) {
        return getBackgroundOf(delegate).getElevation();
    }

    @Override
    public void initialize(CardViewDelegate cardView, Context context,
                           ColorStateList backgroundColor, float radius,
                           float elevation, float maxElevation) {
        final RoundRectDrawable background = createBackground(context, backgroundColor, radius,
                elevation, maxElevation);
        // The overlap flag is set before the drawable is installed, so the first updatePadding
        // already reflects it.
        background.setPreventCornerOverlap(cardView.getPreventCornerOverlap());
        cardView.setCardBackground(background);
        updatePadding(cardView);
    }

    @Override
    public float getMinHeight(CardViewDelegate delegate) {
        return getBackgroundOf(delegate).getMinHeight();
    }

    @Override
    public float getMaxElevation(CardViewDelegate delegate) {
        return getBackgroundOf(delegate).getMaxElevation();
    }

    @Override
    public ColorStateList getBackgroundColor(CardViewDelegate cardView) {
        return getBackgroundOf(cardView).getBackgroundColor();
    }

    /**
     * Unlike setRadius and setMaxElevation, this does not call updatePadding, so the delegate's
     * padding and minimum size stay as they were.
     */
    @Override
    public void setShadowSize(CardViewDelegate delegate, float size) {
        final RoundRectDrawable background = getBackgroundOf(delegate);
        background.setShadowSize(size);
    }

    @Override
    public void setBackgroundColor(CardViewDelegate delegate,
                                   ColorStateList color) {
        getBackgroundOf(delegate).setColor(color);
    }

    @Override
    public void setMaxElevation(CardViewDelegate delegate, float maxElevation) {
        getBackgroundOf(delegate).setMaxElevation(maxElevation);
        updatePadding(delegate);
    }

    /**
     * Copies the drawable's shadow padding to the delegate and rounds the minimum size up, so a
     * 10.2px minimum width becomes 11 and the content never ends up smaller than the drawable
     * needs.
     */
    public void updatePadding(CardViewDelegate delegate) {
        Rect shadowPadding = new Rect();
        getBackgroundOf(delegate).getPadding(shadowPadding);
        int minWidth = (int) Math.ceil(getMinWidth(delegate));
        int minHeight = (int) Math.ceil(getMinHeight(delegate));
        delegate.setMinWidthHeightInternal(minWidth, minHeight);
        delegate.setShadowPadding(shadowPadding.left, shadowPadding.top, shadowPadding.right,
                shadowPadding.bottom);
    }
}
