/*
 * Collects the uids returned by a UID SEARCH from every untagged SEARCH reply into one set, so
 * duplicates across replies collapse. When the tagged completion is NO or BAD, the error is logged
 * and an empty set is returned rather than an exception. That makes a failure look the same as a
 * search with no matches.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.imap.response.SearchResponse;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UidSearchCommand extends ImapCommand {
    public UidSearchCommand(ImapConnection connection) {
        super(connection);
    }

    public Set<String> readTypedResponse(String tag) {
        boolean status = true;
        Set<String> uids = new HashSet<>();

        while (true) {
            ImapResponse response = readResponse();

            // The tagged completion is handled before the SEARCH test, and the loop breaks, so it
            // never adds to the set.
            if (response.hasTag() && tag.equals(response.getTag())) {
                ConditionResponse conditionResponse = (ConditionResponse) response;
                ResponseStatus responseStatus = conditionResponse.getStatus();

                switch (responseStatus) {
                    case BAD:
                    case NO:
                        status = false;
                        String text = rawText();
                        Logger2.e(LogCategory.IMAP, "UID Search got error : status : " + responseStatus + " , response text : " + text);
                        break;

                    default:
                        status = true;
                }
                break;
            }
            // Results from SEARCH replies that arrive before a failing completion are still
            // discarded by the final status check.
            if (response.getType() == ResponseType.SEARCH) {
                List<String> search = ((SearchResponse) response).getResults();
                uids.addAll(search);
            }
        }

        // Collections.emptySet() is immutable, so callers must not add to the returned set when
        // the search failed.
        return status ? uids : Collections.<String>emptySet();
    }
}
