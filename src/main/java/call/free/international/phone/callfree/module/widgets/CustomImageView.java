/*
 * Draws an ImageView's image through a BitmapShader, shaped by shapeType: a circle with an
 * optional border, a rounded rectangle with the image stretched, an overlay drawable, or a rounded
 * rectangle with the image center-cropped. Every image setter turns the new drawable into a Bitmap
 * and calls updateShader, which rebuilds the paints, radii and shader matrix for the current view
 * size. onSizeChanged calls it again. Calls made before init() are deferred through pendingSetup.
 * setEnableCustomSetting(false) hands drawing back to plain ImageView.
 */
package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import call.free.international.phone.call.R;

public class CustomImageView extends ImageView {

    /**
     * RGB_565 has no alpha channel, so drawables that toBitmap renders lose their transparency.
     */
    private static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.RGB_565;

    /**
     * 圆形或者圆角矩形
     */
    private Paint bitmapPaint = new Paint();
    /**
     * Installed on bitmapPaint; its local matrix maps the bitmap into the shape being drawn.
     */
    private BitmapShader bitmapShader;
    private RectF shapeRect = new RectF();
    private int bitmapHeight;
    private int bitmapWidth;

    private Bitmap imageBitmap;
    private boolean initialized;
    /**
     * Set when updateShader is asked to run before init(); init() then runs it once and clears the
     * flag.
     */
    private boolean pendingSetup;

    /**
     * Read from attribute index 2: 0 circle, 1 stretched rounded rectangle, 2 overlay bitmap, 3
     * center-cropped rounded rectangle.
     */
    private int shapeType;
    /**
     * Corner radius in pixels for shapes 1 and 3, read from attribute index 1 with a default of 1.
     */
    private int cornerRadius;
    private float circleRadius;

    /**
     * 边框
     */
    private int borderWidth;
    private int borderColor = Color.BLACK;
    private Paint borderPaint = new Paint();
    private boolean borderOverlay;
    /**
     * Radius of the border stroke's centre line: half the shorter side minus half the stroke, so
     * the stroke's outer edge meets the view edge. A 100x80 view with a 4 px border gives min(38,
     * 48) = 38, and the stroke spans 36 to 40 from the centre.
     */
    private float borderRadius;

    /**
     * 画框及拉伸
     */
    private boolean customSettingEnabled = true;
    /**
     * The only scale type setScaleType accepts while custom drawing is on. The constructor
     * switches it to CENTER_CROP for shapes 0 and 3.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * The area that the circle and shape 3 are fitted into: the view bounds, inset by borderWidth
     * unless borderOverlay is set.
     */
    private final RectF bounds = new RectF();
    private final RectF imageBounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();

    /**
     * 叠加view
     */
    private int overlayResId;
    private Rect overlayRect = new Rect();
    private Bitmap overlayBitmap;

    /**
     * ColorFilter
     */
    private ColorFilter colorFilter;

    public CustomImageView(Context context) {
        super(context);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView, defStyleAttr, 0);

        // Attributes are read by index position in the CustomImageView styleable. A missing
        // overlay resource leaves overlayResId at -1, which updateShader treats as no overlay.
        shapeType = typedArray.getInt(2, 0);
        cornerRadius = typedArray.getDimensionPixelSize(1, 1);
        overlayResId = typedArray.getResourceId(0, -1);

        if (shapeType == 3 || shapeType == 0) {
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }
        typedArray.recycle();
        init();
    }

    /**
     * Applies scaleType through the superclass, which bypasses the check in the override. It then
     * marks the view ready and runs any shader setup that was deferred.
     */
    private void init() {
        super.setScaleType(scaleType);
        initialized = true;

        if (pendingSetup) {
            updateShader();
            pendingSetup = false;
        }
    }

    /**
     * Guards run in order: with custom drawing off nothing happens, before init() the work is
     * deferred, and with no bitmap it returns and keeps any earlier shader.
     */
    private void updateShader() {
        if (!customSettingEnabled) {
            return;
        }

        if (!initialized) {
            pendingSetup = true;
            return;
        }

        if (imageBitmap == null) {
            return;
        }

        // CLAMP repeats the bitmap's edge pixels wherever the shape reaches past the scaled image.
        bitmapShader = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(bitmapShader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = imageBitmap.getHeight();
        bitmapWidth = imageBitmap.getWidth();
        // Before layout the view size is zero; onSizeChanged calls this again once real dimensions
        // are known.
        imageBounds.set(0, 0, getWidth(), getHeight());

        borderRadius = Math.min((imageBounds.height() - borderWidth) / 2.0f, (imageBounds.width() - borderWidth) / 2.0f);
        switch (shapeType) {
            case 0: // circle
                bounds.set(imageBounds);
                // With the inset, a 100x100 view and a 4 px border give circleRadius 46 and
                // borderRadius 48, so the ring from 46 to 50 sits just outside the image. With
                // borderOverlay the image keeps radius 50 and the ring covers its edge.
                if (!borderOverlay) {
                    bounds.inset(borderWidth, borderWidth);
                }
                circleRadius = Math.min(bounds.height() / 2.0f, bounds.width() / 2.0f);
                fitCircleMatrix();
                break;
            case 1: // rounded rectangle, stretched to the view
                shapeRect = new RectF(0, 0, getWidth(), getHeight());
                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                fitRoundRectMatrix();
                break;
            case 2: // overlay bitmap
                overlayRect = new Rect(0, 0, getWidth(), getHeight());
                if (overlayResId != -1) {
                    Drawable overlayDrawable = getResources().getDrawable(overlayResId);
                    if (overlayDrawable != null) {
                        overlayDrawable.mutate().setColorFilter(0, PorterDuff.Mode.SRC_IN);
                        overlayBitmap = toBitmap(overlayDrawable);
                    }
                }
                break;
            case 3: // rounded rectangle, center-cropped
                bounds.set(imageBounds);
                if (!borderOverlay) {
                    bounds.inset(borderWidth, borderWidth);
                }
                circleRadius = Math.min(bounds.height() / 2.0f, bounds.width() / 2.0f);
                fitRectMatrix();
                break;
        }
        invalidate();
    }

    /**
     * Center-crop fit that compares aspect ratios by cross-multiplying instead of dividing. A
     * 200x100 bitmap in 100x100 bounds scales by 1 to match the height and shifts left by about 50
     * px so the middle shows. Offsets are snapped to whole pixels.
     */
    private void fitRectMatrix() {
        float scale;
        float dx;
        float dy;
        shaderMatrix.set(null);
        if (bitmapWidth * bounds.height() > bounds.width() * bitmapHeight) {
            scale = bounds.height() / bitmapHeight;
            dx = (bounds.width() - bitmapWidth * scale) * 0.5f;
            dy = 0;
        } else {
            scale = bounds.width() / bitmapWidth;
            dx = 0;
            dy = (bounds.height() - bitmapHeight * scale) * 0.5f;
        }
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        shapeRect = new RectF(0, 0, bounds.width(), bounds.height());
        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    /**
     * Uses the same center-crop scale as fitRectMatrix, but the offset also adds bounds.left and
     * bounds.top so the image is centred inside the inset area.
     */
    private void fitCircleMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        if (bitmapWidth * bounds.height() > bounds.width() * bitmapHeight) {
            scale = bounds.height() / (float) bitmapHeight;
            dx = (bounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = bounds.width() / (float) bitmapWidth;
            dy = (bounds.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate((int) (dx + 0.5f) + bounds.left, (int) (dy + 0.5f) + bounds.top);

        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    /**
     * Stretches the bitmap to shapeRect with separate x and y scales and ignores its aspect ratio.
     * A 50x100 bitmap in a 200x200 view gets scaleX 4 and scaleY 2.
     */
    private void fitRoundRectMatrix() {
        float scaleX = 1f;
        float scaleY = 1f;
        shaderMatrix.set(null);
        if (shapeRect.width() != bitmapWidth) {
            scaleX = shapeRect.width() / bitmapWidth;
        }
        if (shapeRect.height() != bitmapHeight) {
            scaleY = shapeRect.height() / bitmapHeight;
        }
        shaderMatrix.setScale(scaleX, scaleY);
        shaderMatrix.postTranslate((int) (0.5f), (int) (0.5f));
        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        if (customSettingEnabled) {
            return scaleType;
        }
        return super.getScaleType();
    }

    /**
     * Nothing is drawn while there is no drawable. Each shape is painted with bitmapPaint, whose
     * shader supplies the image pixels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!customSettingEnabled) {
            super.onDraw(canvas);
            return;
        }

        if (getDrawable() == null) {
            return;
        }

        switch (shapeType) {
            case 0: // circle
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, bitmapPaint);
                if (borderWidth != 0) {
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
                }
                break;
            case 1: // rounded rectangle, stretched to the view
                canvas.drawRoundRect(shapeRect, cornerRadius, cornerRadius, bitmapPaint);
                break;
            case 2: // overlay bitmap
                if (overlayBitmap != null) {
                    canvas.drawBitmap(overlayBitmap, overlayRect, overlayRect, bitmapPaint);
                }
                break;
            case 3: // rounded rectangle, center-cropped
                canvas.drawRoundRect(shapeRect, cornerRadius, cornerRadius, bitmapPaint);
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change alters the bounds, radii and scales, so the shader is rebuilt for the new
        // dimensions.
        updateShader();
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Only enabling is rejected, and only while custom drawing is on; false always reaches the
        // superclass.
        if (adjustViewBounds && customSettingEnabled) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
        super.setAdjustViewBounds(adjustViewBounds);

    }

    /**
     * A new colour touches only the border paint, so a repaint is enough without a shader rebuild.
     * An unchanged colour returns early.
     */
    public void setBorderColor(int color) {
        if (color == borderColor) {
            return;
        }
        borderColor = color;
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public void setBorderColorResource(int colorRes) {
        setBorderColor(getContext().getResources().getColor(colorRes));
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }
        this.borderOverlay = borderOverlay;
        updateShader();
    }

    /**
     * Width feeds the inset bounds and the border radius, so the full shader setup is rebuilt.
     */
    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }
        this.borderWidth = borderWidth;
        updateShader();
    }

    /**
     * The filter goes on bitmapPaint rather than to ImageView, so it tints the custom drawing
     * path. The same reference returns early.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf == colorFilter) {
            return;
        }
        colorFilter = cf;
        bitmapPaint.setColorFilter(colorFilter);
        invalidate();
    }

    /**
     * Turning it off leaves the shader as it was, because updateShader returns at its first check;
     * onDraw then defers to ImageView.
     */
    public void setEnableCustomSetting(boolean enable) {
        customSettingEnabled = enable;
        updateShader();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Each image setter calls the superclass first so getDrawable() reflects the new image,
        // then converts it to the bitmap the shader reads.
        super.setImageBitmap(bitmap);
        imageBitmap = bitmap;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        imageBitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        imageBitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        imageBitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // While custom drawing is on, any type other than the stored one throws. When it is off,
        // any type reaches the superclass but the stored value stays as it was.
        if (scaleType != this.scaleType && customSettingEnabled) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.",
                    scaleType));
        }
        super.setScaleType(scaleType);
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is rendered into a new bitmap
     * at its intrinsic size. Running out of memory yields null, which updateShader treats as no
     * image.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                // A ColorDrawable, or any drawable without intrinsic size, gets a 2x2 bitmap,
                // which is enough because the CLAMP shader spreads its edge colour.
                bitmap = Bitmap.createBitmap(2, 2, DEFAULT_BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), DEFAULT_BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // The drawable draws into its bounds, so they are set to fill the new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

}
