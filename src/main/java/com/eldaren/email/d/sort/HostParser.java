/*
 * Parses text into ServerConfig entries by passing it and the lenient flag to
 * EmailAddress.parseLenient.
 */
package com.eldaren.email.d.sort;

import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.mime.EmailAddress;

public class HostParser {
    public static ServerConfig[] parse(String content, boolean lenient) {
        return EmailAddress.parseLenient(content, lenient);
    }
}
