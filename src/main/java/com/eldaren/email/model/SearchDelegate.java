/*
 * Runs message searches for one weakly held account and chooses between a server search and a
 * local in-memory search. The first page, offset 0, always goes to the server. needsServerSearch
 * records which path the latest search took, so later pages stay on the server after a server
 * search and stay local once a local search ran, including a fallback. A server search runs
 * against a search mailbox that is reused for later pages of the same query and recreated
 * otherwise.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import android.text.TextUtils;

import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.protocol.SearchParams;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

class SearchDelegate {
    /**
     * Starts true and stays true until a local search runs; each server search sets it back.
     */
    private boolean needsServerSearch = true;
    final WeakReference<Account> accountRef;

    public SearchDelegate(Account account) {
        super();

        this.accountRef = new WeakReference<Account>(account);
    }

    public void search(SearchParams searchParams, IAccount.SearchCallback callback) {
        // A null or empty query finishes at once as success with nothing more, and no search runs.
        if(TextUtils.isEmpty(searchParams.getQuery())) {
            callback.onFinished(Job.FinishResult.SUCCESS, false);
        } else {
            boolean shouldSearch = searchParams.getOffset() == 0 || needsServerSearch;
            if(shouldSearch) {
                searchOnServer(searchParams, callback);
            } else {
                searchLocally(searchParams, callback);
            }
        }

    }

    private void searchOnServer(SearchParams searchParams, IAccount.SearchCallback callback) {
        needsServerSearch = true;
        searchInMailbox(searchParams, new SearchDelegate$1(this, callback, searchParams));
    }

    private void searchInMailbox(SearchParams searchParams, IAccount.SearchCallback callback) {
        // An account without server search reports failure straight to the wrapping callback,
        // which on the first page turns that into a local search.
        if (!(accountRef.get()).supportsServerSearch() && callback != null) {
            callback.onFinished(Job.FinishResult.failure(), false);
            return;
        }
        String queryString = searchParams.getQuery();
        Mailbox searchMailbox = (accountRef.get()).getMailboxByType(8);

        if (searchMailbox != null) {
            boolean mailboxMatches = false;
            // A follow-up page may reuse the search mailbox of the same query
            if (searchParams.getOffset() != 0 && searchMailbox.getDisplayName().startsWith("__search_mailbox___")) {
                // The stored query is the display name past the prefix and one more character,
                // compared with the current query ignoring case.
                int prefixStartIdx = "__search_mailbox__".length() + 1;
                String mailboxQueryString = searchMailbox.getDisplayName().substring(prefixStartIdx);
                mailboxMatches = mailboxQueryString.equalsIgnoreCase(queryString);
            }
            if (!mailboxMatches) {
                // Any mailbox that cannot be reused, which includes every first page, is deleted
                // before a new one is made for this query.
                searchMailbox.delete();
                searchMailbox = null;
            }
        }
        if (searchMailbox == null) {
            searchMailbox = Mailbox.createSearchMailbox(queryString);
            (accountRef.get()).addMailbox(searchMailbox);
        }


        (accountRef.get()).getSearchService()
                .search(searchParams, callback, searchMailbox);
    }

    final void searchLocally(final SearchParams searchParams, final IAccount.SearchCallback callback) {
        needsServerSearch = false;
        // The local search runs as a UI-priority task, so the callback is invoked from that task,
        // not from this call.
        JadeExecutor.executeWithPriority(new SearchDelegate$2(this, searchParams, callback), Job.Priority.UI);
    }

    /**
     * Returns true as soon as one attachment file name contains the term; names are lowercased
     * here, so the term must already be lowercase.
     */
    boolean messageMatches(Message message, String searchTerm) {
        boolean result = false;
        List<Attachment> attachments = message.getAttachments();
        Iterator it = attachments.iterator();

        while (true) {
            Attachment attachment;
            while(it.hasNext()) {
                attachment = (Attachment)it.next();
                String attachmentName = ((String) firstNonNull((Object)attachment.getFileName(), "")).toLowerCase();
                if(attachmentName.contains(searchTerm)) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Returns the fallback only when source is null, so an empty string is kept as is.
     */
    public static Object firstNonNull(Object source, Object defaultValue) {
        return source == null?defaultValue:source;
    }
}
