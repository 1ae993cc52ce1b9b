/*
 * Plays the bundled ringtone on a loop through one shared MediaPlayer. play creates a new player
 * on each call, and stop releases it and clears the field, so a later play starts fresh.
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.content.Context;
import android.media.MediaPlayer;

import call.free.international.phone.call.R;

public class RingtonePlayer {

    private MediaPlayer player = null;

    private long startTime = -1;

    private RingtonePlayer(){}

    /**
     * The holder class is loaded only on the first getInstance call, which gives lazy, thread-safe
     * creation.
     */
    private static abstract class SingletonHolder {
        private static final RingtonePlayer instance = new RingtonePlayer();
        static RingtonePlayer getInstance() {
            return instance;
        }
    }

    public static RingtonePlayer getInstance() {
        return SingletonHolder.getInstance();
    }

    public void play(Context context) {
        player = MediaPlayer.create(context, R.raw.ringtone);
        player.setLooping(true);//init and set loop
        try {
            player.start();
        } catch (Exception e) {
            player.release();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        // Clearing the field makes a second stop return early.
        player = null;
    }
}
