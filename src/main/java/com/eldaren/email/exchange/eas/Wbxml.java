/*
 * Declares an empty interface named Wbxml with no members.
 */
package com.eldaren.email.exchange.eas;

public interface Wbxml {
}
