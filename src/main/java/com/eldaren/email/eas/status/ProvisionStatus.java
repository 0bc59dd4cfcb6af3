/*
 * Built by CommonStatus.fromCode for 112, 125, 126, 129, 130 and 131.
 */
package com.eldaren.email.eas.status;

public class ProvisionStatus extends EasStatusException {
    public ProvisionStatus(int code, String detailMessage) {
        super(code, detailMessage);
    }
}
