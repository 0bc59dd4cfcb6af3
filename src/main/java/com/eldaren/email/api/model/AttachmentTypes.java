package com.eldaren.email.api.model;

/**
 * Lower-case file extensions by which an attachment counts as audio, video or malware
 * (Attachment.isAudio, isVideo, isMalware compare MimeTypes.getExtension against them).
 */
public class AttachmentTypes {
    public static final String[] AUDIO_TYPES = {"mp3", "wav", "m4a", "aac", "amr", "ogg", "flac", "mid", "wma"};

    public static final String[] VIDEO_TYPES = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "webm"};

    /**
     * Windows programs and scripts, which the reader refuses to open.
     */
    public static final String[] MALWARE_TYPES = {"exe", "scr", "pif", "com", "bat", "cmd", "vbs", "wsf"};
}
