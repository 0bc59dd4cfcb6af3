package com.eldaren.email.api.model;

/**
 * Gives the label under which an item is shown in a mailbox list.
 */
public interface IFormatDate {
    String formatMailboxLabel(IBaseMailbox mailbox);
}
