/*
 * Draws a list of letters in equal-height rows that fill the padded height, and maps each touch's
 * y to a row index. A down or move that lands on a new row stores it in choose, highlights it, and
 * reports the letter with that row's centre y to the listener. Up or cancel clears the highlight
 * and reports that touching has ended. itemHeight ties drawing and touch mapping to the same rows.
 */
package call.free.international.phone.callfree.module.widgets.quicksidebarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import sidebar.OnQuickSideBarTouchListener;

/**
 * A column of letters at the side of a list; sliding a finger over it reports the letter under
 * the finger, so the list can jump to that letter's rows.
 */
public class QuickSideBarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor = 0xFF757575;
    private final int selectedColor = 0xFF1E88E5;
    private List<String> letters = new ArrayList<>();
    private OnQuickSideBarTouchListener listener;
    /**
     * Index of the highlighted letter, −1 when no finger is down.
     */
    private int choose = -1;

    public QuickSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetters(List<String> letters) {
        this.letters = letters;
        invalidate();
    }

    public void setOnQuickSideBarTouchListener(OnQuickSideBarTouchListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        // Row height is the padded height divided by the letter count, e.g. 520 px for 26 letters
        // gives 20 px; it is 0 for an empty list.
        return letters.isEmpty() ? 0 : (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / letters.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == choose ? selectedColor : textColor);
            // Baseline that centres the glyph in row i. Ascent is negative, so subtracting half of
            // descent plus ascent moves the text down onto the row centre.
            float y = getPaddingTop() + itemHeight * i + itemHeight / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(letters.get(i), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = itemHeight();
        // With an empty list or a view not yet laid out there are no rows, so the touch is not
        // consumed.
        if (itemHeight <= 0) {
            return false;
        }
        int index = (int) ((event.getY() - getPaddingTop()) / itemHeight);
        // Touches above or below the rows clamp to the first or last letter; y 530 with 20 px rows
        // gives 26, clamped to 25.
        index = Math.max(0, Math.min(index, letters.size() - 1));
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                if (listener != null) {
                    listener.onLetterTouching(false);
                }
                invalidate();
                return true;
            default:
                // Only a change of row is reported, so moving within one letter does not repeat
                // the callback.
                if (index != choose) {
                    choose = index;
                    if (listener != null) {
                        listener.onLetterChanged(letters.get(index), index,
                                getPaddingTop() + itemHeight * index + itemHeight / 2);
                    }
                    invalidate();
                }
                // On a down, onLetterChanged for the letter under the finger comes first, because
                // choose is −1 after the last up; onLetterTouching(true) follows.
                if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                    listener.onLetterTouching(true);
                }
                return true;
        }
    }
}
