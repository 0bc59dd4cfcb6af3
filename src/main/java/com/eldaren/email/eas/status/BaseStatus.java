/*
 * Common parent of ItemStatus and SearchStatus; forwards code and message unchanged.
 */
package com.eldaren.email.eas.status;

public class BaseStatus extends EasStatusException {
    public BaseStatus(int status, String describeCode) {
        super(status, describeCode);
    }
}
