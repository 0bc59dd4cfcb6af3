package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.ImapStore;
import com.eldaren.email.imap.ImapModels.ExtendedFolderStatus;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ExistsResponse;
import com.eldaren.email.imap.response.FlagsResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.RecentResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.List;

public class SelectCommand extends ImapCommand {

    public SelectCommand(ImapConnection connection) {
        super(connection);
    }

    /**
     * Collects mailbox state from untagged responses until the tagged completion. Fields that are
     * never reported keep their initial values in ExtendedFolderStatus. Never throws on NO or BAD;
     * it sets selected to false instead.
     */
    public ExtendedFolderStatus readTypedResponse(String tag) {
        ExtendedFolderStatus status = new ExtendedFolderStatus();
        ImapResponse response;
        while (true) {
            response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                break;
            } else {
                ResponseType type = response.getType();
                // Response types not listed here are skipped without effect.
                switch (type) {
                    case EXIST:
                        status.exists = ((ExistsResponse) response).getCount();
                        break;

                    case RECENT:
                        status.recent = ((RecentResponse) response).getCount();
                        break;

                    case FLAGS: {
                        List<String> flags = ((FlagsResponse) response).getFlags();
                        break;
                    }

                    // Untagged OK codes carry UIDNEXT, UNSEEN, UIDVALIDITY and HIGHESTMODSEQ.
                    // HIGHESTMODSEQ is read as a long and the others as ints.
                    case CONDITION: {
                        ConditionResponse conditionResponse = (ConditionResponse) response;
                        ConditionResponse.ResponseCode code = conditionResponse.getResponseCode();
                        switch (code) {
                            case UIDNEXT:
                                status.uidNext = conditionResponse.getDataInt();
                                break;

                            case UNSEEN:
                                status.unseen = conditionResponse.getDataInt();
                                break;

                            case PERMANENTFLAGS: {
                                List<String> flags = conditionResponse.getDataList();
                                break;
                            }

                            case UIDVALIDITY:
                                status.uidValidity = conditionResponse.getDataInt();
                                break;

                            case HIGHESTMODSEQ:
                                status.highestModSeq = conditionResponse.getDataLong();
                                break;

                            case CLOSED:
                                break;

                            // Unrecognised codes are only logged, and reading continues.
                            default:
                                Logger2.e(LogCategory.IMAP, "unknown response code for Select command : " + conditionResponse.toString());
                        }
                        break;
                    }
                }
            }
        }
        ConditionResponse conditionResponse = (ConditionResponse) response;
        ResponseStatus conditionResponseStatus = conditionResponse.getStatus();
        switch (conditionResponseStatus) {
            case OK:
                status.selected = true;
                // Access mode is set only when the tagged OK carries READ-ONLY or READ-WRITE.
                // Otherwise it keeps its initial value.
                ConditionResponse.ResponseCode responseCode = conditionResponse.getResponseCode();
                if (responseCode == ConditionResponse.ResponseCode.READ_ONLY) {
                    status.accessMode = ImapStore.AccessMode.READ_ONLY;
                } else if (responseCode == ConditionResponse.ResponseCode.READ_WRITE) {
                    status.accessMode = ImapStore.AccessMode.READ_WRITE;
                }
                break;

            // NO, BAD or any other status marks the folder as not selected and logs the raw text.
            default:
                status.selected = false;
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "select mailbox got error : status : " + conditionResponseStatus + " , response text : " + text);
        }
        return status;
    }
}
