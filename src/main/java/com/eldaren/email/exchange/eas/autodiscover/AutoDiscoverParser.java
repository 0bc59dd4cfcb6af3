/*
 * Declares an empty class with no fields or methods.
 */
package com.eldaren.email.exchange.eas.autodiscover;

public class AutoDiscoverParser {
}
