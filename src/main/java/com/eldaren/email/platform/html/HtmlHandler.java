/*
 * Marker interface with no methods, so any class can serve as an HtmlHandler.
 */
package com.eldaren.email.platform.html;

public interface HtmlHandler {
}
