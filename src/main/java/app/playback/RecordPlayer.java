/*
 * A single MediaPlayer plays the audio file for a RecordInfo and is driven through the shared
 * dispatcher. Starting is asynchronous: playRecord takes audio focus and then resets and prepares
 * the source. The prepared callback posts 1003, and when the dispatcher delivers it back, play
 * starts the player. The player posts event codes as its state changes, and commands 3, 4, 5, 8
 * and 9 interrupt, resume, toggle or stop it. The interrupt state and resume flag are shared by
 * the command handler, play and stop.
 */
package app.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;

import java.io.FileDescriptor;
import java.io.IOException;

public class RecordPlayer implements MessageListener, CommandListener
{

    private MessageDispatcher dispatcher;
    /**
     * Set by pause and cleared by play and stop; the fade handler reads it.
     */
    private boolean paused;
    private boolean started;
    /**
     * 0 means not interrupted, command 3 sets 1 and command 4 sets 2; while it is nonzero, play
     * and stop return without acting.
     */
    private int interruptState;
    /**
     * Set only when an interrupt command finds the player playing, so command 5 resumes only what
     * an interrupt paused.
     */
    private boolean resumeAfterInterrupt;
    private Context context;
    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * True from the prepared callback until a reset, stop, completion, error or new source.
     */
    private boolean prepared;
    private PowerManager.WakeLock wakeLock;
    /**
     * The last record given to playRecord, reloaded when resume or toggle finds nothing prepared;
     * it starts as an empty RecordInfo.
     */
    private RecordInfo currentRecord;
    private static RecordPlayer instance;
    AudioManager.OnAudioFocusChangeListener focusListener;
    private Handler fadeHandler;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;
    MediaPlayer.OnBufferingUpdateListener bufferingListener;
    MediaPlayer.OnPreparedListener preparedListener;

    private RecordPlayer(Context appContext)
    {
        dispatcher = null;
        paused = false;
        started = false;
        interruptState = 0;
        resumeAfterInterrupt = false;
        player = null;
        prepared = false;
        currentRecord = new RecordInfo();
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            // A transient loss only pauses. Regained focus changes nothing. A permanent loss gives
            // focus up and stops.
            public void onAudioFocusChange(int focusChange)
            {
                if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                {
                    pause();
                } else
                {
                    if(focusChange == AudioManager.AUDIOFOCUS_GAIN)
                        return;
                    if(focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    {
                        audioManager.abandonAudioFocus(focusListener);
                        stop();
                    }
                }
            }
        };
        // Fades playback in. A what-1 message on a paused player starts it from silence and
        // reschedules itself every 10 ms, which takes about 100 steps, or one second, to reach
        // full volume.
        fadeHandler = new Handler() {
            float volume = 1.0F;

            public void handleMessage(Message msg)
            {
                if(msg.what != 1)
                    return;
                if(isPaused())
                {
                    volume = 0.0F;
                    player.setVolume(volume, volume);
                    play();
                    fadeHandler.sendEmptyMessageDelayed(1, 10L);
                    return;
                }
                volume += 0.01F;
                // Each pass adds 0.01 and reschedules until the volume reaches 1, where it is
                // clamped.
                if(volume < 1.0F)
                    fadeHandler.sendEmptyMessageDelayed(1, 10L);
                else
                    volume = 1.0F;
                player.setVolume(volume, volume);
            }

        };
        completionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp)
            {
                prepared = false;
                started = false;
                // Keeps the CPU awake for 30 seconds after playback ends. The lock is not
                // reference counted, so repeated acquires do not stack.
                wakeLock.acquire(30000L);
                dispatcher.sendMessage(dispatcher.obtainMessage(1002));
                audioManager.abandonAudioFocus(focusListener);
            }
        };
        errorListener = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                prepared = false;
                started = false;
                // The error's what and extra travel as arg1 and arg2, so handleError can test for
                // a server death.
                dispatcher.sendMessage(dispatcher.obtainMessage(1004, what, extra, null));
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        };
        bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {
            }

        };
        preparedListener = new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp)
            {
                prepared = true;
                started = false;
                // Starting is deferred: 1003 reaches onMessage on a later dispatcher pass, and
                // that calls play.
                dispatcher.sendMessage(dispatcher.obtainMessage(1003));
            }
        };
        context = appContext;
        audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        dispatcher = MessageDispatcher.getInstance();
        // player was set to null above, so this always creates a new MediaPlayer.
        if(player != null)
            resetPlayer();
        else
            player = new MediaPlayer();
        // A partial wake lock keeps the CPU awake while the player runs.
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        // Event codes heard through onMessage, which acts on 1003, 1004 and 1007 among them.
        dispatcher.addListener(1005, this);
        dispatcher.addListener(1002, this);
        dispatcher.addListener(1004, this);
        dispatcher.addListener(1003, this);
        dispatcher.addListener(1007, this);
        dispatcher.addListener(1008, this);
        dispatcher.addListener(1010, this);
        dispatcher.addListener(1009, this);
        dispatcher.addListener(1011, this);
        dispatcher.addListener(1012, this);
        dispatcher.addListener(1013, this);
        dispatcher.addListener(1014, this);
        dispatcher.addListener(1015, this);
        dispatcher.addListener(1016, this);
        // Command codes delivered to onCommand, which acts on 3, 4, 5, 8 and 9 among them.
        dispatcher.addSyncListener(3, this);
        dispatcher.addSyncListener(4, this);
        dispatcher.addSyncListener(5, this);
        dispatcher.addSyncListener(10, this);
        dispatcher.addSyncListener(11, this);
        dispatcher.addSyncListener(8, this);
        dispatcher.addSyncListener(9, this);
        dispatcher.addSyncListener(6, this);
        dispatcher.addSyncListener(23, this);
        dispatcher.addSyncListener(17, this);
        // A separate wake lock, used only for the hold after completion.
        wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);
    }

    private void prepareSource(String url, FileDescriptor fileDescriptor, long fileOffset, long fileLength)
    {
        try
        {
            // Reset returns the player to the idle state, where a new data source may be set.
            player.reset();
            prepared = false;
            // Posted before preparing; onMessage passes it to onBufferingStart.
            dispatcher.sendMessage(dispatcher.obtainMessage(1007));
            player.setOnBufferingUpdateListener(bufferingListener);
            player.setOnErrorListener(errorListener);
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            // The stream type must be set before preparing.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A non-empty url wins: content URIs are resolved through the context, and anything
            // else is passed as a path or URL. Without a url, the descriptor is used only when
            // offset and length are both positive.
            if(!TextUtils.isEmpty(url))
            {
                if(url.startsWith("content://"))
                    player.setDataSource(context, Uri.parse(url));
                else
                    player.setDataSource(url);
            } else
            if(fileDescriptor != null && fileOffset > 0L && fileLength > 0L)
                player.setDataSource(fileDescriptor, fileOffset, fileLength);
            // The prepared or error listener reports the outcome later.
            player.prepareAsync();
            started = true;
        }
        catch(IOException ioex)
        {
            // Each setup failure becomes a 1004 with arg1 of 0, which handleError answers with a
            // plain reset.
            dispatcher.sendMessage(dispatcher.obtainMessage(1004, 0, 0, null));
        }
        catch(IllegalArgumentException ex)
        {
            dispatcher.sendMessage(dispatcher.obtainMessage(1004, 0, 0, null));
        }
        catch(IllegalStateException ex)
        {
            dispatcher.sendMessage(dispatcher.obtainMessage(1004, 0, 0, null));
        }
    }

    private boolean isInterrupted()
    {
        return interruptState != 0;
    }

    /**
     * Stores the application context rather than the caller's; later calls ignore their argument.
     */
    public static RecordPlayer getInstance(Context context)
    {
        if(instance == null)
            instance = new RecordPlayer(context.getApplicationContext());
        return instance;
    }

    private void handleError(Message message)
    {
        // After the media server died the old instance is unusable, so it is released and
        // replaced before the reset.
        if(message.arg1 == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            resetPlayer();
        reset();
    }

    private void startAfterPrepare()
    {
        play();
    }

    private void onBufferingStart()
    {
    }

    /**
     * Asks for lasting focus on the music stream; playRecord does not start unless it is granted.
     */
    private boolean requestFocus()
    {
        return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Frees the native player and builds an idle one; listeners are attached again only by the
     * next prepareSource.
     */
    public void resetPlayer()
    {
        player.release();
        player = new MediaPlayer();
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        started = false;
        prepared = false;
    }

    /**
     * Ignored while interrupted; otherwise it starts the player and posts 1008.
     */
    public void play()
    {
        if(isInterrupted())
        {
            return;
        } else
        {
            player.start();
            paused = false;
            started = false;
            dispatcher.sendMessage(dispatcher.obtainMessage(1008));
            return;
        }
    }

    /**
     * Reset leaves the player idle, so a later play needs a new prepare; like play, it is skipped
     * while interrupted.
     */
    public void stop()
    {
        if(isInterrupted())
            return;
        player.reset();
        prepared = false;
        paused = false;
        started = false;
        dispatcher.sendMessage(dispatcher.obtainMessage(1010));
    }

    /**
     * Commands run while the dispatcher holds the syncListeners lock.
     */
    public void onCommand(Message message)
    {
        switch(message.what)
        {
        case 3:
            // Example: command 3 while playing pauses, flags resume and sets state 1. A later 4
            // then skips the pause check, since the state is 1, and moves the state to 2.
            if(interruptState != 2 && isPlaying())
            {
                resumeAfterInterrupt = true;
                pause();
            }
            interruptState = 1;
            break;

        case 4:
            if(interruptState != 1 && isPlaying())
            {
                resumeAfterInterrupt = true;
                pause();
            }
            interruptState = 2;
            break;

        case 5:
            // Cleared before resuming, because play returns early while interrupted.
            interruptState = 0;
            if(resumeAfterInterrupt)
            {
                // A prepared player just restarts; otherwise the last record is reloaded, which
                // asks for focus again.
                if(isPrepared())
                    play();
                else
                    playRecord(currentRecord);
                resumeAfterInterrupt = false;
            }
            break;

        case 8:
            // Toggle: pause if playing, else resume or reload as command 5 does.
            if(isPlaying())
            {
                pause();
            } else
            {
                if(isPrepared())
                    play();
                else
                    playRecord(currentRecord);
                break;
            }
            break;

        case 9:
            stop();
            break;
        }
    }

    public void onMessage(Message message)
    {
        switch(message.what)
        {
        case 1007:
            onBufferingStart();
            break;

        case 1003:
            startAfterPrepare();
            break;

        case 1004:
            handleError(message);
            break;
        }
    }

    public RecordInfo getRecordInfo()
    {
        return currentRecord;
    }

    public int getCurrentPosition()
    {
        if(player != null)
            return player.getCurrentPosition();
        else
            return 0;
    }

    public int getDuration()
    {
        return player.getDuration();
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isPlaying()
    {
        if(player != null)
            return player.isPlaying();
        else
            return false;
    }

    /**
     * On refused focus it returns false and keeps the current record; on success the record's
     * complete path is prepared asynchronously.
     */
    public boolean playRecord(RecordInfo record)
    {
        if(requestFocus())
        {
            currentRecord = record;
            playPath(record.generateRecordCompletePath(context));
            return true;
        }
        return false;
    }

    /**
     * Pauses without checking the interrupt state, then posts 1009.
     */
    public void pause()
    {
        player.pause();
        paused = true;
        dispatcher.sendMessage(dispatcher.obtainMessage(1009));
    }

    /**
     * Unlike stop, it ignores the interrupt state, posts nothing and leaves paused as it was.
     */
    public void reset()
    {
        player.reset();
        started = false;
        prepared = false;
    }

    /**
     * msec is narrowed to int, so values beyond the int range wrap.
     */
    public void seekTo(long msec)
    {
        player.seekTo((int)msec);
    }

    /**
     * The -1 offset and length mean only the path is used as the source.
     */
    public void playPath(String path)
    {
        prepareSource(path, null, -1L, -1L);
    }
}
