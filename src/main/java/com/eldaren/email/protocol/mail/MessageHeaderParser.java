package com.eldaren.email.protocol.mail;

import java.util.Arrays;
import java.util.List;

/**
 * Base for header readers. Every lookup reads only the first header with a given name, so repeated
 * headers after the first are ignored.
 */
class MessageHeaderParser {
    static final List<String> listHeaderNames = Arrays.asList("List-Subscribe", "List-Unsubscribe");

    protected HeaderFieldContainer headerContainer;

    public MessageHeaderParser(final HeaderFieldContainer headerContainer) {
        this.headerContainer = headerContainer;
    }

    protected String getHeaderValue(final String headerName) {
        final HeaderField field = getHeaderField(headerName);

        // Returns null when the header is absent, so callers cannot tell a missing header from one
        // whose value is null.
        return field == null ? null : field.getValue();
    }

    protected HeaderField getHeaderField(final String headerName) {
        return this.headerContainer.getFirstHeader(headerName);
    }
}
