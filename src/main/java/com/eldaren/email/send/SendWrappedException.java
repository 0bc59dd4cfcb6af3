/*
 * Wraps any Throwable as a BaseMailException by passing it to the superclass constructor.
 */
package com.eldaren.email.send;

import com.eldaren.email.exception.BaseMailException;

public class SendWrappedException extends BaseMailException {

	public SendWrappedException(Throwable throwable) {
		super(throwable);
	}

}
