/*
 * Carries a batch result's code, reason and content as raw strings. Code and content can be read
 * back here, but reason can only be set.
 */
package com.eldaren.email.google.contacts.model;

public class GoogleContactsEntry$BatchStatus {

    /**
     * Code is kept as a String, so callers compare it as text, not as a number.
     */
    @SerializedAttribute
    private String code;
    @SerializedAttribute
    private String reason;
    @SerializedAttribute
    private String content;

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
