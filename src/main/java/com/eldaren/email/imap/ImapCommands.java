package com.eldaren.email.imap;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.search.term.SearchTerm;
import com.eldaren.email.mime.GmailLabel;
import com.eldaren.email.mime.MessageFlag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ImapCommands {

    private String reference;

    public ImapCommands(String namespace) {
        reference = namespace;
    }

    public static String login(String userName, String password) {
        return String.format("%s %s %s", "LOGIN", userName, ImapEncoder.Literal.encode(password));
    }

    public static String authenticateXoauth2(String userName, String oauthUser, String accessToken) {
        String base64Data = String.format("user=%1$s\u0001auth=Bearer %2$s\u0001\u0001", userName, accessToken, oauthUser);
        base64Data = Base64Codec.encodeToString(base64Data.getBytes(), Base64Codec.NO_WRAP);
        return String.format("%s %s", "AUTHENTICATE XOAUTH2", base64Data);
    }

    private String encodeMailbox(String mailbox) {
        return quote(ImapUtils.encodeMailboxName(mailbox, reference));
    }

    private String quote(String text) {
        return text == null ? "" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public String append(String mailbox, long size, ImapModels.MessageInfo messageInfo) {
        StringBuilder flagListStr = new StringBuilder();
        if (messageInfo.hasFlag(MessageFlag.SEEN)) {
            flagListStr.append(" ").append("\\SEEN");
        }
        if (messageInfo.hasFlag(MessageFlag.FLAGGED)) {
            flagListStr.append(" ").append("\\FLAGGED");
        }
        if (messageInfo.hasFlag(MessageFlag.ANSWERED)) {
            flagListStr.append(" ").append("\\ANSWERED");
        }
        if (messageInfo.hasFlag(MessageFlag.DRAFT)) {
            flagListStr.append(" ").append("\\DRAFT");
        }
        return flagListStr.length() > 0 ? String.format("%s %s (%s) {%d}", "APPEND", encodeMailbox(mailbox),
                flagListStr.substring(1), size)
                : String.format("%s %s {%d}", "APPEND", encodeMailbox(mailbox), size);
    }

    public String close() {
        return "CLOSE";
    }

    public String create(String mailbox) {
        return String.format("%s %s", "CREATE", encodeMailbox(mailbox));
    }

    public String rename(String oldMailbox, String newMailbox) {
        return String.format("%s %s %s", "RENAME", encodeMailbox(oldMailbox), encodeMailbox(newMailbox));
    }

    public String delete(String mailbox) {
        return String.format("%s %s", "DELETE", encodeMailbox(mailbox));
    }

    public String expunge() {
        return "EXPUNGE";
    }

    public String idle() {
        return "IDLE";
    }

    public String select(String mailbox, boolean useCondStore) {
        return useCondStore ? String.format("%s %s (%s)", "SELECT", encodeMailbox(mailbox), "CONDSTORE") :
                String.format("%s %s", "SELECT", encodeMailbox(mailbox));
    }

    public String list(String folderPath) {
        String listRef = reference;
        listRef = TextUtils2.isEmpty(reference) ? listRef :
                (TextUtils2.isEmpty(folderPath) ? listRef :
                        (reference.endsWith(folderPath) ?
                                listRef.substring(0, listRef.length() - folderPath.length()) :
                                listRef));
        return !TextUtils2.isEmpty(reference) ? String.format("%s %s \"*\"", "LIST", quote(listRef)) :
                String.format("%s \"\" \"*\"", "LIST");
    }

    public String uidCopy(Collection<String> uidSet, String mailbox) {
        return String.format("%s %s %s", "UID COPY", ImapUtils.formatUidSet(uidSet), encodeMailbox(mailbox));
    }

    public List<Pair2<String, String[]>> uidFetch(final Collection<String> uidSet, final String commandArg) {
        return fetchInBatches(uidSet, new CommandFormatter() {
            @Override
            public String format(String uidSet) {
                return String.format("%s %s (%s)", "UID FETCH", uidSet, commandArg);
            }
        });
    }

    public List<Pair2<String, String[]>> uidFetchChangedSince(final Collection<String> uidSet,
                                                                    final String commandArg, final long srcVersion) {
        return fetchInBatches(uidSet, new CommandFormatter() {
            @Override
            public String format(String uidSet) {
                return String.format("%s %s (%s) (CHANGEDSINCE %s)", "UID FETCH", uidSet, commandArg, String.valueOf(srcVersion));
            }
        });
    }

    public String uidFetchPart(String uid, String format) {
        return String.format("%s %s (%s)", "UID FETCH", uid, format);
    }

    public String uidFetchHeaders(String start, String end, List<FetchAttribute> attributeList) {
        String partialCommand = null;
        StringBuilder partialBuilder = new StringBuilder();
        StringBuilder textBuilder = new StringBuilder();
        for (FetchAttribute header : attributeList) {
            if (header.isIndexed()) {
                partialBuilder.append(header.toString()).append(' ');
            } else {
                textBuilder.append(header.toString()).append(' ');
            }
        }

        if (partialBuilder.length() > 0) {
            partialCommand = String.format("BODY.PEEK[HEADER.FIELDS (%s)]",
                    partialBuilder.substring(0, partialBuilder.length() - 1));
            textBuilder.append(partialCommand);
        } else {
            textBuilder.delete(textBuilder.length() - 1, textBuilder.length());
        }

        String right = TextUtils2.isEmpty(end) ? "*" : end;
        String left = TextUtils2.isEmpty(start) ? "1" : start;

        return left.equals(right) ? String.format("%s %s (%s)", "UID FETCH", left, textBuilder) :
                String.format("%s %s:%s (%s)", "UID FETCH", left, right, textBuilder);
    }

    public String uidMove(Collection<String> uidSet, String mailbox) {
        return String.format("%s %s %s", "UID MOVE", ImapUtils.formatUidSet(uidSet), encodeMailbox(mailbox));
    }

    public String uidSearch(Collection<String> uidSet) {
        return String.format("%s %s %s", "UID SEARCH", "UID", ImapUtils.formatUidSet(uidSet));
    }

    public String uidSearchGmailMsgId(String id) {
        return String.format("%s X-GM-MSGID %s", "UID SEARCH", id);
    }

    public String uidSearchNumber(int threshold) {
        return String.format("%s %d", "UID SEARCH", threshold);
    }

    public String[] searchCommands(SearchTerm term) {
        StringBuilder builder = new StringBuilder("UID SEARCH");
        builder.append(' ');
        if (!term.matches()) {
            builder.append("CHARSET").append(' ').append("UTF-8").append(' ');
        }
        term.appendTo(builder);
        return builder.toString().split("\n");
    }

    public String[] searchByDate(Date start, Date end) {
        SearchTerm.TermFactory factory = SearchTerm.factory();
        SearchTerm term;
        if (start == null && end == null) {
            term = factory.flag(ImapSearchTerms.SearchFlagKey.ALL);
        } else if (start == null) {
            term = factory.date(ImapSearchTerms.SearchDateKey.BEFORE, end);
        } else if (end == null) {
            term = factory.date(ImapSearchTerms.SearchDateKey.SINCE, start);
        } else {
            term = factory.and(factory.date(ImapSearchTerms.SearchDateKey.SINCE, start),
                    factory.date(ImapSearchTerms.SearchDateKey.BEFORE, end));
        }
        return searchCommands(term);
    }

    public String[] searchText(String query) {
        SearchTerm term = SearchTerm.factory().anyField(query);
        return searchCommands(term);
    }

    public String uidStoreFlags(boolean silent, Collection<String> uidSet, MessageFlag flag, boolean addFlag) {
        return String.format("%s %s %s%s (%s)", "UID STORE", ImapUtils.formatUidSet(uidSet),
                addFlag ? "+" : "-", (silent ? "FLAGS.SILENT" : "FLAGS"), ImapUtils.flagToImapString(flag));
    }

    public String uidStoreLabels(Collection<String> uidSet, Collection<GmailLabel> labels, boolean addLabel) {
        String uidSetString = ImapUtils.formatUidSet(uidSet);
        String labelsStr;
        if (labels != null && !labels.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (GmailLabel label : labels) {
                sb.append(label.getLabel()).append(" ");
            }
            labelsStr = sb.substring(0, sb.length() - 1);
        } else {
            labelsStr = "";
        }

        return String.format("%s %s %s%s (%s)", "UID STORE", uidSetString, addLabel ? "+" : "-", "X-GM-LABELS", labelsStr);
    }


    public List<Pair2<String, String[]>> fetchInBatches(Collection<String> uidSet, CommandFormatter formatter) {
        List<Pair2<String, String[]>> batches = new ArrayList<Pair2<String, String[]>>();
        List<String> uidBuffer = new ArrayList<String>();
        int max = 50;
        int count = uidSet.size();
        int written = 0;
        int realMax = 0;
        for (String uid : uidSet) {
            uidBuffer.add(uid);
            realMax++;
            written++;
            if (realMax >= max || written == count) {
                String formattedSet = ImapUtils.formatUidSet(uidBuffer);
                String fetchCommand = formatter.format(formattedSet);
                Pair2<String, String[]> pair = new Pair2<>(fetchCommand, uidBuffer.toArray(new String[realMax]));
                batches.add(pair);
                uidBuffer.clear();
                realMax = 0;
            }
        }
        return batches;
    }

    private interface CommandFormatter {
        String format(String uidSet);
    }
}
