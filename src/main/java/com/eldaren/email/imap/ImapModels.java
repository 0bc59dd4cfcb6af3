/*
 * Plain data holders for IMAP results: a message UID with its flag set, folder status counters and
 * raw response pieces. MessageInfo can also be built from a MailMessage, mapping its receipt
 * fields, a bit of its attachment count and a draft argument onto IMAP flags.
 */
package com.eldaren.email.imap;

import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.sync.model.Defaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImapModels {

    public static final class MessageInfo {

        public MessageInfo() {
        }

        /**
         * Null receipt values count as false through firstNonNull. The delivery receipt maps to
         * FLAGGED and the read receipt to SEEN, while ANSWERED and DRAFT come from the
         * attachment-count bit and the isDraft argument.
         */
        public MessageInfo(MailMessage message, boolean isDraft) {
            uid = message.getMessageId();
            boolean isHideen = Defaults.firstNonNull(message.isDeliveryReceipt(), false);
            if (isHideen) {
                flags.add(MessageFlag.FLAGGED);
            }
            boolean isSeen = Defaults.firstNonNull(message.getReadReceipt(), false);
            if (isSeen) {
                flags.add(MessageFlag.SEEN);
            }

            // 32768 is the replied bit
            if (ValueUtils.containsFlag(message.getAttachmentCount(), 32768)){
                flags.add(MessageFlag.ANSWERED);
            }

            if(isDraft) {
                this.flags.add(MessageFlag.DRAFT);
            }
        }

        public MessageInfo(String uid) {
            this.uid = uid;
        }

        private String uid;

        /**
         * A set, so adding the same flag twice keeps one entry.
         */
        private Set<MessageFlag> flags = new HashSet<MessageFlag>();

        public String getUid() {
            return uid;
        }

        public void addFlag(MessageFlag flag) {
            flags.add(flag);
        }

        public boolean hasFlag(MessageFlag flag) {
            return flags.contains(flag);
        }

        @Override
        public String toString() {
            // Ends with a newline, so joined entries print one per line.
            return "[uid=" + uid + ", flags=" + flags + "]\n";
        }
    }

    public static class NamedList {
        public NamedList(String name, List<String> values) {
            this.name = name;
            this.values = values;
        }

        private String name;
        private List<String> values;
    }

    public static final class ResponseData {
        /**
         * Public final collections that the getters also return, so every caller fills and reads
         * the same live objects.
         */
        public final Map<String, String> attributes = new HashMap<String, String>();
        public final List<String> items = new ArrayList<String>();
        public final List<String> extraItems = new ArrayList<String>();

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public List<String> getItems() {
            return items;
        }

        public List<String> getExtraItems() {
            return extraItems;
        }
    }

    public static class ExtendedFolderStatus extends FolderStatus {
        /**
         * Starts as READ_WRITE unless a caller assigns another mode.
         */
        public ImapStore.AccessMode accessMode = ImapStore.AccessMode.READ_WRITE;
    }

    public static class FolderStatus {
        /**
         * Every counter starts at -1, so a field never assigned reads -1 rather than a real count
         * of 0.
         */
        public int exists = -1;
        public int recent = -1;
        public int unseen = -1;
        public int uidNext = -1;
        public long uidValidity = -1;
        public long highestModSeq = -1;
        public boolean selected = false;
    }

}
