/*
 * Links a host-name suffix to the URL returned for hosts that end with it.
 */
package com.eldaren.email.ui.utils;

class Domain2Url {
    public String domain;
    public String url;

    public Domain2Url(String domain, String url) {
        this.domain = domain;
        this.url = url;
    }
}
