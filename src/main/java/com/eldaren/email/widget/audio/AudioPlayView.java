/*
 * Shows a voice attachment as a tappable, animated speaker icon with an optional duration label,
 * and drives a shared audio player from it. Tapping toggles between startPlayback and
 * stopPlayback; each flips the playing flag and the frame animation, then asks the context's
 * JadeAudioPlayer to play or stop the file. Because the view registers itself as the player's
 * listener, the player's start, stop and error callbacks keep the animation in step with real
 * playback. Call setAudioFile before updateLayout so the label and icon width reflect the measured
 * duration.
 */
package com.eldaren.email.widget.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.media.JadeAudioPlayer;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.AttachmentUtilities;

import java.io.File;

public class AudioPlayView extends LinearLayout implements View.OnClickListener,
  View.OnLongClickListener, JadeAudioPlayer.IAudioPlayListener {
  /**
   * These sizes are shared by every instance; minIconSize doubles as the flag that they have been
   * loaded from resources.
   */
  private static int minIconSize;
  private static int baseWidth;
  /**
   * Extra pixels of icon width added per second of audio, so a recording of a minute spans the
   * full range between the two sizes.
   */
  private static float widthPerSecond;
  private static int activePadding;
  private static int textPadding;
  private static int idlePadding;

  /**
   * True while playback is wanted or reported running; onClick reads it to choose between starting
   * and stopping.
   */
  public boolean playing;
  protected File audioFile;
  protected int durationSeconds;
  protected ImageView imageView;
  protected TextView durationView;
  protected boolean durationVisible;
  public IAttachment attachment;

  /**
   * Frame animation taken from the icon's drawable, shared with AudioImageView.
   */
  AnimationDrawable animation;

  public AudioPlayView(Context context, AttributeSet attrs, boolean durationVisible) {
    super(context, attrs);
    this.durationVisible = durationVisible;
    initViews(context);
  }

  protected void setAttachment(IAttachment attachment) {
    this.attachment = attachment;
  }

  public IAttachment getAttachment() {
    return attachment;
  }

  @Override
  public void onClick(View v) {
    if (playing) {
      stopPlayback();
    } else {
      startPlayback();
    }
  }

  @Override
  public boolean onLongClick(View v) {
    // Returning false leaves the long press unconsumed, so it does not block other handling.
    return false;
  }


  private void initViews(Context context) {
    // Only the first instance reads the dimensions; if the maximum size resolved to 0 they would
    // be reread on every construction.
    if (minIconSize == 0) {
      minIconSize = (int) context.getResources().getDimension(R.dimen.audio_icon_size_maximum);
      baseWidth = (int) context.getResources().getDimension(R.dimen.audio_icon_size_minimum);
      // For example, a maximum of 200 px and a minimum of 80 px give 2 px per second, so a
      // 30-second clip is 80 + 60 = 140 px wide.
      widthPerSecond = (minIconSize - baseWidth) / 60f;
      activePadding = (int) context.getResources().getDimension(R.dimen.audio_padding);
      textPadding = (int) context.getResources().getDimension(R.dimen.audio_text_padding);
      idlePadding = (int) context.getResources().getDimension(R.dimen.audio_idle_padding);
    }

    setGravity(Gravity.CENTER_VERTICAL);
    imageView = new AudioImageView(context);
    imageView.setBackgroundResource(R.drawable.audio_bg);
    imageView.setImageResource(R.drawable.audio_play_anim);
    // The cast holds only while audio_play_anim is an animation drawable; it is stopped so a new
    // view starts idle.
    animation = (AnimationDrawable) imageView.getDrawable();
    animation.stop();
    imageView.setScaleType(ImageView.ScaleType.FIT_START);
    imageView.setOnClickListener(this);
    imageView.setOnLongClickListener(this);
    addView(imageView);

    durationView = new TextView(context);
    durationView.setTextColor(ContextCompat.getColor(context, R.color.orange));
    durationView.setPadding(textPadding, 0, textPadding, 0);
    addView(durationView);
  }

  public void updateLayout() {
    if (durationVisible) {
      imageView.setPadding(textPadding, activePadding, textPadding, activePadding);
      durationView.setVisibility(VISIBLE);
      // A zero duration, from a missing file or a failed read, leaves the label text and the icon
      // width unchanged.
      if (durationSeconds > 0) {
        durationView.setText(String.format("%d\"", durationSeconds));
        // The icon grows wider with the length of the recording.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = (int)(baseWidth + widthPerSecond * durationSeconds);
        imageView.setLayoutParams(params);
      }
    } else {
      imageView.setPadding(idlePadding, idlePadding, idlePadding, idlePadding);
      durationView.setVisibility(GONE);
    }
  }

  public void setAudioFile(File audioFile) {
    this.audioFile = audioFile;
    // Only the duration is measured here; updateLayout must run afterwards for it to appear.
    durationSeconds = getAudioDuration(this.audioFile);
  }

  protected int getAudioDuration(File file) {
    return file == null || !file.exists() ? 0 : AttachmentUtilities.getAudioDuration(file.getAbsolutePath());
  }

  protected File resolveAudioFile(String filename) {
    if (!TextUtils.isEmpty(filename)) {
      final File audioDir = UIEnvironmentUtils.getAudioDirectory();
      if (audioDir != null) {
        return new File(audioDir, filename);
      }
    }
    return null;
  }

  public void startPlayback() {
    // startAnim sets playing before updatePlayer runs, so updatePlayer chooses play rather than
    // stop.
    startAnim();
    updatePlayer();
  }

  public void stopPlayback() {
    stopAnim();
    updatePlayer();
  }

  private void startAnim() {
    playing = true;
    animation.start();
  }

  private void stopAnim() {
    playing = false;
    animation.stop();
    // Rewinding to frame 0 puts the icon back on its idle image instead of freezing mid-animation.
    animation.selectDrawable(0);
  }

  private void updatePlayer() {
    // Without a file on disk only the animation changes; the player is left untouched.
    if (audioFile == null || !audioFile.exists()) {
      return;
    }
    final JadeAudioPlayer audioPlayer = ContextUtils.getAudioPlayer(getContext());
    if (audioPlayer != null) {
      if (playing) {
        // Passing this view as the listener routes the player's callbacks back to onPlayStart,
        // onPlayStop and onPlayError.
        audioPlayer.play(audioFile, this);
      } else {
        audioPlayer.stop();
      }
    }
  }

  @Override
  public void onPlayStart() {
    // The player's callbacks reset playing as well, so a later tap starts or stops correctly after
    // playback ends on its own.
    startAnim();
  }

  @Override
  public void onPlayStop() {
    stopAnim();
  }

  @Override
  public void onPlayError(int error) {
    stopAnim();
  }

  /**
   * Inner rather than static so it can reach the outer view's animation.
   */
  class AudioImageView extends ImageView {
    public AudioImageView(Context context) {
      super(context);
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Keep the animation stopped on API 19 and below when the view is attached.
      if (Build.VERSION.SDK_INT <= 19) {
        animation.stop();
      }
    }
  }

}
