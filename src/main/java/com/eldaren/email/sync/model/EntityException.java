/*
 * Exception for the entity layer that carries only a reason message.
 */
package com.eldaren.email.sync.model;

import com.eldaren.email.exception.BaseMailException;

public class EntityException extends BaseMailException {

    public EntityException(String reason) {
        super(reason);
    }

}
