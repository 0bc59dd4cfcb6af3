package com.eldaren.email.api.model.contact;

/**
 * The code is kept as a string, not a number. reason can be set but has no getter.
 */
public class GoogleContactsEntry$BatchStatus {
    @SerializedAttribute
    private String code;

    @SerializedAttribute
    private String reason;

    @SerializedAttribute
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
