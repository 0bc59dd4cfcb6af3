/*
 * Runs one IDLE cycle. It waits for the server's continuation, then listens for untagged mailbox
 * changes until one arrives, sends DONE and waits for the tagged completion. Untagged FETCH
 * responses with a section are parsed during the wait and passed to the listener without ending
 * it. The connection's read timeout is changed for each read while waiting and restored before
 * DONE.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.ListCallback;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.ImapModels.MessageInfo;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.FetchResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;

import java.io.IOException;

public class IdleCommand extends ImapCommand {
    public IdleCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Returns true on every path that does not throw. timeout is in milliseconds, matching the
     * System.currentTimeMillis arithmetic below. updated records whether a change notice came
     * before the continuation.
     */
    public boolean idle(String tag, int timeout, final ListCallback listener) throws ImapException, IOException {
        boolean updated = false;

        while (true) {
            ImapResponse response = readResponse();
            if (response.getType() == ResponseType.CONTINUATION) {
                // If a change notice arrived before the continuation, the wait is skipped and the
                // method returns at once, without sending DONE.
                if (!updated) {
                    // Wait for untagged updates until the mailbox changes
                    while (true) {
                        // Before each read the timeout is set to what remains; for example, 30000
                        // with a 12000 ms read leaves 18000 for the next read. Once it reaches
                        // zero or below, the connection's default timeout is restored instead.
                        if (timeout > 0) {
                            connection.setTimeout(timeout);
                        } else {
                            connection.restoreTimeout();
                        }
                        final long begin = System.currentTimeMillis();
                        response = readResponse();
                        if (!response.hasTag()) {
                            final ResponseType type = response.getType();
                            // EXIST, EXPUNGE and RECENT end the wait, so a single change is enough
                            // to leave IDLE.
                            if (type == ResponseType.EXIST ||
                                    type == ResponseType.EXPUNGE ||
                                    type == ResponseType.RECENT
                                    ) {
                                break;
                            } else if (type == ResponseType.FETCH){
                                FetchResponse fetchResponse = (FetchResponse)response;
                                String messageUid = fetchResponse.getSection();
                                // A FETCH without a section ends the wait like a mailbox change.
                                // One with a section is reported to the listener, and the wait
                                // goes on.
                                if (TextUtils2.isEmpty(messageUid)) {
                                    break;
                                }

                                MessageInfo attributes = Capabilities.parseFlagSet(fetchResponse.getSection(), fetchResponse.getFlags());

                                listener.onList(fetchResponse.getSection(), attributes);
                            }
                        }
                        // Time spent on every read is charged to the budget, including reads that
                        // do not end the wait and tagged responses, which are ignored here.
                        timeout -= (int) (System.currentTimeMillis() - begin);
                    }

                    // Leave IDLE and wait for the tagged completion
                    connection.restoreTimeout();
                    // DONE ends IDLE on the server side. The first response with this tag is then
                    // taken as completion whatever its status.
                    connection.writeLine("DONE");
                    while (true) {
                        response = readResponse();
                        if (!response.hasTag() || !tag.equals(response.getTag())) {
                            continue;
                        }
                        return true;
                    }
                }
                return true;
            } else if (response.hasTag() && tag.equals(response.getTag())) {
                // A tagged response before any continuation means the server did not enter IDLE.
                // Every status here throws, and only NO, BAD and non-condition responses are
                // logged.
                if (response.getType() != ResponseType.CONDITION) {
                    String responseId = rawText();
                    Logger2.error(Logger2.LogCategory.IMAP, "IDLE failed : " + responseId);
                    throw new ImapException("expect continue request, but not : " + responseId);
                } else {
                    ResponseStatus status = ((ConditionResponse)response).getStatus();
                    switch (status) {
                        default:
                            String responseId = rawText();
                            throw new ImapException("expect continue request, but not : " + responseId);
                        case NO:
                            responseId = rawText();
                            Logger2.error(Logger2.LogCategory.IMAP, "IDLE failed : " + responseId);
                            throw new NoResponseException(responseId);
                        case BAD:
                            responseId = rawText();
                            Logger2.error(Logger2.LogCategory.IMAP, "IDLE failed : " + responseId);
                            throw new BadResponseException(responseId);
                    }
                }
            }

            // Untagged changes seen before the continuation are noted so the wait can be skipped;
            // other responses are ignored and the loop reads on.
            final ResponseType type = response.getType();
            if (type == ResponseType.EXIST ||
                    type == ResponseType.EXPUNGE ||
                    type == ResponseType.RECENT ||
                    type == ResponseType.FETCH) {
                updated = true;
            }
        }
    }
}
