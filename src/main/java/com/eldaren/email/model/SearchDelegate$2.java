/*
 * Searches all of the account's messages in memory, in sorted order, with a case-insensitive
 * substring test. It checks subject, snippet, recipients, sender, cc, body, bcc and attachment
 * file names. It skips the first offset matches, collects at most limit matches, delivers them in
 * one onResults call only if any were found, and always finishes with SUCCESS.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.protocol.SearchParams;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.utils.email.MessageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SearchDelegate$2 implements Runnable {
    final SearchParams params;
    final IAccount.SearchCallback callback;
    final SearchDelegate delegate;

    SearchDelegate$2(SearchDelegate delegate,
                     SearchParams params, IAccount.SearchCallback callback
    ) {
        this.delegate = delegate;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Both the query and each field are lowercased, so matching ignores case; null fields
        // become "" and cannot contain a non-empty query.
        String keyString = params.getQuery().toLowerCase();
        List<Message> messages = (delegate.accountRef.get()).getAllMessages();
        MessageUtils.sortMessages(messages);
        List<Message> matchMessages = new ArrayList<Message>();
        int matchCount = 0;
        int resultLimit = params.getLimit();
        boolean hasMore = false;
        Iterator iterator = messages.iterator();

        while(iterator.hasNext()) {
            Message message = (Message)iterator.next();
            // The limit is checked before the next message is tested, so hasMore means another
            // message remains, not that another match exists; with limit 2 and three messages
            // after the second match, hasMore is true even if none of them match.
            if(matchMessages.size() >= resultLimit) {
                hasMore = true;
                break;
            }

            String subject = ((String) SearchDelegate.firstNonNull((Object)message.getSubject(), "")).toLowerCase();
            String snippet = ((String) SearchDelegate.firstNonNull((Object)message.getSnippet(), "")).toLowerCase();
            String to = ((String) SearchDelegate.firstNonNull((Object) ContactUtils.getToAddresses(message), "")).toLowerCase();
            String from = ((String) SearchDelegate.firstNonNull((Object)message.getFrom(), "")).toLowerCase();
            String cc = ((String) SearchDelegate.firstNonNull((Object)message.getCc(), "")).toLowerCase();
            String body = ((String) SearchDelegate.firstNonNull((Object)message.getBody(), "")).toLowerCase();
            String bcc = ((String) SearchDelegate.firstNonNull((Object)message.getBcc(), "")).toLowerCase();
            if(subject.contains(keyString) || snippet.contains(keyString) || to.contains(keyString) ||
               from.contains(keyString) || cc.contains(keyString) || body.contains(keyString) ||
               bcc.contains(keyString) || delegate.messageMatches(message, keyString)) {
                // matchCount counts skipped matches too; with offset 20 and limit 10, matches 1 to
                // 20 are skipped and 21 to 30 are collected.
                ++matchCount;
                // Skip matches that belong to earlier pages
                if(matchCount <= params.getOffset()) continue;
                matchMessages.add(message);
            }
        }

        if(!matchMessages.isEmpty()) {
            callback.onResults(matchMessages);
        }

        // Finish is reported after any results, and also when nothing matched.
        callback.onFinished(Job.FinishResult.SUCCESS, hasMore);
    }
}
