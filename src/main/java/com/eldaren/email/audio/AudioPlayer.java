/*
 * Plays one audio file at a time through a single MediaPlayer, tying that player's lifetime to
 * audio focus, a becoming-noisy broadcast receiver and a proximity sensor listener. play records
 * the request as pending and starts it only once focus is granted; if focus is refused, a later
 * AUDIOFOCUS_GAIN starts the pending file instead. startPlayback creates the player and registers
 * the receiver and sensor on first use, or halts and resets the existing player, then prepares
 * asynchronously so onPrepared can start playback and report onStarted. stop, completion and
 * errors each release the player and undo those registrations, while the proximity listener
 * toggles the in-call audio mode that the noisy receiver consults.
 */
package com.eldaren.email.audio;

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

import com.eldaren.email.log.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private static final String PLAYER_TAG = "JadeAudioPlayer";

	public static final String[] SUPPORTED_FORMATS = new String[] {"3gp", "mp4", "m4a", "aac", "ts", "flac", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "mkv", "wav"};

	private MediaPlayer mediaPlayer;
	/**
	 * pendingFile and pendingCallback hold the most recent request from play until startPlayback
	 * copies them into playingFile and callback; they are not cleared afterwards.
	 */
	private File pendingFile;
	private PlayerCallback pendingCallback;
	private File playingFile;
	private PlayerCallback callback;
	private AudioFocusListener audioFocusListener;
	private AudioNoiseReceiver noisyReceiver;
	private ProximitySensorListener proximityListener;
	private Context context;
	/**
	 * Written only by the proximity listener; the noisy receiver and unregister read it to decide
	 * whether to act.
	 */
	private boolean inCallMode;

	/**
	 * Only builds the helpers; nothing is registered and no player exists until startPlayback
	 * runs.
	 */
	public AudioPlayer(Context context) {
		this.context = context;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioFocusListener = new AudioFocusListener(audioManager);
		noisyReceiver = new AudioNoiseReceiver();
		proximityListener = new ProximitySensorListener(this.context, audioManager);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.start();
				if(Logger2.DEBUG) {
					Logger2.log(PLAYER_TAG, "callback - start playing");
				}
				
				if(callback != null) {
					callback.onStarted();
				}
			} catch(IllegalStateException e) {
				Logger2.error(PLAYER_TAG, "callback - start failure : " + e.getMessage());
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(Logger2.DEBUG) {
			Logger2.log(PLAYER_TAG, "callback - complete playing");
		}

		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(mediaPlayer != null) {
			if(callback != null) {
				callback.onError(extra);
			}
			if(Logger2.DEBUG) {
				Logger2.log(PLAYER_TAG, "callback - error to play");
			}

			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;

			context.unregisterReceiver(noisyReceiver);
			audioFocusListener.abandonFocus();
			proximityListener.unregister();
		}

		return true;
	}

	/**
	 * If focus is refused nothing plays now; the request stays pending until the focus listener
	 * gets AUDIOFOCUS_GAIN while no player exists.
	 */
	public synchronized void play(File file, PlayerCallback callback) {
		if(Logger2.DEBUG) {
			Logger2.log(PLAYER_TAG, "start to play file");
		}
		
		pendingFile = file;
		pendingCallback = callback;

		if(audioFocusListener.requestFocus()) {
			startPlayback();
		}
	}

	/**
	 * haltPlayback must run before callback is cleared so the current callback still receives
	 * onStopped.
	 */
	public synchronized void stop() {
		if(Logger2.DEBUG) {
			Logger2.log(PLAYER_TAG, "stop to play file");
		}
		
		if(mediaPlayer != null) {
			haltPlayback();

			callback = null;
			playingFile = null;
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;

			// Undoes the registration made when this player was created; keeping it inside the
			// null check matters because unregistering a receiver that is not registered throws.
			context.unregisterReceiver(noisyReceiver);
			audioFocusListener.abandonFocus();
			proximityListener.unregister();
		}
	}

	/**
	 * Not synchronized itself; it runs from the synchronized play and from the focus callback.
	 */
	private void startPlayback() {
		if(mediaPlayer == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			context.registerReceiver(noisyReceiver, filter);
			proximityListener.register();

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
		} else {
			// Reusing the player: the old callback gets onStopped here, before it is replaced a
			// few lines below.
			haltPlayback();
			mediaPlayer.reset();
		}

		playingFile = pendingFile;
		callback = pendingCallback;

		try {
			// setDataSource with a FileDescriptor lets the caller close it once the call returns,
			// so closing the stream here does not affect preparation.
			try (FileInputStream is = new FileInputStream(playingFile)) {
				mediaPlayer.setDataSource(is.getFD());
				mediaPlayer.prepareAsync();
			}
		} catch(IOException e) {
			Logger2.error(PLAYER_TAG, "prepare failure : " + e.getMessage());
			// A failure to open the file or set the source goes through the normal error path,
			// which releases the player and unregisters the receiver and sensor.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/**
	 * Stops without releasing, so the player and registrations stay in place. onStopped fires
	 * whenever a player exists, even if it was not playing; an IllegalStateException from
	 * isPlaying is swallowed.
	 */
	private void haltPlayback() {
		if(mediaPlayer != null) {
			try {
				if(mediaPlayer.isPlaying()) {
					try {
						mediaPlayer.stop();
					} catch(IllegalStateException e) {
						Logger2.error(PLAYER_TAG, "stop failure : " + e.getMessage());
					}
				}
			} catch(IllegalStateException e) {
			}

			if(callback != null) {
				callback.onStopped();
			}
		}
	}

	public interface PlayerCallback {
		void onStarted();

		void onStopped();

		void onError(int code);
	}

	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		AudioManager audioManager;

		public AudioFocusListener(AudioManager audioManager) {
			this.audioManager = audioManager;
		}

		public boolean requestFocus() {
			// Requests permanent focus on the music stream; the result is true only for
			// AUDIOFOCUS_REQUEST_GRANTED.
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		public boolean abandonFocus() {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch(focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					if(Logger2.DEBUG) {
						Logger2.log(PLAYER_TAG, "Audio focus gain");
					}
					// Starts the stored pending request only when no player exists, which covers
					// focus granted after play was refused.
					if(mediaPlayer == null)
						startPlayback();
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					if(Logger2.DEBUG) {
						Logger2.log(PLAYER_TAG, "Audio focus loss");
					}
					// On permanent loss playback halts but the player, focus listener and
					// registrations remain; transient losses and ducking are ignored.
					haltPlayback();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					break;
			}
		}
	}

	private class AudioNoiseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Logger2.DEBUG) {
				Logger2.log(PLAYER_TAG, "Receive intent ACTION_AUDIO_BECOMING_NOISY");
			}
			// Unplugging headphones is ignored while in in-call mode, since playback then goes
			// through the in-call route.
			if(!inCallMode && intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				haltPlayback();
			}
		}
	}

	private class ProximitySensorListener implements SensorEventListener {
		private SensorManager sensorManager;
		private Sensor proximitySensor;
		AudioManager audioManager;

		private ProximitySensorListener(Context context, AudioManager audioManager) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			this.audioManager = audioManager;
		}

		private void register() {
			// Without a proximity sensor, register and unregister do nothing and inCallMode stays
			// false.
			if(proximitySensor != null) {
				sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
			}
		}

		private void unregister() {
			if(proximitySensor != null) {
				sensorManager.unregisterListener(this);
				// Restores normal mode when playback ends so the in-call mode does not outlive the
				// player.
				if(inCallMode) {
					audioManager.setMode(AudioManager.MODE_NORMAL);
					inCallMode = false;
				}
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// A reading equal to the maximum range means nothing is near; for example, with a
			// maximum of 5.0, a reading of 0.0 switches to in-call mode.
			if(event.values[0] == proximitySensor.getMaximumRange()) {
				if(Logger2.DEBUG) {
					Logger2.log(PLAYER_TAG, "Proximity sensor - set normal mode");
				}
				audioManager.setMode(AudioManager.MODE_NORMAL);
				inCallMode = false;
			} else {
				if(Logger2.DEBUG) {
					Logger2.log(PLAYER_TAG, "Proximity sensor - set in call mode");
				}
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				inCallMode = true;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}
}
