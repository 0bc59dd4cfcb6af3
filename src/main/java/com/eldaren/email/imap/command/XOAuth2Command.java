/*
 * Drives the client side of an XOAUTH2 authentication. It reads replies until the tagged
 * completion and answers any continuation request by writing to the connection. It records
 * capabilities from untagged CAPABILITY replies or from a CAPABILITY code on an OK completion, and
 * the later one wins. NO and BAD completions are logged and thrown. It returns null when no
 * capability was seen, and writing to the connection can raise IOException.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.CapabilityResponse;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ConditionResponse.ResponseCode;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.io.IOException;
import java.util.List;

public class XOAuth2Command extends ImapCommand {
    /**
     * The same connection passed to the parser, held here so the continuation reply can be written
     * to it.
     */
    private ImapConnection connection2;

    public XOAuth2Command(ImapConnection connection) {
        super(connection);
        this.connection2 = connection;
    }

    public Pair2<Integer, String> readTypedResponse(String tag) throws BadResponseException, NoResponseException, IOException {
        Pair2<Integer, String> capability = null;
        ImapResponse response;
        while (true) {
            response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                break;
            } else {
                // Without a reply the server would keep waiting on the continuation, and the
                // tagged completion would never arrive.
                if (response.getType() == ResponseType.CONTINUATION) {
                    // answer the server's continuation request with an empty line
                    connection2.writeLine("");
                } else if (response.getType() == ResponseType.CAPABILITY) {
                    CapabilityResponse capabilityResponse = (CapabilityResponse) response;
                    int flags = 0;
                    if (capabilityResponse.getCapabilities() != null) {
                        flags = Capabilities.parseCapabilities(capabilityResponse.getCapabilities());
                    }
                    capability = new Pair2<Integer, String>(flags, rawText());
                }

            }
        }

        // The tagged completion is cast as a ConditionResponse; any other type throws
        // ClassCastException.
        ConditionResponse conditionResponse = (ConditionResponse) response;
        ResponseStatus status = conditionResponse.getStatus();
        switch (status) {
            case OK:
                if (conditionResponse.getResponseCode() == ResponseCode.CAPABILITY) {
                    List<String> results = conditionResponse.getDataList();
                    if (results != null) {
                        int flags = Capabilities.parseCapabilities(results);
                        capability = new Pair2<Integer, String>(flags, rawText());
                    }
                }
                break;

            case BAD: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "XOAUTH2 failed : " + text);
                throw new BadResponseException(text);
            }

            case NO: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "XOAUTH2 failed : " + text);
                throw new NoResponseException(text);
            }
        }

        // Null when neither an untagged CAPABILITY reply nor a CAPABILITY code was seen.
        return capability;
    }

}
