/*
 * Pairs a piece of text with a link URL under the LINK tag, filled either through the two-argument
 * constructor or through the two setters. Unlike the flight setters, these store their strings as
 * given, without HTML decoding. toString appends both values after the parent's text.
 */
package com.eldaren.email.filter.information;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.lua.LuaUsedMethod;

public class LinkEmailInformation extends EmailInformation {

    @Expose
    @SerializedName("content")
    private String mContent;

    @Expose
    @SerializedName("link_url")
    private String mLinkUrl;

    public LinkEmailInformation(){
        super(FilterTag.LINK);
    }

    public LinkEmailInformation(String content, String url){
        super(FilterTag.LINK);
        mContent = content;
        mLinkUrl = url;
    }

    @LuaUsedMethod
    public void setContent(String content){
        mContent = content;
    }

    public String getContent(){
        return mContent;
    }

    @LuaUsedMethod
    public void setLinkUrl(String url){
        mLinkUrl = url;
    }

    public String getLinkUrl(){
        return mLinkUrl;
    }

    @Override
    public String toString() {
        return super.toString() + " content : " + mContent + " url : " + mLinkUrl;
    }
}
