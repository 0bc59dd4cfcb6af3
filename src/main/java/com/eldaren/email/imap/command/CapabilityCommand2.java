/*
 * Reads the tagged completion of a command whose OK carries a CAPABILITY response code. Returns
 * the bit mask from Capabilities.parseCapabilities paired with the raw response text; NO and BAD
 * are logged and thrown.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ConditionResponse.ResponseCode;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.List;

public class CapabilityCommand2 extends ImapCommand {
    public CapabilityCommand2(ImapConnection connection) {
        super(connection);
    }

    public Pair2<Integer, String> readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        Pair2<Integer, String> capabilities = null;
        ImapResponse response;
        do {
            response = readResponse();
        } while (!response.hasTag() || !tag.equals(response.getTag()));

        if (response.getType() == ResponseType.CONDITION) {
            ConditionResponse conditionResponse = (ConditionResponse) response;
            ResponseStatus status = conditionResponse.getStatus();

            switch (status) {
                case OK:
                    // Capabilities count only when sent as a response code inside the tagged OK; a
                    // plain OK without that code leaves the result null here.
                    if (conditionResponse.getResponseCode() == ResponseCode.CAPABILITY) {
                        List<String> strings = conditionResponse.getDataList();
                        if (strings != null) {
                            int capabilityFlags = Capabilities.parseCapabilities(strings);
                            String capabilityString = rawText();
                            capabilities = new Pair2<Integer, String>(capabilityFlags, capabilityString);
                        }
                    }
                    break;
                case NO:
                    String reason = rawText();
                    Logger2.error(LogCategory.IMAP, "LOGIN failed : " + reason);
                    throw new NoResponseException(reason);
                case BAD:
                    reason = rawText();
                    Logger2.error(LogCategory.IMAP, "LOGIN failed : " + reason);
                    throw new BadResponseException(reason);
            }
        }
        // Any other outcome, including an OK without CAPABILITY data or a tagged response that is
        // not a condition, yields (0, "") so callers never receive null.
        if (capabilities == null) {
            capabilities = new Pair2<Integer, String>(0, "");
        }

        return capabilities;
    }
}
