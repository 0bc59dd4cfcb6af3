/*
 * Plain checked exception outside the BaseMailException tree, holding only a message.
 */
package com.eldaren.email.exception;

public class SimpleException extends Exception {
    public SimpleException(String msg) {
        super(msg);
    }
}
