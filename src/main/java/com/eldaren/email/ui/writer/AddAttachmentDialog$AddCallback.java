package com.eldaren.email.ui.writer;

import android.content.Intent;

/**
 * Receives the chosen action. For intents, requestCode and tag identify which source the result
 * belongs to.
 */
public interface AddAttachmentDialog$AddCallback {
    void onIntentSelected(Intent intent, int requestCode, String tag);
    void onRecordVoice();
    void openSmimeSettings();
    void onAddLocation();
}
