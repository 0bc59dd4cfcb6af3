/*
 * Delegate for the audio recorder view: a finished recording is attached to the draft as a file
 * Uri while its file exists, with an analytics event for success or failure; onRecordStart records
 * an event and dismisses the recorder.
 */
package com.eldaren.email.ui.writer;

import android.net.Uri;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.widget.audio.AudioRecordView;

import java.io.File;

class MessageComposeFragment$27 implements AudioRecordView.IAudioRecordViewDelegate {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$27(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onRecordFinished(File file) {
        // A recording that finishes while the view is no longer active is thrown away.
        if(this.fragment.viewActive) {
            this.fragment.finishAudioRecording();
        } else if(file != null && file.exists()) {
            file.delete();
        }
        
        // After the delete above, exists() is false, so a recording made while the view is
        // inactive falls through to the failure event instead of being attached; a null file takes
        // the same path.
        if(file != null && file.exists()) {
            UmengStatistics.trackEvent(this.fragment.activity, "voice_attachment", "add_voice_attachment");
            Uri uri = Uri.fromFile(file);
            MessageComposeFragment.attachUri(this.fragment, uri);
        } else {
            UmengStatistics.trackEvent(this.fragment.activity, "voice_attachment", "fail_add_voice");
        }
        
    }
    
    @Override
    public void onRecordStart() {
        UmengStatistics.trackEvent(this.fragment.activity, "voice_attachment", "cancel_add_voice");
        this.fragment.dismissAudioRecorder();
    }
}
