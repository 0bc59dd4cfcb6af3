/*
 * Sends a message through the ActiveSync client and files it once the send succeeds. sendMessage
 * tries a smart send first, and when that fails with HTTP 500 on a protocol version below 14.0 it
 * retries once as a plain send. onFinish then schedules moving the sent message into the account's
 * type 5 mailbox before handing the result to the base job.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.httpstatus.HttpStatusException;
import com.eldaren.email.job.AbsSendJob;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.SendMailParams;
import com.eldaren.email.protocol.SokcetNotClosedException;
import com.eldaren.email.utils.email.SendJobProgress;

/**
 * Eas Send job processes the message sending steps
 */
public class EasSendJob extends AbsSendJob {
    public EasSendJob(final Message message) {
        super(message);
    }

    @Override
    protected boolean sendMessage(final Message message) throws EasParser.EasParserException, HttpStatusException, CancelException {
        final JadeEasClient client = (JadeEasClient) getClient();
        final SendMailParams params = message.createSendParams(true);
        // Passes the client's progress back to the job, both the final-bytes connection check and
        // the byte counts.
        final SendJobProgress progressCallback = new SendJobProgress() {
            @Override
            public void checkConnection() throws SokcetNotClosedException {
                onLastBytes();
            }

            @Override
            public void reportPercent(final long existedByte,
                    final long total) {
                updateProgress(existedByte, total);
            }
        };
        try {
            return client.sendMail(params, progressCallback, this);
        } catch (final HttpStatusException e) {
            // A non-smart send that fails with an HTTP status error is swallowed here and reported
            // as false.
            if (params.isSmartSend()) {
                final double version = Eas.parseProtocolVersion(getAccount().getIncomingServer());
                if (checkRetryable(version, e)) {
                    // The retry builds fresh parameters with createSendParams(false) and reuses
                    // the same progress callback.
                    return client.sendMail(message.createSendParams(false), progressCallback, this);
                }
            }
        }
        return false;
    }

    @Override
    protected void onFinish(final Job.FinishResult r) {
        if (Job.FinishResult.Result.SUCCESS == r.getResult()) {
            // The filing work is posted to UnitedAccount's task runner, while super.onFinish below
            // runs right away for every result.
            UnitedAccount.getInstance().postTask(new Runnable() {
                @Override
                public void run() {
                    final Message message = getMessage();
                    final Mailbox sentBox = getAccount().findMailboxByType(5);
                    if (sentBox != null) {
                        // The moved message gets a size limit of 524288; without a type 5 mailbox
                        // the message is only marked synced.
                        message.moveToMailboxAsync(sentBox);
                        message.setSizeLimit(524288);
                    } else {
                        message.markSynced();
                    }
                }
            });
        }
        super.onFinish(r);
    }

    /**
     * Returns true only for HTTP 500 on a version below 14.0 and rethrows the original exception
     * in every other case. Example: version 12.1 with status 500 allows the retry, while version
     * 14.0 with status 500 rethrows.
     */
    private boolean checkRetryable(final double version,
            final HttpStatusException e) throws HttpStatusException {
        if (version < 14.0) {
            if (500 == e.getStatus()) {
                return true;
            }
        }
        throw e;
    }
}
