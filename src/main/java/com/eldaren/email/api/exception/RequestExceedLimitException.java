/*
 * Email failure for a request over a limit, keeping the numeric limit for callers to read through
 * getLimit.
 */
package com.eldaren.email.api.exception;

public class RequestExceedLimitException extends EmailException {

	private final long limit;
	
	public RequestExceedLimitException(String detailMessage, long limit) {
		super(detailMessage);
		this.limit = limit;
	}
	
	public long getLimit(){
		return limit;
	}
}
