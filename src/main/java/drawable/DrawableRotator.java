package drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns a bitmap resource by an angle, e.g. the call arrow by 180 degrees for outgoing calls.
 */
public final class DrawableRotator {
    private DrawableRotator() {
    }

    public static Drawable rotate(Resources resources, int resId, float degrees) {
        Bitmap source = BitmapFactory.decodeResource(resources, resId);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return new BitmapDrawable(resources, rotated);
    }
}
