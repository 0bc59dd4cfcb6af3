/*
 * Returns a default port chosen from the protocol type, the security flag and the isInAccount
 * switch. Only the isInAccount branch can return -1, which it does for any type other than POP3,
 * IMAP or EAS.
 */
package com.eldaren.email.utils;

import com.eldaren.email.api.protocol.ProtocolType;

public class HostAuthUtils {
    public static int getPort(ProtocolType type, boolean security, boolean isInAccount) {
        if (isInAccount) {
            if (type == ProtocolType.POP3) {
                return security ? 995 : 110;
            } else if (type == ProtocolType.IMAP) {
                return security ? 993 : 143;
            } else if ( type == ProtocolType.EAS ) {
                return security ? 443 : 80;
            } else {
                return -1;
            }
        } else {
            if ( type == ProtocolType.EAS ) {
                return security ? 443 : 80;
            } else {
                // Every non-EAS type lands here, POP3 and IMAP included. For example,
                // getPort(IMAP, true, false) returns 465.
                return security ? 465 : 25;
            }
        }
    }
}
