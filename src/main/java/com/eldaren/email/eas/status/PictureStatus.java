/*
 * CommonStatus.fromCode builds this for code 177; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class PictureStatus extends EasStatusException {
    public PictureStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
