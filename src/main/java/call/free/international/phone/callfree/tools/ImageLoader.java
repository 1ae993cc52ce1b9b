/*
 * Loads a URL into an ImageView with Glide, showing one drawable while loading and another if the
 * load fails.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public abstract class ImageLoader {
    /**
     * Null or empty url leaves the ImageView unchanged.
     */
    public static void loadImageWithPlaceholder(Context context, String url, ImageView imageView, int placeholderRes, int errorRes) {
        if (!TextUtils.isEmpty(url)) {
            // Glide ties the request to the given context's lifecycle and replaces any earlier
            // load into the same view.
            Glide.with(context).load(url).apply(((RequestOptions) new RequestOptions().placeholder(placeholderRes)).error(errorRes)).into(imageView);
        }
    }
}
