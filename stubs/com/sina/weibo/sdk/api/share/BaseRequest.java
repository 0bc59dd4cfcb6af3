// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no Maven registry serves.
package com.sina.weibo.sdk.api.share;

/**
 * A request to the Weibo app; transaction lets the answer be matched to it.
 */
public abstract class BaseRequest {
    public String transaction;
}
