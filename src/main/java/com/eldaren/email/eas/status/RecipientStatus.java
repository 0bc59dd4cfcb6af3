/*
 * CommonStatus.fromCode builds this for code 151; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class RecipientStatus extends EasStatusException {
    public RecipientStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
