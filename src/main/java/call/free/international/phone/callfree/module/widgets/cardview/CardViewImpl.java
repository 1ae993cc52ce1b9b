/*
 * Operations that draw a card's rounded background, shadow and elevation for a CardViewDelegate.
 * Each call takes the delegate, so one implementation can serve many cards. In CardViewBaseImpl,
 * initialize must run before the getters and setters.
 */
package call.free.international.phone.callfree.module.widgets.cardview;

import android.content.Context;
import android.content.res.ColorStateList;

interface CardViewImpl {

    /**
     * One-time setup shared by all cards, such as the static drawing helper installed by
     * CardViewLegacyImpl.
     */
    void initStatic();

    void initialize(CardViewDelegate cardView, Context context,
                    ColorStateList backgroundColor, float radius,
                    float elevation, float maxElevation);

    void setMaxElevation(CardViewDelegate cardView, float maxElevation);

    float getMaxElevation(CardViewDelegate cardView);

    float getMinWidth(CardViewDelegate cardView);

    float getMinHeight(CardViewDelegate cardView);

    void setBackgroundColor(CardViewDelegate cardView,
                            ColorStateList color);

    ColorStateList getBackgroundColor(CardViewDelegate cardView);

    void setRadius(CardViewDelegate cardView, float radius);

    float getRadius(CardViewDelegate cardView);

    void updatePreventCornerOverlap(CardViewDelegate cardView);

    /**
     * A hook for reacting to a changed overlap flag; CardViewBaseImpl leaves it empty.
     */
    void onPreventCornerOverlapChanged(CardViewDelegate cardView);

    void setShadowSize(CardViewDelegate cardView, float elevation);

    float getElevation(CardViewDelegate cardView);
}
