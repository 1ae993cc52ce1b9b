package app.playback;

import android.os.Message;

/**
 * Receives event messages the dispatcher routes for codes 1002 through 1999.
 */
public interface MessageListener
{

    public abstract void onMessage(Message message);
}
