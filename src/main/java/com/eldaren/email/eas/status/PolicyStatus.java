/*
 * Built for 134 and 136; FolderCreateParser catches it and throws MailboxStatus.
 */
package com.eldaren.email.eas.status;

public class PolicyStatus extends EasStatusException{
    public PolicyStatus(int code, String message) {
        super(code, message);
    }
}
