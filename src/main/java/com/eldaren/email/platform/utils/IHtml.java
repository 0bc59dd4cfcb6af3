/*
 * Conversion contract between HTML strings and displayable text, in both directions.
 */
package com.eldaren.email.platform.utils;

public interface IHtml {
    CharSequence fromHtml(String htmlStr);
    String toHtml(String text);
}
