/*
 * Root contract for every entity interface here: insert, update, delete and copy.
 */
package com.eldaren.email.model.meta;

public interface IEntityMeta {

    void insert();
    void update();
    void delete();
    IEntityMeta copy();
}
