/*
 * Mutable holder for a shared item, filled through setters and read by ShareHelper, which uses the
 * title, description and icon for WeChat and only the description for Weibo.
 */
package com.eldaren.email.utils.share;

import android.support.annotation.DrawableRes;

public class ShareMessage {
    private String title;
    private String description;
    private String url;

    /**
     * Decoded as the WeChat thumbnail; it stays 0 if never set.
     */
    @DrawableRes
    private int iconResId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @DrawableRes
    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(@DrawableRes int iconResId) {
        this.iconResId = iconResId;
    }
}
