package call.free.international.phone.callfree.module.widgets.quicksidebarview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The bubble beside a QuickSideBarView that shows the letter being touched, at the letter's
 * height.
 */
public class QuickSideBarTipsView extends FrameLayout {
    private final TextView tipView;

    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setTextColor(0xFFFFFFFF);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tipView.setBackgroundColor(0xFF1E88E5);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        addView(tipView, new LayoutParams(size, size, Gravity.END));
    }

    /** Shows the letter with the bubble centred at y. */
    public void showTip(String letter, int position, float y) {
        tipView.setText(letter);
        int height = tipView.getLayoutParams().height;
        tipView.setTranslationY(Math.max(0, y - height / 2f));
    }
}
