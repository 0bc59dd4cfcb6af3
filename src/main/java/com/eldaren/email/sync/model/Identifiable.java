package com.eldaren.email.sync.model;

/**
 * Id, key, index and two match checks; nothing here ties getId to getKey.
 */
public interface Identifiable{
    long getId();
    String getKey();

    boolean matchesFolder(Folder folder);

    boolean matchesMessage(Message2 message);

    int getIndex();
}
