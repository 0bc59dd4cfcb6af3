/*
 * Holds UNSUBSCRIBE-tagged information made of one unsubscribe URL. The URL is unescaped once at
 * construction and then fixed, and Gson serializes it under "UNSUBSCRIBE_URL".
 */
package com.eldaren.email.filter.information;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;

public class UnsubInformation extends EmailInformation {
	@Expose
	@SerializedName("UNSUBSCRIBE_URL")
	private final String UNSUBSCRIBE_URL;

	/**
	 * The URL must be non-null, since unescaping calls a method on it.
	 */
	public UnsubInformation(String url) {
		super(FilterTag.UNSUBSCRIBE);
		UNSUBSCRIBE_URL = replaceEscapeSequence(url);
	}
	
	String replaceEscapeSequence(String url) {
		// Only "&amp;" is unescaped: "a?x=1&amp;y=2" becomes "a?x=1&y=2". Other entities stay.
		return url.replaceAll("&amp;", "&");
	}

	public String getUnsubscribeUrl() {
		return UNSUBSCRIBE_URL;
	}

	@Override
	public String toString() {
		return super.toString() + " " + UNSUBSCRIBE_URL;
	}
	
	/**
	 * Returns the same constant key for every instance, so all unsubscribe information shares one
	 * conversation key.
	 */
	@Override
    public String getConversationKey() {
        return "unsubscribe";
    }
}
