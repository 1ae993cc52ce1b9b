/*
 * Static helpers for the SMS transaction classes. broadcastSendDone sends an explicit intent to
 * SmsReceiverManager with the message URI as data, to signal that a send attempt is over.
 * SmsSendTask calls it on every failure path.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class SmsTransactionUtils {
    public static List pendingMessages = new ArrayList();

    private static final String[] MESSAGE_PROJECTION = new String[]{
            "_id",
            "thread_id",
            "address",
            "body",
            "status",
            "sms_type"
    };
    private static final String[] PROTOCOL_PROJECTION = new String[]{
            "_id",
            "address",
            "protocol"
    };

    public static void broadcastSendDone(Context context, Uri uri) {
        Intent intent = new Intent(context, SmsReceiverManager.class);
        intent.setAction("com.prinono.callfree.transaction.SEND_MESSAGE_DONE");
        intent.setData(uri);
        context.sendBroadcast(intent);
    }
}
