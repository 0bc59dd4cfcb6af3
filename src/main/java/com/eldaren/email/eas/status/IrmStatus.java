/*
 * CommonStatus.fromCode builds this for code 173; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class IrmStatus extends EasStatusException {
    public IrmStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
