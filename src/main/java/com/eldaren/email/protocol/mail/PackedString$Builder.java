package com.eldaren.email.protocol.mail;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a PackedString value. Keys and values must not contain '\1' or '\2', or unpack will split
 * them differently.
 */
public class PackedString$Builder {

    HashMap<String, String> entries;

    public PackedString$Builder() {
        this.entries = new HashMap<>();
    }

    public PackedString$Builder(String packedValues) {
        this.entries = PackedString.unpack(packedValues);
    }

    public void put(String key, String value) {
        // A null value deletes the key, so null is never packed.
        if (value == null) {
            this.entries.remove(key);
        } else {
            this.entries.put(key, value);
        }
    }

    public String get(String key) {
        return this.entries.get(key);
    }

    /**
     * Entry order follows HashMap iteration and is unspecified. This is harmless because unpack
     * keys tagged entries by name.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : this.entries.entrySet()) {
            String tag = entry.getKey();
            String value = entry.getValue();
            if (sb.length() > 0) {
                sb.append('\1');
            }
            sb.append(value);
            sb.append('\2');
            sb.append(tag);
        }
        return sb.toString();
    }
}
