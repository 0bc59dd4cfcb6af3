/*
 * Holds CONFIRM-tagged information made of a content text and a link URL. Gson serializes them
 * under "content" and "link_url". Both setters carry the LuaUsedMethod annotation, which marks
 * them as used from Lua. toString appends both values to the base tag name for logging.
 */
package com.eldaren.email.filter.information;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.lua.LuaUsedMethod;

public class ConfirmEmailInformation extends EmailInformation {
	@Expose
	@SerializedName("link_url")
	private String mLinkUrl;
	@Expose
	@SerializedName("content")
	private String mContent;

	/**
	 * Parameter order is content first and URL second, the reverse of the field declarations.
	 */
	public ConfirmEmailInformation(String content, String linkUrl) {
		super(FilterTag.CONFIRM);
		mContent = content;
		mLinkUrl = linkUrl;
	}

	@LuaUsedMethod
	public void setContent(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}

	@LuaUsedMethod
	public void setLinkUrl(String linkUrl) {
		mLinkUrl = linkUrl;
	}

	public String getLinkUrl() {
		return mLinkUrl;
	}
	
	@Override
	public String toString() {
		return super.toString() + " content : " + mContent + " url : " + mLinkUrl;
	}
}
