/*
 * Wraps the platform NotificationChannel constructor in a static factory, passing id, name and
 * importance through unchanged.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
