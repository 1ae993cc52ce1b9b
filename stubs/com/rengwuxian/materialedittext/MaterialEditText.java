package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for MaterialEditText (com.rengwuxian.materialedittext): the served AAR extends the
 * android.support appcompat EditText, which this androidx build cannot link. Only what the app
 * calls: a floating label drawn above the text once the field holds text (mode NORMAL or
 * HIGHLIGHT, the latter coloured while focused), its text and size, and an underline that can be
 * hidden.
 */
public class MaterialEditText extends AppCompatEditText {
    public static final int FLOATING_LABEL_NONE = 0;
    public static final int FLOATING_LABEL_NORMAL = 1;
    public static final int FLOATING_LABEL_HIGHLIGHT = 2;

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private int floatingLabel = FLOATING_LABEL_NONE;
    private CharSequence floatingLabelText;
    private boolean hideUnderline;
    private int labelSpace;

    public MaterialEditText(Context context) {
        this(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setFloatingLabel(int mode) {
        floatingLabel = mode;
        updateLabelSpace();
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        invalidate();
    }

    public void setFloatingLabelTextSize(int size) {
        labelPaint.setTextSize(size);
        updateLabelSpace();
    }

    public void setHideUnderline(boolean hide) {
        hideUnderline = hide;
        invalidate();
    }

    /** Keeps room above the text for the label while a label mode is on. */
    private void updateLabelSpace() {
        int space = floatingLabel == FLOATING_LABEL_NONE ? 0 : (int) (labelPaint.getTextSize() * 1.5f);
        setPadding(getPaddingLeft(), getPaddingTop() - labelSpace + space, getPaddingRight(), getPaddingBottom());
        labelSpace = space;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getScrollX() + getPaddingLeft();
        if (floatingLabel != FLOATING_LABEL_NONE && floatingLabelText != null && length() > 0) {
            boolean highlight = floatingLabel == FLOATING_LABEL_HIGHLIGHT && hasFocus();
            labelPaint.setColor(highlight ? getHighlightColor() | 0xFF000000 : getCurrentHintTextColor());
            canvas.drawText(floatingLabelText, 0, floatingLabelText.length(), left,
                    getScrollY() + getPaddingTop() - labelSpace + labelPaint.getTextSize(), labelPaint);
        }
        if (!hideUnderline) {
            linePaint.setColor(hasFocus() ? getHighlightColor() | 0xFF000000 : getCurrentHintTextColor());
            float y = getScrollY() + getHeight() - getPaddingBottom() / 2f;
            canvas.drawLine(left, y, getScrollX() + getWidth() - getPaddingRight(), y, linePaint);
        }
    }
}
