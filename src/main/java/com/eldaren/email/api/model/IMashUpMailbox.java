package com.eldaren.email.api.model;

/**
 * A mailbox made of the matching mailboxes of several accounts (for example the united inbox).
 */
public interface IMashUpMailbox extends IBaseMailbox {
}
