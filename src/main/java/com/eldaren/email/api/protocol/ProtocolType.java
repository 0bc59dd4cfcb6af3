/*
 * Lists the mail protocols used for accounts.
 */
package com.eldaren.email.api.protocol;

public enum ProtocolType {
    POP3, IMAP, EAS, SMTP;
    
    /**
     * Matches names ignoring case, so imap gives IMAP; null or unknown text falls back to EAS.
     */
    public static ProtocolType fromString(String protocolType) {
        ProtocolType result = EAS;
        for (ProtocolType type : ProtocolType.values()) {
            if (type.name().equalsIgnoreCase(protocolType)) {
                result = type;
                break;
            }
        }
        return result;
    }
}
