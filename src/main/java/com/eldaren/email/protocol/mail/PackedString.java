/*
 * Stores a string-to-string map in one string and decodes it lazily. Entries are joined by '\1',
 * and each value is followed by '\2' and its key. PackedString unpacks on the first get and caches
 * the map. Builder edits entries and writes them back out through toString.
 */
package com.eldaren.email.protocol.mail;

import java.util.HashMap;
import java.util.Map;

public class PackedString {

    /**
     * Returned for null or empty input and shared by every instance, so it is only ever read;
     * Builder copies it into a new map before editing.
     */
    private static final HashMap<String, String> EMPTY_MAP = new HashMap<>();
    private String packedValue;
    private HashMap<String, String> unpackedValues;

    public PackedString(String packedValue) {
        this.packedValue = packedValue;
        this.unpackedValues = null;
    }

    static HashMap<String, String> unpack(String packedValue) {
        if (packedValue == null || packedValue.length() == 0) {
            return EMPTY_MAP;
        }
        HashMap<String, String> result = new HashMap<>();
        int length = packedValue.length();
        int braceStart = packedValue.indexOf('\2');
        int tripletStart = 0;
        int tripletEnd;
        int braceEnd;
        String key;
        while (tripletStart < length) {
            tripletEnd = packedValue.indexOf('\1', tripletStart);
            String value;
            if (tripletEnd == -1) {
                tripletEnd = length;
            }
            // A piece with a '\2' supplies its own key; without one, the key is the current map
            // size. Example: "a\2x\1b" splits at the '\1', so value a gets key x and value b gets
            // key "1".
            if (braceStart != -1 && tripletEnd > braceStart) {
                braceEnd = braceStart;
                value = packedValue.substring(tripletStart, braceEnd);
                key = packedValue.substring(braceEnd + 1, tripletEnd);
                braceStart = packedValue.indexOf('\2', tripletEnd + 1);
            } else {
                value = packedValue.substring(tripletStart, tripletEnd);
                key = Integer.toString(result.size());
            }
            result.put(key, value);
            tripletStart = tripletEnd + 1;
        }
        return result;
    }

    public String get(String key) {
        if (this.unpackedValues == null) {
            this.unpackedValues = unpack(this.packedValue);
        }
        return this.unpackedValues.get(key);
    }

    public static class Builder {

        HashMap<String, String> entries;

        public Builder() {
            this.entries = new HashMap<>();
        }

        public Builder(String packedValues) {
            this.entries = new HashMap<>(PackedString.unpack(packedValues));
        }

        public void put(String key, String value) {
            // A null value removes the key, so that key is left out of toString.
            if (value == null) {
                this.entries.remove(key);
            } else {
                this.entries.put(key, value);
            }
        }

        public String get(String key) {
            return this.entries.get(key);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // HashMap iteration order decides the entry order, so equal maps may pack differently.
            // Keys and values must not contain '\1' or '\2' for unpack to rebuild the same map.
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
}
