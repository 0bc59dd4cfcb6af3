/*
 * Turns the server responses gathered for IMAP commands (CmdResponses) into plain result objects
 * for folder selection, searches, expunges, UID copies, flag fetches, appends and folder listing.
 * Each public method first checks the tagged completion or the overall OK status and returns an
 * empty or failed result when that check fails. The untagged responses are then walked and matched
 * by keyword at a fixed index, with index 0 skipped. Folder listing also works with
 * MailboxTypeDetector: folders whose type stays 1 are collected and handed to it in one batch
 * after the loop. The parser keeps no state between calls.
 */
package com.eldaren.email.imap;

import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.imap.elements.CmdResponses;
import com.eldaren.email.imap.elements.ImapList;
import com.eldaren.email.imap.elements.ImapString;
import com.eldaren.email.imap.elements.ImapUtility;
import com.eldaren.email.imap.elements.Response;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.EventCategory;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.mail.Flag;
import com.eldaren.email.utils.email.MailboxTypeDetector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.protocol.data.MessageData;

public class ImapParser {
    /**
     * Fields not reported by the server keep the -1 defaults from FolderStatus, and openMode stays
     * READ_WRITE unless the completion text says otherwise; e.g. "* 12 EXISTS" sets existsCount to
     * 12, and "* OK [UIDNEXT 40]" sets uidNext to 40 through the bracketed list at index 2.
     */
    public ImapParser.SelectResult parseSelectResult(CmdResponses response) {
        ImapParser.SelectResult result = new ImapParser.SelectResult();
        Response completion = response.getCompletion();
        if(completion.isOk()) {
            result.ok = true;
            ImapString openMode = completion.getMessageText();
            if (openMode.equalsText("READ-ONLY")) {
                result.openMode = ImapCmdOperator.OpenMode.READ_ONLY;
            } else if (openMode.equalsText("READ-WRITE")) {
                result.openMode = ImapCmdOperator.OpenMode.READ_WRITE;
            }

            // Untagged responses are read only after an OK completion, so a failed SELECT returns
            // ok=false with every count still -1.
            for (Response untagged : response.getResponses()) {
                if (untagged.matchesAt(2, "EXISTS")) {
                    result.existsCount = untagged.getString(1).intValue();
                } else if (untagged.matchesAt(2, "RECENT")) {
                    result.recentCount = untagged.getString(1).intValue();
                } else if (untagged.isOk()) {
                    ImapList parens = untagged.getList(2);
                    ImapString tag = parens.getString(0);
                    if (tag.equalsText("UIDNEXT")) {
                        result.uidNext = parens.getString(1).intValue();
                    } else if (tag.equalsText("UNSEEN")) {
                        result.unseenCount = parens.getString(1).intValue();
                    }
                }
            }

        }

        return result;
    }

    public boolean isOk(CmdResponses response) {
        return hasOkStatus(response);
    }

    private boolean hasOkStatus(CmdResponses cmdResponses) {
        Response completion = cmdResponses.getCompletion();
        return completion.isOk();
    }

    /**
     * Collects the numbers from every untagged SEARCH response, starting at index 2 after the
     * keyword; the set drops duplicates, and a failed command yields an immutable empty set.
     */
    public Set<String> parseSearchIds(CmdResponses response) {
        Set<String> uids;
        if(response.isOk()) {
            uids = new HashSet<String>();
            for (Response r : response.getResponses()) {
                if(r.matchesAt(1, "SEARCH")) {
                    for (int i = 2; i < r.size(); i++) {
                        ImapString id = r.getString(i);
                        if(!id.isEmpty()) {
                            uids.add(id.getText());
                        }
                    }
                }
            }
        } else {
            uids = Collections.emptySet();
        }

        return uids;
    }

    /**
     * Works the same way as parseSearchIds, so both return the same set for the same response.
     */
    public Set<String> parseSearchIdSet(CmdResponses response) {
        Set<String> uids;
        if(response.isOk()) {
            uids = new HashSet<String>();
            for (Response r : response.getResponses()) {
                if(r.matchesAt(1, "SEARCH")) {
                    for (int i = 2; i < r.size(); i++) {
                        ImapString id = r.getString(i);
                        if(!id.isEmpty()) {
                            uids.add(id.getText());
                        }
                    }
                }
            }
        } else {
            uids = Collections.emptySet();
        }
        return uids;
    }

    /**
     * For "* 7 EXPUNGE" the number at index 1 is kept; order follows the server, duplicates are
     * kept, and a failed command gives an immutable empty list.
     */
    public List<String> parseExpungedIds(CmdResponses response) {
        List<String> expungedIds;
        if (response.isOk()) {
            expungedIds = new ArrayList<String>();
            for(Response r : response.getResponses()) {
                if(r.matchesAt(2, "EXPUNGE")) {
                    ImapString id = r.getString(1);
                    if(!id.isEmpty()) {
                        expungedIds.add(id.getText());
                    }
                }
            }
        } else {
            expungedIds = Collections.emptyList();
        }

        return expungedIds;
    }

    /**
     * True only for untagged responses with the keyword EXISTS, EXPUNGE or RECENT at index 2, i.e.
     * unsolicited changes to the selected mailbox.
     */
    public boolean isMailboxUpdate(Response response) {
        return !response.isTagged() && response.size() > 1 &&
                (response.matchesAt(2, "EXISTS") || response.matchesAt(2, "EXPUNGE") || response.matchesAt(2, "RECENT"));
    }

    /**
     * Reads COPYUID from the tagged completion's bracketed list, where index 2 is the source UID
     * set and index 3 the destination set, and pairs them by position in uidMap.
     */
    public ImapParser.UidCopyResult parseUidCopyResult(Collection<String> uids, CmdResponses response) {
        ImapParser.UidCopyResult result = new ImapParser.UidCopyResult();
        Response completion = response.getCompletion();
        if (completion.isOk()) {
            ImapList copyUid = completion.getList(2);
            if ("COPYUID".equals(copyUid.getString(0).getText())) {
                String sourceUidSet = copyUid.getString(2).getText();
                String destUidSet = copyUid.getString(3).getText();
                String[] sourceUids = ImapUtility.parseUidSet(sourceUidSet);
                String[] destUids = ImapUtility.parseUidSet(destUidSet);
                // When the source count differs from the requested count, every requested UID is
                // marked failed and then each mapped one is removed; e.g. uids {5,6,7} with
                // sources [5,6] leave failedUids [7].
                if (sourceUids.length == destUids.length) {
                    if (sourceUids.length != uids.size()) {
                        result.failedUids.addAll(uids);
                        for (int i = 0; i < sourceUids.length; ++i) {
                            result.uidMap.put(sourceUids[i], destUids[i]);
                            result.failedUids.remove(sourceUids[i]);
                        }
                    } else {
                        for (int i = 0; i < sourceUids.length; ++i) {
                            result.uidMap.put(sourceUids[i], destUids[i]);
                        }
                    }
                } else {
                    // Source and destination sets of different lengths cannot be paired, so the
                    // whole request counts as failed.
                    result.failedUids.addAll(uids);
                }
            }
        } else {
            result.failedUids.addAll(uids);
        }

        // An OK completion without COPYUID leaves both collections empty; the UIDs are then
        // reported as unprocessed rather than failed.
        if (result.uidMap.isEmpty() && result.failedUids.isEmpty()) {
            result.unprocessedUids.addAll(uids);
        }

        return result;
    }

    /**
     * Same pairing rules as parseUidCopyResult, but COPYUID is searched for in each untagged
     * response's list at index 2, and only the first match is used.
     */
    public ImapParser.UidCopyResult parseUidCopyResultIter(Collection<String> uids, CmdResponses response) {
        ImapParser.UidCopyResult result = new ImapParser.UidCopyResult();
        if (response.isOk()) {
            for (Response r : response.getResponses()) {
                ImapList copyUid = r.getList(2);
                if ("COPYUID".equals(copyUid.getString(0).getText())) {
                    String sourceUidSet = copyUid.getString(2).getText();
                    String destUidSet = copyUid.getString(3).getText();
                    String[] sourceUids = ImapUtility.parseUidSet(sourceUidSet);
                    String[] destUids = ImapUtility.parseUidSet(destUidSet);
                    if (sourceUids.length == destUids.length) {
                        if (sourceUids.length != uids.size()) {
                            result.failedUids.addAll(uids);
                            for (int i = 0; i < sourceUids.length; ++i) {
                                result.uidMap.put(sourceUids[i], destUids[i]);
                                result.failedUids.remove(sourceUids[i]);
                            }
                        } else {
                            for (int i = 0; i < sourceUids.length; ++i) {
                                result.uidMap.put(sourceUids[i], destUids[i]);
                            }
                        }
                    } else {
                        result.failedUids.addAll(uids);
                    }

                    // Stops after the first COPYUID response, so later ones are never merged into
                    // the result.
                    break;
                }
            }
        } else {
            result.failedUids.addAll(uids);
        }

        if (result.uidMap.isEmpty() && result.failedUids.isEmpty()) {
            result.unprocessedUids.addAll(uids);
        }

        return result;
    }

    /**
     * Expects "* n FETCH (UID x FLAGS (...))", with the attribute list at index 3 and UID and
     * FLAGS looked up by name inside it.
     */
    public List<ImapParser.FlagHolder> parseFetchFlags(CmdResponses response) {
        List<ImapParser.FlagHolder> flagHolders = new ArrayList<ImapParser.FlagHolder>();
        if (response.isOk()) {
            for (Response r : response.getResponses()) {
                if (r.matchesAt(2, "FETCH")) {
                    ImapList fetchResponse = r.getList(3);
                    String uid = fetchResponse.getStringNamed("UID").getText();
                    ImapList flags = fetchResponse.getListNamed("FLAGS");
                    ImapParser.FlagHolder holder = new ImapParser.FlagHolder(uid);
                    // System flags are matched without regard to case; keywords and any other flag
                    // are dropped, so a holder can end up with no flags.
                    for (int i = 0; i < flags.size(); ++i) {
                        String flag = flags.getString(i).getText();
                        if (flag.equalsIgnoreCase("\\DELETED")) {
                            holder.addFlag(Flag.DELETED);
                        } else if (flag.equalsIgnoreCase("\\FLAGGED")) {
                            holder.addFlag(Flag.FLAGGED);
                        } else if (flag.equalsIgnoreCase("\\ANSWERED")) {
                            holder.addFlag(Flag.ANSWERED);
                        } else if (flag.equalsIgnoreCase("\\SEEN")) {
                            holder.addFlag(Flag.SEEN);
                        } else if (flag.equalsIgnoreCase("\\DRAFT")) {
                            holder.addFlag(Flag.DRAFT);
                        } else if (flag.equalsIgnoreCase("\\RECENT")) {
                            holder.addFlag(Flag.RECENT);
                        }
                    }

                    flagHolders.add(holder);
                }
            }
        }
        return flagHolders;
    }

    /**
     * The first value tells whether the APPEND completed OK; the second is the new UID from
     * "[APPENDUID validity uid]" at index 2, "" when the server sent no usable APPENDUID, and null
     * on failure.
     */
    public Pair<Boolean, String> parseAppendUid(CmdResponses uid) {
        Response completion = uid.getCompletion();
        if (completion.isOk()) {
            ImapList list = completion.getList(2);
            String appendUid = "";
            if (list.size() >= 3 && list.matchesAt(0, "APPENDUID")) {
                appendUid = list.getString(2).getText();
            }
            return new Pair<Boolean, String>(true, appendUid);
        }
        return new Pair<Boolean, String>(false, null);
    }

    /**
     * Builds one MailboxData per LIST response with a non-empty name. Types found from attributes
     * are removed from typesToDetect, while folders still at type 1 are remembered by lowercase
     * name for the detector call after the loop.
     */
    public List<MailboxData> parseListResponses(String host, String account, String prefix, CmdResponses listResponses) {
        List<MailboxData> list = new ArrayList<MailboxData>();
        Set<Integer> typesToDetect = MailboxTypeDetector.getInstance().getAllTypeIds();
        Map<String, MailboxData> nameMap = new HashMap<String, MailboxData>();
        Map<String, Character> delimiterMap = new HashMap<String, Character>();
        if (listResponses.isOk()) {
            for (Response r : listResponses.getResponses()) {
                if (!r.matchesAt(1, "LIST")) {
                    continue;
                }
                // In "* LIST (attrs) delim name" the attributes, delimiter and raw name sit at
                // indices 2, 3 and 4.
                ImapList attrs = r.getList(2);
                String delimiter = r.getString(3).getText();
                ImapString name = r.getString(4);
                if (!name.isEmpty()) {
                    boolean selectable = !attrs.containsValue("\\NOSELECT");
                    String nameText = ImapUtils.decodeFolderPath(name.getText(), prefix, delimiter);
                    // An empty decoded name is reported and every response is logged for
                    // diagnosis, but the folder is still built and added.
                    if (TextUtils.isEmpty(nameText)) {
                        LogUtils.reportEvent(LogUtils.EventCategory.FOLDER_NAME_IS_EMPTY.name(), r.toString());
                        StringBuilder sb = new StringBuilder();
                        for (Response wow : listResponses.getResponses()) {
                            sb.append(wow.toString()).append('\n');
                        }
                        LogUtils.logError(LogUtils.LogCategory.IMAP, sb.toString());
                    }
                    // A missing delimiter is stored as char 0.
                    char delimiterChar = 0;
                    if (!TextUtils.isEmpty(delimiter)) {
                        delimiterChar = delimiter.charAt(0);
                    }
                    int type;
                    // Folders marked \NOSELECT always get type 2 and skip attribute detection;
                    // once no types are left to detect, selectable folders keep type 1.
                    if (!selectable) {
                        type = 2;
                    } else if (typesToDetect.isEmpty()) {
                        type = 1;
                    } else {
                        type = detectMailboxType(attrs);
                    }

                    MailboxData result = buildMailboxData(type, nameText, delimiterChar, selectable, host);
                    list.add(result);
                    // A detected type is removed so the batch detector only looks for types still
                    // unassigned.
                    if (!typesToDetect.isEmpty()) {
                        if (type == 1) {
                            String lcName = nameText.toLowerCase();
                            nameMap.put(lcName, result);
                            delimiterMap.put(lcName, delimiterChar);
                        } else {
                            typesToDetect.remove(type);
                        }
                    }
                }
            }
        }

        // Types returned by the detector are written back through nameMap, so each returned key is
        // expected to be one of the lowercase names stored above.
        if (!typesToDetect.isEmpty()) {
            Map<String, Integer> types = MailboxTypeDetector.getInstance().detectFolders(host, account, prefix, delimiterMap, typesToDetect);
            for (Map.Entry<String, Integer> entry : types.entrySet()) {
                nameMap.get(entry.getKey()).setType(entry.getValue());
            }
        }

        return list;
    }

    /**
     * Returns the first type other than 1 that the detector maps a special-use attribute to, or 1
     * when none matches.
     */
    private int detectMailboxType(ImapList attrs) {
        int type = 1;
        for (int j = 0; j < attrs.size(); ++j) {
            ImapString attr = attrs.getString(j);
            if (!attr.isEmpty()) {
                String attrText = attr.getText();
                // Attributes of one character or less are skipped, since nothing would remain
                // after the prefix is stripped.
                if (attrText != null && attrText.length() > 1) {
                    // strip the leading backslash of the attribute
                    attrText = attrText.substring(1, attrText.length());
                    type = MailboxTypeDetector.getInstance().getTypeId(attrText);
                    if (type != 1) {
                        break;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Splits nameText into the display name and parent server id at the last delimiter; the full
     * path becomes the server id.
     */
    private MailboxData buildMailboxData(int type, String nameText, char delimiterChar, boolean selectable, String host) {
        MailboxData result = new MailboxData();
        String name = null;
        String parentServerId = null;
        if (type == 0) {
            // the inbox always uses the fixed server id INBOX
            nameText = "INBOX";
        }

        result.setTotalCount((int) delimiterChar); // totalCount carries the delimiter
        // For hosts ending in these two suffixes the whole path is used as the name and no parent
        // is set.
        if (host.endsWith(".sina.com") || host.endsWith(".sina.com.cn")) {
            name = nameText;
        } else {
            int pos = nameText.lastIndexOf(delimiterChar);
            // E.g. "A/B/C" with '/' gives name "C" and parent "A/B"; a delimiter at position 0 or
            // no delimiter keeps the whole path as the name with no parent.
            if (pos > 0) {
                // A trailing delimiter is skipped: "A/B/" gives name "B" with parent "A", and "B/"
                // gives name "B" with a null parent.
                if (pos + 1 == nameText.length()) {
                    int prevPos = nameText.lastIndexOf(delimiterChar, pos - 1);
                    name = nameText.substring(prevPos + 1, pos);
                    parentServerId = prevPos >= 0 ? nameText.substring(0, prevPos) : null;
                } else {
                    name = nameText.substring(pos + 1);
                    parentServerId = nameText.substring(0, pos);
                }
            } else {
                name = nameText;
            }
        }

        result.setName(name);
        result.setType(type);
        result.setSyncEnabled(true);
        result.setServerId(nameText);
        result.setParentId(parentServerId);
        return result;
    }

    /**
     * Holds folder counters; -1 means the server did not report that value, and ok stays false
     * until a successful completion is seen.
     */
    public static class FolderStatus {
        public int unseenCount = -1;
        public int recentCount = -1;
        public int existsCount = -1;
        public int uidNext = -1;
        public boolean ok = false;

        FolderStatus() {}
    }

    /**
     * Holds one message UID together with the set of its flags; because the flags live in a set,
     * adding the same flag twice keeps a single entry.
     */
    public static final class FlagHolder {
        private String uid;
        private Set<Flag> flags = new HashSet<Flag>();

        public FlagHolder() {}

        public FlagHolder(String uid) {
            this.uid = uid;
        }

        /**
         * Fills the flags from stored message fields, reading null Boolean values as false; SEEN
         * comes from the isRead argument.
         */
        public FlagHolder(MessageData msg, boolean isRead) {
            this.uid = msg.getSubject();

            if(ModelConstants.firstNonNull(msg.getAnswered(), false)) {
                flags.add(Flag.ANSWERED);
            }

            if (ModelConstants.firstNonNull(msg.getFlagged(), false)) {
                flags.add(Flag.FLAGGED);
            }

            if (FlagChecker.isFlagSet(msg.getSize(), 0x8000)) {
                flags.add(Flag.ANSWERED);
            }

            if (isRead) {
                flags.add(Flag.SEEN);
            }
        }

        public String getUid() {
            return uid;
        }

        public void addFlag(Flag flag) {
            flags.add(flag);
        }

        public boolean hasFlag(Flag flag) {
            return flags.contains(flag);
        }

        /**
         * The trailing newline lets a list of holders print one per line.
         */
        @Override
        public String toString() {
            return "[uid=" + uid + ", flags=" + flags + "]\n";
        }
    }

    /**
     * Adds the open mode reported by SELECT to the folder counters.
     */
    public static class SelectResult extends ImapParser.FolderStatus {
        public ImapCmdOperator.OpenMode openMode = ImapCmdOperator.OpenMode.READ_WRITE;
    }

    /**
     * Filled only by the parser in this package; each getter returns the live collection, not a
     * copy.
     */
    public static final class UidCopyResult {
        final Map<String, String> uidMap = new HashMap<String, String>();
        final List<String> failedUids = new ArrayList<String>();
        final List<String> unprocessedUids =  new ArrayList<String>();

        public Map<String, String> getUidMap() {
            return uidMap;
        }

        public List<String> getFailedUids() {
            return failedUids;
        }

        public List<String> getUnprocessedUids() {
            return unprocessedUids;
        }
    }
}
