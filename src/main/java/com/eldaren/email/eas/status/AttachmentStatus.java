/*
 * CommonStatus.fromCode builds this for code 174; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class AttachmentStatus extends EasStatusException {
    public AttachmentStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
