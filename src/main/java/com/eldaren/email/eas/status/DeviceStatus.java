/*
 * CommonStatus.fromCode builds this for code 139; arguments pass straight up.
 */
package com.eldaren.email.eas.status;

public class DeviceStatus extends EasStatusException {
    public DeviceStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
