/*
 * Contract for turning HTML into display text and text back into HTML.
 */
package com.eldaren.email.platform.html;

public interface HtmlConverter {
    CharSequence fromHtml(String html);

    String toHtml(String html);
}
