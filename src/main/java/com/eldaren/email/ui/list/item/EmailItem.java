/*
 * Holds display-ready data for one email list row, bound from a single message or from a
 * conversation. bindMessage and bindConversation record the source and references and compute
 * read/flag summaries. They then call bindMessageFields, which copies display fields from the
 * shown message and picks the row type. It rebuilds the styled subject and preview only when their
 * text changes. The changed flag records summary flips after the first bind. formatTime picks one
 * of the precomputed time strings using day bounds that are static, shared by all items and
 * refreshed lazily.
 */
package com.eldaren.email.ui.list.item;

import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.eldaren.email.R;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Conversation;
import com.eldaren.email.model.EntityBase;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IId;
import com.eldaren.email.api.model.IIdGenerator;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.utils.email.MessageUtils;
import com.eldaren.email.utils.email.MessageUtils$TIMESTR_TYPE;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An item shown in the email list, built from a message or a conversation.
 */
@SuppressWarnings({"UnusedReturnValue"})
public class EmailItem implements IId {
    // Spans and placeholder texts are shared by every item and are built once in the static
    // initializer.
    private static ForegroundColorSpan subjectSpan;
    private static ForegroundColorSpan snippetSpan;
    private static ForegroundColorSpan hintSpan;
    private static SpannableString noSubjectText;
    private static SpannableString noBodyText;
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    // Local midnight of today and yesterday and of this year's 1 January, in epoch milliseconds.
    // They are -1 until formatTime first triggers refreshDateBounds.
    private static long todayStartMillis = -1l;
    private static long yesterdayStartMillis = -1l;
    private static long yearStartMillis = -1l;

    // mailboxRef and accountRef are the references given at bind time and returned by
    // requireMailbox and requireAccount. mailbox and account are taken from the displayed message.
    private IMailbox mailboxRef;
    private IAccount accountRef;
    // The message or conversation this item was bound from; isConversation tells requireMessage
    // and requireConversation which cast applies.
    private EntityBase source;
    private Mailbox mailbox;
    private Account account;

    // UI dependent common fields
    private String recipients;
    private String sender;
    private List attachments;
    private long timeSent;
    // Labels indexed by MessageUtils$TIMESTR_TYPE ordinals, rebuilt only when timeSent changes.
    private String[] timeStrings; 
    
    // Common fields
    private String subject;
    // Raw subject and snippet text from the last bind, or "" when blank; compared on rebind to
    // decide whether the styled versions need rebuilding.
    private String bodyText;
    // Set to the bound message's or conversation's id and returned by getId.
    private Long timestamp;
    private CharSequence snippet; // First Line
    private CharSequence previewText; // Preview
    private boolean invitation; // Is invitation
    private int attachmentCount;
    private boolean hasBody;
    private boolean encrypted;

    private boolean calendarItem;
    private int messageCount;

    private boolean isConversation;

    private boolean read;
    private boolean flagged;

    // Summaries over all messages of a conversation, or the single message's state; read and
    // flagged are the displayed message's own marks.
    private boolean allRead;
    private boolean allFlagged;

    // Both start at -1. bindConversation sets beginTime to 0, and bindMessage sets both only for
    // mailbox type 4.
    private long beginTime = -1, scheduledTime = -1;
    private long loadTime = -1;
    private int position;
    private EmailInformation information;

    private EmailItem$ItemType itemType = EmailItem$ItemType.NORMAL;
    private Message message;

    private boolean selected = false;
    private boolean hidden = false;
    private boolean deleted = false;
    // True until the first bind or summary setter runs; while true, summary changes do not set
    // changed.
    private boolean initialized = true;
    private boolean changed = false;

    private ListCategory currentListCategory = ListCategory.ALL_LIST;

    // Sorts newest first. Example: timeSent 2000 against 1000 gives a difference of 1000 and a
    // result of -1, so the 2000 item comes first.
    private static Comparator dateComparator = new Comparator() {
        public int compare(Object obj1, Object obj2) {
            return compareByTime((EmailItem) obj1, (EmailItem) obj2);
        }

        public int compareByTime(EmailItem emailItem, EmailItem anotherEmailItem) {
            long timeDiff = emailItem.getTimeSent() - anotherEmailItem.getTimeSent();
            return timeDiff > 0 ? -1 : (timeDiff < 0 ? 1 : 0);
        }
    };

    private EmailItem$SendStatus sendStatus = EmailItem$SendStatus.WAITING;

    static {
        // Colors and strings come from EnvironmentUtils resources, which must be available when
        // this class is first loaded.
        subjectSpan = new ForegroundColorSpan(EnvironmentUtils.getResources().getColor(R.color.secondary_text_color));
        snippetSpan = new ForegroundColorSpan(EnvironmentUtils.getResources().getColor(R.color.subject_text_color));
        hintSpan = new ForegroundColorSpan(EnvironmentUtils.getResources().getColor(R.color.hint_text_color));
        noSubjectText = UiUtilities.applySpan(hintSpan, EnvironmentUtils.getResources().getString(R.string.no_subject));
        noBodyText = UiUtilities.applySpan(hintSpan, EnvironmentUtils.getResources().getString(R.string.no_body));
    }

    // Leaves every field at its default with no source bound, so the require methods throw until a
    // bind happens.
    protected EmailItem() {
    }

    public EmailItem(Conversation conv, IMailbox mailboxRef, IAccount accountRef) {
        bindConversation(conv, mailboxRef, accountRef);
    }

    public EmailItem(Message msg, IMailbox mailboxRef, IAccount accountRef) {
        bindMessage(msg, mailboxRef, accountRef);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public ListCategory getCategory() {
        return currentListCategory;
    }

    public void setCategory(ListCategory category) {
        this.currentListCategory = category;
    }

    public EmailItem$ItemType getItemType() {
        return itemType;
    }

    // Records the category as a side effect. Hidden items match every category and deleted items
    // match none. Example: UNREAD_LIST with allRead true and not hidden gives false.
    public boolean matchesCategory(ListCategory category) {
        currentListCategory = category;
        boolean matches = false;
        switch (category) {
            case ALL_LIST:
                matches = true;
                break;
            case UNREAD_LIST:
                matches = !isAllRead();
                break;
            case STAR_LIST:
                matches = isAllFlagged();
                break;
        }
        return (matches || hidden) && !deleted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public void bindConversation(Conversation conv, IMailbox mailboxRef, IAccount accountRef) {
        // loadTime marks when this bind happened.
        loadTime = System.currentTimeMillis();
        timestamp = conv.getId();
        this.mailboxRef = mailboxRef;
        this.accountRef = accountRef;
        source = conv;
        isConversation = true;
        beginTime = 0L;
        boolean readValue = true;
        boolean flaggedValue = false;
        // readValue stays true unless the mailbox type supports read state and some message is
        // unread, so mailboxes without read state always show as read.
        if (MailboxUtil.supportsReadState(mailboxRef.getType())) {
            for (Message msg : conv.getMessages()) {
                if (!msg.isRead()) {
                    readValue = false;
                    break;
                }
            }
        }
        if (MailboxUtil.supportsFlag(mailboxRef.getType())) {
            for (Message msg : conv.getMessages()) {
                if (msg.isFlagged()) {
                    flaggedValue = true;
                    break;
                }
            }
        }
        // ^ on booleans is true when the values differ and binds tighter than ||. The first bind
        // never sets changed because initialized starts true.
        if (!initialized && (allRead ^ readValue || allFlagged ^ flaggedValue)) {
            changed = true;
        }
        allRead = readValue;
        allFlagged = flaggedValue;
        messageCount = conv.getMessageCount();
        // Display fields come from whichever message the mailbox picks to represent the
        // conversation.
        bindMessageFields(mailboxRef.getDisplayMessage(conv));
        initialized = false;
    }

    public void bindMessage(Message msg, IMailbox mailboxRef, IAccount accountRef) {
        loadTime = System.currentTimeMillis();
        timestamp = msg.getId();
        this.mailboxRef = mailboxRef;
        this.accountRef = accountRef;
        isConversation = false;
        source = msg;

        // Begin and scheduled times are copied only for mailbox type 4; otherwise they keep their
        // earlier values.
        if (4 == mailboxRef.getType()) {
            beginTime = msg.getBeginTime();
            scheduledTime = msg.getScheduledTime();
        }
        boolean readValue;
        // Reads as read when the message is read or the mailbox type has no read state; reads as
        // flagged only when both flag and support are present.
        if (msg.isRead() || !MailboxUtil.supportsReadState(mailboxRef.getType())) {
            readValue = true;
        } else {
            readValue = false;
        }

        boolean flaggedValue;
        if (msg.isFlagged() && MailboxUtil.supportsFlag(mailboxRef.getType())) {
            flaggedValue = true;
        } else {
            flaggedValue = false;
        }
        if (!initialized && (allRead ^ readValue || allFlagged ^ flaggedValue)) {
            changed = true;
        }
        allRead = readValue;
        allFlagged = flaggedValue;

        messageCount = 1;
        bindMessageFields(msg);
        initialized = false;
    }

    // Copies display fields from the shown message and sets itemType. It rebuilds the styled
    // subject and preview only when their source text changes, or for the preview when encryption
    // flips.
    private void bindMessageFields(Message message) {
        // A null message leaves every display field as it was.
        if (message == null) {
            return;
        }
        // An identity check: account, mailbox and sender are refreshed only when a different
        // message object is bound.
        if (this.message != message) {
            this.message = message;
            account = message.getAccount();
            mailbox = message.getMailbox();
            sender = ContactUtils.getSenderName(this.message);
        }
        attachments = AttachmentUtilities.getDisplayAttachments(message.getAttachments());
        // The null check forces a first build even when the message's timeSent equals the default
        // 0.
        if (timeSent != message.getTimeSent() || timeStrings == null) {
            timeSent = message.getTimeSent();
            timeStrings = MessageUtils.buildTimeStrings(timeSent);
        }
        // Compared before encrypted is overwritten. Because the empty-preview placeholder depends
        // on encryption, the preview is rebuilt on a flip even when its text is unchanged.
        boolean encryptedChanged = encrypted != message.isEncrypted();
        encrypted = message.isEncrypted();
        invitation = message.isInvitation();
        attachmentCount = attachments.size();
        hasBody = message.hasBody();
        calendarItem = message.isCalendarItem();


        recipients = message.getRecipients();
        read = message.isMarkedRead();
        flagged = message.isMarkedFlagged();
        information = message.getInformation();

        // An invitation takes precedence over information tags and attachment count.
        if (isInvitation()) {
            itemType = EmailItem$ItemType.INVITATION;
        } else {
            if (information == null) {
                itemType = EmailItem$ItemType.NORMAL;
            } else {
                // A tag outside the listed cases leaves itemType as it was from the previous bind.
                switch (information.getTag()) {
                    case NORMAL:
                        itemType = EmailItem$ItemType.NORMAL;
                        break;
                    case FLIGHT:
                        itemType = EmailItem$ItemType.FLIGHT;
                        break;
                    case CREDIT_CARD:
                        itemType = EmailItem$ItemType.CREDIT_CARD;
                        break;
                    case LINK:
                        itemType = EmailItem$ItemType.LINK;
                        break;
                    case THREE:
                        itemType = EmailItem$ItemType.THREE;
                        break;
                    case FOUR:
                        itemType = EmailItem$ItemType.FOUR;
                        break;
                    default:
                        break;
                }
            }
            // Only NORMAL is refined by attachment count. Example: 1 attachment gives
            // ATTACHMENT_SINGLE, 3 give ATTACHMENT_MULTIPLE, and 0 stays NORMAL. A FLIGHT item
            // with attachments stays FLIGHT.
            if (itemType == EmailItem$ItemType.NORMAL) {
                if (attachmentCount == 1) {
                    itemType = EmailItem$ItemType.ATTACHMENT_SINGLE;
                } else if (attachmentCount > 1) {
                    itemType = EmailItem$ItemType.ATTACHMENT_MULTIPLE;
                }
            }
        }
        String subjStr = "";
        // A whitespace-only subject is stored as "", so updateSubject shows the no-subject
        // placeholder.
        if (message.getSubject() != null && message.getSubject().trim().length() != 0) {
            subjStr = message.getSubject();
        }
        if (subject == null || !subject.equals(subjStr)) {
            subject = subjStr;
            // A changed subject resets the stored position to 0.
            position = 0;
            updateSubject();
        }
        String snippetStr = "";
        if (message.getSnippet() != null && message.getSnippet().trim().length() != 0) {
            snippetStr = message.getSnippet();
        }
        // hasBody and encrypted are assigned above, before updateSnippet reads them.
        if (bodyText == null || !bodyText.equals(snippetStr) || encryptedChanged) {
            bodyText = snippetStr;
            updateSnippet();
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    private void updateSubject() {
        // Newlines become spaces so the subject fits one line. The result goes into snippet: the
        // hint-colored placeholder when empty, otherwise text in subjectSpan color.
        snippet = subject.replace('\n', ' ');
        if (snippet.length() <= 0) {
            snippet = noSubjectText;
        } else {
            snippet = UiUtilities.applySpan(subjectSpan, snippet);
        }
    }

    private void updateSnippet() {
        // Fills previewText. Empty text shows the no-body placeholder only when there is no body
        // and the message is encrypted; any other empty case shows "".
        previewText = bodyText.replace('\n', ' ');
        if (previewText.length() <= 0) {
            if (!hasBody() && isEncrypted()) {
                previewText = noBodyText;
                previewText = UiUtilities.applySpan(hintSpan, EnvironmentUtils.getResources().getString(R.string.no_body));
            } else {
                previewText = "";
            }
        } else {
            previewText = UiUtilities.applySpan(snippetSpan, previewText);
        }

    }

    // Returns the reference given at bind time rather than the account taken from the message.
    public IAccount requireAccount() throws EntityNotFoundException {
        if (accountRef != null) {
            return accountRef;
        }
        throw new EntityNotFoundException("Account is null");
    }

    public IMailbox requireMailbox() throws EntityNotFoundException {
        if (mailboxRef != null) {
            return mailboxRef;
        }
        throw new EntityNotFoundException("Mailbox is null");
    }

    public Account getAccount() {
        return account;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    public List getAttachments() {
        return attachments;
    }

    @Override
    @NonNull
    public Long getId() {
        // The id of the bound message or conversation.
        return timestamp;
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void setId(long id) {
        // Ids come from the bound source and cannot be set on the item.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasId() {
        return true;
    }

    @Override
    public IIdGenerator getIdGenerator() {
        return null;
    }

    public CharSequence getSender() {
        return sender;
    }

    public long getTimeSent() {
        return timeSent;
    }

    // Returns "" before any bind with a message. After that, the most recent range that contains
    // timeSent decides the label.
    public String formatTime() {
        if (timeStrings == null) {
            return "";
        } else {
            String time = null;

            long currentTime = System.currentTimeMillis();
            // The initial -1 bound makes this difference exceed a day, so the first call computes
            // the bounds; later calls recompute them once the current time is more than 24 hours
            // past today's start.
            if (currentTime - getTodayStart() > ONE_DAY_MILLIS) {
                refreshDateBounds();
            }

            // 3600 × 1000 ms is one hour. Example: a message sent 30 minutes ago gets a relative
            // time; one sent 3 hours ago but after midnight gets the TODAY string.
            if (timeSent > currentTime - 3600l * 1000) {
                // Within the last hour
                time = MessageUtils.formatRelativeTime(timeSent, currentTime);
            } else if (timeSent > getTodayStart()) {
                // Today
                time = timeStrings[MessageUtils$TIMESTR_TYPE.TIMESTR_INDEX_TODAY.ordinal()];
            } else if (timeSent > getYesterdayStart()) {
                time = timeStrings[MessageUtils$TIMESTR_TYPE.TIMESTR_INDEX_YESTERDAY.ordinal()];
            } else if (timeSent > getYearStart()) {
                // Older than yesterday but after 1 January gets the in-year string; anything
                // earlier gets the full string.
                time = timeStrings[MessageUtils$TIMESTR_TYPE.TIMESTR_INDEX_INYEAR.ordinal()];
            } else {
                time = timeStrings[MessageUtils$TIMESTR_TYPE.TIMESTR_INDEX_FULL.ordinal()];
            }
            return time;
        }
    }

    public EmailInformation getInformation() {
        return information;
    }

    public CharSequence getSubject() {
        return subject;
    }

    public CharSequence getSnippet() {
        return snippet;
    }

    public CharSequence getPreviewText() {
        return previewText;
    }

    public boolean isInvitation() {
        return invitation;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean hasBody() {
        return hasBody;
    }

    public boolean isAllRead() {
        return allRead;
    }

    public void setAllRead(boolean allRead) {
        // Marks changed on a flip after the first bind, the same way the bind methods do.
        if (!initialized && this.allRead ^ allRead) {
            changed = true;
        }
        this.allRead = allRead;
        initialized = false;
    }

    public boolean isReplyable() {
        // Delegates to the message bound last by bindMessageFields.
        return message.isReplyable();
    }

    public long getBeginTime() {
        return beginTime;
    }

    public boolean isAllFlagged() {
        return allFlagged;
    }

    public void setAllFlagged(boolean allFlagged) {
        if (!initialized && this.allFlagged ^ allFlagged) {
            changed = true;
        }
        this.allFlagged = allFlagged;
        initialized = false;
    }

    public boolean isCalendarItem() {
        return calendarItem;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isConversation() {
        return isConversation;
    }

    public EmailItem$SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(EmailItem$SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public Conversation requireConversation() throws EntityNotFoundException {
        // Throws when the item was bound from a single message or nothing was bound.
        if (!isConversation() || source == null) {
            throw new EntityNotFoundException("Can get conversation from email item");
        }
        return (Conversation) source;
    }

    // Throws when the item was bound from a conversation or nothing was bound.
    public Message requireMessage() throws EntityNotFoundException {
        if (isConversation() || source == null) {
            throw new EntityNotFoundException("Can get conversation from email item");
        }
        return (Message) source;
    }

    // For a conversation this is the display message chosen by the mailbox; for a single message
    // it is that message.
    public Message requireLoadedMessage() throws EntityNotFoundException {
        if (message == null) {
            throw new EntityNotFoundException("Can get conversation from email item");
        }
        return message;
    }

    public long getLoadTime() {
        return loadTime;
    }

    private static void refreshDateBounds() {
        long time = System.currentTimeMillis();
        // cal holds the current date in the default time zone.
        GregorianCalendar cal = new GregorianCalendar();
        todayStartMillis = dayStartMillis(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        GregorianCalendar yesterdayCal = new GregorianCalendar();
        // Yesterday is the calendar date of now minus 24 hours.
        yesterdayCal.setTimeInMillis(time - TimeUnit.DAYS.toMillis(1));
        yesterdayStartMillis = dayStartMillis(yesterdayCal.get(Calendar.YEAR), yesterdayCal.get(Calendar.MONTH), yesterdayCal.get(Calendar.DAY_OF_MONTH));
        // Calendar months start at 0, so this is 1 January of the current year.
        yearStartMillis = dayStartMillis(cal.get(Calendar.YEAR), 0, 1);
    }

    private static long dayStartMillis(int year, int month, int day) {
        // The three-argument constructor gives local midnight of that date in the default time
        // zone.
        GregorianCalendar cal = new GregorianCalendar(year, month, day);
        return cal.getTimeInMillis();
    }

    private static long getTodayStart() {
        return todayStartMillis;
    }

    private static long getYesterdayStart() {
        return yesterdayStartMillis;
    }

    private static long getYearStart() {
        return yearStartMillis;
    }

}
