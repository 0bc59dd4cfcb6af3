/*
 * Carries only a code, so its message reads just "status:" and the code.
 */
package com.eldaren.email.eas.status;

public class NotFoundStatus extends EasStatusException {
    public NotFoundStatus(int code) {
        super(code);
    }
}
