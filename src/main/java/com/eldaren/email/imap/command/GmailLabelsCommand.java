/*
 * Gathers Gmail labels from the FETCH replies that arrive before a command's tagged completion. It
 * returns them as one NamedList per FETCH reply, keyed by the value of the reply's getSection(),
 * in the order the server sent them. Replies with an empty key are skipped. After the loop the
 * completion is checked, and NO or BAD is logged and thrown, so the caller only receives the list
 * when the status is not a failure.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.ImapModels.NamedList;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.FetchResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class GmailLabelsCommand extends ImapCommand {
    public GmailLabelsCommand(ImapConnection connection) {
        super(connection);
    }

    public List<NamedList> readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        List<NamedList> labels = new ArrayList<>();
        ImapResponse response;
        while (true) {
            response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                break;
            } else {
                ResponseType type = response.getType();
                // Only FETCH replies are used; every other untagged type is read and ignored.
                switch (type) {

                    case FETCH: {
                        FetchResponse fetchResponse = (FetchResponse) response;
                        String uid = fetchResponse.getSection();
                        List<String> gLabels = fetchResponse.getLabels();
                        // The label list is stored whatever getLabels() returns; only a non-empty
                        // key is required.
                        if (!TextUtils2.isEmpty(uid)) {
                            labels.add(new NamedList(uid, gLabels));
                        }
                        break;
                    }
                }
            }
        }

        // The loop exits only on the tagged reply, which is cast as a ConditionResponse; any other
        // type would throw ClassCastException.
        ConditionResponse conditionResponse = (ConditionResponse) response;
        ResponseStatus status = conditionResponse.getStatus();
        switch (status) {
            case BAD: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "uid store Gmail Labels failed : " + text);
                throw new BadResponseException(text);
            }

            case NO: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "uid store Gmail Labels failed : " + text);
                throw new NoResponseException(text);
            }
        }

        return labels;
    }
}
