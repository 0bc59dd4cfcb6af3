// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no Maven registry serves.
package com.sina.weibo.sdk.api;

/**
 * Plain text to share.
 */
public class TextObject {
    public String text;
}
