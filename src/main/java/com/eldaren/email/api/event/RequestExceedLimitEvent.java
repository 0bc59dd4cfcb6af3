package com.eldaren.email.api.event;

import com.eldaren.email.api.exception.RequestExceedLimitException;
import com.eldaren.email.model.event.Event;

/**
 * Carries the exception of a request the server refused for exceeding its limit, under the type
 * REQUEST_EXCEED_LIMIT.
 */
public class RequestExceedLimitEvent extends Event {
    private final RequestExceedLimitException exception;

    public RequestExceedLimitEvent(RequestExceedLimitException exception) {
        super(Type.REQUEST_EXCEED_LIMIT);
        this.exception = exception;
    }

    public RequestExceedLimitException getException() {
        return exception;
    }
}
