/*
 * Holds one header's name and decoded value, and splits that value on semicolons into tokens.
 * findParam looks up parameters in those tokens, and getToken reads one by position; both strip
 * surrounding double quotes through unquote.
 */
package com.eldaren.email.mime;

import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.helper.AddressUtils;

import java.util.regex.Pattern;

public class HeaderField {
    private final String name;
    private final String value;

    final String[] tokens;

    public HeaderField(String name, String rawValue) {
        this.name = name;
        this.value = AttachmentDecoder.decodeValue(rawValue);

        // A value without a semicolon gets an empty token array, so findParam returns null and
        // getToken returns null for every non-negative index; e.g. "text/plain; charset=x" gives
        // tokens "text/plain" and " charset=x".
        if (value.contains(";")) {
            this.tokens= value.split(";");
        } else {
            this.tokens = new String[0];
        }
    }

    public String findParam(String name) {
        for (String token : tokens) {
            if (AddressUtils.equalsIgnoreCase(token.trim(), name)) {
                // The parameter value is the text after the first '='; a token with no '=' or with
                // '=' at position 0 yields nothing.
                int idx = token.indexOf('=');
                if (idx > 0) {
                    return unquote(token.substring(idx + 1));
                }
            }
        }

        return null;
    }

    public String getToken(int tokenIndex){
        return (tokens.length > tokenIndex) ? unquote(tokens[tokenIndex]) : null;
    }

    private String unquote(String v){
        // Each quoted run is replaced by its contents before trimming, e.g. "\"a.txt\" " becomes
        // a.txt.
        return QUOTED_PATTERN.matcher(v.trim()).replaceAll("$1").trim();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString(){
        return name + "=" + value;
    }

    public static final Pattern QUOTED_PATTERN = Pattern.compile("\"([^\"]*?)\"");
}
