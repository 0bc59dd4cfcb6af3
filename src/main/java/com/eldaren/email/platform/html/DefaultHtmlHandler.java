/*
 * Gives HtmlHandler a concrete class that adds no behaviour of its own.
 */
package com.eldaren.email.platform.html;

public class DefaultHtmlHandler implements HtmlHandler {

}
