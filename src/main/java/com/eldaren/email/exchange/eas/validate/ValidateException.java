/*
 * Subclass of EasException that adds no fields or behaviour, so callers can catch it separately
 * from other EasExceptions.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.eas.EasException;

public class ValidateException extends EasException {

}
