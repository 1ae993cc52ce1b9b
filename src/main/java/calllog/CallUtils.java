/*
 * Resolves a phone number to a contact display name through the contacts phone-lookup provider,
 * joins names with a localized delimiter, and launches intents. Call intents started from an
 * activity get the last recorded touch point attached as outgoing-call extras. When the telecom
 * flag is set, those calls are placed through the telecom service. Every other intent goes through
 * a logging wrapper that ends in Context.startActivity, and a missing activity is reported with a
 * short toast instead of an exception.
 */
package calllog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telecom.TelecomManager;
import android.widget.Toast;

import app.calls.CallPermissions;
import toast.ToastUtils;
import ui.touch.TouchTracker;

import call.free.international.phone.call.R;

import com.safedk.android.utils.Logger;

import java.util.Iterator;

public abstract class CallUtils {


    /**
     * Looks up a contact based on a phone number.
     *
     * @param context
     * @param phoneNumber
     * @return name of contact
     */
    public static String lookupContactName(Context context, String phoneNumber) {
        // Only the display name column is requested, so the cursor holds a single column.
        String[] phoneLookupProjection = new String[] { PhoneLookup.DISPLAY_NAME };
        Cursor phonesCursor = null;
        try {
            // The number is URI-encoded so characters such as '+' or '#' stay inside one path
            // segment of the filter URI.
            Uri uri =
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            // Without permission no query runs, the cursor stays null and the method returns null.
            if (CallPermissions.hasPermission(context)) {
                phonesCursor =
                        context.getContentResolver().query(uri, phoneLookupProjection, null, null, null);
            }
            if (phonesCursor == null) {
                return null;
            }
            // Only the first matching row is read; no match falls through to null.
            if (phonesCursor.moveToNext()) {
                return phonesCursor.getString(phonesCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
            }
        } catch(Exception e) {
        } finally {
            // Closing in finally covers every exit, including the early returns and any exception
            // swallowed above, such as a missing column.
            if (phonesCursor != null) {
                phonesCursor.close();
            }
        }
        return null;
    }

    /**
     * Puts the delimiter only between items, so a, b, c with ", " gives "a, b, c"; an empty list
     * gives an empty string.
     */
    public static CharSequence joinNames(
            Resources resources, Iterable<CharSequence> list) {
        StringBuilder names = new StringBuilder();
        String delimeter = resources.getString(R.string.list_delimeter);
        boolean isFirst = true;
        for (CharSequence name : list) {
            if (isFirst) {
                isFirst = false;
            } else {
                names.append(delimeter);
            }
            names.append(name.toString());
        }
        return names.toString();
    }

    public static void startActivity(Context context, Intent intent) {
        startActivityOrShowError(context, intent, R.string.activity_not_available);
    }

    public static void startActivityOrShowError(Context context, Intent intent,
                                                int errorId) {
        try {
            if (Intent.ACTION_CALL.equals(intent.getAction())
                    && context instanceof Activity) {
                Point point = TouchTracker.getInstance().getLastTouchPoint();
                // A point of (0, 0) is treated as no recorded touch, so no extras bundle is added.
                if (point.x != 0 || point.y != 0) {
                    Bundle b = new Bundle();
                    b.putParcelable("touchPoint", point);
                    intent.putExtra(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, b);
                }
                if (CallPermissions.useTelecom) {
                    TelecomManager tcm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    // placeCall receives the intent's data URI and its extras, including the touch
                    // bundle added above.
                    tcm.placeCall(intent.getData(), intent.getExtras());
                } else {
                    CallUtils.startActivityWithLogging(context, intent);
                }
            } else {
                CallUtils.startActivityWithLogging(context, intent);
            }
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught here, and the toast shows the
            // caller-supplied message resource.
            ToastUtils.makeText(context, errorId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void startActivityWithLogging(Context context,Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored after the log line is written.
        if(intent == null) return;
        context.startActivity(intent);
    }

}
