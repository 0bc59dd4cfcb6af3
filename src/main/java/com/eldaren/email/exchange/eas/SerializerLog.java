/*
 * Logs an outline of the tags written to a serializer instead of producing bytes. startTag only
 * records the tag as pending; its opening name is logged when text, another tag or endTag follows.
 * Names come from Tags.pages, and tagStack keeps them by depth so closing tags can be logged.
 */
package com.eldaren.email.exchange.eas;

import com.eldaren.email.log.LogUtils;

public class SerializerLog extends AbsSerializer {
    private int pendingTag = -1;
    /**
     * Names of open tags indexed by depth, with room for 20 levels.
     */
    private String[] tagStack = new String[20];
    private int depth;
    private int currentPage = 0;

    public SerializerLog() {
    }

    @Override
    public void startDocument(){}

    private void flushPendingTag() {
        if (this.pendingTag != -1) {
            // The high bits give the page and the low six bits the code; tag 69 gives page 1, code
            // 5, which maps to Tags.pages[1][0].
            int page = this.pendingTag >> 6;
            int tagCode = this.pendingTag & 63;
            if (page != this.currentPage) {
                this.currentPage = page;
            }

            String name = Tags.pages[page][tagCode - 5];
            // Stored at the depth that startTag has already incremented.
            this.tagStack[this.depth] = name;
            LogUtils.e("Serializer", "<" + name + ">");
            this.pendingTag = -1;
        }
    }

    @Override
    public AbsSerializer startTag(int tag) {
        this.flushPendingTag();
        this.pendingTag = tag;
        ++this.depth;
        return this;
    }

    @Override
    public AbsSerializer endTag() {
        // A tag still pending had no content, so only its opening name is logged and no closing
        // line.
        if (this.pendingTag >= 0) {
            this.flushPendingTag();
        } else {
            LogUtils.e("Serializer", "</" + this.tagStack[this.depth] + ">");
        }

        --this.depth;
        return this;
    }

    @Override
    public AbsSerializer emptyTag(int tag) {
        this.startTag(tag);
        this.endTag();
        return this;
    }

    @Override
    public AbsSerializer writeTag(int tag, String text) {
        if (text == null) {
            LogUtils.e("Serializer", "Writing null data for tag: " + tag);
        }

        this.startTag(tag);
        this.writeText(text);
        this.endTag();
        return this;
    }

    @Override
    public AbsSerializer writeText(String text) {
        if (text == null) {
            LogUtils.e("Serializer", "Writing null text for pending tag: " + this.pendingTag);
        }

        this.flushPendingTag();
        LogUtils.e("Serializer", text);
        return this;
    }

    @Override
    public void writeOptionalTag(String value, int tag) {
        // Null and empty values are both written as an empty tag.
        if (value == null || value.length() <= 0) {
            this.emptyTag(tag);
            return;
        }
        writeTag(tag, value);
    }
}
