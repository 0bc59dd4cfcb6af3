/*
 * Holds the parsed outcome of a recipient resolution: an overall status, a protocol status and an
 * ordered list of recipients. Each recipient carries its type, names, an optional picture and its
 * certificates. Integer codes from the parser become enum values through fromValue lookups that
 * fall back to UNKNOWN.
 */
package com.eldaren.email.exchange.eas.resolverecipient;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ResolveRecipientResult {
    /**
     * Both statuses start as UNKNOWN and stay so if the response carries no matching element.
     */
    private Status status = Status.UNKNOWN;
    private Status protocolStatus = Status.UNKNOWN;
    private final List<RecipientInfo> recipients = new ArrayList();

    public ResolveRecipientResult() {
    }

    /**
     * Returns null when no recipient was added.
     */
    public RecipientInfo getFirstRecipient() {
        return this.recipients.size() >= 1?this.recipients.get(0):null;
    }

    /**
     * Returns the backing list itself, so changes made by the caller alter this result.
     */
    public List<RecipientInfo> getRecipients() {
        return this.recipients;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setProtocolStatus(int status) {
        this.protocolStatus = Status.fromValue(status);
    }

    public void setIgnoredValue(int ignoredValue) {
    }

    /**
     * A null recipient is ignored. Otherwise recipients keep the order in which the parser added
     * them.
     */
    public void addRecipient(RecipientInfo recipient) {
        if(recipient != null) {
            this.recipients.add(recipient);
        }

    }

    public enum Status {
        UNKNOWN(-1),
        SUCCESS(1),
        PROTOCOL_ERROR(5),
        SERVER_ERROR(6),
        RECIPIENT_SUGGESTION_TOTAL(2),
        RECIPIENT_SUGGESTION_PARTIAL(3),
        RESOLVE_ERROR(4);

        private int value;

        private Status(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose value matches.
         * For example, 3 gives RECIPIENT_SUGGESTION_PARTIAL, and 0 or 7 give UNKNOWN. Passing -1
         * also yields UNKNOWN, because that is its own value.
         */
        public static Status fromValue(int value) {
            Status[] statuses = values();
            int length = statuses.length;

            for(int i = 0; i < length; ++i) {
                Status status = statuses[i];
                if(status.value == value) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }

    public static class Picture {
        private Status status;
        private byte[] data;

        public Picture() {
            this.status = Status.UNKNOWN;
            this.data = null;
        }

        public void setStatus(int status) {
            this.status = Status.fromValue(status);
        }

        public byte[] getData() {
            return this.data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * True only when the picture's status element mapped to SUCCESS, which is code 1. A
         * picture with no status element stays UNKNOWN and reports false.
         */
        public boolean isSuccess() {
            return this.status == Status.SUCCESS;
        }
    }

    public static class RecipientInfo {
        private final ArrayList<X509Certificate> certificates = new ArrayList();
        private String emailAddress = null;
        private String displayName = null;
        private Picture picture = null;
        private Type type;
        private Status status;

        public RecipientInfo() {
            this.type = Type.UNKNOWN;
            this.status = Status.UNKNOWN;
        }

        /**
         * Returns the live list, which the parser appends to through addCertificate.
         */
        public List<X509Certificate> getCertificates() {
            return this.certificates;
        }

        public void setStatus(int status) {
            this.status = Status.fromValue(status);
        }

        public void addCertificate(X509Certificate cert) {
            this.certificates.add(cert);
        }

        public Picture getPicture() {
            return this.picture;
        }

        public void setPicture(Picture picture) {
            this.picture = picture;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public void setDisplayName(String name) {
            this.displayName = name;
        }

        public void setType(int type) {
            this.type = Type.fromValue(type);
        }

        public String getEmailAddress() {
            return this.emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public enum Type {
            UNKNOWN(-1),
            GAL(1),
            CONTACT(2);

            private int value;

            Type(int value) {
                this.value = value;
            }

            /**
             * Uses the same lookup as Status.fromValue: 1 gives GAL, 2 gives CONTACT, and anything
             * else gives UNKNOWN.
             */
            public static Type fromValue(int value) {
                Type[] types = values();
                int length = types.length;

                for(int i = 0; i < length; ++i) {
                    Type type = types[i];
                    if(type.value == value) {
                        return type;
                    }
                }

                return UNKNOWN;
            }
        }
    }
}
