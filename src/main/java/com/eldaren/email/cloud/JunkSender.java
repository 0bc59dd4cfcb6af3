/*
 * Reports a sender address as junk by sending a GET to the JunkSender endpoint. The outcome is not
 * checked or returned.
 */
package com.eldaren.email.cloud;

import com.eldaren.email.form.FormHttpRequest.HttpMethod;

import java.util.HashMap;

public class JunkSender {
    private static final String JUNK_SENDER_URL = "https://" + CloudRequest.CLOUD_HOST + "/api/JunkSender/";

    public static void reportJunk(String senderAddress) {
        String url = JUNK_SENDER_URL + senderAddress + "/1";

        CloudRequest request = new CloudRequest();
        request.setUrl(url);
        request.setMethod(HttpMethod.GET);
        CloudRequest.logRequest(url, (HashMap<String, Object>) null);
        request.execute();
    }
}
