/*
 * Converts density-independent pixels to screen pixels.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;

/**
 * Display unit conversions.
 */
public class DisplayUtils {

    public static float dpToPx(float dp, Context context) {
        // 160 dpi is the baseline: at 480 dpi, 10 dp gives 30 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }
}
