/*
 * Maps animation progress through a curve made of two exponential pieces joined where the scaled
 * input reaches 1, then rescales it so an input of 1 ends at exactly 1.
 */
package app.ui.scroll;

import android.view.animation.Interpolator;

public class OvershootInterpolator implements Interpolator {
    private static float overshoot(float input) {
        final float x = input * 8f;
        if (x < 1) {
            return x - (1 - (float) Math.exp(-x));
        }
        return (1 - (float) Math.exp(1 - x)) * 0.63212055f + 0.36787945f;

    }

    /**
     * The scale makes scale × overshoot(1) equal 1, so the offset below works out to zero up to
     * float rounding.
     */
    private static final float scale = 1f / overshoot(1);
    private static final float offset = 1f - scale * overshoot(1);

    @Override
    public float getInterpolation(float input) {
        final float v = scale * overshoot(input);
        // Non-positive values come back unchanged; for example, an input of 0 gives x = 0, so 0 -
        // (1 - 1) = 0.
        if (v > 0) {
            return v + offset;
        }
        return v;
    }
}
