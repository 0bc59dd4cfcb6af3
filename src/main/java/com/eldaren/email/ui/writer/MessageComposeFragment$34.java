/*
 * Runnable that gives attachments local copies: each location is opened through the activity's
 * content resolver, copied into a temp file in the app's external directory, and the attachment's
 * location is then set to that file. The attachment objects in the list are changed in place, so
 * whoever holds them sees the new locations after run returns.
 */
package com.eldaren.email.ui.writer;

import android.net.Uri;
import android.text.TextUtils;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.DirectoryUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class MessageComposeFragment$34 implements Runnable {
    final List attachments;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$34(MessageComposeFragment fragment, List attachments) {
        this.fragment = fragment;
        this.attachments = attachments;
    }
    
    @Override
    public void run() {
        // Copies each attachment's content into a local temp file and points the attachment at it.
        for(IAttachment attachment : (List<IAttachment>) this.attachments) {
            // Attachments with no location are left as they are.
            if(!TextUtils.isEmpty(attachment.getLocation())) {
                Uri uri = Uri.parse(attachment.getLocation());
                InputStream stream = null;
                
                try {
                    stream = this.fragment.activity.getContentResolver().openInputStream(uri);
                    // If openInputStream returns null, no copy is made and the location stays
                    // unchanged.
                    if(stream != null) {
                        File copy = File.createTempFile("attachmentCopy", ".tmp", new File
                                (DirectoryUtils.getInstance().getExternalDir()));
                        FileUtils.copyInputStreamToFile(stream, copy);
                        attachment.setLocation(Uri.fromFile(copy).toString());
                    }
                } catch (Throwable e) {
                    LogUtils.logError(MessageComposeFragment.TAG, e, e.toString());
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
        }
    }
}
