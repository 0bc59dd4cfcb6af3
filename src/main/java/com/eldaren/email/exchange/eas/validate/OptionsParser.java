/*
 * Reads the supported EAS protocol versions and commands from the response headers of the HTTP
 * client and returns them as an OptionsResult.
 */
package com.eldaren.email.exchange.eas.validate;

import com.eldaren.email.platform.connection.IHttpClient;

import java.io.IOException;
import java.io.InputStream;

public class OptionsParser {
    private final IHttpClient httpClient;
    public OptionsParser(IHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public OptionsResult fetchOptions() throws IOException {
        InputStream in = null;
        try {
            in = httpClient.getInputStream();
            return new OptionsResult(httpClient.getHeaderField("MS-ASProtocolVersions"), httpClient.getHeaderField (
                    "MS-ASProtocolCommands"));
        } finally {
            // The null check covers the case where getInputStream threw before the stream was
            // assigned.
            if (in != null) {
                in.close();
            }
        }
    }
 }
