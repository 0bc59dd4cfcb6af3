/*
 * Reads the responses to a LIST command and turns each named untagged LIST entry into a
 * MessageOptions folder record. Each record splits the decoded name into a display name and a
 * parent path by the mailbox delimiter. Special folder types come from MailboxTypeDetector: a type
 * is taken from a mailbox attribute when one maps to it. Types still unassigned when the tagged OK
 * arrives are resolved by the detector from the collected plain folder names. The namespace given
 * at construction is used both to decode names and in that final detection.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.ImapUtils;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ListResponse;
import com.eldaren.email.imap.response.MailboxInfo;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.imap.response.ResponseType;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.log.Logger2.LogEvent;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.contact.MailboxTypeDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListFoldersCommand extends ImapCommand {
    /**
     * Namespace prefix handed to ImapUtils.decodeMailboxName and to detectMailboxTypes.
     */
    private String namespace;

    public ListFoldersCommand(ImapConnection connection, String namespace) {
        super(connection);
        this.namespace = namespace;
    }

    public List<MessageOptions> listFolders(String tag, String domain, String mailAccount) throws BadResponseException,
            NoResponseException {
        List<MessageOptions> result = new ArrayList<MessageOptions>();
        // Starts with every known type; each type found from an attribute is removed, so whatever
        // remains at the end still has to be detected.
        Set<Integer> uncertainTypes = MailboxTypeDetector.getInstance().getAllTypes();

        // Lowercased names of selectable type-1 folders, mapped to their record and delimiter.
        // They are collected only while some type is unassigned and are the candidates for the
        // final detection.
        Map<String, MessageOptions> specialMailboxMap = new HashMap<String, MessageOptions>();
        Map<String, Character> delimiters = new HashMap<String, Character>();
        for (;;) {
            ImapResponse response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                // A tagged response is cast to a condition response without a type check.
                ConditionResponse conditionResponse = (ConditionResponse) response;
                ResponseStatus status = conditionResponse.getStatus();
                switch (status) {
                    case BAD:
                        String reason = rawText();
                        Logger2.error(LogCategory.IMAP, "List folder failed : " + reason);
                        throw new BadResponseException(reason);
                    case NO:
                        reason = rawText();
                        Logger2.error(LogCategory.IMAP, "List folder failed : " + reason);
                        throw new NoResponseException(reason);
                    default:
                        break;
                }

                // Runs only after every LIST line has been read, so the detector sees all
                // candidates; each returned name's folder gets its type through setImportance.
                if (!uncertainTypes.isEmpty()) {
                    Map<String, Integer> certainTypeMap = MailboxTypeDetector.getInstance().detectMailboxTypes(domain,
                            mailAccount, namespace, delimiters, uncertainTypes);
                    for (Map.Entry<String, Integer> detectedType : certainTypeMap.entrySet()) {
                        MessageOptions listItem = specialMailboxMap.get(detectedType.getKey());
                        listItem.setImportance(detectedType.getValue());
                    }
                }

                break;
            }

            if (response.getType() == ResponseType.LIST) {
                MailboxInfo mailboxInfo = ((ListResponse) response).getMailbox();
                String decodeDelimiter = mailboxInfo.getDelimiter();
                String encodedMailboxName = mailboxInfo.getName();

                // Entries without a name are skipped entirely and never reach the result.
                if (TextUtils2.isEmpty(encodedMailboxName)) {
                    continue;
                }

                boolean selectable = !mailboxInfo.hasAttribute("\\NOSELECT");
                String mailboxName = ImapUtils.decodeMailboxName(encodedMailboxName, namespace, decodeDelimiter);

                // An empty decoded name is reported and logged, but the folder is still built and
                // added.
                if (TextUtils2.isEmpty(mailboxName)) {
                    String log = rawText();
                    Logger2.report(LogEvent.FOLDER_NAME_IS_EMPTY.name(), log);
                    Logger2.error(LogCategory.IMAP, log);
                }
                // With no delimiter the char stays '\0', which createFolder then searches for in
                // the name.
                char delimiter = '\0';
                if (!TextUtils2.isEmpty(decodeDelimiter)) {
                    delimiter = decodeDelimiter.charAt(0);
                }
                // Non-selectable folders get type 2. Selectable ones stay type 1 unless some type
                // is still uncertain and one of their attributes maps to a type.
                int type = 1;
                if (!selectable) {
                    type = 2;
                }
                else
                    if (uncertainTypes.isEmpty()) {
                        type = 1;
                    }
                    else {
                        type = findFolderType(mailboxInfo.getAttributes());
                    }

                MessageOptions imapFolder = createFolder(type, mailboxName, delimiter, selectable, domain);
                result.add(imapFolder);

                if (!uncertainTypes.isEmpty()) {
                    if (type == 1) {
                        String key = mailboxName.toLowerCase();
                        specialMailboxMap.put(key, imapFolder);
                        delimiters.put(key, delimiter);
                    }
                    else {
                        // Any type other than 1, including 2 for non-selectable folders, is
                        // removed from the set later passed to the detector.
                        uncertainTypes.remove(type);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Drops the first character of each attribute, so \Sent becomes Sent. Returns the first type
     * other than 1 that typeForName reports, or 1 when none does; empty attributes are skipped.
     */
    private int findFolderType(List<String> mailboxAttributes) {
        int type = 1;
        for (int i = 0; i < mailboxAttributes.size(); ++i) {
            String attribute = mailboxAttributes.get(i);
            if (!TextUtils2.isEmpty(attribute)) {
                String attrName = attribute.substring(1, attribute.length());
                type = MailboxTypeDetector.getInstance().typeForName(attrName);
                if (type != 1) {
                    return type;
                }
            }
        }

        return type;
    }

    /**
     * Type 0 forces the name to INBOX, and the delimiter is stored as its char code, '/' giving
     * 47. Except for the two domain suffixes checked, the last delimiter splits the name.
     * Work/Projects gives display Projects and parent Work, A/B/ gives display B and parent A, and
     * B/ gives display B with no parent. A delimiter that is absent or at index 0 leaves the whole
     * name as the display name with no parent. domain must be non-null.
     */
    private MessageOptions createFolder(int type, String mailboxName, char delimiter, boolean selectable, String domain) {
        MessageOptions option = new MessageOptions();
        if (type == 0) {
            mailboxName = "INBOX";
        }
        option.setDeliveryPriority(Integer.valueOf(delimiter));
        String displayName = mailboxName;
        String parent = null;
        if (domain.endsWith(".sina.com") || domain.endsWith(".sina.com.cn")) {
            // sina 的文件夹名不按分隔符拆分层级
        }
        else {
            int index = mailboxName.lastIndexOf(delimiter);
            if (index > 0) {
                if (index + 1 == mailboxName.length()) {
                    // 文件夹名以分隔符结尾，例如“默认文件夹/”

                    // displayName设置为上一层文件夹的名字。
                    int previousDelimiterIndex = mailboxName.lastIndexOf(delimiter, index - 1);
                    displayName = mailboxName.substring(previousDelimiterIndex + 1, index);
                    // 上一层文件夹的名字设置为其父文件夹的名字。
                    parent = previousDelimiterIndex >= 0 ? mailboxName.substring(0, previousDelimiterIndex) : null;
                }
                else {
                    displayName = mailboxName.substring(index + 1);
                    parent = mailboxName.substring(0, index);
                }
            }
        }
        option.setBodyCharset(displayName);
        option.setImportance(type);
        option.setSubjectPrefix(mailboxName);
        option.setThreadKey(parent);

        return option;
    }
}
