/*
 * Reads a NAMESPACE reply and returns the first personal namespace as a pair of decoded prefix and
 * hierarchy delimiter, or null when none was listed. The untagged NAMESPACE data is captured first
 * and returned once the tagged completion arrives. NO and BAD both end in BadResponseException.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.ImapUtils;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.NamespaceItem;
import com.eldaren.email.imap.response.NamespaceResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.List;

public class NamespaceCommand extends ImapCommand {
    public NamespaceCommand(ImapConnection connection) {
        super(connection);
    }

    public Pair2<String, String> readTypedResponse(String tag) throws BadResponseException {
        // Stays null unless an untagged NAMESPACE response with at least one personal entry
        // arrives before the tagged line; a later such response overwrites an earlier one.
        Pair2<String, String> result = null;
        for (;;) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                if (response.getType() == ResponseType.CONDITION) {
                    ConditionResponse conditionResponse = (ConditionResponse) response;
                    ResponseStatus status = conditionResponse.getStatus();

                    switch (status) {
                        case NO:
                            String reason = rawText();
                            Logger2.error(LogCategory.IMAP, "NAMESPACE failed : " + reason);
                            throw new BadResponseException(reason);
                        case BAD:
                            reason = rawText();
                            Logger2.error(LogCategory.IMAP, "NAMESPACE failed : " + reason);
                            throw new BadResponseException(reason);
                    }
                }
                // Any tagged response that is not NO or BAD returns whatever was gathered, which
                // may be null.
                return result;
            }

            if (response.getType() == ResponseType.NAMESPACE) {
                NamespaceResponse namespaceResponse = (NamespaceResponse) response;
                List<NamespaceItem> items = namespaceResponse.getPersonal();

                if (items != null && items.size() > 0) {
                    // Only the first personal namespace is used; further personal entries and the
                    // other namespace groups are ignored.
                    NamespaceItem namespaceItem = items.get(0);
                    String prefix = namespaceItem.getPrefix();
                    String delimiter = namespaceItem.getDelimiter();

                    // An empty prefix becomes "" without decoding; otherwise the prefix is decoded
                    // with a null namespace and its own delimiter.
                    String namespace = TextUtils2.isEmpty(prefix) ? "" : ImapUtils.decodeMailboxName(prefix, null, delimiter);
                    result = new Pair2<String, String>(namespace, delimiter);
                }
            }
        }
    }
}
