// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no Maven registry serves.
package com.sina.weibo.sdk.api;

/**
 * The parts of one share; only text is carried.
 */
public class WeiboMultiMessage {
    public TextObject textObject;
}
