package com.eldaren.email.api.model;

/**
 * Thrown when a lookup by id, name or address finds no entity.
 */
public class EntityNotFoundException extends Exception {
    public EntityNotFoundException() {
    }

    public EntityNotFoundException(String message) {
        super(message);
    }
}
