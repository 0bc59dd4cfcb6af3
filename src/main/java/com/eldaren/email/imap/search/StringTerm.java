/*
 * Header or body criterion written as its keyword followed by the search text.
 */
package com.eldaren.email.imap.search;

import com.eldaren.email.imap.ImapSearchTerms;

import com.eldaren.email.utils.common.TextUtilities;

public class StringTerm extends SearchTerm {

    protected String text;

    StringTerm(ImapSearchTerms.SearchHeaderKey type, String text) {
        super(type.name());
        this.text = text;
    }
    
    @Override
    public void appendTo (StringBuilder builder) {
        // ASCII text without CR or LF is quoted, so a"b becomes FROM "a\"b". Otherwise the text
        // follows a brace-wrapped length, which counts bytes in the platform default charset and
        // can exceed the char count.
        if (isAsciiOnly() && text.indexOf('\r') < 0 && text.indexOf('\n') < 0) {
            builder.append(keyword).append(" \"");
            appendQuoted(builder, text);
            builder.append('"');
        } else {
            builder.append(keyword).append(" {").append(text.getBytes()
                    .length).append("}\n").append(text);
        }
    }

    @Override
    public boolean isAsciiOnly () {
        return TextUtilities.isAscii(text);
    }

    /**
     * Backslash-escapes only double quotes and backslashes; every other char is copied as is.
     */
    private static void appendQuoted(StringBuilder builder, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                builder.append('\\');
            }
            builder.append(c);
        }
    }

}
