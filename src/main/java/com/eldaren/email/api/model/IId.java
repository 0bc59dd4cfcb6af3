package com.eldaren.email.api.model;

/**
 * Something that carries a database id, and the generator that gives new ids for its class.
 */
public interface IId {
    Long getId();

    void setId(long id);

    boolean hasId();

    IIdGenerator getIdGenerator();
}
