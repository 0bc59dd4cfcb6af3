/*
 * Base type for the information attached to a message. It has a fixed filter tag plus a hasInfo
 * flag, both serialized by Gson under "type" and "hasInfo". Subclasses add fields and may override
 * the conversation key.
 */
package com.eldaren.email.filter.information;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;

/** 邮件附加信息，每种类型分别对应一个子类. */
public class EmailInformation {
	@Expose
	@SerializedName("type")
	private final FilterTag type;

	/**
	 * NORMAL and UNKNOWN are shared instances, so calling setHasInfo on either changes it for
	 * every message holding it.
	 */
	public static final EmailInformation NORMAL = new EmailInformation(FilterTag.NORMAL);
	public static final EmailInformation UNKNOWN = new EmailInformation(FilterTag.UNKNOWN);
	@Expose
	@SerializedName("hasInfo")
	private boolean hasInfo = true;


	public EmailInformation(FilterTag tag) {
		this.type = tag;
	}

	@Override
	public String toString() {
		return type.name();
	}

	public FilterTag getTag() {
		return type;
	}

	public void setHasInfo(boolean hasInfo) {
		this.hasInfo = hasInfo;
	}

	public boolean hasInfo() {
        return hasInfo;
    }

    /**
     * The base type has no conversation key; LuaInformation and UnsubInformation supply one.
     */
    public String getConversationKey() {
        return null;
	}
}
