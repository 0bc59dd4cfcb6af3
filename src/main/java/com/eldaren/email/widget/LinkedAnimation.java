/*
 * A node of a singly linked chain, each carrying an optional end action.
 */
package com.eldaren.email.widget;

public class LinkedAnimation {
    LinkedAnimation next;
    protected Runnable endAction;
}
