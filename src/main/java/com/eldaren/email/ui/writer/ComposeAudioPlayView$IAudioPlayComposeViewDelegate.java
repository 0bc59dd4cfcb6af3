package com.eldaren.email.ui.writer;

/**
 * Called after the user confirms removal. Any playback has already been stopped.
 */
public interface ComposeAudioPlayView$IAudioPlayComposeViewDelegate {
    void onRemoveRequested(ComposeAudioPlayView view);
}
