/*
 * Holds the parsed result of a ResolveRecipients command. It keeps two status values and an
 * ordered list of recipients, and for each recipient its address, display name, source,
 * certificates, status and optional picture. The parser fills it only through the setters and add
 * methods, which turn raw integer codes into enum values with fromCode().
 */
package com.eldaren.email.resolverecipients;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ResolveRecipientsResponse {
    /**
     * Both statuses start as UNKNOWN and stay that way if the server sends none or an unmapped
     * code.
     */
    private Status commandStatus = Status.UNKNOWN;
    private Status responseStatus = Status.UNKNOWN;
    private final List<Recipient> recipients = new ArrayList<Recipient>();

    public Recipient getFirstRecipient() {
        // Returns null when no Recipient element was parsed.
        return recipients.size() >= 1 ? recipients.get(0) : null;
    }

    public List<Recipient> getRecipients() {
        // Returns the live list rather than a copy, so changes made by callers affect this
        // response.
        return recipients;
    }

    public static enum Status {
        UNKNOWN(-1),
        SUCCESS(1),
        PROTOCOL_ERROR(5),
        SERVER_ERROR(6),
        RECIPIENT_SUGGESTION_TOTAL(2),
        RECIPIENT_SUGGESTION_PARTIAL(3),
        RESOLVE_ERROR(4);

        private int code;

        private Status(int code) {
            this.code = code;
        }

        /**
         * A linear search over the constants; any code without a match, such as 0, returns UNKNOWN
         * rather than throwing.
         */
        public static Status fromCode(int code) {
            for (Status status : Status.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    public void setCommandStatus(Status status) {
        commandStatus = status;
    }

    public void setResponseStatus(int statusCode) {
        responseStatus = Status.fromCode(statusCode);
    }

    public void setRecipientCount(int count) {
        // the count is not stored
    }
    public void addRecipient(Recipient recipient) {
        // Null arguments are dropped rather than added.
        if (null != recipient) {
            recipients.add(recipient);
        }
    }

    public static class Recipient {
        /**
         * Holds only certificates that parsed, and is empty when the server sent none.
         */
        private final ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
        private String emailAddress = null;
        private String displayName = null;
        private Picture picture = null;
        private Source source = Source.UNKNOWN;
        /**
         * Set from the Status element inside Certificates, using the same code table as the
         * command status.
         */
        private Status status = Status.UNKNOWN;

        public static enum Source {
            UNKNOWN(-1),
            GAL(1),
            CONTACT(2);

            private int code;

            private Source(int code) {
                this.code = code;
            }

            /**
             * Same lookup as Status.fromCode: 1 maps to GAL, 2 to CONTACT, and any other code to
             * UNKNOWN.
             */
            public static Source fromCode(int code) {
                for (Source source : Source.values()) {
                    if (source.code == code) {
                        return source;
                    }
                }
                return UNKNOWN;
            }
        }

        public List<X509Certificate> getCertificates() {
            return certificates;
        }

        public void setStatus(int statusCode) {
            status = Status.fromCode(statusCode);
        }

        public void addCertificate(X509Certificate cert) {
            certificates.add(cert);
        }

        public Picture getPicture() {
            return picture;
        }

        public void setPicture(Picture picture) {
            this.picture = picture;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setSource(int code) {
            source = Source.fromCode(code);
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }
    }

    public static class Picture {
        private Status status = Status.UNKNOWN;

        private byte[] data = null;

        public void setStatus(int code) {
            status = Status.fromCode(code);
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * True only when the picture's status code was 1; any other status, or none at all, gives
         * false.
         */
        public boolean isSuccess() {
            return Status.SUCCESS == status;
        }
    }
}
