/*
 * Static gateway to a swappable IHtml. Each call first installs a DefaultHtml if no implementation
 * is set, then delegates to the current one.
 */
package com.eldaren.email.platform.utils;

import com.eldaren.email.platform.utils.impl.DefaultHtml;

public class HtmlUtils {
    private static IHtml html = null;

    /**
     * Passing null makes the next fromHtml or toHtml call fall back to a new DefaultHtml.
     */
    public synchronized static void setHtml(IHtml html) {
        HtmlUtils.html = html;
    }

    public static CharSequence fromHtml(String htmlStr){
        if(html == null) {
            setHtml(new DefaultHtml());
        }
        return html.fromHtml(htmlStr);
    }

    public static String toHtml(String text){
        if(html == null) {
            setHtml(new DefaultHtml());
        }
        return html.toHtml(text);
    }
}
