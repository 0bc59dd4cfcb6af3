/*
 * Static front for one shared HtmlConverter: setConverter installs it under the class lock, and
 * fromHtml installs a PassThroughTextFilter first if none has been set.
 */
package com.eldaren.email.platform.html;

import com.eldaren.email.platform.html.impl.PassThroughTextFilter;

/*
* Facade
* */
public class HtmlUtils {
	private static HtmlConverter converter;

	public static synchronized void setConverter(HtmlConverter converter){
		HtmlUtils.converter = converter;
	}

	public static CharSequence fromHtml(String html) {
		if(converter == null){
			setConverter(new PassThroughTextFilter());
		}
		return converter.fromHtml(html);
	}

    public static String toHtml(String html){
        return converter.toHtml(html);
    }
}
