/*
 * Result kinds; constant names prefix stored information strings.
 */
package com.eldaren.email.filter;

public enum FilterTag {
    UNKNOWN,
    NORMAL,
    CANDIDATE,
    CONFIRM,
    UNSUBSCRIBE,
    LUA,
    LINK,
    FLIGHT,
    THREE,
    FOUR,
    CREDIT_CARD
}
