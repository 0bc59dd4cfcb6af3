/*
 * CommonStatus.fromCode builds this for code 122; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class FolderStatus extends EasStatusException {
    public FolderStatus(int code, String message) {
        super(code, message);
    }
}
