/*
 * Send states for an email item; EmailItem starts every item at WAITING.
 */
package com.eldaren.email.ui.list.item;

public enum EmailItem$SendStatus {
    UNKNOWN,
    WAITING,
    SENDING,
}
