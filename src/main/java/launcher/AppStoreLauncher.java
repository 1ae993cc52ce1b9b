package launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the Play Store, web pages, mail and the share sheet. Every start gets NEW_TASK, since
 * callers also pass application or service contexts.
 */
public final class AppStoreLauncher {

    private AppStoreLauncher() {
    }

    /** Store page of a package; the web page when no store app takes the market: link. */
    public static void openStore(Context context, String packageName) {
        openStoreWithQuery(context, "id=" + packageName);
    }

    /** Store page of a package, with this app and the tag as the install referrer. */
    public static void launch(Context context, String packageName, String tag) {
        String referrer = Uri.encode("utm_source=" + context.getPackageName() + "&utm_campaign=" + tag);
        openStoreWithQuery(context, "id=" + packageName + "&referrer=" + referrer);
    }

    /** Same as launch(context, packageName, tag), for the emoji style plugins. */
    public static void openPluginInStore(Context context, String packageName, String tag) {
        launch(context, packageName, tag);
    }

    /** Hands the text to the share sheet. */
    public static void launch(Context context, String text) {
        shareText(context, text);
    }

    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(send, null));
    }

    /** Rating goes through this app's own store page. */
    public static void rateUs(Context context) {
        openStore(context, context.getPackageName());
    }

    public static void openAppStore(Activity activity) {
        openStore(activity, activity.getPackageName());
    }

    /** The app's Facebook page (string facebook_page_url), in the Facebook app or the browser. */
    public static void openFacebook(Context context) {
        openUrl(context, context.getString(call.free.international.phone.call.R.string.facebook_page_url));
    }

    public static void sendEmail(Context context, String address) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void openStoreWithQuery(Context context, String query) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
        if (!start(context, market)) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }

    private static boolean start(Context context, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
