/*
 * A progress listener that also receives a SendContext through handle.
 */
package com.eldaren.email.mime;

import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.send.dto.SendContext;

public interface MimeCallback extends ProgressListener {
    public void handle(SendContext context);
}
