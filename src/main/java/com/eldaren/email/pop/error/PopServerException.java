/*
 * POP error holding just a message, the sibling of PopParseException under PopException.
 */
package com.eldaren.email.pop.error;

public class PopServerException extends PopException {

    public PopServerException(String message){
        super(message);
    }

}
