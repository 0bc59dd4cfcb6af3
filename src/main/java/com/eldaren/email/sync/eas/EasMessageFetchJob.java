/*
 * Sends a meeting response for a message over EAS and, for older protocol versions, updates local
 * state to match. When the server accepts the response and the parsed protocol version is below
 * 160, the message's flags are rewritten inside a unit of work. Next, a message is built from ICS
 * data parsed from the message's headers and credential and is added to the account's calendar
 * folder. That message is then asked to load its full body. The server call's boolean is the job's
 * result.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.IcsParser;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.meeting.MeetingResponseCommand.MeetingResponseParams;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.model.ModelFactory;

import java.io.UnsupportedEncodingException;

public class EasMessageFetchJob extends AccountJob2{
    private final AccountStatusChecker gate = new AccountStatusChecker(getAccount());
    /**
     * Sent to the server as the response value, converted into a priority flag and passed to the
     * ICS parser.
     */
    private final int attachmentId;

    public EasMessageFetchJob(MailMessage mailMessage, int attachmentId) {
        super(mailMessage);
        this.attachmentId = attachmentId;
    }

    @Override
    protected boolean doAccountWork() throws EasStatusException, EasParseException, StoreException, UnsupportedEncodingException {
        boolean result = ((EasClient)getTransport()).sendMeetingResponse(
                new MeetingResponseParams(
                        getMessage().getServerId(),
                        getMailbox().getSubject(),
                        attachmentId));
        // Local changes happen only on a true result with a protocol version below 160; newer
        // versions leave the message as is.
        if (result && ProtocolVersion.parseVersion(getAccount().getProtocolVersion())
                < 160) {
            int attachmentField = MailHelper.toPriorityFlag(attachmentId);
            // The commit sits in finally, so the unit of work is committed even if a flag call
            // throws.
            UnitOfWork.begin();
            try {
                getMessage().clearFlag(992);
                getMessage().addFlag(attachmentField);
            } finally {
                UnitOfWork.current().commit();
            }

            MailMessage mailMessage = (MailMessage) ModelFactory.getInstance().buildMessage(IcsParser.parse(
                    getMessage().toRfcHeaders(), getAccount().getCredential(), attachmentId));
            mailMessage.setFlagLoaded(3);

            getAccount().findCalendarFolder().addMessage(mailMessage);

            mailMessage.requestFullBody(true);
        }
        return result;
    }

    @Override
    protected boolean isRunnable() {
        return gate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        boolean runnableNow = super.isRunnableNow();
        if (runnableNow) {
            // Runnable now only when the base class allows it and the account is not local.
            return gate.isNotLocalAccount();
        } else {
            return false;
        }

    }
}
