package com.eldaren.email.sync.model;

/**
 * ItemCache keys entities by getId2. hasId and getIdentifier decide whether ItemCache.add accepts
 * one.
 */
public interface Entity2 {

    Long getId2();

    boolean hasId();

    Identifier getIdentifier();

    void setId2(long id);

}
