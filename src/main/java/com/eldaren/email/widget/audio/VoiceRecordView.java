/*
 * Hold-to-record voice panel. Pressing the record button starts an `AudioRecorder`, and releasing
 * stops it. Sliding above the button's top edge cancels the recording. The recorder reports back
 * through `onStarted`, `onStopped` and `onFailed`, which reset the UI and deliver either a renamed
 * file or null to the `RecordListener`. A 55-second timer then a 5-second on-screen countdown
 * stops a recording after about 60 seconds. The recorder exists only between attach and detach, so
 * touches are expected only while the view is attached.
 */
package com.eldaren.email.widget.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.audio.AudioRecorder;

import java.io.File;

public class VoiceRecordView extends LinearLayout implements View.OnTouchListener, AudioRecorder.RecorderCallback {
    /**
     * True from finger down on the record button until release, cancel or a recorder callback; it
     * blocks a second start while one is in progress.
     */
    private boolean pressed;
    private TextView infoText;
    private TextView cancelText;
    private VoiceWaveView waveView;

    /**
     * True from the recorder's `onStarted` until `onStopped` or `onFailed`; it gates the timeout
     * and the countdown.
     */
    private boolean recording;
    /**
     * Set from the finger position: a negative Y relative to the button means the finger left
     * through the top, which cancels the recording.
     */
    private boolean cancelled;
    private AudioRecorder recorder;

    private ImageView recordButton;
    /**
     * Pending 55-second task; kept so that a stop or failure can remove it before it fires.
     */
    private Runnable timeoutTask;
    private int countdown;

    private RecordListener listener;
    private boolean attached;

    public interface RecordListener{
        void onRecordResult(File file, VoiceRecordView view);
        void onRecordDismissed(VoiceRecordView view);
    }

    /**
     * Without a listener, results are dropped, and the Meizu back button would dereference a null
     * listener.
     */
    public VoiceRecordView(Context context, RecordListener listener) {
        this(context);
        this.listener = listener;
    }

    public VoiceRecordView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.audio_record_view, this);
        // The root view also gets this touch listener so it consumes touches, but `isRecordButton`
        // lets only the button start or stop a recording.
        view.setOnTouchListener(this);

        // Shows an in-panel back control on Meizu devices, which reports dismissal to the
        // listener.
        if(DeviceUtils.isMeizu()) {
            View backView = ViewUtils.findChildView(view, R.id.audio_back);
            backView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRecordDismissed(VoiceRecordView.this);
                }
            });
            backView.setVisibility(View.VISIBLE);
        }

        infoText = (TextView) ViewUtils.findChildView(view, R.id.audio_record_info);
        cancelText = (TextView) ViewUtils.findChildView(view, R.id.audio_record_cancel);
        waveView = (VoiceWaveView) ViewUtils.findChildView(view, R.id.audio_record_view);
        recordButton = (ImageView) ViewUtils.findChildView(view, R.id.audio_record_btn);
        recordButton.setOnTouchListener(this);
        cancelText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new recorder is made on each attach and released on detach; touch handling uses it
        // without a null check.
        recorder = new AudioRecorder();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                attached = true;
            }
        }, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recorder.release();
        attached = false;
    }

    /**
     * Always returns true, so every touch on the panel or button is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                if(!pressed && isRecordButton(view)){
                    recordButton.setImageResource(R.drawable.voice_button_click);
                    waveView.setActive(true);

                    pressed = true;
                    cancelled = false;
                    recorder.startRecording(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(pressed && isRecordButton(view)){
                    // Moving above the button cancels at once rather than waiting for release, and
                    // stopping the recorder then leads to `onStopped` with `cancelled` true.
                    cancelled = event.getY() < 0;
                    if(cancelled){
                        recordButton.setImageResource(R.drawable.voice_button_normal);
                        waveView.setActive(false);

                        pressed = false;
                        recorder.stopRecording();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if(pressed && isRecordButton(view)){
                    // On release, `cancelled` decides in `onStopped` whether the file is kept or
                    // deleted.
                    cancelled = event.getY() < 0;
                    recordButton.setImageResource(R.drawable.voice_button_normal);
                    waveView.setActive(false);

                    pressed = false;
                    recorder.stopRecording();
                }
                break;
        }

        return true;
    }

    private boolean isRecordButton(View view){
        return null != view && view.getId() == R.id.audio_record_btn;
    }

    @Override
    public void onStarted() {
        recording = true;
        infoText.setVisibility(View.INVISIBLE);
        cancelText.setVisibility(View.VISIBLE);

        // start a countdown before recording is stopped automatically
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    countdown = 5;
                    updateCountdown();
                    timeoutTask = null;
                }
            }
        };
        postDelayed(timeoutTask, 55000);
    }

    @Override
    public void onStopped(File file, int duration) {
        waveView.setActive(false);
        pressed = false;
        recording = false;

        infoText.setText(R.string.audio_record_info_hint);
        infoText.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.INVISIBLE);
        if(null != timeoutTask){
            removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        // Cancelled recordings are deleted and the listener receives null.
        if (cancelled) {
            if(null != file && file.exists()){
                file.delete();
            }
            if(null != listener) {
                listener.onRecordResult(null, this);
            }
            ToastManager.show(R.string.audio_toast_record_cancel);
        } else if(null != file && file.exists() && file.length() != 0){
            if(duration<1) {
                file.delete();
                ToastManager.show(R.string.audio_toast_record_too_short);
            }else if(null != listener){
                // The duration is stored in the file name so the attachment view can read it back
                // later.
                File result = AttachmentUtils.renameWithIndex(file, duration);
                listener.onRecordResult(result, this);
            }
        }else {
            if(null != file && file.exists()){
                file.delete();
            }
            if(null != listener) {
                listener.onRecordResult(null, this);
            }
            ToastManager.show(R.string.audio_toast_record_error);
        }
    }

    @Override
    public void onFailed() {
        waveView.setActive(false);
        pressed = false;
        recording = false;
        if(null != timeoutTask){
            removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        ToastManager.show(R.string.audio_toast_record_error);
        if(null != listener) {
            listener.onRecordResult(null, this);
        }
    }

    /**
     * Reschedules itself every second while recording and counting down. From 5 it shows 5, 4, 3,
     * 2, 1, then at 0 stops the recorder. If recording ends first, the chain stops without another
     * stop call.
     */
    private void updateCountdown(){
        if(countdown>0 && recording) {
            String info = String.format(getResources().getString(R.string.audio_record_info_warning), countdown);
            infoText.setText(info);
            infoText.setVisibility(View.VISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    countdown--;
                    updateCountdown();
                }
            }, 1000);
        }else if(recording) {
            recorder.stopRecording();
        }
    }
}
