/*
 * Maps a mail domain and protocol to a help page address. The static block fills the map once, and
 * getHelpUrl reads it. Both go through helpKey, which reduces a hostname to its last two labels
 * with getDomain and appends the protocol. A lookup with a full server hostname therefore finds
 * the same entry as the bare domain.
 */
package com.eldaren.email.hint;

import com.eldaren.email.d.protocol.Protocol;

import java.util.HashMap;
import java.util.Map;

public class HelpUrls {
    /**
     * Keys have the form domain:protocol, using the protocol's string form. A missing pair has no
     * entry, so one domain below answers only for IMAP and POP3.
     */
    private static final Map<String, String> urlsByDomain = new HashMap<>();

    static {
        String key;

        // Each of the first five domains uses one page for SMTP, IMAP and POP3, so a single url
        // value is reused for three puts.
        String url = "http://help.163.com/09/1221/09/5R20H8L100753VB9.html";
        key = helpKey("126.com", Protocol.SMTP);
        urlsByDomain.put(key, url);
        key = helpKey("126.com", Protocol.IMAP);
        urlsByDomain.put(key, url);
        key = helpKey("126.com", Protocol.POP3);
        urlsByDomain.put(key, url);

        url = "http://help.163.com/09/1223/14/5R7P6CJ600753VB8.html";
        key = helpKey("163.com", Protocol.SMTP);
        urlsByDomain.put(key, url);
        key = helpKey("163.com", Protocol.IMAP);
        urlsByDomain.put(key, url);
        key = helpKey("163.com", Protocol.POP3);
        urlsByDomain.put(key, url);

        url = "http://service.mail.qq.com/cgi-bin/help?subtype=1&&id=28&&no=166";
        key = helpKey("qq.com", Protocol.SMTP);
        urlsByDomain.put(key, url);
        key = helpKey("qq.com", Protocol.IMAP);
        urlsByDomain.put(key, url);
        key = helpKey("qq.com", Protocol.POP3);
        urlsByDomain.put(key, url);

        url = "http://help.sina.com.cn/comquestiondetail/view/161/";
        key = helpKey("sina.com", Protocol.SMTP);
        urlsByDomain.put(key, url);
        key = helpKey("sina.com", Protocol.IMAP);
        urlsByDomain.put(key, url);
        key = helpKey("sina.com", Protocol.POP3);
        urlsByDomain.put(key, url);

        url = "http://help.mail.10086.cn/statichtml/1/Content/3620.html";
        key = helpKey("139.com", Protocol.SMTP);
        urlsByDomain.put(key, url);
        key = helpKey("139.com", Protocol.IMAP);
        urlsByDomain.put(key, url);
        key = helpKey("139.com", Protocol.POP3);
        urlsByDomain.put(key, url);

        url = "https://support.google.com/mail/answer/7126229";
        key = helpKey("gmail.com", Protocol.IMAP);
        urlsByDomain.put(key, url);

        url = "https://support.google.com/mail/answer/7104828";
        key = helpKey("gmail.com", Protocol.POP3);
        urlsByDomain.put(key, url);
    }

    /**
     * Returns null when nothing matches. The domain passes through getDomain, so a server hostname
     * works too. Case is left unchanged, while the stored domains are all lowercase.
     */
    public static String getHelpUrl(String domain, Protocol protocol) {
        return urlsByDomain.get(helpKey(domain, protocol));
    }

    private static String helpKey(String hostname, Protocol protocol) {
        return getDomain(hostname) + ":" + protocol;
    }

    /**
     * Keeps the last two dot-separated labels. For "smtp.example.com" the last dot is at 12, the
     * search from 11 finds the dot at 4, and substring(5) gives "example.com". For "example.com"
     * or "localhost" no earlier dot exists, so the input comes back unchanged.
     */
    public static String getDomain(String s){
        int lastDot = s.lastIndexOf(".", s.lastIndexOf(".") - 1);
        if (lastDot >= 0) {
            return s.substring(lastDot + 1);
        }
        return s;
    }
}
