/*
 * Shows one audio attachment as a tappable speaker icon that animates while the clip plays, with a
 * duration label and a width that grows with the clip length when expanded. A tap toggles the
 * `playing` flag and the frame animation, then asks the shared `AudioPlayer` to play or stop
 * `audioFile`. The player calls back through `onStarted`, `onStopped` and `onError`, which set the
 * animation and flag again. Subclasses must call `setAudioFile` before `updateLayout`, because the
 * layout reads the `duration` that `setAudioFile` measures.
 */
package com.eldaren.email.widget.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.audio.AudioPlayer;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.message.ContextLookup;

import java.io.File;

public class AudioAttachmentView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, AudioPlayer.PlayerCallback {
    protected ImageView icon;
    protected TextView durationText;
    protected boolean expanded;
    protected EmailSummary attachment;
    protected File audioFile;
    protected boolean playing;
    protected int duration;

    /**
     * Pixel sizes are shared by all instances and read from resources once, by the first instance
     * whose `init` finds `maxWidth` still 0.
     */
    private static int maxWidth;
    private static int minWidth;
    private static float widthStep;
    private static int longPaddingVertical;
    private static int longPaddingHorizontal;
    private static int shortPadding;

    private AnimationDrawable animation;

    /**
     * The `expanded` value picks between the long layout (padding plus visible duration label) and
     * the short layout in `updateLayout`.
     */
    public AudioAttachmentView(Context context, AttributeSet attributeSet, boolean expanded) {
        super(context, attributeSet);
        this.expanded = expanded;
        init(context);
    }

    protected void setAttachment(EmailSummary attachment) {
        this.attachment = attachment;
    }

    public EmailSummary getAttachment() {
        return attachment;
    }

    @Override
    public void onClick(View view) {
        if (playing) {
            stop();
        }else {
            play();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    private void init(Context context){
        if(0 == maxWidth){
            maxWidth = (int) context.getResources().getDimension(R.dimen.audio_image_max_width);
            minWidth = (int) context.getResources().getDimension(R.dimen.audio_image_min_width);
            // The width range is split into 60 steps, one step per second of duration. For
            // example, with max 200 and min 80 each second adds 2 px.
            widthStep = (maxWidth - minWidth) / 60f;
            longPaddingVertical = (int)context.getResources().getDimension(R.dimen.audio_long_view_height_padding);
            longPaddingHorizontal = (int)context.getResources().getDimension(R.dimen.audio_long_view_width_padding);
            shortPadding = (int)context.getResources().getDimension(R.dimen.audio_short_view_padding);
        }

        setGravity(Gravity.CENTER_VERTICAL);

        // icon
        icon = new AnimatedImageView(context);
        icon.setBackgroundResource(R.drawable.audio_view_bg);
        icon.setImageResource(R.drawable.audio_image_anim);
        // The cast needs `audio_image_anim` to be an animation-list drawable; every later start,
        // stop and frame reset goes through this reference.
        animation = (AnimationDrawable) icon.getDrawable();
        // Starts the icon at rest until playback begins.
        animation.stop();
        icon.setScaleType(ImageView.ScaleType.FIT_START);
        icon.setOnClickListener(this);
        icon.setOnLongClickListener(this);
        addView(icon);

        // duration
        durationText = new TextView(context);
        durationText.setTextColor(ThemeColors.getTertiaryTextColor());
        // The duration label takes the horizontal padding used by the long layout.
        durationText.setPadding(longPaddingHorizontal, 0, longPaddingHorizontal, 0);
        addView(durationText);
    }

    protected void updateLayout(){
        if(expanded) {
            icon.setPadding(longPaddingHorizontal, longPaddingVertical,longPaddingHorizontal, longPaddingVertical);
            durationText.setVisibility(View.VISIBLE);
            // A zero duration (missing file or unparsed name) leaves the label text and the icon
            // width unchanged.
            if(duration>0){
                durationText.setText(String.format("%d\"", duration));
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                // The width is min + seconds × step. With min 80 and step 2, a 30-second clip
                // gives 80 + 60 = 140 px.
                params.width = (int) (minWidth + duration * widthStep);
                icon.setLayoutParams(params);
            }
        }else{
            icon.setPadding(shortPadding, shortPadding, shortPadding, shortPadding);
            durationText.setVisibility(View.GONE);
        }
    }

    protected void setAudioFile(File file){
        audioFile = file;
        duration = measureDuration(audioFile);
    }

    /**
     * Reads the duration from the number that `AttachmentUtils` parses out of the file path;
     * `VoiceRecordView` writes that number into the name through `renameWithIndex`. A null or
     * missing file yields 0.
     */
    protected int measureDuration(File file){
        if(null == file || !file.exists()){
            return 0;
        }else {
            return AttachmentUtils.parseIndexFromName(file.getAbsolutePath());
        }
    }

    /**
     * Returns null when the name is empty or the music directory is unavailable; otherwise it
     * returns a `File` under that directory, which may not exist yet.
     */
    protected File resolveFile(String attachmentName){
        File file = null;
        if(!TextUtils.isEmpty(attachmentName)) {
            File dir = AppRuntime.getMusicDir();
            if(null != dir) {
                file = new File(dir, attachmentName);
            }
        }

        return file;
    }

    protected void play(){
        // `playing` must be set before `updatePlayer` runs, because that method reads it to choose
        // between play and stop.
        startAnimation();
        updatePlayer();
    }

    protected void stop(){
        stopAnimation();
        updatePlayer();
    }

    private void startAnimation(){
        playing = true;
        animation.start();
    }

    private void stopAnimation(){
        playing = false;
        animation.stop();
        // Rewinds to the first frame so a stopped icon always shows the same resting image.
        animation.selectDrawable(0);
    }

    /**
     * Does nothing when the file is missing or no player can be found, so the animation may run
     * without sound. This view is passed as the callback so the player's events drive the
     * animation.
     */
    private void updatePlayer(){
        if(null != audioFile && audioFile.exists()) {
            AudioPlayer player = ContextLookup.requireAudioPlayer(getContext());
            if(null != player) {
                if (playing) {
                    player.play(audioFile, this);
                }else {
                    player.stop();
                }
            }
        }
    }

    /**
     * Player events repeat the state changes that `play` and `stop` make, so the icon follows the
     * real playback, including stops the user did not trigger.
     */
    @Override
    public void onStarted() {
        startAnimation();
    }

    @Override
    public void onStopped() {
        stopAnimation();
    }

    @Override
    public void onError(int errorResoure) {
        stopAnimation();
    }

    /**
     * Image view that stops the shared animation again whenever it is attached, on SDK 19 and
     * lower.
     */
    private class AnimatedImageView extends ImageView {
        public AnimatedImageView(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // keep the animation stopped when attached on SDK 19 and lower
            if(Build.VERSION.SDK_INT <= 19) {
                animation.stop();
            }
        }
    }
}
