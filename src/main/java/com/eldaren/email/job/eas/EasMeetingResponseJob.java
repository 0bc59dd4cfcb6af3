/*
 * Sends a meeting response for a message and, when the server accepts it, records the response on
 * the message and handles a generated response message. The response type given to the constructor
 * drives both the request and the local updates.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.exchange.eas.CalendarMessageUtils;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.meetingresponse.MeetingResponseCommand;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.utils.model.MessageUtils;

import java.io.IOException;

public class EasMeetingResponseJob extends MessageJob {
    private final int responseType;


    public EasMeetingResponseJob(Message message, int responseType) {
        super(message);

        this.responseType = responseType;
    }

    @Override
    protected boolean performMessageWork() throws CommandStatusException, CancelException,
            IOException {
        // The request carries the message's getSubject2 value, the mailbox server ID and the
        // response type.
        boolean success = ((JadeEasClient) getClient()).meetingResponse(
                new MeetingResponseCommand.MeetingResponseParams(
                getMessage().getSubject2(), getMailbox().getServerId(), responseType));

        // A refused response returns false and leaves the message unchanged.
        if (success) {
            // toMessageFlag turns the response type into the value stored through setSizeLimit,
            // next to status 992.
            int status = MessageUtils.toMessageFlag(responseType);
            getMessage().setStatus(992);
            getMessage().setSizeLimit(status);
            Message copyMessage = (Message)ModelFactory.getInstance().
                    createMessageFromData(CalendarMessageUtils.createResponseMessage(getMessage().toMessageData(),
                            getAccount().toAccountData(), responseType));
            // A response message built from the message and the account is removed from the Drafts
            // mailbox asynchronously, then requestSync(true) is called on it.
            getAccount().findDraftsMailbox().removeMessageAsync(copyMessage);
            copyMessage.requestSync(true);
        }

        return success;
    }

}
