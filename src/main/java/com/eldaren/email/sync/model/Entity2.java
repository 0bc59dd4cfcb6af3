package com.eldaren.email.sync.model;

/**
 * ItemCache keys entities by getId2. isNew and getIdentifier decide whether ItemCache.add accepts
 * one.
 */
public interface Entity2 {

    Long getId2();

    boolean isNew();

    Identifier getIdentifier();

    void setId2(long id);

}
