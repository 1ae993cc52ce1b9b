package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.util.image.BitmapUtils;

import java.io.InputStream;

/**
 * Loads the photos of the contact lists.
 */
public final class RecipientList {
    private RecipientList() {
    }

    /**
     * Decodes the photo at the URI, sampled down to about size pixels a side; null when it cannot
     * be read.
     */
    public static Bitmap loadBitmap(Context context, String uri, int size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream bounds = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (bounds == null) {
                return null;
            }
            BitmapFactory.decodeStream(bounds, null, options);
            bounds.close();
            options.inSampleSize = BitmapUtils.calculateSampleSize(options, size, size);
            options.inJustDecodeBounds = false;
            InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (stream == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
