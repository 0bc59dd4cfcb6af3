/*
 * Built by CommonStatus.fromCode for 117, 127, 128, 167, 168 and 172.
 */
package com.eldaren.email.eas.status;

public class SyncStatus extends EasStatusException {
    public SyncStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
