package com.eldaren.email.eas;

import com.eldaren.email.exception.BaseMailException;

/**
 * A running send that the user can cancel. Commands that build the message body call
 * checkCancelled between steps, which throws once a cancel was requested.
 */
public interface Cancellable {
    void checkCancelled() throws BaseMailException;
}
