/*
 * A progress callback whose generic onProgress ignores reports; subclasses must handle
 * per-attachment progress and completion instead.
 */
package com.eldaren.email.protocol.mail;

import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.utils.email.ProgressCallback;

public abstract class AttachmentProgressCallBack implements ProgressCallback {

    /**
     * The empty body drops generic progress unless a subclass overrides it.
     */
    @Override
    public void onProgress(long progress, long totalSize) {

    }

    public abstract void onAttachmentProgress(AttachmentData attachment, long progress, long totalSize);

    public abstract void onAttachmentComplete(AttachmentData attachment);
}
