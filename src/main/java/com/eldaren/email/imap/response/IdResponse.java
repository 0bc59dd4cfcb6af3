/*
 * Gathers key/value pairs into a HashMap and reports the ID type.
 */
package com.eldaren.email.imap.response;

import java.util.HashMap;
import java.util.Map;

/**
 * 特色：ID
 */
public class IdResponse extends ImapResponse {
    private Map<String, String> parameters = new HashMap<String, String>();

    @Override
    public ResponseType getType() {
        return ResponseType.ID;
    }

    /**
     * A repeated key overwrites the earlier value, and HashMap accepts null keys and values.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }
}
