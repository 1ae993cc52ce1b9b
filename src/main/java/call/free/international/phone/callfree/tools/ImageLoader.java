package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public abstract class ImageLoader {
    /**
     * Null or empty str leaves the ImageView unchanged. i is the placeholder and i2 the error
     * drawable.
     */
    public static void loadImageWithPlaceholder(Context context, String str, ImageView imageView, int i, int i2) {
        if (!TextUtils.isEmpty(str)) {
            Glide.with(context).load(str).apply(((RequestOptions) new RequestOptions().placeholder(i)).error(i2)).into(imageView);
        }
    }
}
