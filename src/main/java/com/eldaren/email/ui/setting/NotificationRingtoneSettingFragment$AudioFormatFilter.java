/*
 * Filters a directory listing down to audio files the player supports, judged only by each
 * filename's extension. The directory argument and the held fragment are not consulted, and file
 * contents are never opened.
 */
package com.eldaren.email.ui.setting;

import com.eldaren.email.media.JadeAudioPlayer;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FilenameUtils;

class NotificationRingtoneSettingFragment$AudioFormatFilter implements FilenameFilter {
    final NotificationRingtoneSettingFragment fragment;
    
    NotificationRingtoneSettingFragment$AudioFormatFilter(final NotificationRingtoneSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean accept(final File dir, final String filename) {
        return JadeAudioPlayer.isSupportedFormat(FilenameUtils.getExtension(filename));
    }
}
