/*
 * Declares a constants class that has no members.
 */
package com.eldaren.email.protocol.mail;

public class MailConstants {
}
