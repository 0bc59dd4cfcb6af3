/*
 * Fetches the body of one message over EAS, choosing the request from the message's type and
 * flags. The inherited fetchFullBody and fetchBody send the request and apply the result, and this
 * job only picks which one to call and turns exceptions into its result.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.api.exception.RequestExceedLimitException;
import com.eldaren.email.exchange.eas.EasParser.EmptyStreamException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.EventCategory;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.CancelException;

import java.io.IOException;

public class EasFetchBodyJob extends EasFetchJob {
    private final static String TAG = EasFetchBodyJob.class.getSimpleName();

    public EasFetchBodyJob(Message message) {
        super(message);
    }

    @Override
    protected boolean performMessageWork() throws RequestExceedLimitException,
            CancelException, IOException {
        // Starts as true, so a message type other than 0, 1 or 2 ends as a success without any
        // request.
        boolean success = true;
        switch (getMessage().getMessageType()) {
            case 0:
                LogUtils.logEvent(EventCategory.FLAG_LOADED_UNLOADED_V2.name(), "mailbox:%s, msgServerId:%s, flagAttachment:%s, flags:%s, flagLoaded:%s",
                        getMailbox() == null ? null : getMailbox().getFolderPath(),
                        getMessage().getSubject2(),
                        getMessage().isForwarded(),
                        getMessage().getFlagBits(),
                        getMessage().getMessageType());
                // Type 0 is logged with its mailbox path and flag state and reported as a failure,
                // and nothing is fetched.
                success = false;
                break;
            case 1:
            case 2:
                try {
                    // Flag bit 8192 selects the MIME request, fetchFullBody; otherwise the plain
                    // body request is sent. Each returns false when the server gave no result.
                    success = getMessage().hasFlag(8192) ? fetchFullBody() : fetchBody();
                } catch (EmptyStreamException ignore) {
                    LogUtils.debug(LogCategory.EAS, "Empty response stream of body fetcher");
                    // An empty response stream leaves success at true and sets the message flags
                    // to 3.
                    getMessage().setFlags(3);
                } catch (RequestExceedLimitException e) {
                    // The account's worker is notified before the exception is rethrown to the
                    // caller.
                    getAccount().getWorker().onRequestExceedLimit();
                    throw e;
                }
        }
        return success;
    }
}
