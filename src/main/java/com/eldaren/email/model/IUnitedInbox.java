package com.eldaren.email.model;

/**
 * Inbox spanning several mailboxes. It declares nothing beyond IMashUpMailbox.
 */
public interface IUnitedInbox extends IMashUpMailbox {
}
