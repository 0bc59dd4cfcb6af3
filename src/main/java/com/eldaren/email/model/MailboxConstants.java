/*
 * Empty holder class with no members, so it declares nothing to use.
 */
package com.eldaren.email.model;

public class MailboxConstants {
}
