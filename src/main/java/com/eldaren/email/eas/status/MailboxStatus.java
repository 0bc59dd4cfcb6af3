/*
 * Built for code 156, and by FolderCreateParser for bad sync keys.
 */
package com.eldaren.email.eas.status;

public class MailboxStatus extends EasStatusException {
    public MailboxStatus(int code, String message) {
        super(code, message);
    }
}
