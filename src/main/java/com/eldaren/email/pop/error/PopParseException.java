package com.eldaren.email.pop.error;

/**
 * Error parsing a response from POP3 server.
 */
public class PopParseException extends PopException {

    /**
     * PopResponse throws this when a token is missing or is not an integer.
     */
    public PopParseException(String message){
        super(message);
    }
}
