/*
 * Keeps the colour as four fields (hue, sat, val, alpha) and turns them into pixels and back.
 * onSizeChanged lays out the square, the hue bar and the alpha bar from the view size. onDraw
 * paints gradients and trackers from the current fields. onTouchEvent picks a panel on ACTION_DOWN
 * and maps each later touch position back into the matching field. getColor combines all four into
 * an ARGB int, and setColor overwrites all four from one.
 */
package call.free.international.phone.callfree.module.theme.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import drawable.CheckerDrawable;

/**
 * HSV colour picker, written from its callers (the app's copy is missing): a saturation/value
 * square, a hue bar on its right and, when shown, an alpha bar below. Dragging in a part changes
 * that part of the colour and reports the new colour to the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int PANEL_SAT_VAL = 0;
    private static final int PANEL_HUE = 1;
    private static final int PANEL_ALPHA = 2;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    private CheckerDrawable alphaPattern;

    /**
     * Hue starts at 360, the top of the hue bar, while sat and val start at 0, so the initial
     * colour is opaque black.
     */
    private float hue = 360f;
    private float sat;
    private float val;
    private int alpha = 0xff;
    private boolean showAlphaPanel;
    private String alphaSliderText;
    /**
     * -1 means no panel. The value is set only on ACTION_DOWN, so a drag keeps changing the panel
     * where it began even after the finger leaves that panel.
     */
    private int touchedPanel = -1;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every size below is given in dp and multiplied by this to get pixels.
        density = context.getResources().getDisplayMetrics().density;
        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2 * density);
        trackerPaint.setColor(0xFF1C1C1C);
        textPaint.setColor(0xFF1C1C1C);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The alpha bar changes the measured height, so a new layout is requested as well as a redraw.
     */
    public void setAlphaSliderVisible(boolean visible) {
        showAlphaPanel = visible;
        requestLayout();
        invalidate();
    }

    /** Text drawn over the alpha bar. */
    public void setAlphaSliderText(String text) {
        alphaSliderText = text;
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /** With callback true, the listener hears the new colour too. */
    public void setColor(int color, boolean callback) {
        // colorToHSV ignores alpha, so alpha is read separately. With callback false the listener
        // is not told.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The 38dp is the hue bar (26) plus gap (8) plus padding (4). For example, width 300 at
        // density 1 gives height 300 - 38 + 8 = 270 without the alpha bar and 300 with it. The
        // height is capped by the parent unless the parent leaves it unspecified.
        float bars = (showAlphaPanel ? 38 : 8) * density;
        int height = (int) (width - 38 * density + bars);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float pad = 4 * density;
        float barSize = 26 * density;
        // With the alpha bar shown, the square and hue bar end above a 26dp bar and an 8dp gap.
        float bottom = showAlphaPanel ? h - pad - barSize - 8 * density : h - pad;
        // Example: w=300, h=270, density 1, no padding gives a square of x 4..262 and y 4..266,
        // and a hue bar of x 270..296.
        satValRect.set(getPaddingLeft() + pad, getPaddingTop() + pad, w - getPaddingRight() - pad - barSize - 8 * density, bottom);
        hueRect.set(satValRect.right + 8 * density, satValRect.top, w - getPaddingRight() - pad, bottom);
        // Spans the square and the hue bar horizontally. It is computed even while hidden, but it
        // is only drawn and hit-tested when showAlphaPanel is true.
        alphaRect.set(satValRect.left, h - pad - barSize, hueRect.right, h - pad);
        // 5dp checker cells show through the transparent end of the alpha gradient.
        alphaPattern = new CheckerDrawable((int) (5 * density));
        alphaPattern.setBounds((int) alphaRect.left, (int) alphaRect.top, (int) alphaRect.right, (int) alphaRect.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until layout has given the square a positive size.
        if (satValRect.width() <= 0 || satValRect.height() <= 0) {
            return;
        }
        // Saturation grows to the right, value grows upwards.
        int pureHue = Color.HSVToColor(new float[]{hue, 1f, 1f});
        // A horizontal white-to-pure-hue fill is drawn first. A vertical transparent-to-black fill
        // is then laid over it, which darkens the lower rows.
        paint.setShader(new LinearGradient(satValRect.left, 0, satValRect.right, 0, 0xFFFFFFFF, pureHue, Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);
        paint.setShader(new LinearGradient(0, satValRect.top, 0, satValRect.bottom, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);
        // Example: sat 0.5 and val 0.25 on a 258-wide square put the tracker 129 px from the left
        // and 75% of the way down.
        float x = satValRect.left + sat * satValRect.width();
        float y = satValRect.top + (1f - val) * satValRect.height();
        canvas.drawCircle(x, y, 6 * density, trackerPaint);

        // Seven stops from hue 360 down to 0 in steps of 60, so red appears at both ends. Hue 360
        // at the top matches the hueY and touch formulas.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        // Hue 180 puts the marker halfway down the bar.
        float hueY = hueRect.top + (360f - hue) / 360f * hueRect.height();
        canvas.drawRect(hueRect.left, hueY - 2 * density, hueRect.right, hueY + 2 * density, trackerPaint);

        if (showAlphaPanel) {
            alphaPattern.draw(canvas);
            int opaque = Color.HSVToColor(new float[]{hue, sat, val});
            // Fades from the opaque colour on the left to the same RGB with zero alpha on the
            // right, so the left edge means alpha 255.
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            if (alphaSliderText != null) {
                canvas.drawText(alphaSliderText, alphaRect.centerX(), alphaRect.centerY() + 4 * density, textPaint);
            }
            // Alpha 255 puts the marker at the left edge and alpha 0 at the right edge.
            float alphaX = alphaRect.left + (0xff - alpha) / 255f * alphaRect.width();
            canvas.drawRect(alphaX - 2 * density, alphaRect.top, alphaX + 2 * density, alphaRect.bottom, trackerPaint);
        }
        // The shared paint gets a new shader for each part, and clearing it stops the last
        // gradient from lingering on the paint.
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // ACTION_DOWN and ACTION_MOVE both fall through to the update below, so a single tap
        // already changes the colour.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (satValRect.contains(x, y)) {
                    touchedPanel = PANEL_SAT_VAL;
                } else if (hueRect.contains(x, y)) {
                    touchedPanel = PANEL_HUE;
                } else if (showAlphaPanel && alphaRect.contains(x, y)) {
                    touchedPanel = PANEL_ALPHA;
                } else {
                    touchedPanel = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedPanel = -1;
                // Up and cancel end the drag and consume the event without changing the colour.
                return true;
        }
        if (touchedPanel == PANEL_SAT_VAL) {
            // Clamping pins drags that leave the panel to its nearest edge.
            sat = clamp((x - satValRect.left) / satValRect.width());
            val = 1f - clamp((y - satValRect.top) / satValRect.height());
        } else if (touchedPanel == PANEL_HUE) {
            // The top of the bar maps to 360 and the bottom to 0. For example, a touch 25% down
            // gives 360 - 90 = 270.
            hue = 360f - clamp((y - hueRect.top) / hueRect.height()) * 360f;
        } else if (touchedPanel == PANEL_ALPHA) {
            // Example: 40% across gives round(0.4 * 255) = 102, so alpha becomes 153.
            alpha = 0xff - Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 0xff);
        } else {
            // A touch that began outside every panel gets the default View handling and is not
            // consumed here.
            return super.onTouchEvent(event);
        }
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
        return true;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
