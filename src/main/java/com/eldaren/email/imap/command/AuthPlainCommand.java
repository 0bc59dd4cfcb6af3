/*
 * Consumes the replies to an AUTH PLAIN exchange up to the tagged completion and reports the
 * server's capabilities as a pair of parsed flags and raw text. Untagged CAPABILITY replies and a
 * CAPABILITY code on an OK completion each overwrite the pair, so the most recent one is returned.
 * A NO or BAD completion is logged and raised as the matching exception instead of returning.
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

import java.util.List;

public class AuthPlainCommand extends ImapCommand {
    public AuthPlainCommand(ImapConnection connection) {
        super(connection);
    }

    public Pair2<Integer, String> readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        Pair2<Integer, String> capability = null;
        while (true) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                // The cast assumes the tagged reply is a ConditionResponse; any other reply type
                // throws ClassCastException.
                ConditionResponse conditionResponse = (ConditionResponse) response;
                ResponseStatus status = conditionResponse.getStatus();
                switch (status) {
                    case OK:
                        if (conditionResponse.getResponseCode() == ResponseCode.CAPABILITY) {
                            List<String> results = conditionResponse.getDataList();
                            // If the code arrives without data, the pair from an earlier untagged
                            // CAPABILITY reply, if any, is kept.
                            if (results != null) {
                                int flags = Capabilities.parseCapabilities(results);
                                capability = new Pair2<Integer, String>(flags, rawText());
                            }
                        }
                        break;

                    case BAD: {
                        String text = rawText();
                        Logger2.e(LogCategory.IMAP, "AUTH PLAIN failed : " + text);
                        throw new BadResponseException(text);
                    }

                    case NO: {
                        String text = rawText();
                        Logger2.e(LogCategory.IMAP, "AUTH PLAIN failed : " + text);
                        throw new NoResponseException(text);
                    }

                }
                // Reached only for non-failing statuses, since both the BAD and NO branches throw
                // before this point.
                break;
            } else {
                // Any untagged reply that is not CAPABILITY is consumed and dropped.
                if (response.getType() == ResponseType.CAPABILITY) {
                    CapabilityResponse capabilityResponse = (CapabilityResponse) response;
                    int flags = 0;
                    if (capabilityResponse.getCapabilities() != null) {
                        flags = Capabilities.parseCapabilities(capabilityResponse.getCapabilities());
                    }
                    capability = new Pair2<Integer, String>(flags, rawText());
                }
            }
        }

        // Falls back to zero flags and an empty string, so callers never receive null.
        if (capability == null) {
            capability = new Pair2<Integer, String>(0, "");
        }
        return capability;
    }
}
