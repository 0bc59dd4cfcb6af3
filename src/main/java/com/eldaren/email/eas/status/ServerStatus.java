/*
 * CommonStatus.fromCode builds this for code 113; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class ServerStatus extends EasStatusException {
    public ServerStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
