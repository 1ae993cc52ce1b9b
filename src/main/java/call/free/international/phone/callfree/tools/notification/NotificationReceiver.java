package call.free.international.phone.callfree.tools.notification;

import call.free.international.phone.callfree.module.message.transaction.MessagingNotification;

/**
 * The receiver CommonInitializer registers: the dismissal handling of MessagingNotification's own
 * OnDeletedReceiver, which registerDeletedReceiver registers for the deleted-notification actions.
 */
public class NotificationReceiver extends MessagingNotification.OnDeletedReceiver {
}
