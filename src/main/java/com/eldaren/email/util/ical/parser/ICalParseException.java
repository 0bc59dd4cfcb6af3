package com.eldaren.email.util.ical.parser;

/**
 * A value that does not follow the iCalendar (RFC 5545) syntax.
 */
public class ICalParseException extends Exception {
    public ICalParseException(String message) {
        super(message);
    }
}
