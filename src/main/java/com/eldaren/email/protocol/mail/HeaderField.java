/*
 * Holds one header name and its value as returned by MimeUtility.decodeHeaderValue, and splits
 * that value on ';' so that parameters such as a boundary can be read back without their quotes.
 */
package com.eldaren.email.protocol.mail;

import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.utils.common.TextUtilities;

import java.util.regex.Pattern;

public class HeaderField {
    private final String name;


    public String getValue() {
        return value;
    }

    private final String value;

    public static final Pattern QUOTED_PATTERN = Pattern.compile("\"([^\"]*?)\"");

    final String[] parts;

    public HeaderField(String name, String value) {
        this.name = name;
        this.value = MimeUtility.decodeHeaderValue(value);
        // A value without ';' gets no parts, so getPart and getParameter return null even for
        // index 0.
        if(this.value.contains(";")){
            parts = this.value.split(";");
        } else {
            parts = new String[0];
        }
    }

    public String getParameter(String parameterName) {
        for (String part : parts) {
            if (TextUtilities.matchesParameterName(part.trim(), parameterName)) {
                int parameterValueIndex = part.indexOf('=');
                // The value after '=' is unquoted, e.g. part ' charset="utf-8"' gives utf-8.
                if (parameterValueIndex > 0) {
                    return unquote(part.substring(parameterValueIndex + 1));
                }
            }
        }
        return null;
    }

    public String getPart(int index) {
        return (parts.length > index) ? unquote(parts[index]) : null;
    }

    private String unquote(String text) {
        // Strips every pair of double quotes, not only enclosing ones, then trims again.
        return QUOTED_PATTERN.matcher(text.trim()).replaceAll("$1").trim();
    }

    /**
     * @return The name of the HeaderField.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
