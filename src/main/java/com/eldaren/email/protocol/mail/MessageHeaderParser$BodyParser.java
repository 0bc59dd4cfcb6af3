package com.eldaren.email.protocol.mail;

import com.eldaren.email.android.TextUtils;

/**
 * Reads MIME part headers. Content-Disposition and Content-Type are fetched once in the
 * constructor, so later changes to the container are not seen by these getters.
 */
class MessageHeaderParser$BodyParser extends MessageHeaderParser {
    private HeaderField dispositionField;
    private HeaderField contentTypeField;

    public MessageHeaderParser$BodyParser(HeaderFieldContainer headerContainer) {
        super(headerContainer);

        this.dispositionField = this.headerContainer.getFirstHeader("Content-Disposition");
        this.contentTypeField = this.headerContainer.getFirstHeader("Content-Type");
    }

    public String getDisposition() {
        // Part 0 is the disposition token alone, without its parameters.
        return this.dispositionField != null ? this.dispositionField.getPart(0) : null;
    }

    public String getTransferEncoding() {
        return getHeaderValue("Content-Transfer-Encoding");
    }

    public String getContentType() {
        return this.contentTypeField != null ? this.contentTypeField.getPart(0) : null;
    }

    /**
     * The Content-Type "name" parameter wins over the Content-Disposition "filename". An empty
     * value counts as absent, so the next source is tried.
     */
    public String getFileName() {
        String value = null;

        if (this.contentTypeField != null) {
            value = this.contentTypeField.getParameter("name");

            if (!TextUtils.isEmpty(value))
                return value;
        }

        if (this.dispositionField != null) {
            value = this.dispositionField.getParameter("filename");

            if (!TextUtils.isEmpty(value))
                return value;
        }

        return null;
    }

    public String getDescription() {
        return getHeaderValue("Content-Description");
    }

    public String getContentId() {
        return getHeaderValue("Content-ID");
    }

    /**
     * Returns -1 when there is no disposition, no size parameter, an empty one, or one that
     * Long.parseLong rejects. Callers must treat -1 as unknown.
     */
    public long getSize() {
        if (this.dispositionField != null) {
            final String value = this.dispositionField.getParameter("size");

            if (!TextUtils.isEmpty(value)) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException ex) {
                }
            }
        }

        return -1;
    }

    public String getCharset() {
        return this.contentTypeField != null ? this.contentTypeField.getParameter("charset") : null;
    }
}
