/*
 * Collects the server's supported protocol versions and commands from two response headers into an
 * OptionsResult; the response body is never read.
 */
package com.eldaren.email.eas.options;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.IOException;
import java.io.InputStream;

public class OptionsParser {

    private final HttpConnection response;

    public OptionsParser(HttpConnection response) {
        this.response = response;
    }

    public OptionsResult parseOptions() throws IOException {
        InputStream inputStream = null;

        try {
            // The stream is only obtained here and then closed in the finally block, including
            // when the header check throws.
            inputStream = response.getInputStream();

            String serverVersions = response.getHeaderField("MS-ASProtocolVersions");
            String serverCommands = response.getHeaderField("MS-ASProtocolCommands");

            // Fails only when both headers are empty; one present header is enough, and the other
            // is passed on as returned.
            if (TextUtils2.isEmpty(serverVersions) && TextUtils2.isEmpty(serverCommands)) {
                throw new EasParseException("The MS-ASProtocolVersions and MS-ASProtocolCommands header of options response does not exist or is empty");
            }

            return new OptionsResult(serverVersions, serverCommands);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
