package com.eldaren.email.api.model;

/**
 * Lower-case file extensions by which an attachment counts as audio or video (Attachment.isAudio,
 * isVideo compare MimeTypes.getExtension against them).
 */
public class AttachmentTypes {
    public static final String[] AUDIO_TYPES = {"mp3", "wav", "m4a", "aac", "amr", "ogg", "flac", "mid", "wma"};

    public static final String[] VIDEO_TYPES = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "webm"};
}
