/*
 * Reads typed values out of a HeaderFieldContainer for one MIME message or part. The base class
 * looks up only the first field with a given name. BodyParser looks up Content-Disposition and
 * Content-Type once, when it is built, and derives disposition, type, file name, size and charset
 * from their parts and parameters. EnvelopeParser decodes the subject, parses address lists and
 * dates, and collects list headers. Apart from BodyParser's two stored fields, every getter reads
 * the container again on each call.
 */
package com.eldaren.email.protocol.mail;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import android.text.TextUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.mime.MimeUtility;
import java.util.ArrayList;
import java.util.Date;
import org.apache.james.mime4j.dom.datetime.DateTime;
import org.apache.james.mime4j.field.datetime.parser.DateTimeParser;
import org.apache.james.mime4j.field.datetime.parser.ParseException;

class MessageHeaderParser {
    /**
     * Only these two names are collected by getListHeaders, and the result follows this order.
     */
    static final List<String> listHeaderNames = Arrays.asList("List-Subscribe", "List-Unsubscribe");

    protected HeaderFieldContainer headerContainer;

    public MessageHeaderParser(final HeaderFieldContainer headerContainer) {
        this.headerContainer = headerContainer;
    }

    /**
     * Returns null when the header is absent, otherwise the value of the first field with that
     * name, so any repeated header after the first is ignored.
     */
    protected String getHeaderValue(final String headerName) {
        final HeaderField field = getHeaderField(headerName);

        return field == null ? null : field.getValue();
    }

    protected HeaderField getHeaderField(final String headerName) {
        return this.headerContainer.getFirstHeader(headerName);
    }

    static class BodyParser extends MessageHeaderParser {
        private HeaderField dispositionField;
        private HeaderField contentTypeField;

        public BodyParser(HeaderFieldContainer headerContainer) {
            super(headerContainer);

            // These two lookups happen only here and every later getter reads the stored fields,
            // so the container must already hold its headers when the parser is constructed.
            this.dispositionField = this.headerContainer.getFirstHeader("Content-Disposition");
            this.contentTypeField = this.headerContainer.getFirstHeader("Content-Type");
        }

        public String getDisposition() {
            // Returns null without the header; otherwise part 0, or the whole value when part 0 is
            // null.
            return this.dispositionField == null ? null : this.dispositionField.getPart(0) != null
                    ? this.dispositionField.getPart(0) : this.dispositionField.getValue();
        }

        public String getTransferEncoding() {
            return getHeaderValue("Content-Transfer-Encoding");
        }

        public String getContentType() {
            return this.contentTypeField == null ? null : this.contentTypeField.getPart(0) != null
                    ? this.contentTypeField.getPart(0) : this.contentTypeField.getValue();
        }

        public String getFileName() {
            String value = null;

            // The Content-Type name parameter wins over the Content-Disposition filename, and an
            // empty parameter counts as missing, so name="" falls through to filename.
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
         * Returns -1 when there is no disposition field, no size parameter, or one that
         * Long.parseLong rejects: size=2048 gives 2048, size=2kB gives -1.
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
            // Only Content-Type is consulted; null when that header is missing.
            return this.contentTypeField != null ? this.contentTypeField.getParameter("charset") : null;
        }
    }

    static class EnvelopeParser extends MessageHeaderParser {
        public EnvelopeParser(HeaderFieldContainer headerContainer) {
            super(headerContainer);
        }

        public String getSubject() {
            // The raw Subject value is run through MimeUtility.decodeHeader before it is returned.
            return MimeUtility.decodeHeader(getHeaderValue("Subject"));
        }

        public Address[] getFrom() {
            final String from = getHeaderValue("From");

            // Sender is used only when From is missing, empty, or parses to no addresses.
            if (!TextUtils.isEmpty(from)) {
                final Address[] addresses = Address.parseAddresses(from);

                if (addresses != null && addresses.length > 0)
                    return addresses;
            }

            return Address.parseAddresses(getHeaderValue("Sender"));
        }

        /**
         * Like the body parser, this falls back to the full header value when part 0 is null, so a
         * field without separable parts still yields a type.
         */
        public String getContentType() {
            final HeaderField field = getHeaderField("Content-Type");
            String value = null;
            if (field != null) {
                value = field.getPart(0);
                if (value == null) {
                    value = field.getValue();
                }
            }
            return value;
        }

        public Address[] getTo() {
            return Address.parseAddresses(getHeaderValue("To"));
        }

        public Address[] getCc() {
            return Address.parseAddresses(getHeaderValue("Cc"));
        }

        public Address[] getBcc() {
            return Address.parseAddresses(getHeaderValue("Bcc"));
        }

        public Address[] getReplyTo() {
            return Address.parseAddresses(getHeaderValue("Reply-To"));
        }

        public String getMessageId() {
            return getHeaderValue("Message-ID");
        }

        public String getInReplyTo() {
            return getHeaderValue("In-Reply-To");
        }

        public String getReferences() {
            return getHeaderValue("References");
        }

        public Date getDate() {
            return parseDate(getHeaderValue("Date"));
        }

        public HeaderField[] getReceivedFields() {
            return this.headerContainer.getHeaders("Received");
        }

        /**
         * Keeps the latest date among all Received fields, read from part 1 of each. Parts that
         * fail to parse are skipped, equal dates keep the earlier field, and null is returned if
         * none parse. For entries at 10:00 and 12:00 the result is 12:00.
         */
        public Date getLatestReceivedDate() {
            Date result = null;
            for (HeaderField field : getReceivedFields()) {
                final Date date = parseDate(field.getPart(1));
                if (date != null && (result == null || date.after(result))) {
                    result = date;
                }
            }
            return result;
        }

        public List<HeaderField> getListHeaders() {
            List<HeaderField> listFields = new ArrayList<HeaderField>();
            for (String headerName : listHeaderNames) {
                String headerValue = getHeaderValue(headerName);
                if (!TextUtils.isEmpty(headerValue)) {
                    // A new HeaderField is built from the name and the first value, so the list
                    // holds at most one field per name and shares no objects with the container.
                    HeaderField headerField = new HeaderField(headerName, headerValue);
                    listFields.add(headerField);
                }
            }

            return listFields;
        }

        // 0 = low, 1 = normal, 2 = high
        public int getImportance() {
            final String importance = getHeaderValue("Importance");
            if (!TextUtils.isEmpty(importance)) {
                // Matching ignores case under Locale.ROOT, so HIGH gives 2; normal, a missing
                // header or any other word falls through to 1.
                switch (importance.toLowerCase(Locale.ROOT)) {
                    case "low":
                        return 0;
                    case "high":
                        return 2;
                    case "normal":
                }
            }
            return 1;
        }

        private Date parseDate(final String dateString) {
            try {
                // A null header skips parsing and yields null.
                if (dateString != null) {
                    return new DateTimeParser(new java.io.StringReader(dateString)).parseAll().getDate();
                }
            } catch (ParseException e) {
                if (LogUtils.DEBUG) {
                    LogUtils.e("MIME", "Error parseing date field : %s", dateString);
                }
            }

            return null;
        }
    }
}
