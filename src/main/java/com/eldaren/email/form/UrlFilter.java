/*
 * Decides whether a given page URL is accepted.
 */
package com.eldaren.email.form;

public interface UrlFilter {
    boolean accept(String pageUrl);
}
