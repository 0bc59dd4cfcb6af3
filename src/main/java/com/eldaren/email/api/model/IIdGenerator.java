package com.eldaren.email.api.model;

/**
 * Hands out ids for new entities of one class; each call returns a new id.
 */
public interface IIdGenerator {
    long nextId();
}
