/*
 * Mutable holder for the title, description, link and thumbnail resource id of a share.
 * WeChatShare reads the title, description and thumbnail when it builds a message.
 */
package com.eldaren.email.wechat;

public class ShareContent {
    private String title;
    private String description;
    private String link;
    /**
     * Android drawable resource id that is decoded into the thumbnail; 0 if never set.
     */
    private int thumbResId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String text) {
        this.title = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getThumbResId() {
        return thumbResId;
    }

    public void setThumbResId(int resId) {
        this.thumbResId = resId;
    }
}
