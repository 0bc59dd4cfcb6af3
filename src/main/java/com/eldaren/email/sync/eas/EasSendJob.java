/*
 * Sends a draft over EAS, first with a request built with createSendRequest(true), and forwards
 * upload progress to the job while sending. If that request is marked save-to-sent and fails with
 * HTTP 500 on a protocol version below 140, it is sent once more as createSendRequest(false). A
 * content status error becomes a quota-exceeded send exception. After a successful run the draft
 * is deleted locally and a flagged copy goes into the mailbox of type 5.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.task.Task;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.EasSendException;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.httpstatus.HttpStatusException;
import com.eldaren.email.eas.status.ContentStatus;
import com.eldaren.email.send.SendIOException;
import com.eldaren.email.send.SendMailError;
import com.eldaren.email.send.SendMailRequest;
import com.eldaren.email.sync.SendJob;
import com.eldaren.email.contact.StepProgressListener;

import java.io.UnsupportedEncodingException;

public class EasSendJob extends SendJob {

    public EasSendJob(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean sendMessage(MailMessage sendMessage) throws BaseMailException, EasException2.EasParseException, UnsupportedEncodingException {
        final EasClient client = (EasClient) getTransport();
        SendMailRequest request = sendMessage.createSendRequest(true);
        // The listener passes byte counts to updateProgress, and its execute callback calls
        // onLastBytesSent on this job.
        StepProgressListener progressListener = new StepProgressListener() {
            @Override
            public void onStepProgress(long current, long total) {
                updateProgress(current, total);
            }

            @Override
            public void execute() throws SendIOException {
                onLastBytesSent();
            }
        };

        try {
            return client.sendMail(request, progressListener, this);
        } catch (HttpStatusException e) {
            // If the failed request was not marked save-to-sent, the HTTP error is swallowed and
            // the method returns false.
            if (request.isSaveToSent()) {
                int protocolVersion = ProtocolVersion.parse(getAccount().getProtocolVersion());
                // checkRetryable either returns true or rethrows e, so this branch never reaches
                // return false. Example: version 121 with status 500 retries. Version 140, or
                // status 503 on 121, rethrows.
                if (checkRetryable(protocolVersion, e)) {
                    request = sendMessage.createSendRequest(false);
                    return client.sendMail(request, progressListener, this);
                }
            }
        } catch (ContentStatus e) {
            throw new EasSendException(e.getMessage(), SendMailError.ErrorType.SEND_QUOTA_EXCEEDED);
        }
        return false;
    }

    @Override
    protected void onFinished(Task.TaskResult result) {
        if (Task.TaskResult.JobResultCode.SUCCESS == result.getType()) {
            // put a copy of the sent message into the sent mailbox and delete the draft
            Mailbox sentBox = getAccount().findMailboxByType(5);
            MailMessage draft = getMessage();
            // The draft is moved to the mailbox of type 3 before it is copied, and the copy gets
            // flag 524288. A failed delete is only logged, so the copy is still added to the type
            // 5 mailbox.
            draft.setMailbox(getAccount().findMailboxByType(3));
            MailMessage copy = (MailMessage) draft.copy();
            copy.addFlag(524288);

            try {
                draft.delete();
            } catch (SimpleException e) {
                Logger2.log(Logger2.LogCategory.LOG,
                        "delete draft message fail when success send message." + e.toString());
            }
            sentBox.addMessage(copy);
        }

        super.onFinished(result);
    }

    private boolean checkRetryable(int protocolVersion, HttpStatusException e) throws HttpStatusException {
        if(protocolVersion >= 140 || 500 != e.getStatusCode()){
            throw e;
        }
        return true;
    }
}
