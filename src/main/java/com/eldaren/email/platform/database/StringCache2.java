/*
 * Contract for two separate id-keyed string slots, read and written independently.
 */
package com.eldaren.email.platform.database;

public interface StringCache2 {
    String getFirst(long id);

    void putFirst(long id, String s);

    String getSecond(long id);

    void putSecond(long id, String s);
}
