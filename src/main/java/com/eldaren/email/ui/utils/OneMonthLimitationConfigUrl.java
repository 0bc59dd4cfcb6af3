/*
 * Maps a mail server host name to a URL through a fixed table of domain suffixes. The host is
 * trimmed and lowercased, then compared against each suffix in array order, and the first match
 * gives the URL. Null, empty or unmatched hosts return null.
 */
package com.eldaren.email.ui.utils;

import android.text.TextUtils;

public class OneMonthLimitationConfigUrl {
    private static final Domain2Url[] domainUrls = new Domain2Url[]{new Domain2Url("imap.163.com", "http://mail.163.com/?dv=pc"), new Domain2Url("imap.126.com", "http://mail.126.com/?dv=pc"), new Domain2Url("imap.yeah.net", "http://mail.yeah.net/?dv=pc"), new Domain2Url("imap.qq.com", "https://mail.qq.com")};

    public static String getConfigUrl(String host) {
        String url = null;
        if (!TextUtils.isEmpty(host)) {
            host = host.trim().toLowerCase();
            for (Domain2Url each : domainUrls) {
                // Suffix match, so any longer host ending with a table entry also matches; because
                // of the break, an earlier entry wins if two could match.
                if (host.endsWith(each.domain)) {
                    url = each.url;
                    break;
                }
            }
        }
        return url;
    }
}
