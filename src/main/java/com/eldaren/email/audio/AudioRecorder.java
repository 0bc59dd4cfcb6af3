/*
 * Records microphone audio to a timestamp-named file in the app's music directory and reports
 * start, stop with length in seconds, or failure through a RecorderCallback. startRecording stops
 * any recording in progress, then configures MediaRecorder in the order the API requires: source,
 * output format, encoder, output file, prepare, start. stopRecording, onError and setup failures
 * all end in release, which frees the recorder and clears callback and outputFile so the instance
 * can record again.
 */
package com.eldaren.email.audio;

import android.media.MediaRecorder;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.accountsetup.AppRuntime;

import java.io.File;
import java.text.SimpleDateFormat;

public class AudioRecorder implements MediaRecorder.OnErrorListener {

	private static final String RECORDER_TAG = "JadeAudioRecorder";

	private MediaRecorder recorder;
	private File outputFile;
	/**
	 * The pattern has one-second resolution, so two recordings started within the same second get
	 * the same file name.
	 */
	private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyMMdd_HHmmss", AppRuntime.getLocale());
	private RecorderCallback callback;
	private long startTime;

	/**
	 * The callback is saved before release because release clears the field, and it is still
	 * needed to report onFailed.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if(callback != null) {
			RecorderCallback failedCallback = callback;
			release();

			if(failedCallback != null) {
				failedCallback.onFailed();
			}
		}
	}

	/**
	 * onStarted fires before the file or recorder exist, so a failure during setup follows
	 * onStarted with onFailed.
	 */
	public void startRecording(RecorderCallback callback) {
		if(recorder != null) {
			stopRecording();
		}

		this.callback = callback;
		if(this.callback != null) {
			this.callback.onStarted();
		}

		outputFile = createOutputFile();
		if(outputFile == null) {
			Logger2.error(RECORDER_TAG, "create audio file failed.");
			if(this.callback != null) {
				this.callback.onFailed();
			}
		} else {
			recorder = new MediaRecorder();

			try {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

				if(this.callback != null) {
					// The error listener is installed only when there is a callback to report to.
					recorder.setOnErrorListener(this);
				}

				recorder.setOutputFile(outputFile.getAbsolutePath());

				recorder.prepare();
				recorder.start();

				// Taken after start returns; the reported length is measured from here.
				startTime = System.currentTimeMillis();

				if(Logger2.DEBUG) {
					Logger2.log(RECORDER_TAG, "start recording : " + outputFile);
				}
			} catch(Exception e) {
				Logger2.error(RECORDER_TAG, "start failed : " + e.getMessage());
				if(this.callback != null) {
					this.callback.onFailed();
				}
				release();
			}
		}
	}

	public void stopRecording() {
		if(recorder != null) {
			int timeLength = 0;
			try {
				recorder.stop();
				if(Logger2.DEBUG) {
					Logger2.log(RECORDER_TAG, "stop recording");
				}

				if(fileExists(outputFile)) {
					// Whole seconds, truncated: 12,750 ms becomes 12.75 and then 12. The length
					// stays 0 if the file does not exist.
					timeLength = (int) ((System.currentTimeMillis() - startTime) / 1000f);
				}

				if(Logger2.DEBUG) {
					Logger2.log(RECORDER_TAG, "audio recording length >>> %s", timeLength);
				}

				if(callback != null) {
					callback.onStopped(outputFile, timeLength);
				}
			} catch(Exception e) {
				// stop can throw, for example when no audio data was captured; the partial file is
				// deleted and onFailed reported instead of onStopped.
				if(fileExists(outputFile)) {
					outputFile.delete();
				}

				if(callback != null) {
					callback.onFailed();
				}
			} finally {
				release();
			}
		}
	}

	/**
	 * Does nothing when no recorder exists, so calling it more than once is harmless.
	 */
	public void release() {
		if(recorder != null) {
			recorder.reset();
			recorder.setOnInfoListener(null);
			recorder.setOnErrorListener(null);
			recorder.release();

			callback = null;
			recorder = null;
			outputFile = null;
		}
	}

	/**
	 * Returns null when the music directory is unavailable, which startRecording reports as a
	 * failure.
	 */
	private File createOutputFile() {
		File outputDir = AppRuntime.getMusicDir();
		if(outputDir == null) {
			return null;
		}

		long timeInMillis = System.currentTimeMillis();
		return new File(outputDir, "JadeAudio_" + fileNameFormat.format(timeInMillis) + ".mp3");
	}

	private boolean fileExists(File file) {
		return file != null && file.exists();
	}

	public interface RecorderCallback {
		void onStarted();

		void onStopped(File outputFile, int playLength);

		void onFailed();
	}
}
