/*
 * Maps an account address or host to a webmail settings page by a suffix match against a fixed
 * table of IMAP host names. It returns null for null, empty or unmatched input.
 */
package com.eldaren.email.ui.utils;

import android.text.TextUtils;

public class NetEaseConfigUrl {
    private static final Domain2Url[] domainUrls = new Domain2Url[]{
            new Domain2Url("imap.163.com", "http://mail.163.com/?dv=pc"),
            new Domain2Url("imap.126.com", "http://mail.126.com/?dv=pc"),
            new Domain2Url("imap.yeah.net", "http://mail.yeah.net/?dv=pc")};

    public static String getConfigUrl(String address) {
        String result = null;
        if (!TextUtils.isEmpty(address)) {
            // Trimming and lowercasing make " IMAP.126.com " match the second entry. The loop
            // stops at the first matching entry.
            address = address.trim().toLowerCase();
            for (Domain2Url mapper : domainUrls) {
                // This is a plain suffix test, so "x.imap.163.com" matches too.
                if (address.endsWith(mapper.domain)) {
                    result = mapper.url;
                    break;
                }
            }
        }

        return result;
    }

    static class Domain2Url {
        public String domain;
        public String url;

        public Domain2Url(String domain, String url) {
            this.domain = domain;
            this.url = url;
        }
    }
}
