/*
 * Renders a header or body criterion, quoting the value when AddressUtils.isQuotable accepts it
 * and otherwise writing it as a length-prefixed literal.
 */
package com.eldaren.email.search.term;

import com.eldaren.email.imap.ImapSearchTerms.SearchHeaderKey;
import com.eldaren.email.helper.AddressUtils;

public class FieldTerm extends SearchTerm {
    protected String value;

    FieldTerm(SearchHeaderKey key, String value) {
        super(key.name());
        this.value = value;
    }

    @Override
    public void appendTo(StringBuilder builder) {
        if (matches()){
            builder.append(keyword).append(" \"").append(value).append('"');
        }else{
            // Literal form: byte count in braces, a newline, then the raw value, so a 3-byte value
            // gives KEY {3} and a line break before it; getBytes uses the default charset.
            builder.append(keyword).append(" {").append(value.getBytes().length)
                    .append("}\n").append(value);
        }
    }

    @Override
    public boolean matches() {
        return AddressUtils.isQuotable(value);
    }
}
