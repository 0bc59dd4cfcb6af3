/*
 * Wraps a HeaderBlock and turns named header fields into typed values for a MIME part or a whole
 * message. The base class looks up a field by name and gives its raw value. PartHeaderReader
 * fetches Content-Type and Content-Disposition once, in its constructor, and takes the type, file
 * name, size and charset from their tokens and parameters. MessageHeaderReader parses addresses,
 * dates, list headers, importance and sensitivity. Missing headers mostly give null, -1 or a
 * default code rather than an exception.
 */
package com.eldaren.email.mime;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class HeaderReader {
    /**
     * getListHeaders checks these names in this order, so its result follows the same order.
     */
    private static final List<String> listHeaderNames = Arrays.asList("List-Subscribe",
            "List-Unsubscribe");
    protected HeaderBlock header;

    public HeaderReader(HeaderBlock header) {
        this.header = header;
    }

    /**
     * Gives null when the block has no field of that name.
     */
    protected String getHeaderValue(String name) {
        HeaderField header = getHeader(name);
        return (header == null ? null : header.getValue());
    }

    /**
     * Reads the smime-type parameter of Content-Type, or gives null when there is no Content-Type
     * field.
     */
    public String getSmimeType() {
        HeaderField contentTypeHeader = getHeader("Content-Type");
        return (contentTypeHeader != null ? contentTypeHeader.findParam("smime-type") : null);
    }

    protected HeaderField getHeader(String name) {
        return header.getField(name);
    }

    /**
     * Both fields are looked up once, at construction, and reused by every getter below.
     */
    static class PartHeaderReader extends HeaderReader {
        private HeaderField dispositionHeader;
        private HeaderField contentTypeHeader;

        public PartHeaderReader(HeaderBlock header) {
            super(header);
            dispositionHeader = header.getField("Content-Disposition");
            contentTypeHeader = header.getField("Content-Type");
        }

        /**
         * Prefers the first token of the field, such as the disposition type, and falls back to
         * the whole raw value when there is no such token.
         */
        public String getDisposition() {
            return (dispositionHeader == null ? null : dispositionHeader.getToken(0) != null
                    ? dispositionHeader.getToken(0) : dispositionHeader.getValue());
        }

        public String getTransferEncoding() {
            return getHeaderValue("Content-Transfer-Encoding");
        }

        public String getContentType() {
            return (contentTypeHeader == null ? null : contentTypeHeader.getToken(0) != null
                    ? contentTypeHeader.getToken(0) : contentTypeHeader.getValue());
        }

        /**
         * The name parameter of Content-Type wins over the filename parameter of
         * Content-Disposition. Empty values are skipped as if absent, so null means neither header
         * gave a usable name.
         */
        public String getFileName() {
            String fileName;

            if (contentTypeHeader != null) {
                fileName = contentTypeHeader.findParam("name");
                if (!TextUtils2.isEmpty(fileName)) {
                    return fileName;
                }
            }
            if (dispositionHeader != null) {
                fileName = dispositionHeader.findParam("filename");
                if (!TextUtils2.isEmpty(fileName)) {
                    return fileName;
                }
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
         * Reads the size parameter of Content-Disposition. It gives -1 when the header or
         * parameter is missing or empty, or when the value is not a plain long; for example,
         * "2048" gives 2048 but "2kb" gives -1.
         */
        public long getSize() {
            if (dispositionHeader != null) {
                String sizeString = dispositionHeader.findParam("size");
                if (!TextUtils2.isEmpty(sizeString)) {
                    try {
                        return Long.parseLong(sizeString);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            return -1;
        }

        public String getCharset() {
            return (contentTypeHeader != null ? contentTypeHeader.findParam("charset") : null);
        }
    }

    static class MessageHeaderReader extends HeaderReader {
        public MessageHeaderReader(HeaderBlock header) {
            super(header);
        }

        public String getSubject() {
            // The raw Subject value goes through AttachmentDecoder.decode before it is returned.
            return AttachmentDecoder.decode(getHeaderValue("Subject"));
        }

        /**
         * Uses From when it is non-empty and parses to at least one address. Otherwise it returns
         * whatever Sender parses to, which is not checked further.
         */
        public EmailAddress[] getFrom() {
            String fromValue = getHeaderValue("From");
            EmailAddress[] from;

            if (!TextUtils2.isEmpty(fromValue)) {
                from = EmailAddress.parseAddresses(fromValue);
                if (from != null && from.length > 0)
                    return from;
            }

            from = EmailAddress.parseAddresses(getHeaderValue("Sender"));
            return from;
        }

        /**
         * Like the part reader, this falls back to the whole raw header value when there is no
         * first token.
         */
        public String getContentType() {
            HeaderField contentTypeHeader = getHeader("Content-Type");
            String contentType = null;

            if (contentTypeHeader != null) {
                contentType = contentTypeHeader.getToken(0);
                if (contentType == null) {
                    contentType = contentTypeHeader.getValue();
                }
            }
            return contentType;
        }

        public EmailAddress[] getTo() {
            return EmailAddress.parseAddresses(getHeaderValue("To"));
        }

        public EmailAddress[] getCc() {
            return EmailAddress.parseAddresses(getHeaderValue("Cc"));
        }

        public EmailAddress[] getBcc() {
            return EmailAddress.parseAddresses(getHeaderValue("Bcc"));
        }

        public EmailAddress[] getReplyTo() {
            return EmailAddress.parseAddresses(getHeaderValue("Reply-To"));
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

        public HeaderField[] getReceivedHeaders() {
            return header.getAllFields("Received");
        }

        /**
         * Each Received field's second token is parsed as a date. The latest date that parses is
         * kept, and null is returned when none parse.
         */
        public Date getReceivedDate() {
            HeaderField[] receivedHeaders = getReceivedHeaders();
            Date latestDate = null;
            for (HeaderField field : receivedHeaders) {
                Date receivedDate = parseDate(field.getToken(1));
                if (receivedDate != null) {
                    if (latestDate == null || receivedDate.after(latestDate)) {
                        latestDate = receivedDate;
                    }
                }
            }
            return latestDate;
        }

        /**
         * Builds a new HeaderField for each listed header whose value is non-empty; absent or
         * empty ones are left out.
         */
        public List<HeaderField> getListHeaders() {
            List<HeaderField> listHeaders = new ArrayList<HeaderField>();
            for (String listHeaderName : listHeaderNames) {
                String listHeaderValue = getHeaderValue(listHeaderName);
                if (!TextUtils2.isEmpty(listHeaderValue)) {
                    listHeaders.add(new HeaderField(listHeaderName, listHeaderValue));
                }
            }
            return listHeaders;
        }

        public int getImportance() {
            // 0 = low, 1 = normal, 2 = high
            int importance = 1;
            String importanceString = getHeaderValue("Importance");
            if (!TextUtils2.isEmpty(importanceString)) {
                // The value is lowercased with Locale.ROOT, so "HIGH" becomes "high" and maps to 2
                // in any default locale; unknown values keep the normal code 1.
                switch (importanceString.toLowerCase(Locale.ROOT)) {
                    case "normal":
                        importance = 1;
                        break;
                    case "low":
                        importance = 0;
                        break;
                    case "high":
                        importance = 2;
                        break;
                }
            }
            return importance;
        }

        public int getSensitivity() {
            // 0 = normal, 1 = personal, 2 = private, 3 = company confidential
            int sensitivity = 0;
            String sensitivityString = getHeaderValue("Sensitivity");
            // Matching ignores case, and any unrecognised value keeps the normal code 0.
            if (!TextUtils2.isEmpty(sensitivityString)) {
                if (sensitivityString.equalsIgnoreCase("Personal")) {
                    sensitivity = 1;
                } else if (sensitivityString.equalsIgnoreCase("Private")) {
                    sensitivity = 2;
                } else if (sensitivityString.equalsIgnoreCase("Company-Confidential")) {
                    sensitivity = 3;
                }
            }
            return sensitivity;
        }

        /**
         * Parses with mime4j's DateTimeParser; on a ParseException it logs when debugging is
         * enabled and gives null, as it also does for a null input.
         */
        private Date parseDate(String dateString) {
            if (dateString != null) {
                try {
                    return new org.apache.james.mime4j.field.datetime.parser.DateTimeParser(new java.io.StringReader(dateString)).parseAll().getDate();
                } catch (org.apache.james.mime4j.field.datetime.parser.ParseException e) {
                    if (Logger2.debugEnabled) {
                        Logger2.debug("MIME", "Error parseing date field : %s", dateString);
                    }
                }
            }
            return null;
        }
    }
}
