/*
 * Looks up a provider help link for a mail domain and protocol pair. A static map is filled once
 * at class load and only read afterwards. It is keyed by base domain, a colon and the protocol,
 * and both registration and lookup go through buildKey, so subdomains resolve to the same entry.
 */
package com.eldaren.email.login;

import com.eldaren.email.api.protocol.ProtocolType;

import java.util.HashMap;
import java.util.Map;

public class ServerDisabledHelper {
    private static final Map<String, String> helpUrls= new HashMap<String, String>();

    static {
        helpUrls.put(buildKey("126.com", ProtocolType.SMTP), "http://help.163.com/09/1223/14/5R7P6CJ600753VB8.html");
        helpUrls.put(buildKey("126.com", ProtocolType.IMAP), "http://help.163.com/09/1223/14/5R7P6CJ600753VB8.html");
        helpUrls.put(buildKey("163.com", ProtocolType.SMTP), "http://help.163.com/09/1223/14/5R7P6CJ600753VB8.html");
        helpUrls.put(buildKey("163.com", ProtocolType.IMAP), "http://help.163.com/09/1223/14/5R7P6CJ600753VB8.html");
        helpUrls.put(buildKey("qq.com", ProtocolType.IMAP), "http://service.mail.qq.com/cgi-bin/help?subtype=1&&id=28&&no=166");
        helpUrls.put(buildKey("qq.com", ProtocolType.POP3), "http://service.mail.qq.com/cgi-bin/help?subtype=1&&id=28&&no=166");
    }

    /**
     * Returns null when no entry exists for that pair, e.g. 163.com with POP3.
     */
    public static String getHelpUrl(String domain, ProtocolType protocol) {
        return helpUrls.get(buildKey(domain, protocol));
    }

    private static String buildKey(String domain, ProtocolType protocol) {
        // Normalizing here makes "smtp.163.com" and "163.com" produce the same key.
        return getBaseDomain(domain) + ":" + protocol;
    }

    public static String getBaseDomain(String domain) {
        int lastDot = domain.lastIndexOf(".");
        lastDot = domain.lastIndexOf(".", lastDot - 1);
        if(lastDot < 0) {
            return domain;
        }
        return domain.substring(lastDot + 1);
    }

}
