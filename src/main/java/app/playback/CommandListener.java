/*
 * Callback for commands the dispatcher routes for codes 1 through 999.
 */
package app.playback;

import android.os.Message;

public interface CommandListener
{

    public abstract void onCommand(Message message);
}
