package com.eldaren.email.mime;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters stored as one string and parsed into a map on the first getParam.
 */
public class HeaderParams {
    /**
     * Shared by every instance with no parameters; getParam only reads from it.
     */
    private static final HashMap<String,String> EMPTY_MAP = new HashMap<String,String>();
    private String rawParams;
    private HashMap<String,String> params;

    /**
     * Creates a new HeaderParams object.
     *
     * @param rawParams string representation of a map of parameters
     */
    public HeaderParams(String rawParams) {
        this.rawParams = rawParams;
        this.params = null;
    }

    /**
     * Parses a string representation of parameters into a map.
     *
     * @param rawParams string representation of a map of parameters
     */
    private static HashMap<String,String> parseParams(String rawParams) {
        HashMap<String,String> result;
        if (rawParams == null || rawParams.length() == 0) {
            result = EMPTY_MAP;
        } else {
            result = new HashMap<String,String>();
            int length = rawParams.length();
            int eq = rawParams.indexOf((char) 2);
            int amp;
            for (int start = 0; start < length; start = amp + 1) {
                amp = rawParams.indexOf((char) 1, start);
                if (amp == -1) {
                    amp = length;
                }
                String name, value;
                // eq is only accepted when it falls inside the current pair; a char 2 found in a
                // later pair is kept for that pair.
                if ((eq != -1) && (amp > eq)) {
                    value = rawParams.substring(start, eq);
                    name = rawParams.substring(eq + 1, amp);
                    eq = rawParams.indexOf((char) 2, amp + 1);
                } else {
                    value = rawParams.substring(start, amp);
                    name = Integer.toString(result.size());
                }
                result.put(name, value);
            }
        }
        return result;
    }

    /**
     * Gets a param by key
     *
     * @param key name of the param to get
     */
    public String getParam(String key) {
        // Parsed lazily and cached, so rawParams is read only once.
        if (params == null) {
            params = parseParams(rawParams);
        }
        return params.get(key);
    }

    public static class HeaderParamsBuilder {
        HashMap<String,String> params = new HashMap<String,String>();

        public void setParam(String key, String value) {
            // A null value removes the key, so the output never holds a null.
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }

        @Override
        public String toString() {
            // Each pair is written as the value, char 2, then the key;
            // pairs are separated by char 1.
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String,String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append((char) 1);
                }
                builder.append(entry.getValue());
                builder.append((char) 2);
                builder.append(entry.getKey());
            }
            return builder.toString();
        }
    }
}
