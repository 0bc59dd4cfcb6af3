/*
 * Reads the tagged result of a COPY and reports which source UIDs reached the destination. Pairs
 * from a COPYUID response code go into the result's attributes as source-to-destination UIDs. UIDs
 * taken as not copied go into extraItems. Server failures are recorded in the result rather than
 * thrown.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.ImapModels.ResponseData;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;

import java.util.Collection;
import java.util.Map;

public class CopyCommand extends ImapCommand {
    public CopyCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * BAD or NO put every UID in extraItems. A tagged response that is not a condition, or a
     * status other than OK, NO or BAD, returns an empty result.
     */
    public ResponseData copy(String tag, Collection<String> uids) {
        ResponseData response = new ResponseData();
        while (true) {
            ImapResponse ret = readResponse();
            if (!ret.hasTag() || !tag.equals(ret.getTag())) {
                continue;
            }
            if (ret.getType() != ResponseType.CONDITION) {
                break;
            }
            ResponseStatus status = ((ConditionResponse)ret).getStatus();
            switch (status) {
                case BAD:
                    String responseId = rawText();
                    Logger2.error(Logger2.LogCategory.IMAP, "COPY command failed : " + responseId);
                    response.extraItems.addAll(uids);
                    break;
                case NO:
                    responseId = rawText();
                    Logger2.error(Logger2.LogCategory.IMAP, "COPY command failed : " + responseId);
                    response.extraItems.addAll(uids);
                    break;
                case OK:
                    ConditionResponse conditionResponse = (ConditionResponse)ret;
                    // Without a COPYUID code the server gave no mapping, so every UID is reported
                    // as not copied even though the status is OK.
                    if (conditionResponse.getResponseCode() == ConditionResponse.ResponseCode.COPYUID) {
                        Map<String, String> sourceDest = conditionResponse.getDataMap();
                        if (sourceDest != null) {
                            // When the mapping has one entry per requested UID, all of them are
                            // taken as copied. Otherwise each UID with no entry is listed. For
                            // example, uids 5, 6 and 7 with a map of 5 to 10 and 7 to 12 give
                            // attributes for 5 and 7 and extraItems holding 6.
                            if (sourceDest.size() == uids.size()) {
                                response.attributes.putAll(sourceDest);
                            } else {
                                response.attributes.putAll(sourceDest);
                                // uids without a destination mapping were not copied
                                for (String uid : uids) {
                                    if (sourceDest.get(uid) == null) {
                                        response.extraItems.add(uid);
                                    }
                                }
                            }
                        } else {
                            response.extraItems.addAll(uids);
                        }
                    } else {
                        response.extraItems.addAll(uids);
                    }
                    break;
                default:
                    break;
            }
            // Only the first tagged response is processed; untagged lines before it have already
            // been skipped.
            break;
        }
        return response;
    }
}
