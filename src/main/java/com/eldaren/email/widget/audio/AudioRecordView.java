/*
 * Provides the press-and-hold voice recording panel: pressing the record button starts a
 * JadeAudioRecorder, and lifting the finger stops it. Sliding above the button cancels. The
 * recorder's callbacks update the hint, the timer and the wave view. After 55 seconds a
 * five-second countdown runs and then stops the recording. onRecordingFinished deletes cancelled,
 * empty or sub-second files. It hands a usable file, converted by AttachmentUtilities, to the
 * delegate. The recorder exists only between attach and detach, so touches are expected only while
 * the view is attached.
 */
package com.eldaren.email.widget.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.context.Device;
import com.eldaren.email.media.JadeAudioRecorder;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.utils.email.UiUtilities;

import java.io.File;

public class AudioRecordView extends LinearLayout implements View.OnTouchListener,
  JadeAudioRecorder.IAudioRecorderListener {
  private TextView hintView;
  private TextView timerView;
  private VoiceWaveView waveView;
  private ImageView recordButton;

  private JadeAudioRecorder recorder;
  /**
   * Set only by the two-argument constructor; the finish paths check it for null.
   */
  AudioRecordView.IAudioRecordViewDelegate delegate;
  private boolean recording;
  /**
   * Set from the finger's position on move or release, then read later by onRecordingFinished to
   * decide whether to discard the file.
   */
  private boolean cancelled;
  /**
   * Becomes true 200 ms after attach and false on detach; callers can poll it through isReady.
   */
  boolean ready;

  boolean timing;
  /**
   * Seconds still shown in the final countdown, decremented once per second by updateCountdown.
   */
  int secondsLeft;
  Runnable timeoutTask;

  public AudioRecordView(Context context, AudioRecordView.IAudioRecordViewDelegate delegate) {
    this(context);
    this.delegate = delegate;
  }

  public AudioRecordView(Context context) {
    super(context);
    initViews();
  }

  private void initViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    final View parentView = inflater.inflate(R.layout.recording_layout, this);
    // The inflated root also forwards touches here; isRecordButton filters them so only the record
    // button starts or stops recording.
    parentView.setOnTouchListener(this);
    if (Device.isAudioItemSupported()) {
      final View audioItem = UiUtilities.findView(parentView, R.id.audio_item);
      audioItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          delegate.onRecordStart();
        }
      });
      audioItem.setVisibility(VISIBLE);
    }

    hintView = (TextView) UiUtilities.findView(parentView, R.id.record_hint);
    timerView = (TextView) UiUtilities.findView(parentView, R.id.record_timer);
    waveView = (VoiceWaveView) UiUtilities.findView(parentView, R.id.record_wave);
    recordButton = (ImageView) UiUtilities.findView(parentView, R.id.record_button);
    recordButton.setOnTouchListener(this);
    timerView.setVisibility(INVISIBLE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A fresh recorder is made on each attach because onDetachedFromWindow releases the previous
    // one.
    recorder = new JadeAudioRecorder();
    postDelayed(new Runnable() {
      @Override
      public void run() {
        ready = true;
      }
    }, 200);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    recorder.release();
    ready = false;
  }

  public boolean isReady() {
    return ready;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Always returning true consumes the whole gesture, so move and up events keep arriving after
    // the down.
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      if (!recording && isRecordButton(view)) {
        recordButton.setImageResource(R.drawable.ic_voice_record_active);
        waveView.setActive(true);
        recording = true;
        cancelled = false;
        recorder.startRecording(this);
      }
      break;
    case MotionEvent.ACTION_MOVE:
      // Sliding above the button cancels the recording.
      if (recording && isRecordButton(view)) {
        // Y is relative to the button, so a negative value means the finger is above its top edge;
        // 20 px above gives -20.
        cancelled = event.getY() < 0;
        if (cancelled) {
          recordButton.setImageResource(R.drawable.ic_voice_record_unactivated);
          waveView.setActive(false);
          recording = false;
          // Clearing recording here makes the later ACTION_UP skip its branch, and cancelled stays
          // true for onRecordingFinished.
          recorder.stopRecording();
        }
      }
      break;
    case MotionEvent.ACTION_UP:
      if (recording && isRecordButton(view)) {
        // A release above the button also counts as a cancel, even without an earlier move.
        cancelled = event.getY() < 0;
        recordButton.setImageResource(R.drawable.ic_voice_record_unactivated);
        waveView.setActive(false);
        recording = false;
        recorder.stopRecording();
      }
      break;
    default:
    }
    return true;
  }

  private boolean isRecordButton(View view) {
    return view != null && view.getId() == R.id.record_button;
  }

  @Override
  public void onRecordingStarted() {
    timing = true;
    hintView.setVisibility(INVISIBLE);
    timerView.setVisibility(VISIBLE);
    timeoutTask = new Runnable() {
      @Override
      public void run() {
        if (timing) {
          // Fires at 55 s; the countdown then shows 5, 4, 3, 2, 1 once per second and stops the
          // recorder at 60 s.
          secondsLeft = 5;
          updateCountdown();
          timeoutTask = null;
        }
      }
    };
    // Start the final five-second countdown.
    postDelayed(timeoutTask, 55000L);
  }

  @Override
  public void onRecordingFinished(File recorded, int duration) {
    waveView.setActive(false);
    recording = false;
    timing = false;
    hintView.setText(R.string.audio_record_action_hint);
    hintView.setVisibility(VISIBLE);
    timerView.setVisibility(INVISIBLE);

    // Removing the pending task stops a short recording from later starting the countdown.
    if (timeoutTask != null) {
      removeCallbacks(timeoutTask);
      timeoutTask = null;
    }

    // If cancelled, the file is deleted and the delegate gets null. A missing or zero-length file
    // is treated as an error.
    if (cancelled) {
      if (recorded != null && recorded.exists()) {
        recorded.delete();
      }
      if (delegate != null) {
        delegate.onRecordFinished(null);
      }
      ToastManager.showToast(R.string.audio_record_cancel);
    } else if (recorded == null || !recorded.exists() || recorded.length() == 0) {
      if (recorded != null && recorded.exists()) {
        recorded.delete();
      }
      if (delegate != null) {
        delegate.onRecordFinished(null);
      }
      ToastManager.showToast(R.string.audio_record_error);
    } else {
      // Recordings under one second are deleted, and the delegate is not called at all on this
      // path.
      if (duration < 1) {
        recorded.delete();
        ToastManager.showToast(R.string.audio_record_too_short);
      } else if (delegate != null) {
        // The delegate receives the file returned by createAudioAttachment, not the raw recording.
        File pureAudio = AttachmentUtilities.createAudioAttachment(recorded, duration);
        delegate.onRecordFinished(pureAudio);
      }
    }
  }

  @Override
  public void onRecordingError() {
    waveView.setActive(false);
    recording = false;
    timing = false;
    if (timeoutTask != null) {
      removeCallbacks(timeoutTask);
      timeoutTask = null;
    }
    ToastManager.showToast(R.string.audio_record_error);
    if (delegate != null) {
      delegate.onRecordFinished(null);
    }
  }

  public static interface IAudioRecordViewDelegate {
    void onRecordStart();

    void onRecordFinished(File audio);
  }

  final void updateCountdown() {
    // Each tick posts the next one; once secondsLeft reaches 0 the recording stops. After a finish
    // or an error, timing is false, so queued ticks do nothing.
    if (secondsLeft > 0 && timing) {
      String format = getResources().getString(R.string.audio_record_timeout);
      String hint = String.format(format, secondsLeft);
      hintView.setText(hint);
      hintView.setVisibility(VISIBLE);
      postDelayed(new Runnable() {
        @Override
        public void run() {
          --secondsLeft;
          updateCountdown();
        }
      }, 1000);
    } else if (timing) {
      recorder.stopRecording();
    }
  }
}
