/*
 * Reads untagged FETCH responses, turns each one's section and flags into a MessageInfo through
 * Capabilities.parseFlagSet, and passes it to a callback as it arrives. The loop ends at the
 * tagged completion for the given tag. It throws on BAD or NO and returns otherwise.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.ResultCallback;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.ImapModels.MessageInfo;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.FetchResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;

import java.util.List;

public class FetchCommand extends ImapCommand {
    public FetchCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Results are delivered one at a time during the loop rather than collected. The callback may
     * already have received some before a BAD or NO completion throws.
     */
    public void fetch(String tag, ResultCallback<MessageInfo> callback) throws BadResponseException, NoResponseException {
        while (true) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                if (response.getType() == ResponseType.CONDITION) {
                    ResponseStatus status = ((ConditionResponse)response).getStatus();
                    switch (status) {
                        case BAD:
                            String responseId = rawText();
                            Logger2.error(Logger2.LogCategory.IMAP, "Fetch command failed : " + responseId);
                            throw new BadResponseException(responseId);
                        case NO:
                            responseId = rawText();
                            Logger2.error(Logger2.LogCategory.IMAP, "Fetch command failed : " + responseId);
                            throw new NoResponseException(responseId);
                    }
                }
                // Any other tagged outcome, including OK or a tagged response that is not a
                // condition, ends the fetch without error.
                return;
            }

            if (response.getType() == ResponseType.FETCH) {
                FetchResponse fetchResponse = (FetchResponse)response;
                List<String> flags = fetchResponse.getFlags();

                MessageInfo info = Capabilities.parseFlagSet(fetchResponse.getSection(), flags);
                // Responses for which parseFlagSet gives null are dropped without notifying the
                // callback.
                if (info != null) {
                    callback.onResult(info);
                }
            }
        }
    }
}
