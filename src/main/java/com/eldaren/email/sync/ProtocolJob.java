/*
 * Attachment download job whose doDownload returns exactly what the subclass's hasFreeSpace
 * returns, and passes its exceptions through.
 */
package com.eldaren.email.sync;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.model.Attachment;

import java.io.IOException;

public abstract class ProtocolJob extends AttachmentDownloadJob {

    public ProtocolJob(Attachment attachment) {
        super(attachment);
    }

    @Override
    protected boolean doDownload() throws BaseMailException, IOException {
        return hasFreeSpace();
    }

    protected abstract boolean hasFreeSpace() throws BaseMailException, IOException;
}
