/*
 * Plays one audio file at a time through a single MediaPlayer that is created on first use and
 * reused until it is released. play stores the file and listener as pending and asks for audio
 * focus. If focus is granted, startPlayback makes them current, hands the file descriptor to the
 * player and prepares it asynchronously, and onPrepared then starts playback and reports the
 * start. stop, completion and I/O failures release the player through stop, and errors release it
 * in onError; each release also unregisters the noisy-audio receiver, abandons focus and stops the
 * proximity sensor, all of which were set up when the player was created. The three nested helpers
 * call back into the player: focus loss and the becoming-noisy broadcast stop playback, and the
 * proximity sensor toggles in-call mode, which the noisy receiver checks.
 */
package com.eldaren.email.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.eldaren.email.log.LogUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays audio files with the native player, handling audio focus, the
 * becoming-noisy broadcast and the proximity sensor.
 */
public class JadeAudioPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /******************************************************************
     * Supported audio file extensions
     ******************************************************************/
    public static final String[] SUPPORTED_EXTENSIONS = new String[]{
            "3gp", "mp4", "m4a", "aac", "ts", "flac", "mp3", "mid", "xmf",
            "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "mkv", "wav"
    };

    /**
     * Listen for audio playing status
     */
    public interface IAudioPlayListener {
        void onPlaybackStart();
        /**
         * Receives the extra code from MediaPlayer's error callback, not the what code, and is
         * called just before the player is released.
         */
        void onPlaybackError(int errId);
        /**
         * Fired by stopPlayback whether or not audio was actually playing, including when a new
         * file replaces the current one and when stop or completion tears the player down.
         */
        void onPlaybackStop();
    }

    /**
     * True while the proximity sensor reports something near and the audio mode is in-call; the
     * noisy receiver then ignores the broadcast, and unregistering the sensor sets it back to
     * false.
     */
    boolean inCallMode;
    private Context context;
    private File playingFile;
    /**
     * Set by play and made current only when startPlayback runs, so if focus is refused the
     * request stays here for the focus-gain callback, which starts it when no player exists.
     */
    private File pendingFile;

    private IAudioPlayListener pendingListener;
    private IAudioPlayListener listener;

    private AudioFocusHelper audioFocusHelper;
    private AudioIntentReceiver audioIntentReceiver;
    private ProximitySensorHelper proximitySensorHelper;
    /**
     * Non-null exactly while the noisy receiver is registered; package-private so the focus helper
     * can test it.
     */
    MediaPlayer mediaPlayer;


    public JadeAudioPlayer(Context context) {
        this.context = context;

        final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // One AudioManager is shared by the focus helper and the proximity helper, which uses it
        // to switch audio modes.
        audioFocusHelper = new AudioFocusHelper(this, audioManager);
        audioIntentReceiver = new AudioIntentReceiver(this);
        proximitySensorHelper = new ProximitySensorHelper(this, this.context, audioManager);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts only if a player is still held and not already playing; an IllegalStateException
        // from start is logged and the listener is then not told of a start.
        if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.start();
                if (LogUtils.DEBUG) {
                    LogUtils.d("JadeAudioPlayer", "callback - start playing");
                }
                if (listener != null) {
                    listener.onPlaybackStart();
                }
            } catch (IllegalStateException e) {
                LogUtils.e("JadeAudioPlayer", "callback - start failure : " + e.getMessage());
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (LogUtils.DEBUG) {
            LogUtils.d("JadeAudioPlayer", "callback - complete playing");
        }
        // Completion goes through the full stop, so the listener gets onPlaybackStop and every
        // resource is released; the next play builds a new player.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer != null) {
            if(listener != null) {
                listener.onPlaybackError(extra);
            }

            if (LogUtils.DEBUG) {
                LogUtils.d("JadeAudioPlayer", "callback - error to play");
            }

            // Releases the same resources as stop but skips stopPlayback, so no onPlaybackStop
            // follows the error, and listener and playingFile are left set.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            context.unregisterReceiver(audioIntentReceiver);
            audioFocusHelper.abandonFocus();
            proximitySensorHelper.unregisterListener();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public synchronized void play(final File file, final IAudioPlayListener listener) {
        if (LogUtils.DEBUG) {
            LogUtils.d("JadeAudioPlayer", "start to play file");
        }

        pendingFile = file;
        pendingListener = listener;
        // When focus is refused nothing starts here; the pending file waits for a focus-gain
        // callback.
        if (audioFocusHelper.requestFocus()) {
            startPlayback();
        }
    }

    public synchronized void stop() {
        if (LogUtils.DEBUG) {
            LogUtils.d("JadeAudioPlayer", "stop to play file");
        }

        // Resources are released only when a player exists, matching startPlayback, which
        // registers them only when it creates one; unregisterReceiver on a receiver that is not
        // registered would throw.
        if (null != this.mediaPlayer) {
            // stop playing first
            stopPlayback();

            // release all resources
            this.listener = null;
            this.playingFile = null;
            // stopPlayback above notified the listener before it was cleared; reset then release
            // frees the native player, and nulling the field makes the next startPlayback create a
            // fresh one and register again.
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.context.unregisterReceiver(this.audioIntentReceiver);
            this.audioFocusHelper.abandonFocus();
            this.proximitySensorHelper.unregisterListener();
        }
    }

    final void startPlayback() {
        // First playback after a release: the receiver and the sensor are registered together with
        // creating the player, tying them to the player's lifetime.
        if (this.mediaPlayer == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            this.context.registerReceiver(this.audioIntentReceiver, filter);
            this.proximitySensorHelper.registerListener();

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
        } else {
            // Reusing the player: the old listener gets onPlaybackStop before the pending listener
            // replaces it, and reset returns the player to idle so a new data source can be set.
            stopPlayback();

            // reset for playing
            this.mediaPlayer.reset();
        }

        this.playingFile = this.pendingFile;
        this.listener = this.pendingListener;
        try {
            // A missing or unreadable file throws an IOException here and goes to the catch; the
            // stream is closed right after setDataSource takes its descriptor.
            final FileInputStream fis = new FileInputStream(this.playingFile);

            // asynchronously prepare the player so it won't block UI
            try {
                this.mediaPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            this.mediaPlayer.prepareAsync();
        } catch (final IOException e) {
            LogUtils.e("JadeAudioPlayer", "prepare failure : " + e.getMessage());
            // The new listener gets onPlaybackStop rather than onPlaybackError, and the player is
            // released.
            stop();
        }
    }

    final void stopPlayback() {
        if (null != this.mediaPlayer) {
            try {
                // isPlaying itself throws IllegalStateException in the error state, which the
                // outer catch swallows; stop failures are logged separately.
                if (this.mediaPlayer.isPlaying()) {
                    try {
                        this.mediaPlayer.stop();
                    } catch (final IllegalStateException e) {
                        LogUtils.e("JadeAudioPlayer", "stop failure : " + e.getMessage());
                    }
                }
            } catch (final IllegalStateException e) {
                // IGNORE - something other than stop goes wrong
            }

            if (null != this.listener) {
                this.listener.onPlaybackStop();
            }
        }
    }

    public static boolean isSupportedFormat(final String ext) {
        // Example: "MP3" lowercases to "mp3" and matches, while ".mp3" with its dot, null or ""
        // return false; Locale.US keeps the lowercasing independent of the device locale.
        return !TextUtils.isEmpty(ext) && ArrayUtils.contains(SUPPORTED_EXTENSIONS, ext.toLowerCase(Locale.US));
    }

    /**
     * Wrapper class for all the {@link AudioManager.OnAudioFocusChangeListener
     * audio focus listener} callbacks
     */
    static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        final JadeAudioPlayer player;
        AudioManager audioManager;

        public AudioFocusHelper(JadeAudioPlayer player, AudioManager audioManager) {
            this.player = player;
            this.audioManager = audioManager;
        }

        public boolean requestFocus() {
            // Requests lasting focus on the music stream; only AUDIOFOCUS_REQUEST_GRANTED counts
            // as success.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager
                    .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        public boolean abandonFocus() {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (LogUtils.DEBUG) {
                        LogUtils.d("JadeAudioPlayer", "Audio focus loss");
                    }
                    // Stops without releasing, so mediaPlayer stays non-null and a later gain does
                    // not restart playback.
                    this.player.stopPlayback();
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    if (LogUtils.DEBUG) {
                        LogUtils.d("JadeAudioPlayer", "Audio focus gain");
                    }
                    // Restarts only when no player exists, using whatever file play last stored as
                    // pending.
                    if (null == this.player.mediaPlayer) {
                        // restart playback
                        this.player.startPlayback();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Wrapper class for the {@link AudioManager#ACTION_AUDIO_BECOMING_NOISY
     * becoming noisy intent callback}.
     */
    static class AudioIntentReceiver extends BroadcastReceiver {

        final JadeAudioPlayer player;

        AudioIntentReceiver(final JadeAudioPlayer player) {
            this.player = player;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (LogUtils.DEBUG) {
                LogUtils.d("JadeAudioPlayer", "Receive intent ACTION_AUDIO_BECOMING_NOISY");
            }

            // The broadcast is ignored while the sensor has switched to in-call mode.
            if (!this.player.inCallMode) {
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    this.player.stopPlayback();
                }
            }
        }
    }

    /**
     * Wrapper class for all the SensorEventListener callbacks
     */
    static class ProximitySensorHelper implements SensorEventListener {

        final JadeAudioPlayer player;
        private SensorManager sensorManager;
        private Sensor proximitySensor;
        AudioManager audioManager;

        ProximitySensorHelper(final JadeAudioPlayer player, Context context, AudioManager audioManager) {
            this.player = player;

            this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            // getDefaultSensor returns null on devices without a proximity sensor;
            // registerListener and unregisterListener then skip the sensor calls.
            this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            this.audioManager = audioManager;
        }

        final void registerListener() {
            if (this.proximitySensor != null){
                this.sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        final void unregisterListener() {
            if (this.proximitySensor != null){
                this.sensorManager.unregisterListener(this);
            }
            // Runs even without a sensor, so releasing the player never leaves the audio mode
            // in-call.
            if (this.player.inCallMode) {
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
                this.player.inCallMode = false;
            }
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

        }

        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Only a reading exactly equal to the maximum range counts as far. Example: with a
            // maximum of 5.0, a reading of 5.0 sets normal mode, and 0.0 or 3.0 sets in-call mode.
            if (event.values[0] == this.proximitySensor.getMaximumRange()) {
                if (LogUtils.DEBUG) {
                    LogUtils.d("JadeAudioPlayer", "Proximity sensor - set normal mode");
                }

                this.audioManager.setMode(AudioManager.MODE_NORMAL);
                this.player.inCallMode = false;
            } else {
                if (LogUtils.DEBUG) {
                    LogUtils.d("JadeAudioPlayer", "Proximity sensor - set in call mode");
                }
                this.audioManager.setMode(AudioManager.MODE_IN_CALL);
                this.player.inCallMode = true;
            }
        }
    }
}
