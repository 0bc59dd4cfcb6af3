/*
 * IHtml fallback that does no conversion: both directions return the input string unchanged, with
 * fromHtml going through the public identity method.
 */
package com.eldaren.email.platform.utils.impl;

import com.eldaren.email.platform.utils.IHtml;

public class DefaultHtml implements IHtml {
    @Override
    public CharSequence fromHtml(String htmlStr) {
        return identity(htmlStr);
    }

    public String identity(String string){
        return string;
    }

    @Override
    public String toHtml(String text) {
        return text;
    }
}
