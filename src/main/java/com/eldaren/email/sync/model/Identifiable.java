package com.eldaren.email.sync.model;

/**
 * What a combined mailbox view stands for: its id, name and mailbox type, and which folders and
 * mailboxes it takes in.
 */
public interface Identifiable{
    long getId();
    String getName();

    boolean acceptFolder(Folder folder);

    boolean acceptMessage(Message2 message);

    int getType();
}
