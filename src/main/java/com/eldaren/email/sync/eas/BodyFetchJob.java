/*
 * Fetches the body of one message, choosing the path by the message's loaded flag. Values 0, 1 and
 * 2 go to fetchBody, with 0 logged first; value 3 only resets an S/MIME signature that is not yet
 * ready, and any other value does nothing and reports true.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.StorageNotEnoughEvent;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.AbstractSmimeMessage;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.send.StoreException;

import java.io.IOException;

public class BodyFetchJob extends EasBaseFetchJob {
    public BodyFetchJob(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean doAccountWork() throws RetryException, EasStatusException, StoreException, IOException {
        switch (getMessage().getFlagLoaded()) {
            case 0:
                Logger2.event(Logger2.LogEvent.FLAG_LOADED_UNLOADED_V2.name(),
                        "mailbox:%s, msgServerId:%s, flagAttachment:%s, flagLoaded:%s",
                        getMailbox() == null ? null : getMailbox().getName(),
                        getMessage().getServerId(),
                        getMessage().hasAttachments(),
                        getMessage().getFlagLoaded());
                // falls through to fetch the body
            case 1:
            case 2:
                return fetchBody();
            case 3:
                // A local-only message is cast to AbstractSmimeMessage; its signature is reset
                // when isSignatureReady returns false.
                if (getMessage().isSmime()) {
                    AbstractSmimeMessage smime = (AbstractSmimeMessage)getMessage();
                    if (!smime.isSignatureReady()) {
                        smime.resetSignature();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private boolean fetchBody() throws RetryException, EasStatusException, StoreException, IOException {
        boolean bodyFetched;
        try {
            // A synced message has its MIME fetched, and a storage-low event is posted first when
            // hasEnoughSpace fails; the fetch still runs after the event. An unsynced message
            // takes fetchEntireBody instead.
            if (getMessage().isSynced()) {
                if ( !hasEnoughSpace()) {
                    EventManager.getInstance().postEvent(new StorageNotEnoughEvent());
                }
                bodyFetched = fetchMime();
                // The signature is reset only after a MIME fetch that returned true.
                if (bodyFetched && getMessage().isSmime()) {
                    ((AbstractSmimeMessage)getMessage()).resetSignature();
                }
            } else {
                bodyFetched = fetchEntireBody();
            }
        } catch (EasException2.ResponseException e) {
            Logger2.d(Logger2.LogCategory.EAS, "Empty response stream of body fetcher");
            getMessage().setFlagLoaded(3);
            bodyFetched = true;
        } catch (RetryException e) {
            // The worker learns of the outage before the RetryException reaches the caller.
            getAccount().getWorker().onServiceUnavailable();
            throw e;
        }
        return bodyFetched;
    }
}
