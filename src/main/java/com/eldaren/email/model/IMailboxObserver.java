package com.eldaren.email.model;

/**
 * Type of the observers a mailbox reports to. MailboxObserver is the one implementation; its
 * callbacks are reached through that class, so this type declares none of its own.
 */
public interface IMailboxObserver {
}
