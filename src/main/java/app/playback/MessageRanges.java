/*
 * Static checks that place a message's what code in numbered bands. Every bound is exclusive, so
 * 0, 1000, 1001 and 2000 fall in no band, while 1003 falls in the second.
 */
package app.playback;

import android.os.Message;

public abstract class MessageRanges
{

    public MessageRanges()
    {
    }

    public static boolean isRange2001To3000(Message message)
    {
        return message.what > 2001 && message.what < 3000;
    }

    public static boolean isRange3001To4000(Message message)
    {
        return message.what > 3001 && message.what < 4000;
    }

    public static boolean isRange1001To2000(Message message)
    {
        return message.what > 1001 && message.what < 2000;
    }

    /**
     * Codes 1 to 999 pass, and the dispatcher sends those to command listeners.
     */
    public static boolean isRange0To1000(Message message)
    {
        return message.what > 0 && message.what < 1000;
    }

    public static boolean isRange4001To5000(Message message)
    {
        return message.what > 4001 && message.what < 5000;
    }
}
