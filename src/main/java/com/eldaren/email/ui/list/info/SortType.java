/*
 * Defines the message-list sort modes, each pairing a default ascending flag, a comparator and a
 * TextExtractor that gives the text shown for a row. Each comparator works on MessageItem and is
 * wrapped in an ItemComparator, which first resolves every MessageDetails row to its conversation
 * through EntityUtils and then compares the two results. Every mode other than DATE breaks ties
 * with the shared date comparator, which puts the newest items first and orders equal timestamps
 * by descending id. fromSortOrder maps a stored MessageComparator to a mode, and createSortOrder
 * builds a MessageComparator for every mode except DATE.
 */
package com.eldaren.email.ui.list.info;

import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageComparator;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.textbinding.EntityUtils;

import java.util.Comparator;

public enum SortType {
    /**
     * Only DATE is constructed with ascending set to true. It labels rows with the relative time
     * of their timestamp and compares with the shared date comparator.
     */
    DATE(true, new ItemComparator(DateComparatorHolder.dateComparator), new TextExtractor() {
        public String extractText(MessageDetails messageDetails) {
            return MailHelper.formatRelativeTime(messageDetails.getTimestamp()).text;
        }
    }),
    SENDER(false, new ItemComparator(new Comparator<MessageItem>() {
        public int compare(MessageItem lhs, MessageItem rhs) {
            // Either null argument yields -1, whichever side is null.
            int result = -1;
            if (lhs == null) {
                return result;
            }

            if (rhs == null) {
                return result;
            }

            String lKey = MailHelper.getSenderKey(lhs);
            String rKey = MailHelper.getSenderKey(rhs);

            // A missing sender key sorts after a present one: a null left key with a right key of
            // "b" gives 1. When both keys are null the result is also 1.
            if (lKey == null) {
                result = 1;
            } else if (rKey == null) {
                result = -1;
            } else {
                // Messages from the same sender fall back to date order, newest first.
                result = lKey.compareTo(rKey);
                if (result == 0) {
                    result = DateComparatorHolder.dateComparator.compare(lhs, rhs);
                }
            }

            return result;
        }
    }), new TextExtractor() {
        public String extractText(MessageDetails messageDetails) {
            return MeetingTextFormatter.getSenderName(messageDetails);
        }
    }),
    RECIPIENT(false, new ItemComparator(new Comparator<MessageItem>() {
        public int compare(MessageItem lhs, MessageItem rhs) {
            int result = -1;
            if (lhs == null) {
                return result;
            }

            if (rhs == null) {
                return result;
            }

            String lKey = MailHelper.getRecipientKey(lhs);
            String rKey = MailHelper.getRecipientKey(rhs);

            // Uses the same null-key and tie rules as SENDER, applied to the recipient key.
            if (lKey == null) {
                result = 1;
            } else if (rKey == null) {
                result = -1;
            } else {
                result = lKey.compareTo(rKey);
                if (result == 0) {
                    result = DateComparatorHolder.dateComparator.compare(lhs, rhs);
                }
            }

            return result;
        }
    }), new TextExtractor() {
        public String extractText(MessageDetails messageDetails) {
            // The first To address names the row, as the first sender does for SENDER.
            ServerConfig[] tos = messageDetails.getBccConfigs();
            // Returns null when there are no recipients; otherwise it names only the first entry.
            return tos != null && tos.length > 0 ? MeetingTextFormatter.getAddressDisplayName(tos[0]) : null;
        }
    }),
    FLAG(false, new ItemComparator(new Comparator<MessageItem>() {
        @Override
        public int compare(MessageItem lhs, MessageItem rhs) {
            int result = -1;
            if (lhs == null) {
                return result;
            }

            if (rhs == null) {
                return result;
            }

            // The resolved conversation items are cast to MessageDetails, so each one must also be
            // of that type, or the cast throws ClassCastException.
            boolean lFlag = MeetingTextFormatter.isMeetingRequest((MessageDetails) lhs);
            boolean rFlag = MeetingTextFormatter.isMeetingRequest((MessageDetails) rhs);

            // Meeting requests come first: when only the left item is a request the result is -1.
            if (lFlag == rFlag) {
                result = 0;
            } else {
                if (lFlag) {
                    result = -1;
                } else {
                    result = 1;
                }
            }

            if (result == 0) {
                result = DateComparatorHolder.dateComparator.compare(lhs, rhs);
            }

            return result;
        }
    }), new TextExtractor() {
        @Override
        public String extractText(MessageDetails messageDetails) {
            return MailHelper.formatRelativeTime(messageDetails.getTimestamp()).text;
        }
    }),
    SUBJECT(false, new ItemComparator(new Comparator<MessageItem>() {
        public int compare(MessageItem lhs, MessageItem rhs) {
            int result = -1;
            if (lhs == null) {
                return result;
            }

            if (rhs == null) {
                return result;
            }

            String lKey = MailHelper.getSubjectWithoutPrefix(lhs);
            String rKey = MailHelper.getSubjectWithoutPrefix(rhs);

            // Unlike SENDER, a null left key returns -1 at once, even when the right key is also
            // null.
            if (lKey == null) {
                return result;
            }

            if (rKey == null) {
                result = 1;
            } else {
                result = lKey.compareTo(rKey);
                if (result == 0) {
                    result = DateComparatorHolder.dateComparator.compare(lhs, rhs);
                }
            }

            return result;
        }
    }), new TextExtractor() {
        public String extractText(MessageDetails messageDetails) {
            return messageDetails.getSubject2();
        }
    }),
    ATTACHMENT(false, new ItemComparator(new Comparator<MessageItem>() {
        public int compare(MessageItem lhs, MessageItem rhs) {
            int result = -1;
            if (lhs == null) {
                return result;
            }

            if (rhs == null) {
                return result;
            }

            boolean lHasAttachment = lhs.hasAttachments();
            boolean rHasAttachment = rhs.hasAttachments();

            // Items with attachments sort before items without; items that match on this fall back
            // to date order.
            if (lHasAttachment == rHasAttachment) {
                result = 0;
            } else if (lHasAttachment) {
                result = -1;
            } else {
                result = 1;
            }

            if (result == 0) {
                result = DateComparatorHolder.dateComparator.compare(lhs, rhs);
            }

            return result;
        }
    }), new TextExtractor() {
        public String extractText(MessageDetails messageDetails) {
            return MailHelper.formatRelativeTime(messageDetails.getTimestamp()).text;
        }
    }),
    IMPORTANCE(false, new ItemComparator(new Comparator<MessageItem>() {
        public int compare(MessageItem lhs, MessageItem rhs) {
            int result = -1;
            if (lhs == null) {
                return result;
            }

            if (rhs == null) {
                return result;
            }

            int lImportance = lhs.getImportance();
            int rImportance = rhs.getImportance();

            // Higher importance sorts first: a left importance of 2 against a right of 0 gives 0 -
            // 2 = -2, so the left item goes first.
            result = rImportance - lImportance;

            if (result == 0) {
                result = DateComparatorHolder.dateComparator.compare(lhs, rhs);
            }
            return result;
        }
    }), new TextExtractor() {
        public String extractText(MessageDetails messageDetails) {
            return MailHelper.formatRelativeTime(messageDetails.getTimestamp()).text;
        }
    });

    private boolean ascending;
    private ItemComparator comparator;
    private Comparator<MessageDetails> rowComparator;
    private TextExtractor textExtractor;

    /**
     * Enum constants are built before any other static field of SortType, so a date comparator
     * stored directly on the enum would still be null when the constant initializers read it. This
     * nested holder class is initialized on its first access, which makes the comparator ready
     * during constant construction.
     */
    private static final class DateComparatorHolder {
        private static final Comparator<MessageItem> dateComparator = new Comparator<MessageItem>() {
            @Override
            public int compare(MessageItem lhs, MessageItem rhs) {
                int result = -1;

                if (lhs == null || rhs == null) {
                    return result;
                }

                Long dateL = lhs.getTimestamp();
                Long dateR = rhs.getTimestamp();

                // Equal timestamps are ordered by descending id, which keeps the order total among
                // same-time items. Different timestamps put the later one first.
                if (dateL.equals(dateR)) {
                    result = rhs.getId2().compareTo(lhs.getId2());
                } else {
                    result = dateR.compareTo(dateL);
                }
                return result;
            }
        };
    }

    /**
     * Unlike the date comparator, this static field is set only after all constants exist. That is
     * enough, because it is read only when a comparison runs.
     */
    private static final ConversationResolver conversationResolver = new ConversationResolver() {
        @Override
        public MessageItem resolve(MessageDetails messageDetails) {
            return EntityUtils.getConversation(messageDetails);
        }
    };

    /**
     * Turns each row into its conversation before applying the item-level comparator. The inner
     * comparator is also passed straight to MessageComparator by createSortOrder.
     */
    private static class ItemComparator implements Comparator<MessageDetails> {
        private Comparator<MessageItem> itemComparator;

        private ItemComparator(Comparator<MessageItem> comparator) {
            itemComparator = comparator;
        }

        @Override
        public int compare(MessageDetails lhs, MessageDetails rhs) {
            MessageItem l = conversationResolver.resolve(lhs);
            MessageItem r = conversationResolver.resolve(rhs);
            return itemComparator.compare(l, r);
        }
    }

    SortType(boolean ascending, ItemComparator comparator, TextExtractor textExtractor) {
        this.ascending = ascending;
        this.comparator = comparator;
        this.textExtractor = textExtractor;
        // Reads this constant's comparator field at call time and delegates to it.
        this.rowComparator = new Comparator<MessageDetails>() {
            public int compare(MessageDetails messageDetails, MessageDetails messageDetails1) {
                return SortType.this.comparator.compare(messageDetails, messageDetails1);
            }
        };
    }

    public boolean isAscending() {
        return ascending;
    }

    public Comparator<MessageDetails> getRowComparator() {
        return rowComparator;
    }

    public TextExtractor getTextExtractor() {
        return textExtractor;
    }

    /**
     * A null order yields DATE, and so does any first field not listed below. FAVORITE and FLAG
     * both map to FLAG.
     */
    public static SortType fromSortOrder(MessageComparator sortOrder) {
        SortType type = DATE;
        if (sortOrder == null) {
            return type;
        }

        switch (sortOrder.getFirstComparator()) {
            case SUBJECT:
                type = SortType.SUBJECT;
                break;
            case SENDER:
                type = SortType.SENDER;
                break;
            case RECIPIENT:
                type = SortType.RECIPIENT;
                break;
            case FAVORITE:
            case FLAG:
                type = SortType.FLAG;
                break;
            case ATTACHMENT:
                type = SortType.ATTACHMENT;
                break;
            case IMPORTANCE:
                type = SortType.IMPORTANCE;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Returns null for DATE. FLAG and IMPORTANCE sort descending, and every other mode ascending,
     * each passing its unresolved item comparator.
     */
    public static MessageComparator createSortOrder(SortType sort, Container source) {
        MessageComparator sortOrder = null;
        switch (sort) {
            case SUBJECT:
                sortOrder = new MessageComparator(MessageComparator.SortField2.SUBJECT,
                        MessageComparator.SortOrder.ASCEND, SUBJECT.comparator.itemComparator);
                break;

            case SENDER:
                sortOrder = new MessageComparator(MessageComparator.SortField2.SENDER,
                        MessageComparator.SortOrder.ASCEND, SENDER.comparator.itemComparator);
                break;

            case RECIPIENT:
                sortOrder = new MessageComparator(MessageComparator.SortField2.RECIPIENT,
                        MessageComparator.SortOrder.ASCEND, RECIPIENT.comparator.itemComparator);
                break;

            case FLAG:
                // Only a Folder that is not selectable sorts on FAVORITE. Selectable folders and
                // non-folder sources sort on FLAG.
                if (source instanceof Folder) {
                    Folder folder = (Folder) source;
                    if (folder.isSelectable()) {
                        sortOrder = new MessageComparator(MessageComparator.SortField2.FLAG,
                                MessageComparator.SortOrder.DESCEND, FLAG.comparator.itemComparator);
                    } else {
                        sortOrder = new MessageComparator(MessageComparator.SortField2.FAVORITE,
                                MessageComparator.SortOrder.DESCEND, FLAG.comparator.itemComparator);
                    }
                } else {
                    sortOrder = new MessageComparator(MessageComparator.SortField2.FLAG,
                            MessageComparator.SortOrder.DESCEND, FLAG.comparator.itemComparator);
                }

                break;

            case ATTACHMENT:
                sortOrder = new MessageComparator(MessageComparator.SortField2.ATTACHMENT,
                        MessageComparator.SortOrder.ASCEND, ATTACHMENT.comparator.itemComparator);
                break;

            case IMPORTANCE:
                sortOrder = new MessageComparator(MessageComparator.SortField2.IMPORTANCE,
                        MessageComparator.SortOrder.DESCEND, IMPORTANCE.comparator.itemComparator);
                break;

            case DATE:
                break;
        }
        return sortOrder;
    }

    /**
     * Supplies the text shown for a row under the current sort mode; RECIPIENT may return null.
     */
    public interface TextExtractor {
        public String extractText(MessageDetails messageDetails);
    }

    /**
     * Maps a list row to the conversation item that the comparators actually compare.
     */
    private interface ConversationResolver {
        MessageItem resolve(MessageDetails messageDetails);
    }
}
