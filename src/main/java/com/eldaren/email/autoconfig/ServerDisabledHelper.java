/*
 * Recognizes when a mail server rejected a login because access for that protocol is turned off on
 * the account, and supplies a help page for that case. A static table maps a key made of a host's
 * last two domain labels plus the protocol to an Info. isDisabledByError matches an authentication
 * failure's detail text against the entry's keywords, and getHelpUrl returns the entry's URL.
 */
package com.eldaren.email.autoconfig;

import android.text.TextUtils;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.protocol.ProtocolType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerDisabledHelper {

    /**
     * Filled once in the static block and only read afterward; several keys share the same Info
     * object.
     */
    private final static Map disabledInfoByKey = new ConcurrentHashMap();

    static {
        Info _126comImapDisabledInfo = new Info("http://help.163.com/09/1223/14/5R7P6CJ600753VB8.html", new String[]{"suspended"});
        Info _126comSmtpDisabledInfo = new Info("http://help.163.com/09/1223/14/5R7P6CJ600753VB8.html", new String[]{"550"});
        disabledInfoByKey.put(buildKey("126.com", ProtocolType.SMTP), _126comSmtpDisabledInfo);
        disabledInfoByKey.put(buildKey("126.com", ProtocolType.IMAP), _126comImapDisabledInfo);
        disabledInfoByKey.put(buildKey("163.com", ProtocolType.SMTP), _126comSmtpDisabledInfo);
        disabledInfoByKey.put(buildKey("163.com", ProtocolType.IMAP), _126comImapDisabledInfo);
        // An empty keyword list means isDisabledByError never reports these keys, although
        // getHelpUrl still returns their URL.
        Info qqcomDisabledInfo = new Info("http://service.mail.qq.com/cgi-bin/help?subtype=1&&id=28&&no=166", new String[0]);
        disabledInfoByKey.put(buildKey("qq.com", ProtocolType.IMAP), qqcomDisabledInfo);
        disabledInfoByKey.put(buildKey("qq.com", ProtocolType.POP3), qqcomDisabledInfo);
    }

    public ServerDisabledHelper() {
    }

    public static boolean isDisabledByError(String host, AuthenticationException ex) {
        boolean result = false;
        if (!TextUtils.isEmpty(host) && ex != null) {
            String errorMsg = ex.getDetail();
            Info info = (Info)disabledInfoByKey.get(buildKey(host, ex.getProtocol()));
            // Every keyword must appear in the detail text, and an entry with no keywords gives
            // false. With keywords {"550"}, a detail containing "550" gives true and any other
            // detail gives false.
            if (info != null && info.keywords.length > 0) {
                result = true;
                String[] keywords = info.keywords;
                int count = keywords.length;

                for(int i = 0; i < count; ++i) {
                    String keyword = keywords[i];
                    if (!errorMsg.contains(keyword)) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static String getHelpUrl(String host, ProtocolType protocol) {
        Info info = (Info)disabledInfoByKey.get(buildKey(host, protocol));
        return info != null?info.url:null;
    }

    private static String buildKey(String host, ProtocolType protocol) {
        // Subdomains collapse onto the root domain, so "smtp.example.com" and "example.com" with
        // the same protocol share one entry.
        return getRootDomain(host) + ":" + protocol;
    }

    public static String getRootDomain(String domain) {
        // Keeps everything after the second-to-last dot. For "smtp.example.com", lastDot is 12 and
        // secondLastDot is 4, so the result is "example.com". A name with at most one dot, such as
        // "localhost", comes back whole because lastIndexOf returns -1.
        int lastDot = domain.lastIndexOf("." );
        int secondLastDot = domain.lastIndexOf("." , lastDot - 1);
        int startIndex = secondLastDot >= 0 ? secondLastDot + 1 : 0;
        return domain.substring(startIndex);
    }

    /**
     * All keywords must appear in an error message for a match. The url is what getHelpUrl
     * returns.
     */
    static class Info {
        String url;
        String[] keywords;

        Info(String url, String[] keywords) {
            this.url = url;
            this.keywords = keywords;
        }
    }
}
