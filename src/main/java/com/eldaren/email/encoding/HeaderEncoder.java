package com.eldaren.email.encoding;

import com.eldaren.email.protocol.mime.MimeUtility;

/**
 * Writes header values for outgoing MIME: non-ASCII text as RFC 2047 encoded words, folded so
 * lines stay within 76 characters. used is the number of characters already on the first line.
 */
public class HeaderEncoder {

    public static String encodeHeader(String value, int used) {
        return MimeUtility.foldAndEncode(value, used);
    }

    /**
     * The address list is already encoded; it is only folded.
     */
    public static String foldAddressList(String addressList, int used) {
        return MimeUtility.fold(addressList, used);
    }
}
