/*
 * Adds nothing to Event; Calendar keeps instances of it in its exceptions list.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

public class CalendarException extends Event {
}
