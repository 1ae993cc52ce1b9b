package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import imageload.ImageRequestManager;
import imageoptions.ImageRequestOptions;

public abstract class ImageLoader {
    /**
     * Null or empty str leaves the ImageView unchanged. i is the placeholder and i2 the error
     * drawable.
     */
    public static void loadImageWithPlaceholder(Context context, String str, ImageView imageView, int i, int i2) {
        if (!TextUtils.isEmpty(str)) {
            ImageRequestManager.with(context).load(str).apply(((ImageRequestOptions) new ImageRequestOptions().placeholder(i)).error(i2)).into(imageView);
        }
    }
}
