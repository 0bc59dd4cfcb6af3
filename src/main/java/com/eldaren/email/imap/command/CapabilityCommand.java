/*
 * Collects the server's answer to CAPABILITY. Each untagged CAPABILITY reply is parsed into flags
 * and paired with the raw response text, and a later reply overwrites an earlier one. The tagged
 * completion only decides success and contributes no capabilities. NO and BAD are logged and
 * thrown, and a tagged reply of another type ends the read without a check.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.CapabilityResponse;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

public class CapabilityCommand extends ImapCommand {
    public CapabilityCommand(ImapConnection connection) {
        super(connection);
    }

    public Pair2<Integer, String> readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        Pair2<Integer, String> capability = null;
        while (true) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                // A tagged reply that is not a CONDITION is accepted without raising, so only
                // CONDITION replies are checked for failure.
                if (response.getType() == ResponseType.CONDITION) {
                    ConditionResponse conditionResponse = (ConditionResponse) response;
                    ResponseStatus status = conditionResponse.getStatus();

                    // An OK status matches no case and falls through to the break, keeping the
                    // collected pair.
                    switch (status) {
                        case BAD: {
                            String text = rawText();
                            Logger2.e(LogCategory.IMAP, "Capability failed : " + text);
                            throw new BadResponseException(text);
                        }

                        case NO: {
                            String text = rawText();
                            Logger2.e(LogCategory.IMAP, "Capability failed : " + text);
                            throw new NoResponseException(text);
                        }
                    }
                }
                break;
            } else {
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
        // If the server sent no CAPABILITY line, a pair of zero flags and empty text is returned
        // rather than null.
        if (capability == null) {
            capability = new Pair2<Integer, String>(0, "");
        }

        return capability;
    }

}
