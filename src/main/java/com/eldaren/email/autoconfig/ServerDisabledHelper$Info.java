package com.eldaren.email.autoconfig;

/**
 * All keywords must appear in an error message for a match. The url is what getHelpUrl
 * returns.
 */
class ServerDisabledHelper$Info {
    String url;
    String[] keywords;

    ServerDisabledHelper$Info(String url, String[] keywords) {
        this.url = url;
        this.keywords = keywords;
    }
}
