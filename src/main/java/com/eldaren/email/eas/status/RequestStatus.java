/*
 * Built by CommonStatus.fromCode for 110, 114, 120, 121, 148, 163 and 170.
 */
package com.eldaren.email.eas.status;

public class RequestStatus extends EasStatusException {
    public RequestStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
