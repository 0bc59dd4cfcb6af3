/*
 * Task that fetches a screenshot file by id and, if one is returned, wraps it as an attachment and
 * adds it to the draft. captureScreenshot does the fetch and onScreenshotCaptured consumes its
 * result; a null file adds nothing and shows no message.
 */
package com.eldaren.email.ui.writer;

import android.net.Uri;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.utils.Screenshot;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.concurrent.JUIAsyncTask;
import com.eldaren.email.utils.email.AttachmentUtilities;

import java.io.File;

class MessageComposeFragment$24 extends JUIAsyncTask {
    /**
     * Identifier passed unchanged to Screenshot.fetchFile.
     */
    final int screenshotId;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$24(MessageComposeFragment fragment, int screenshotId) {
        this.fragment = fragment;
        this.screenshotId = screenshotId;
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        return captureScreenshot((Void[]) params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        onScreenshotCaptured((File) result);
    }
    
    protected File captureScreenshot(Void... params) {
        return Screenshot.fetchFile(this.screenshotId);
    }
    
    protected void onScreenshotCaptured(File file) {
        if(file != null) {
            // The file becomes a file Uri, and AttachmentUtilities builds the attachment from it
            // using the application context rather than the activity.
            IAttachment attachment = AttachmentUtilities.createAttachment(UIEnvironmentUtils.getContext(), Uri.fromFile(file));
            MessageComposeFragment.addAttachment(this.fragment, attachment);
        }
    }
}
