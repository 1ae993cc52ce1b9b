/*
 * Holds at most one MediaPlayer at a time. play and stop are synchronized on the instance, and
 * play calls stop first, so a new sound never overlaps the old one.
 */
package call.free.international.phone.callfree.module.message.transaction;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one sound at a time (a ringtone or a notification tone) on a given stream; a new play
 * stops the sound before it.
 */
public class NotificationPlayer {
    private final String tag;
    private MediaPlayer player;

    public NotificationPlayer(String tag) {
        this.tag = tag;
    }

    public synchronized void play(Context context, Uri uri, boolean looping, int stream, float volume) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(stream)
                    .build());
            mp.setDataSource(context, uri);
            mp.setLooping(looping);
            mp.setVolume(volume, volume);
            // prepare is synchronous, so play blocks the calling thread until the source is ready.
            mp.prepare();
            mp.start();
            // The field is set only after start succeeds; on any failure the new player is
            // released and the field stays null, as stop left it.
            player = mp;
        } catch (Exception e) {
            Log.w(tag, "cannot play " + uri + ": " + e);
            mp.release();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            player.release();
            player = null;
        }
    }
}
