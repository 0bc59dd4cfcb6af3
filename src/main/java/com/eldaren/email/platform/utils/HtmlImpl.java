/*
 * Android-backed IHtml: it parses HTML with Html.fromHtml and renders plain text by wrapping it in
 * a SpannedString for Html.toHtml.
 */
package com.eldaren.email.platform.utils;

import android.text.Html;
import android.text.SpannedString;

public class HtmlImpl implements IHtml {
    @Override
    public CharSequence fromHtml(String htmlStr) {
        return Html.fromHtml(htmlStr);
    }

    @Override
    public String toHtml(String text) {
        return Html.toHtml(SpannedString.valueOf(text));
    }
}
