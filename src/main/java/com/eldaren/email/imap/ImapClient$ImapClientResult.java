package com.eldaren.email.imap;

/**
 * Holds no state; only the type parameter T is declared.
 */
public class ImapClient$ImapClientResult<T> {
}
