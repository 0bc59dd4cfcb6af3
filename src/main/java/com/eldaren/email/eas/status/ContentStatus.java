/*
 * CommonStatus.fromCode builds this for code 115; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class ContentStatus extends EasStatusException {
    public ContentStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
