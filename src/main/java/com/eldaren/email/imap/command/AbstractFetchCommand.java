/*
 * Drives the read loop for a tagged FETCH whose untagged responses feed a ResultCommand handler,
 * and passes any value the handler produces to the subclass through setResult. The caller sends
 * the command first and then calls fetch with the same tag. The loop ends at the tagged completion
 * for that tag.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;

public abstract class AbstractFetchCommand<T> extends ImapCommand {

    public AbstractFetchCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Called once for each untagged FETCH that leaves the handler in its blocking state, so it may
     * run several times during one fetch.
     */
    public abstract void setResult(T result);

    public void fetch(String tag, ResultCommand<T> resultCommand) throws BadResponseException, NoResponseException {
        while (true) {
            // The handler is reset and installed before every read, so isBlocking below reflects
            // only the response just read and not an earlier FETCH.
            resultCommand.reset();
            setFetchHandler(resultCommand);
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
                // OK, any other status that is not BAD or NO, or a tagged response that is not a
                // condition, ends the fetch without error.
                return;
            }

            if (response.getType() == ResponseType.FETCH && resultCommand.isBlocking()) {
                setResult(resultCommand.getResult());
            }
        }
    }
}
