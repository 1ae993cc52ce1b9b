/*
 * Loads emoji images as Drawables from encrypted PNG assets in another package and caches the
 * result per emoji name. getInstance builds one loader on the application context.
 * loadEmojiDrawable first checks emojiCache; on a miss it opens the asset, decrypts it with AES
 * through a CipherInputStream and decodes it scaled toward 36 dp in RGB_565. It then caches either
 * the drawable or a BlankDrawable marker for a failed load, and callers get a fresh drawable from
 * the cached one's constant state, or null for a cached failure.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.util.image.BitmapUtils;

import com.cipher.CipherUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EmojiDrawableLoader {
    private static EmojiDrawableLoader instance = null;
    private HashMap drawableCache = new HashMap();
    private HashMap emojiCache = new HashMap();
    private Context context;

    // Cached marker for emojis that failed to load.
    class BlankDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private EmojiDrawableLoader(Context context) {
        this.context = context;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 36 dp is 108 px at 480 dpi.
     */
    public static float dpToPixels(float f, Context context) {
        return f * (context.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }

    public static EmojiDrawableLoader getInstance(Context context) {
        if (instance == null) {
            // Double-checked locking keeps two threads from both building the loader; storing the
            // application context means the static instance keeps no Activity alive.
            synchronized (EmojiDrawableLoader.class) {
                if (instance == null) {
                    instance = new EmojiDrawableLoader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public Drawable loadEmojiDrawable(String str) {
        Drawable blankDrawable;
        Drawable drawable = (Drawable) this.emojiCache.get(str);
        if (drawable != null) {
            // A cached failure answers null without retrying; a hit returns a new drawable, so
            // callers do not share bounds or state with the cached copy.
            return drawable instanceof BlankDrawable ? null : drawable.mutate().getConstantState().newDrawable();
        } else {
            InputStream open = null;
            try {
                // Flag 2 is CONTEXT_IGNORE_SECURITY; the emoji assets are stored AES-encrypted.
                open = this.context.createPackageContext("call.free.international.phone.call", 2).getAssets().open("emoji/" + str + ".png");
                SecretKeySpec secretKeySpec = new SecretKeySpec(CipherUtils.getCipherKeyFromJNI().getBytes(), "AES");
                Cipher instance = Cipher.getInstance("AES");
                // Mode 2 is Cipher.DECRYPT_MODE.
                instance.init(2, secretKeySpec);
                CipherInputStream cipherInputStream = new CipherInputStream(open, instance);
                byte[] bArr = new byte[4096];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The whole decrypted stream is buffered so the bytes can be decoded twice, once
                // for bounds and once for pixels.
                while (true) {
                    int read = cipherInputStream.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, read);
                }
                bArr = byteArrayOutputStream.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only the image size is read into options and no
                // bitmap is allocated.
                BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
                int dpToPixels = (int) dpToPixels(36.0f, this.context);
                // The sample size comes from the decoded size and the 36 dp target in both
                // dimensions.
                options.inSampleSize = BitmapUtils.calculateSampleSize(options, dpToPixels, dpToPixels);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                blankDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options));
                open.close();
                byteArrayOutputStream.close();
                cipherInputStream.close();
            } catch (NoSuchAlgorithmException e6) {
                // Each listed failure caches a BlankDrawable, so that emoji stays null for the
                // life of the loader; other exceptions escape and nothing is cached.
                blankDrawable = new BlankDrawable();
            } catch (NoSuchPaddingException e7) {
                blankDrawable = new BlankDrawable();
            } catch (InvalidKeyException e8) {
                blankDrawable = new BlankDrawable();
            } catch (IOException e9) {
                blankDrawable = new BlankDrawable();
            } catch (PackageManager.NameNotFoundException e10) {
                blankDrawable = new BlankDrawable();
            } finally {
                // Closes the asset stream on the failure paths as well; on success it may already
                // be closed.
                if (open != null) {
                    try {
                        open.close();
                    } catch (IOException e11) {
                    }
                }
            }
            this.emojiCache.put(str, blankDrawable);
            return blankDrawable instanceof BlankDrawable ? null : blankDrawable.mutate().getConstantState().newDrawable();
        }
    }
}
