/*
 * Sets a contact image on an ImageView, decoding on the calling thread. Both load methods try to
 * decode a bitmap and treat any failure as no photo. They hand the result to show, which sets the
 * bitmap or else builds a letter avatar from the params. One shared instance holds the application
 * context, so it outlives any activity that asked for it.
 */
package support;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import avatar.AvatarDrawable;

import java.io.InputStream;

/**
 * Loads contact photos into the call log's badges: the photo by URI or the thumbnail by photo id,
 * and a letter avatar (AvatarDrawable) when there is no photo.
 */
public class CallDetailsManager {
    private static CallDetailsManager instance;
    private final Context context;

    /** What the letter avatar is drawn from: name, lookup key (colour), contact type and shape. */
    public static class CallDetailsParams {
        public final String displayName;
        public final String lookupKey;
        public final int contactType;
        public final boolean isCircular;

        public CallDetailsParams(String displayName, String lookupKey, int contactType, boolean isCircular) {
            this.displayName = displayName;
            this.lookupKey = lookupKey;
            this.contactType = contactType;
            this.isCircular = isCircular;
        }
    }

    private CallDetailsManager(Context context) {
        // Keeping the application context rather than the caller's keeps the static instance from
        // holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized CallDetailsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallDetailsManager(context);
        }
        return instance;
    }

    public void loadPhoto(ImageView view, Uri photoUri, boolean darkTheme, boolean isCircular, CallDetailsParams params) {
        // Passes -1 so the decoded photo keeps its stored size.
        loadPhoto(view, photoUri, -1, darkTheme, isCircular, params);
    }

    /**
     * size is the wanted edge in pixels, or -1 for the photo as stored.
     */
    public void loadPhoto(ImageView view, Uri photoUri, int size, boolean darkTheme, boolean isCircular,
                          CallDetailsParams params) {
        Bitmap bitmap = null;
        if (photoUri != null) {
            try {
                InputStream stream = context.getContentResolver().openInputStream(photoUri);
                if (stream != null) {
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } catch (Exception e) {
                // Any failure to open or decode the URI, such as a missing file or a denied
                // permission, leaves bitmap null so the avatar is shown.
                bitmap = null;
            }
        }
        // Scales to a size-by-size square, so a non-square photo is stretched. A size of 0 or -1
        // skips scaling.
        if (bitmap != null && size > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
        show(view, bitmap, isCircular, params);
    }

    public void loadThumbnail(ImageView view, long photoId, boolean darkTheme, boolean isCircular,
                              CallDetailsParams params) {
        Bitmap bitmap = null;
        // A photoId of 0 or below means there is no photo row, so the query is skipped and the
        // avatar is shown.
        if (photoId > 0) {
            Cursor cursor = null;
            try {
                // Reads the PHOTO blob of the Data row whose id is photoId; those bytes are the
                // stored thumbnail.
                cursor = context.getContentResolver().query(
                        ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                        new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            } catch (Exception e) {
                bitmap = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        show(view, bitmap, isCircular, params);
    }

    private void show(ImageView view, Bitmap bitmap, boolean isCircular, CallDetailsParams params) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        AvatarDrawable avatar = new AvatarDrawable(context.getResources());
        if (params != null) {
            avatar.setLetterAndColor(params.displayName, params.lookupKey);
            // Without params the avatar keeps its default letter, colour and type, and only its
            // shape is set.
            avatar.setContactType(params.contactType);
        }
        avatar.setCircular(isCircular);
        view.setImageDrawable(avatar);
    }
}
