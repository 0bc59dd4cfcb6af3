package com.eldaren.email.ui.utils;

import android.text.TextUtils;

public class NetEaseConfigUrl {
    private static final NetEaseConfigUrl$Domain2Url[] domainUrls = new NetEaseConfigUrl$Domain2Url[]{
            new NetEaseConfigUrl$Domain2Url("imap.163.com", "http://mail.163.com/?dv=pc"),
            new NetEaseConfigUrl$Domain2Url("imap.126.com", "http://mail.126.com/?dv=pc"),
            new NetEaseConfigUrl$Domain2Url("imap.yeah.net", "http://mail.yeah.net/?dv=pc")};

    /**
     * Returns null for null, empty or unmatched input. Matching uses the trimmed, lowercased
     * input's suffix against each full host, and the first match in table order wins.
     */
    public static String getConfigUrl(String address) {
        String result = null;
        if (!TextUtils.isEmpty(address)) {
            address = address.trim().toLowerCase();
            for (NetEaseConfigUrl$Domain2Url mapper : domainUrls) {
                if (address.endsWith(mapper.domain)) {
                    result = mapper.url;
                    break;
                }
            }
        }

        return result;
    }
}
