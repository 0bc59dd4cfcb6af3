package com.eldaren.email.ui.utils;

/**
 * Pairs a host suffix with the page returned for it; both fields are mutable.
 */
class NetEaseConfigUrl$Domain2Url {
    public String domain;
    public String url;

    public NetEaseConfigUrl$Domain2Url(String domain, String url) {
        this.domain = domain;
        this.url = url;
    }
}
