/*
 * Declares an empty interface with no constants or methods.
 */
package com.eldaren.email.exchange.eas.autodiscover;

public interface AutoDiscoverTags {
}
