/*
 * Reads the FETCH replies a UID STORE produces before its tagged completion and converts each into
 * a MessageInfo. Each one carries the uid, taken from getSection(), and the system flags the reply
 * lists. Flag names are matched case-insensitively against six backslash system flags, and any
 * other flag is ignored. After the loop a NO or BAD completion is logged and thrown as the
 * matching exception; any other status returns the collected list in server order.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.ImapModels.MessageInfo;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.FetchResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.mime.MessageFlag;

import java.util.ArrayList;
import java.util.List;

public class UidStoreCommand extends ImapCommand {

    public UidStoreCommand(ImapConnection connection) {
        super(connection);
    }

    public List<MessageInfo> readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        List<MessageInfo> messageInfos = new ArrayList<>();
        ImapResponse response;
        while (true) {
            response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                break;
            } else {
                ResponseType type = response.getType();
                // Only FETCH replies are converted; every other untagged type is read and ignored.
                switch (type) {
                    case FETCH: {

                        FetchResponse fetchResponse = (FetchResponse) response;
                        String uid = fetchResponse.getSection();
                        List<String> flags = fetchResponse.getFlags();
                        // A reply with an empty uid yields no MessageInfo at all.
                        if(!TextUtils2.isEmpty(uid)) {
                            MessageInfo messageInfo = new MessageInfo(uid);
                            // Example: flags \Seen and \flagged give SEEN and FLAGGED, while a
                            // keyword such as $Junk adds nothing.
                            for (String flag : flags) {
                                if (flag.equalsIgnoreCase("\\DELETED")) {
                                    messageInfo.addFlag(MessageFlag.DELETED);

                                } else if (flag.equalsIgnoreCase("\\FLAGGED")) {
                                    messageInfo.addFlag(MessageFlag.FLAGGED);

                                } else if (flag.equalsIgnoreCase("\\ANSWERED")) {
                                    messageInfo.addFlag(MessageFlag.ANSWERED);

                                } else if (flag.equalsIgnoreCase("\\SEEN")) {
                                    messageInfo.addFlag(MessageFlag.SEEN);

                                } else if (flag.equalsIgnoreCase("\\DRAFT")) {
                                    messageInfo.addFlag(MessageFlag.DRAFT);

                                } else if (flag.equalsIgnoreCase("\\RECENT")) {
                                    messageInfo.addFlag(MessageFlag.RECENT);

                                }
                            }
                            messageInfos.add(messageInfo);
                            // With an empty uid, control reaches the end of the switch anyway,
                            // since FETCH is its last case.
                            break;
                        }
                    }
                }
            }
        }

        // The loop exits only on the tagged reply, which is cast here as a ConditionResponse; any
        // other type throws ClassCastException.
        ConditionResponse conditionResponse = (ConditionResponse) response;
        ResponseStatus status = conditionResponse.getStatus();
        switch (status) {
            case BAD: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "uid store failed : " + text);
                throw new BadResponseException(text);
            }

            case NO: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "uid store failed : " + text);
                throw new NoResponseException(text);
            }
        }

        return messageInfos;
    }
}
