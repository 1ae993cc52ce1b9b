/*
 * Loads emoji images for the keyboard's selected emoji style and keeps the emoji lists for each
 * category. One shared instance listens for preference changes. When the style preference changes,
 * it clears every image cache, reloads the category lists and then rebuilds the decoded-text
 * lookup from them. getDrawable reads the style on every call and picks the cache and asset
 * package for that style. On a miss it decrypts and downsamples the PNG, then caches either the
 * image or a placeholder that marks the failure, and callers get a fresh Drawable copy or null.
 */
package call.free.international.phone.callfree.module.message.keyboard.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.DisplayUtils;
import call.free.international.phone.callfree.tools.TextSplitUtils;

import app.util.image.BitmapUtils;

import theme.EmojiPackLoader;

import com.cipher.CipherUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EmojiDrawableLoader implements SharedPreferences.OnSharedPreferenceChangeListener {

   private static EmojiDrawableLoader instance;
   /**
    * Together with defaultCache, happyCache and twitterCache, one image cache per style group,
    * keyed by emoji asset name; values are decoded drawables, or PlaceholderDrawable for names
    * that failed to load.
    */
   private HashMap coloredCache;
   private HashMap defaultCache;
   private HashMap happyCache;
   /**
    * Fallback resource arrays that loadCategories uses when the style package gives no category
    * names; index 0 is the recents resource array.
    */
   final int[] categoryIds;
   /**
    * One String[] per category in tab order; loadCategories always puts an empty recents array at
    * index 0, and rebuildNameLookup skips null entries.
    */
   private List categoryEmojis;
   private Context context;
   private int emojiOneStyleVersion;
   /**
    * Maps decoded emoji text to the raw entry string it came from; it is filled only by
    * rebuildNameLookup.
    */
   private HashMap nameLookup;
   private HashMap twitterCache;
   private int styleIndex;

   /**
    * Registering as a listener here lets the caches and lists follow style changes for the life of
    * the singleton. loadCategories is not called here, so categoryEmojis stays empty until a
    * caller or a style change fills it.
    */
   private EmojiDrawableLoader(Context context) {
      this.categoryIds = new int[]{R.array.emoji_recents, R.array.emoji_faces, R.array.emoji_objects, R.array.emoji_nature,
            R.array.emoji_places, R.array.emoji_symbols, R.array.emoji_emoticons};
      this.defaultCache = new HashMap();
      this.twitterCache = new HashMap();
      this.happyCache = new HashMap();
      this.coloredCache = new HashMap();
      this.nameLookup = new HashMap();
      this.context = null;
      this.styleIndex = 0;
      this.emojiOneStyleVersion = AppPrefs.getInstance().getPrefs().getInt("emoji_one_style_version", 0);
      this.categoryEmojis = new ArrayList();
      this.context = context;
      AppPrefs.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(this);
   }

   /**
    * Creates the single instance once and holds the application context rather than the caller's,
    * so it keeps no Activity-level context; later calls return the same instance and their
    * argument is not used.
    */
   public static EmojiDrawableLoader getInstance(Context context) {
      if(instance == null) {
         synchronized(EmojiDrawableLoader.class) {
            if(instance == null) {
               instance = new EmojiDrawableLoader(context.getApplicationContext());
            }
         }
      }

      return instance;
   }

   /**
    * Decoded text is the key, so two entries that decode to the same text collapse and the later
    * one wins; a null from decodeCodePointsOrNull becomes a null key, which HashMap accepts.
    */
   private void rebuildNameLookup() {
      this.nameLookup.clear();
      int categoryIndex = 0;

      for(int categoryCount = this.categoryEmojis.size(); categoryIndex < categoryCount; ++categoryIndex) {
         String[] emojis = (String[])this.categoryEmojis.get(categoryIndex);
         if(emojis != null) {
            int emojiIndex = 0;

            for(int emojiCount = emojis.length; emojiIndex < emojiCount; ++emojiIndex) {
               String entry = emojis[emojiIndex];
               String decoded = TextSplitUtils.decodeCodePointsOrNull(entry);
               this.nameLookup.put(decoded, entry);
            }
         }
      }

   }

   /**
    * Returns null for unknown styles, for names that failed before and for names that fail now.
    * Styles 0 and 1 share the app's own package and defaultCache; 3, 4 and 5 each use their own
    * style package and cache; any other value, 2 included, returns null without touching a cache.
    * The stored style must be numeric, since Integer.parseInt throws on anything else.
    */
   public Drawable getDrawable(String name) {
      AppPrefs prefs = AppPrefs.getInstance();
      String styleValue = prefs.getString("kbd_emoji_style", "0");
      int style = Integer.parseInt(styleValue);
      String packageName = this.context.getPackageName();
      HashMap cache;
      if(style != 0 && style != 1) {
         if(style != 3) {
            if(style != 4) {
               if(style != 5) {
                  return null;
               }

               packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
               cache = this.coloredCache;
            } else {
               packageName = "com.emojifamily.emoji.keyboard.style.happyemoji";
               cache = this.happyCache;
            }
         } else {
            packageName = "com.emojifamily.emoji.keyboard.font.twitteremoji";
            cache = this.twitterCache;
         }
      } else {
         cache = this.defaultCache;
      }

      // A placeholder hit returns null at once; it is only retried after onSharedPreferenceChanged
      // clears the caches.
      Drawable cached = (Drawable)cache.get(name);
      if(cached != null) {
         if(cached instanceof EmojiDrawableLoader.PlaceholderDrawable) {
            return null;
         }

         // mutate() gives the cached drawable its own state and newDrawable() builds a separate
         // instance from it, so bounds or alpha that a caller sets on its copy do not change the
         // cached one.
         return cached.mutate().getConstantState().newDrawable();
      }

      Drawable drawable;
      InputStream input = null;
      CipherInputStream cipherInput = null;
      try {
         // Emoji images are stored encrypted in the style package's assets
         Context packageContext = this.context.createPackageContext(packageName, 2);
         // Assets are read from the chosen package at emoji/<name>.png. A missing package raises
         // NameNotFoundException and a missing asset raises IOException, and both end in a
         // placeholder.
         input = packageContext.getAssets().open("emoji/" + name + ".png");
         // The AES key comes from the native CipherUtils call, and mode 2 is Cipher.DECRYPT_MODE;
         // a key with an invalid AES length makes init throw InvalidKeyException.
         SecretKeySpec keySpec = new SecretKeySpec(CipherUtils.getCipherKeyFromJNI().getBytes(), "AES");
         Cipher cipher = Cipher.getInstance("AES");
         cipher.init(2, keySpec);
         cipherInput = new CipherInputStream(input, cipher);
         byte[] buffer = new byte[4096];
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         // Reads the whole decrypted stream into memory in 4 KB chunks, because BitmapFactory
         // decodes the same byte array twice below.
         while(true) {
            int read = cipherInput.read(buffer);
            if(read == -1) {
               break;
            }

            output.write(buffer, 0, read);
         }

         byte[] bytes = output.toByteArray();
         BitmapFactory.Options options = new BitmapFactory.Options();
         // The first decode only fills outWidth and outHeight. Those feed calculateSampleSize with
         // a square target of 36 dp converted to pixels, so the second decode can load a large
         // source at reduced size.
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
         int size = (int)DisplayUtils.dpToPx(36.0F, this.context);
         options.inSampleSize = BitmapUtils.calculateSampleSize(options, size, size);
         options.inJustDecodeBounds = false;
         // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
         options.inPreferredConfig = Bitmap.Config.RGB_565;
         drawable = new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
         input.close();
         output.close();
         cipherInput.close();
      } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | PackageManager.NameNotFoundException e) {
         drawable = new EmojiDrawableLoader.PlaceholderDrawable();
      } finally {
         // Closing again here covers the failure paths; on success the streams were already closed
         // above.
         closeQuietly(cipherInput);
         closeQuietly(input);
      }

      // Failures are cached as placeholders so they are not retried
      cache.put(name, drawable);
      if(drawable instanceof EmojiDrawableLoader.PlaceholderDrawable) {
         return null;
      } else {
         return drawable.mutate().getConstantState().newDrawable();
      }
   }

   /**
    * Rebuilds categoryEmojis in place. Slot 0 is always an empty recents array, followed by one
    * array per category name listed in the style package, or, when that list is null, one array
    * per categoryIds resource. In the fallback the list holds 8 arrays, with the emoji_recents
    * resource at index 1. Style 0 reads the emoji_category_name_six list from the app's own
    * package, and unknown styles also stay on the app package with emoji_category_name.
    */
   public void loadCategories() {
      AppPrefs prefs = AppPrefs.getInstance();
      String styleValue = prefs.getString("kbd_emoji_style", "0");
      int style = Integer.parseInt(styleValue);
      String packageName = this.context.getPackageName();
      String categoryKey;
      switch(style) {
         case 0:
            packageName = this.context.getPackageName();
            categoryKey = "emoji_category_name_six";
            break;
         case 1:
            packageName = this.context.getPackageName();
            categoryKey = "emoji_category_name";
            break;
         case 3:
            packageName = "com.emojifamily.emoji.keyboard.font.twitteremoji";
            categoryKey = "emoji_category_name";
            break;
         case 4:
            // Style 4 switches package only when emojiOneStyleVersion is above 16. That field
            // is read from preferences at construction and updated when the preference changes.
            if(this.emojiOneStyleVersion > 16) {
               packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
            }

            categoryKey = "emoji_category_name";
            break;
         case 5:
            packageName = "com.emojifamily.emoji.keyboard.style.coloremoji";
            categoryKey = "emoji_category_name";
            break;
         default:
            categoryKey = "emoji_category_name";
      }

      String[] categoryNames = EmojiPackLoader.getStringArray(this.context, packageName, categoryKey);
      this.categoryEmojis.clear();
      List categories = this.categoryEmojis;
      String[] recents = new String[0];
      categories.add(recents);
      int index = 0;
      if(categoryNames != null) {
         int count = categoryNames.length;

         while(index < count) {
            String categoryName = categoryNames[index];
            String[] emojis = EmojiPackLoader.getStringArray(this.context, packageName, categoryName);
            this.categoryEmojis.add(emojis);
            ++index;
         }

      } else {
         int[] ids = this.categoryIds;
         int count = ids.length;

         while(index < count) {
            int arrayId = ids[index];
            String[] emojis = this.context.getResources().getStringArray(arrayId);
            this.categoryEmojis.add(emojis);
            ++index;
         }

      }
   }

   /**
    * A style change drops all four image caches, then reloads the categories before rebuilding the
    * lookup, because the lookup reads them. A new version value is only stored here and takes
    * effect on the next loadCategories.
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
      if("kbd_emoji_style".equals(key)) {
         this.defaultCache.clear();
         this.twitterCache.clear();
         this.happyCache.clear();
         this.coloredCache.clear();
         this.loadCategories();
         this.rebuildNameLookup();
      }

      if("emoji_one_style_version".equals(key)) {
         this.emojiOneStyleVersion = preferences.getInt("emoji_one_style_version", 0);
      }

   }

   /**
    * Null-safe close that swallows IOException, so cleanup in finally cannot replace the result of
    * getDrawable with an exception.
    */
   private static void closeQuietly(Closeable stream) {
      if(stream != null) {
         try {
            stream.close();
         } catch (IOException ignored) {
         }
      }
   }

   /**
    * Cache marker for failed loads; it draws nothing, and getDrawable turns it into null instead
    * of returning it.
    */
   class PlaceholderDrawable extends Drawable {
      @Override
      public void draw(Canvas canvas) {
      }

      @Override
      public int getOpacity() {
         return 0;
      }

      @Override
      public void setAlpha(int alpha) {
      }

      @Override
      public void setColorFilter(ColorFilter colorFilter) {
      }
   }
}
