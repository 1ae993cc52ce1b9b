/*
 * Card implementation whose one-time setup puts a helper into RoundRectDrawable's static field, so
 * every instance shares it. The helper draws rounded rectangles with Canvas.drawRoundRect, using
 * the same radius on both axes.
 */
package call.free.international.phone.callfree.module.widgets.cardview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

class CardViewLegacyImpl extends CardViewBaseImpl {

    @Override
    public void initStatic() {
        RoundRectDrawable.roundRectHelper = new RoundRectDrawable.RoundRectHelper() {
            @Override
            public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            }
        };
    }
}
