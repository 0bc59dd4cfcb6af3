/*
 * Maps an incoming mail server name to the web mail address of a few known providers by suffix
 * match, returning null when the name is empty or nothing fits.
 */
package com.eldaren.email.ui.textbinding;

import android.text.TextUtils;

public class WebMailLinks {
    private static final HostLink[] HOSTS = {
            new HostLink("imap.163.com", "http://mail.163.com/?dv=pc"),
            new HostLink("imap.126.com", "http://mail.126.com/?dv=pc"),
            new HostLink("imap.yeah.net", "http://mail.yeah.net/?dv=pc"),
            new HostLink("imap.qq.com", "https://mail.qq.com"),
    };

    private static class HostLink {
        public String host;
        public String url;

        public HostLink(String host, String url) {
            this.host = host;
            this.url = url;
        }
    }

    public static String getWebMailUrl(String incomingServerDomain) {
        if (TextUtils.isEmpty(incomingServerDomain)) {
            return null;
        }

        // Because the name is trimmed and lower-cased, case and surrounding spaces do not matter.
        // The first HOSTS entry the name ends with wins, and any longer name with that ending also
        // matches.
        incomingServerDomain = incomingServerDomain.trim().toLowerCase();

        for (HostLink link : HOSTS) {
            if (incomingServerDomain.endsWith(link.host)) {
                return link.url;
            }
        }
        return null;
    }
}
