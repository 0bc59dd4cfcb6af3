package com.eldaren.email.ui.context;

import com.eldaren.email.media.JadeAudioPlayer;

/**
 * Host that hands out its audio player.
 */
public interface IActivityContext$AudioPlayerContext {
    JadeAudioPlayer getAudioPlayer();
}
