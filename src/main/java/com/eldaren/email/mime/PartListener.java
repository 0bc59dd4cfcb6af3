/*
 * A progress listener that is also handed each attachment once its temporary file is written.
 */
package com.eldaren.email.mime;

import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.contact.ProgressListener;

public interface PartListener extends ProgressListener {

    void onPart(MessageDetail attachment);
}
