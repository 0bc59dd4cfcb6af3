package com.eldaren.email.protocol.mail;

/**
 * Selects which recipient header setRecipients fills.
 */
public enum RemoteMessage$RecipientType {
    TO, CC, BCC;
}
