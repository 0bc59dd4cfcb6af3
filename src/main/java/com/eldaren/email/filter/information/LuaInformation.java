/*
 * Holds LUA-tagged information as an index, a detail text and a conversation key, serialized by
 * Gson under "index", "detail" and "conversationKey". The no-argument constructor leaves the index
 * at 0 and both strings null, so the values must be set through the setters. The getters and
 * setters marked with LuaUsedMethod are the ones used from Lua.
 */
package com.eldaren.email.filter.information;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.lua.LuaUsedMethod;

public class LuaInformation extends EmailInformation {
	@Expose
	@SerializedName("index")
	private int index;
	@Expose
	@SerializedName("detail")
	private String detail;

    @Expose
    @SerializedName("conversationKey")
    private String conversationKey;

	public LuaInformation() {
		super(FilterTag.LUA);
	}

	public LuaInformation(int index, String detail) {
		super(FilterTag.LUA);
		this.index = index;
		this.detail = detail;
	}

	@LuaUsedMethod
	public String getDetail() {
		return detail;
	}

	@LuaUsedMethod
	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getIndex() {
		return index;
	}

	@LuaUsedMethod
	public void setIndex(int index) {
		this.index = index;
	}

    /**
     * Returns the key set through setConversationKey, which is null until it is set.
     */
    @Override
    public String getConversationKey() {
        return conversationKey;
    }


    @LuaUsedMethod
    public void setConversationKey(String key) {
        this.conversationKey = key;
    }
}
