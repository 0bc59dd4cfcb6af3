/*
 * Implements HtmlConverter as a no-op: fromHtml and toHtml both return their input string
 * unchanged, and null passes through as null.
 */
package com.eldaren.email.platform.html.impl;

import com.eldaren.email.platform.html.HtmlConverter;

public class PassThroughTextFilter implements HtmlConverter {

    @Override
    public CharSequence fromHtml(String html) {
        return identity(html);
    }

    public String identity(String html) {
        return html;
    }

    @Override
    public String toHtml(String text) {
        return text;
    }

}
