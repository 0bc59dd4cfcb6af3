/*
 * CommonStatus.fromCode builds this for code 175; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class MessageStatus extends EasStatusException {
    public MessageStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
