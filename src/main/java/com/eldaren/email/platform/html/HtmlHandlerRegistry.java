/*
 * Holds one process-wide HtmlHandler, which setHandler replaces under the class lock.
 */
package com.eldaren.email.platform.html;

public class HtmlHandlerRegistry {
	private static HtmlHandler handler;

	public static synchronized void setHandler(HtmlHandler handler){
		HtmlHandlerRegistry.handler = handler;
	}
}
