/*
 * A text view that lays itself out as a slanted band, rotated and shifted by values computed once
 * from styled attributes in the constructor. readAttributes picks one of four geometry routines
 * based on the direction attribute and on whether a margin and a text height are given. Each
 * routine fills rotationDegrees, translateX, translateY, length and verticalSize. onMeasure uses
 * length and verticalSize as the view's size, and an animation applies the shift and rotation,
 * restarted on attach and on visibility changes.
 */
package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatTextView;

import call.free.international.phone.call.R;

public class SuperscriptView extends AppCompatTextView {
    /**
     * Applies the shift and rotation; its fill flags are set in readAttributes before it first
     * starts.
     */
    private Animation animation;
    /**
     * 1 or 2 picks the layout routine; other values leave every geometry field at zero.
     */
    private int direction;
    private int length;
    private float rotationDegrees;
    private int verticalSize;
    private float translateX;
    private float translateY;

    public SuperscriptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Moves the view to the computed offset and rotates it around that point
        this.animation = new Animation() {
            // While either size is below 1 the matrix is left untouched, so the view draws
            // unrotated; this matches onMeasure's fallback.
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (SuperscriptView.this.verticalSize < 1 || SuperscriptView.this.length < 1) {
                    return;
                }
                Matrix transformationMatrix = t.getMatrix();
                transformationMatrix.setTranslate(SuperscriptView.this.translateX, SuperscriptView.this.translateY);
                // Rotation pivots on the translated point, so the band turns around its shifted
                // corner rather than the view origin.
                transformationMatrix.postRotate(SuperscriptView.this.rotationDegrees, SuperscriptView.this.translateX, SuperscriptView.this.translateY);
            }
        };
        readAttributes(context, attrs);
    }

    /**
     * Like computeSlantedLayoutSimple, but the height shrinks to (textSize - textHeight) * sinBeta
     * and the vertical shift starts from the margin.
     */
    private void computeSlantedLayout(int imagePadding, int customMarginHorizontal, int textSize, int textHeight) {
        double textSize2 = Math.pow((double) textSize, 2d);
        double length = Math.sqrt(textSize2 + Math.pow((double) imagePadding, 2d));
        double sinBeta = ((double) imagePadding) / length;
        this.rotationDegrees = -((float) Math.toDegrees(Math.asin(sinBeta)));
        this.verticalSize = Math.round(((float) (((double) (textSize - textHeight)) * sinBeta)));
        this.translateX = -((float) ((((double) textSize) / length) * (((double) (imagePadding - customMarginHorizontal)) * sinBeta)));
        this.translateY = ((float) (((double) customMarginHorizontal) + (sinBeta * (((double) (imagePadding - customMarginHorizontal)) * sinBeta))));
        this.length = Math.round((float) length);
    }

    /**
     * Uses a right triangle with legs customMarginHorizontal and imagePadding. For padding 30 and
     * margin 40: hypotenuse 50, sinBeta 0.6, rotation -36.87°, verticalSize round(24.0) = 24,
     * translateX -(40/50) * 18 = -14.4, translateY 0.36 * 30 = 10.8, length 50.
     */
    private void computeSlantedLayoutSimple(int imagePadding, int customMarginHorizontal) {
        double hypotenuse = Math.sqrt(Math.pow((double) customMarginHorizontal, 2d) + Math.pow((double) imagePadding, 2d));
        double sinBeta = ((double) imagePadding) / hypotenuse;
        this.rotationDegrees = -((float) Math.toDegrees(Math.asin(sinBeta)));
        this.verticalSize = Math.round((float) (((double) customMarginHorizontal) * sinBeta));
        this.translateX = -((float) ((((double) customMarginHorizontal) / hypotenuse) * (sinBeta * ((double) imagePadding))));
        this.translateY = (float) (sinBeta * (sinBeta * ((double) imagePadding)));
        this.length = Math.round((float) hypotenuse);
    }

    /**
     * Mirror of computeSlantedLayout: the rotation is positive, and the shift moves right by the
     * hypotenuse's excess over textSize and up by a share of the band height.
     */
    private void computeMirroredSlantedLayout(int imagePadding, int customMarginHorizontal, int textSize, int textHeight) {
        double hypotenuse = Math.sqrt(Math.pow((double) textSize, 2d) + Math.pow((double) imagePadding, 2d));
        double sinBeta = ((double) imagePadding) / hypotenuse;
        double targetVSize = ((double) (textSize - textHeight)) * sinBeta;
        this.translateY = -((float) ((((double) textSize) / hypotenuse) * targetVSize));
        this.translateX = (float) ((hypotenuse - ((double) textSize)) + (sinBeta * targetVSize));
        this.rotationDegrees = (float) Math.toDegrees(Math.asin(sinBeta));
        this.length = Math.round((float) hypotenuse);
        this.verticalSize = Math.round((float) targetVSize);
    }

    private void computeMirroredSlantedLayoutSimple(int imagePadding, int customMarginHorizontal) {
        double hypotenuse = Math.sqrt(Math.pow((double) customMarginHorizontal, 2d) + Math.pow((double) imagePadding, 2d));
        double sinBeta = ((double) imagePadding) / hypotenuse;
        this.rotationDegrees = (float) Math.toDegrees(Math.asin(sinBeta));
        // Rounded before use, so the shifts below use the integer height that onMeasure also
        // reports.
        int targetVSize = Math.round((float) (sinBeta * ((double) customMarginHorizontal)));
        this.verticalSize = targetVSize;
        this.translateY = -((float) ((((double) customMarginHorizontal) / hypotenuse) * ((double) targetVSize)));
        this.translateX = (float) ((sinBeta * ((double) this.verticalSize)) + (hypotenuse - ((double) customMarginHorizontal)));
        this.length = Math.round((float) hypotenuse);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SuperscriptView);
        // Direction defaults to 1 when the attribute is missing.
        this.direction = a.getInt(0, 1);
        final int size = a.getDimensionPixelSize(6, 0);
        final int textHeight = a.getDimensionPixelSize(5, 0);
        if (this.direction == 1) {
            int imagePadding = a.getDimensionPixelSize(1, 0);
            int customMarginHorizontal = a.getDimensionPixelSize(3, 0);
            // Without both a margin and a text height, the simple variant runs, with size passed
            // as its margin.
            if (customMarginHorizontal <= 0 || textHeight <= 0) {
                computeSlantedLayoutSimple(imagePadding, size);
            } else {
                computeSlantedLayout(imagePadding, customMarginHorizontal, size, textHeight);
            }
        } else if (this.direction == 2) {
            int imagePadding = a.getDimensionPixelSize(2, 0);
            int customMarginHorizontal = a.getDimensionPixelSize(4, 0);
            if (customMarginHorizontal <= 0 || textHeight <= 0) {
                computeMirroredSlantedLayoutSimple(imagePadding, size);
            } else {
                computeMirroredSlantedLayout(imagePadding, customMarginHorizontal, size, textHeight);
            }
        }
        // All values are read before recycling, so nothing touches the array afterwards.
        a.recycle();
        this.animation.setFillBefore(true);
        // The fill flags keep the transformation applied outside the animation's run, so the band
        // stays rotated rather than snapping back.
        this.animation.setFillAfter(true);
        this.animation.setFillEnabled(true);
        startAnimation(this.animation);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching clears the animation, so it has to be restarted here; a hidden view waits for
        // setVisibility instead.
        if (super.getVisibility() == View.VISIBLE) {
            startAnimation(this.animation);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.clearAnimation();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no usable geometry, normal text measuring applies.
        if (this.verticalSize < 1 || this.length < 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(this.length, this.verticalSize);
    }

    public void setVisibility(int visibility) {
        // Clearing first lets the animation restart from the beginning each time the view becomes
        // visible.
        clearAnimation();
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startAnimation(this.animation);
        }
    }
}
