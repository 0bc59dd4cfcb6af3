/*
 * Mutable holder for one mailbox from a listing: its attribute list, hierarchy delimiter and name.
 */
package com.eldaren.email.imap.response;

import com.eldaren.email.codec.TextUtils2;
import java.util.List;

public class MailboxInfo {

    private List<String> attributes;
    private String delimiter;
    private String name;

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Compares case-insensitively; returns false when attributes is null or TextUtils2.isEmpty
     * holds for the name.
     */
    public boolean hasAttribute(String attributeName) {
        if (null != attributes && !TextUtils2.isEmpty(attributeName)) {
            for (String attr : attributes) {
                if (attributeName.equalsIgnoreCase(attr)) {
                    return true;
                }
            }
        }

        return false;
    }
}
