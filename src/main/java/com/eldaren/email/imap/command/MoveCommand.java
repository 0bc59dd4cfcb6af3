/*
 * Reads the outcome of a MOVE and sorts the given UIDs into a ResponseData. attributes holds
 * old-to-new UID pairs from a COPYUID response code, items holds UIDs treated as not moved, and
 * extraItems holds UIDs whose new UID was never reported. COPYUID is accepted from an untagged
 * response or from the tagged OK. Failures never throw; they are folded into the result.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ConditionResponse.ResponseCode;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.imap.ImapModels.ResponseData;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MoveCommand extends ImapCommand {
    public MoveCommand(ImapConnection connection) {
        super(connection);
    }

    public ResponseData readMoveResult(String tag, Collection<String> uids) {
        ResponseData result = new ResponseData();
        // Filled from the latest COPYUID seen, so a later one replaces an earlier one.
        Map<String, String> uidMappings = null;
        // Separates "COPYUID seen but its map was null" from "no COPYUID at all", because the two
        // cases put the UIDs into different lists.
        boolean processedId = false;

        for (;;) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                if (response.getType() == ResponseType.CONDITION) {
                    ConditionResponse conditionResponse = (ConditionResponse) response;
                    ResponseStatus status = conditionResponse.getStatus();
                    switch (status) {
                        case OK:
                            if (conditionResponse.getResponseCode() == ResponseCode.COPYUID) {
                                uidMappings = conditionResponse.getDataMap();
                                processedId = true;
                            }
                            break;
                        case NO:
                            String reason = rawText();
                            Logger2.error(LogCategory.IMAP, "MOVE command failed : " + reason);
                            // On NO or BAD every UID is reported as not moved and any mapping is
                            // dropped.
                            result.attributes.clear();
                            result.items.addAll(uids);
                            return result;
                        case BAD:
                            reason = rawText();
                            Logger2.error(LogCategory.IMAP, "MOVE command failed : " + reason);
                            result.attributes.clear();
                            result.items.addAll(uids);
                            return result;
                    }
                }

                if (processedId) {
                    if (uidMappings != null) {
                        // When the map covers fewer UIDs, each UID without an entry is listed as
                        // not moved. With uids 10, 11, 12 and a map {10→200, 11→201}, attributes
                        // gets both pairs and items gets 12. Equal sizes are taken as full
                        // coverage without checking keys.
                        if (uidMappings.size() != uids.size()) {
                            result.attributes.putAll(uidMappings);
                            String oldUid;
                            for (Iterator<String> iterator = uids.iterator(); iterator.hasNext();) {
                                oldUid = iterator.next();
                                if (uidMappings.get(oldUid) == null) {
                                    result.items.add(oldUid);
                                }
                            }
                        }
                        else {
                            result.attributes.putAll(uidMappings);
                        }
                    }
                    else {
                        // COPYUID arrived without a usable map, so every UID goes to items.
                        result.items.addAll(uids);
                    }
                }
                else {
                    // No COPYUID was received, so the new UIDs are not known
                    result.extraItems.addAll(uids);
                }

                return result;
            }

            // Untagged responses are inspected only for a COPYUID code; everything else is
            // skipped.
            if (response.getType() == ResponseType.CONDITION) {
                ConditionResponse conditionResponse = (ConditionResponse) response;
                if (conditionResponse.getResponseCode() == ResponseCode.COPYUID) {
                    uidMappings = conditionResponse.getDataMap();
                    processedId = true;
                }
            }
        }
    }
}
