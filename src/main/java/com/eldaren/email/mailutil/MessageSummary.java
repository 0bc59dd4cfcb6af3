/*
 * Plain mutable holder with no logic: five text fields, a count starting at 0, a flag starting
 * false, and a folder key.
 */
package com.eldaren.email.mailutil;

public class MessageSummary {
    public CharSequence title;
    public CharSequence preview;
    public CharSequence sender;
    public CharSequence snippet;
    public CharSequence body;
    public int count = 0;
    public boolean flagged = false;
    public String folderKey;
}
