/*
 * Runs a mail search over EAS and turns each hit into a MessageItem, reusing a local message when
 * one matches and building a new one otherwise. Unless cancellation was requested meanwhile,
 * results not yet in any mailbox are added to the target mailbox, the whole list goes to
 * connectionParams.onLoaded, and hasMore records whether the server holds further results.
 * runPrepared reports that flag, so it is meaningful only after execute has run. Each execute
 * clears the flag first, so a failed or cancelled run reports no more results.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Container.ContainerCallback;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.search.SearchResponse;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.PreparedJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EasSearchJob extends PreparedJob {
    private boolean hasMore;
    private final AccountStatusChecker retryGate;

    public EasSearchJob(Account2 account, ContainerCallback callback, SearchFilter filter, Mailbox mailbox) {
        super(account, callback, filter, mailbox);

        retryGate = new AccountStatusChecker(getAccount());
    }

    @Override
    protected boolean isRunnable() {
        return retryGate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        return super.isRunnableNow() && retryGate.isNotLocalAccount();
    }

    @Override
    public boolean runPrepared() {
        return hasMore;
    }

    @Override
    protected boolean execute() throws EasStatusException, StoreException, IOException {
        hasMore = false;

        EasClient easClient = (EasClient) getTransport();
        SearchResponse response = easClient.search(syncOptions);
        List<MessageItem> messages = new ArrayList<MessageItem>();

        for(SendContext ctx : response.getItems()) {
            MailMessage msg = ctx.getMessage();
            MessageItem message = null;

            // Candidates are the account's messages looked up by the hit's received time. The
            // first one whose subject equals the hit's conversation id and whose sender equals the
            // hit's sender is reused.
            for (MessageItem m : getAccount().getMessagesByThreadId(msg.getReceivedTime())) {
                if(matchesMessage(m, msg)) {
                    message = m;
                    break;
                }
            }

            if (message == null) {
                message = ModelFactory.getInstance().buildMessage(ctx);
                // Only freshly built messages get state 2. Reused ones keep the state they already
                // had.
                message.setState(2);
                messages.add(message);
            } else {
                messages.add(message);
            }
        }

        if(!isCancelRequested()) {
            if(mailbox != null) {
                for(MessageItem item : messages) {
                    // Only results that have no mailbox yet are attached, so reused messages that
                    // already belong to one stay where they are.
                    if(item.getMailbox() == null) {
                        mailbox.addMessage(item);
                    }
                }
            }

            if(connectionParams != null) {
                if(Logger2.DEBUG) {
                    Logger2.debug("EasSearchJob", "EAS search results total counts : " + messages.size());
                    for(MessageItem item: messages ) {
                        Logger2.debug("EasSearchJob", "Searched message : " + item.getId2() +  " , " + item.getSubject());
                    }
                }

                connectionParams.onLoaded(messages);
            }
            hasMore = handleServerError(response);
            return true;

        } else {
            return false;
        }
    }

    // more results remain when the returned range ends before the total
    private boolean handleServerError(SearchResponse response) {
        // Example: offset 9 and total 20 gives 10 < 20, so more results remain. Offset 19 and
        // total 20 gives 20 < 20, so the search is complete.
        int total = response.getTotal();
        return response.getOffset()+1 < total;
    }

    private boolean matchesMessage(MessageItem item, MailMessage msg) {
        return TextUtils2.contentEquals((CharSequence) item.getSubject(), (CharSequence)msg.getConversationId()) &&
               TextUtils2.contentEquals((CharSequence) item.getSender(), (CharSequence)msg.getSender());
    }
}
