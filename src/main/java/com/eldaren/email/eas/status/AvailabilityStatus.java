/*
 * CommonStatus.fromCode builds this for codes 150 and 153; arguments pass up.
 */
package com.eldaren.email.eas.status;

public class AvailabilityStatus extends EasStatusException {
    public AvailabilityStatus(int code, String message) {
        super(code, message);
    }
}
