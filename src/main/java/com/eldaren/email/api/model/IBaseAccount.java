package com.eldaren.email.api.model;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.model.SearchHandler;
import com.eldaren.email.api.protocol.SearchParams;

import java.util.List;

/**
 * What a single account and the united account have in common: mailboxes, messages, attachments
 * and search.
 */
public interface IBaseAccount {
    IBaseMailbox getRootMailbox();

    IBaseMailbox getDefaultMailbox();

    Long getAccountId();

    int getAccountType();

    String getDescription();

    List<? extends IMessage> getMessages();

    List<? extends IAttachment> getAttachments();

    void selectMailbox(long mailboxId);

    void reset();

    SearchHandler search(SearchParams params, SearchCallback callback);

    SearchHandler searchLocal(SearchParams params, SearchCallback callback);

    /**
     * Gets the found messages page by page, then one onFinished with the result and whether more
     * pages can be loaded.
     */
    interface SearchCallback {
        void onResults(List messages);

        void onFinished(Job.FinishResult result, boolean hasMore);
    }
}
