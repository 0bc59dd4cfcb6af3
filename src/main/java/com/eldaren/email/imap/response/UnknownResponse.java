/*
 * Keeps the raw text it is given and reports the UNKNOWN type.
 */
package com.eldaren.email.imap.response;

/**
 * IMAP命令响应的打包类。
 */
public class UnknownResponse extends ImapResponse {
    private String rawText;

    public UnknownResponse(String rawText) {
        this.rawText = rawText;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.UNKNOWN;
    }
}
