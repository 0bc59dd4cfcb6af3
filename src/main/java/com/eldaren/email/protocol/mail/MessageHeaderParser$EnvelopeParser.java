package com.eldaren.email.protocol.mail;

import com.eldaren.email.android.TextUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.mime.MimeUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.james.mime4j.field.datetime.DateTime;
import org.apache.james.mime4j.field.datetime.parser.ParseException;

/**
 * Reads top-level message headers: addresses, dates, ids and list headers.
 */
class MessageHeaderParser$EnvelopeParser extends MessageHeaderParser {
    public MessageHeaderParser$EnvelopeParser(HeaderFieldContainer headerContainer) {
        super(headerContainer);
    }

    public String getSubject() {
        return MimeUtility.decodeHeader(getHeaderValue("Subject"));
    }

    /**
     * Falls back to Sender when From is empty or parses to no addresses. The Sender result is
     * returned as parsing gives it, possibly null or empty.
     */
    public Address[] getFrom() {
        final String from = getHeaderValue("From");

        if (!TextUtils.isEmpty(from)) {
            final Address[] addresses = Address.parseAddresses(from);

            if (addresses != null && addresses.length > 0)
                return addresses;
        }

        return Address.parseAddresses(getHeaderValue("Sender"));
    }

    /**
     * Unlike the body parser, this falls back to the full header value when part 0 is null, so a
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
     * Reads part 1 of every Received field and keeps the latest date. Unparseable dates are
     * skipped. On equal dates the earlier field is kept. Returns null when no field gives a date.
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

    /**
     * Returns only the first value of each name, in the order of listHeaderNames. Empty values are
     * left out, so the list may be empty but is never null.
     */
    public List<HeaderField> getListHeaders() {
        List<HeaderField> listFields = new ArrayList<HeaderField>();
        for (String headerName : listHeaderNames) {
            String headerValue = getHeaderValue(headerName);
            if (!TextUtils.isEmpty(headerValue)) {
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
            // "normal" and any unrecognised value fall through to the default of 1.
            switch (importance.toLowerCase()) {
                case "low":
                    return 0;
                case "high":
                    return 2;
                case "normal":
            }
        }
        return 1;
    }

    /**
     * Returns null for a null input or a ParseException. The failure is only logged in debug
     * builds.
     */
    private Date parseDate(final String dateString) {
        try {
            if (dateString != null) {
                return DateTime.parse(dateString).getDate();
            }
        } catch (ParseException e) {
            if (LogUtils.DEBUG) {
                LogUtils.e("MIME", "Error parseing date field : %s", dateString);
            }
        }

        return null;
    }
}
