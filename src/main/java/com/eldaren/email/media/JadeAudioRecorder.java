/*
 * Records microphone audio as 3GPP with the AMR-NB encoder into a timestamp-named file in the
 * directory returned by UIEnvironmentUtils.getMusicDirectory. startRecording stops any running
 * recording, then prepares and starts a new MediaRecorder; stopRecording stops it and reports the
 * file and its length in whole seconds. Success, errors and stops all end in release, which frees
 * the recorder and clears the listener and output file.
 */
package com.eldaren.email.media;

import android.media.MediaRecorder;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Records audio from the microphone into a file in the music directory.
 */
public class JadeAudioRecorder implements MediaRecorder.OnErrorListener {
    /**
     * Listen for audio recording status
     */
    public interface IAudioRecorderListener {
        void onRecordingStart();
        /**
         * length is whole elapsed seconds since start, or 0 if the output file is missing.
         */
        void onRecordingStop(File audioFile, int length);
        void onRecordingError();
    }

    private MediaRecorder recorder;
    private File outputFile;
    private IAudioRecorderListener listener;

    private long startTime;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd_HHmmss",
                    UIEnvironmentUtils.getLocale());

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Copied first because release clears the field; nothing is released without a listener,
        // matching startRecording, which registers this callback only when a listener exists.
        final IAudioRecorderListener currentListener = listener;
        if (currentListener != null) {
            release();
            currentListener.onRecordingError();
        }
    }

    /**
     * Start recording into a newly created file; a running recording is
     * stopped first.
     */
    public void startRecording(final IAudioRecorderListener listener) {
        if (recorder != null) {
            // The previous listener gets onRecordingStop and is cleared before the new one is
            // stored.
            stopRecording();
        }

        this.listener = listener;

        if (this.listener != null) {
            // Sent before the file or recorder exist, so onRecordingError can still follow it.
            this.listener.onRecordingStart();
        }

        outputFile = createOutputFile();
        // With no music directory no recorder is created, and the listener stays set because
        // release does nothing while recorder is null.
        if (outputFile == null) {
            LogUtils.e("JadeAudioRecorder", "create audio file failed.");
            if (this.listener != null) {
                this.listener.onRecordingError();
            }
        } else {
            recorder = new MediaRecorder();
            try {
                // MediaRecorder requires this order: source, format, encoder, then output file,
                // prepare and start; otherwise it throws IllegalStateException.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                if (this.listener != null) {
                    recorder.setOnErrorListener(this);
                }

                recorder.setOutputFile(outputFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();
                startTime = System.currentTimeMillis();
                if (LogUtils.DEBUG) {
                    LogUtils.d("JadeAudioRecorder", "start recording : " + outputFile);
                }
            } catch (Exception e) {
                LogUtils.e("JadeAudioRecorder", "start failed : " + e.getMessage());
                final IAudioRecorderListener currentListener = this.listener;
                release();
                if (currentListener != null) {
                    currentListener.onRecordingError();
                }
            }
        }
    }

    /**
     * Stop recording and release the recorder
     */
    public void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                if (LogUtils.DEBUG) {
                    LogUtils.d("JadeAudioRecorder", "stop recording");
                }

                int length = 0;
                if(fileExists(outputFile)) {
                    // Example: 12,800 ms elapsed gives 12.8f, which the cast truncates to 12.
                    length = (int) ((float)( System.currentTimeMillis() - startTime) / 1000);
                }

                if (LogUtils.DEBUG) {
                    LogUtils.d("JadeAudioRecorder", "audio recording length >>> %s", length);
                }

                if (listener != null) {
                    listener.onRecordingStop(outputFile, length);
                }
            } catch (Exception e) {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example when stopped right after start; the partial file is then deleted and
                // an error is reported instead of onRecordingStop.
                if (fileExists(outputFile)) {
                    outputFile.delete();
                }

                if(listener != null) {
                    listener.onRecordingError();
                }
            } finally {
                release();
            }
        }
    }

    public void release() {
        if (recorder != null) {
            // Once the fields are cleared, a later stopRecording or onError does nothing.
            recorder.reset();
            recorder.setOnInfoListener(null);
            recorder.setOnErrorListener(null);
            recorder.release();
            listener = null;
            recorder = null;
            outputFile = null;
        }
    }

    private File createOutputFile() {
        File audioFile = null;

        final File musicDirectory = UIEnvironmentUtils.getMusicDirectory();
        if (null != musicDirectory) {
            final long timestamp = System.currentTimeMillis();
            // Only the name is built here; MediaRecorder creates the file when it writes to it.
            audioFile = new File(musicDirectory, "JadeAudio_" + this.dateFormat.format(timestamp)
                    + ".mp3");
        }
        return audioFile;
    }

    private boolean fileExists(File file) {
        return file != null && file.exists();
    }
}
