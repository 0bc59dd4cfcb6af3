/*
 * Names the four mail protocols; fromName matches names case-insensitively and gives EAS for any
 * unknown or null name.
 */
package com.eldaren.email.d.protocol;

public enum Protocol {
    POP3,
    IMAP,
    EAS,
    SMTP;
    
    public static Protocol fromName(String name) {
        Protocol result = EAS;
        for (Protocol protocol : Protocol.values()) {
            if (protocol.name().equalsIgnoreCase(name)) {
                return protocol;
            }
        }
        return result;
    }
}
