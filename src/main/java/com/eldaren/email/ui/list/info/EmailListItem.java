/*
 * Builds the data behind one message-list row from an entry, which may be a thread or a single
 * message, together with the message whose fields are shown and the account and mailbox context.
 * The constructor works out attachment data once and, for meetings, a MeetingInfo. After that,
 * most getters just forward to the message. Read state and the item count come from the entry, so
 * a thread row reflects the whole conversation. Subject and snippet text are styled with three
 * spans that all rows share, built from theme colors when the class loads.
 */
package com.eldaren.email.ui.list.info;

import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import cn.eldaren.himail.R;

import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.mailutil.MailHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmailListItem {
    /**
     * Built once at class load, so they keep whatever theme colors were current then.
     */
    private static ForegroundColorSpan subjectSpan = new ForegroundColorSpan(ThemeColors.getPrimaryTextColor());
    private static ForegroundColorSpan snippetSpan = new ForegroundColorSpan(ThemeColors.getSecondaryTextColor());
    private static ForegroundColorSpan emptySpan = new ForegroundColorSpan(ThemeColors.getTertiaryTextColor());
    /**
     * item may be a Thread while message is the single message shown for it. Identity, count and
     * read state use item, and every other field uses message.
     */
    private final MessageDetails item;
    private final MessageItem message;
    protected final Container account;
    protected final Account3 mailbox;
    private int attachmentCount;
    private EmailSummary audioMessage;
    private List<EmailSummary> audioItems;
    /**
     * Set only when the message is a meeting, and null otherwise.
     */
    private MeetingInfo flags;

    /**
     * message must be non-null, because both init steps dereference it.
     */
    public EmailListItem(MessageDetails item, MessageItem message, Container account, Account3 mailbox) {
        this.item = item;
        this.message = message;
        this.account = account;
        this.mailbox = mailbox;
        this.initAttachments();
        this.initFlags(message);
    }

    /**
     * Starts from empty results, so a message with no attachments keeps a count of 0, a null audio
     * entry and an empty list.
     */
    private void initAttachments() {
        this.attachmentCount = 0;
        this.audioMessage = null;
        this.audioItems = Collections.emptyList();
        if(this.message.hasAttachments()) {
            List attachments = this.message.getAttachments();
            if(attachments.size() > 0) {
                // The count and the first active entry are taken from the full list, before it is
                // filtered.
                this.attachmentCount = MailHelper.countValidAddresses(attachments);
                this.audioMessage = MailUtils.findFirstActive(attachments);
                Iterator iterator = attachments.iterator();

                // Removing through the iterator changes the list that getAttachments returned in
                // place. The saveable entries that remain are sorted and become audioItems.
                while(iterator.hasNext()) {
                    EmailSummary item = (EmailSummary)iterator.next();
                    if(!AttachmentUtils.isSaveable(item)) {
                        iterator.remove();
                    }
                }

                if(attachments.size() > 0) {
                    AttachmentUtils.sortAttachments(attachments);
                }

                this.audioItems = attachments;
            }
        }

    }

    public Long getId() {
        return this.item.getId2();
    }

    public Account3 getMailbox() {
        return this.mailbox;
    }

    public MessageDetails getItem() {
        return this.item;
    }

    public MessageItem getMessage() {
        return this.message;
    }

    public boolean isConversation() {
        return this.item instanceof Thread;
    }

    /**
     * True only when both ids are non-null and equal and both rows hold the very same message
     * object. For example, the same thread id showing a different latest message gives false.
     */
    public boolean isSameEntry(EmailListItem another) {
        return another != null && this.getId() != null && another.getId() != null && this.getId().equals(another.getId())?this.getMessage() != null && another.getMessage() != null && this.getMessage() == another.getMessage():false;
    }

    /**
     * A thread counts its messages, and a single message counts as 1.
     */
    public int getCount() {
        return this.isConversation()?((Thread)this.item).getMessages().size():1;
    }

    public List<EmailSummary> getAudioItems() {
        return this.audioItems;
    }

    public int getAttachmentCount() {
        return this.attachmentCount;
    }

    public boolean hasAttachments() {
        return this.attachmentCount > 0;
    }

    public EmailSummary getAudioMessage() {
        return this.audioMessage;
    }

    /**
     * For a thread the thread's own read state decides. Otherwise the displayed message's state
     * decides.
     */
    public boolean isUnread() {
        return !(this.item instanceof Thread ? ((Thread)this.item).isRead() : this.message.isRead());
    }

    public int getAvatarColor() {
        return MeetingTextFormatter.getReplyState(this.message);
    }

    public boolean isFlagged() {
        return this.message.isFlagged();
    }

    public boolean isSigned() {
        if(this.message.isSigned()) {
            return true;
        } else if(this.message.getMailbox() != null) {
            Message2 msg = this.message.getMailbox();
            // Without the signed marker, the flag bit (set when composing) is checked only in the
            // drafts or the outbox. No mailbox gives false.
            return msg.isDrafts() || msg.isOutbox()?this.message.hasFlag(1073741824):false;
        } else {
            return false;
        }
    }

    public int getPriority() {
        return this.message.getPriority();
    }

    public boolean isEncrypted() {
        if(this.message.isEncrypted()) {
            return true;
        } else if(this.message.getMailbox() != null) {
            Message2 msg = this.message.getMailbox();
            // Same rule as isSigned, testing a different flag value, and a message with no mailbox
            // gives false.
            return msg.isDrafts() || msg.isOutbox()?this.message.hasFlag(536870912):false;
        } else {
            return false;
        }
    }

    public long getReceivedTime() {
        return this.message.getReceivedTime();
    }

    public boolean isFromVip() {
        return this.message.isFromVip();
    }

    public long getScheduledTime() {
        return this.message.getScheduledTime();
    }

    public long getNextRetryTime() {
        return this.message.getNextRetryTime();
    }

    /**
     * Returns the status of the message's task, or null when it has none. getSnippetText checks it
     * against RUNNING.
     */
    public TaskState2 getSender() {
        TaskHolder holder = this.message.getTask();
        return holder != null?holder.getStatus():null;
    }

    public boolean isCalendarItem() {
        return this.message.isCalendarEvent();
    }

    public long getSentTime() {
        return this.message.getSentTime();
    }

    /**
     * For a message that is not sent and belongs to a Folder account, the name is replaced by the
     * "me" string when the server config address equals the folder's remote id.
     */
    public CharSequence getSenderName() {
        String senderName = MeetingTextFormatter.getDisplayName(this.message);
        if(!this.message.isSent() && this.account instanceof Folder) {
            ServerConfig serverConfig = this.message.getServerConfig();
            String folderName = ((Folder)this.account).getRemoteId();
            if(serverConfig != null && TextUtils.equals(serverConfig.getAddress(), folderName)) {
                senderName = AppRuntime.getContext().getResources().getString(R.string.message_display_name_me);
            }
        }

        return senderName;
    }

    public void setFlags(int flags) {
        this.message.setMeetingResponse(flags);
    }

    public String getPreview() {
        return this.message.getPreviewText();
    }

    /**
     * Whether the outgoing message was composed here; the composed test MailUtils.isReadyToSend
     * makes.
     */
    public boolean isPending() {
        return this.message.isComposed();
    }

    public boolean isImportant() {
        return MeetingTextFormatter.isToCurrentUser(this.message);
    }

    public boolean isOutbound() {
        return MeetingTextFormatter.isCcCurrentUser(this.message);
    }

    public CharSequence getSubjectText() {
        // Newlines become spaces, and a subject of only whitespace trims to empty, which shows the
        // placeholder in the tertiary color.
        String subject = this.message.getSubject().trim().replace('\n', ' ');
        return subject.length() <= 0?ViewUtils.styledText(emptySpan, AppRuntime.getResources().getString(R.string.mainlist_empty_subject)):ViewUtils.styledText(subjectSpan, subject);
    }

    public CharSequence getSnippetText() {
        if(this.message == null) {
            return "";
        } else {
            String snippet = this.message.getSnippet();
            if(snippet == null) {
                snippet = "";
            } else {
                snippet = snippet.replace('\n', ' ');
            }

            // Fallback order for an empty snippet: first the audio label, then the encrypted or
            // empty-body placeholder for a message that is not sending and whose body is loaded
            // and empty, else an empty string.
            if(snippet.length() == 0) {
                if(this.audioMessage != null) {
                    // The number comes from the audio file name. Only a positive value produces
                    // the audio label, and anything else falls through to the checks below.
                    int i = AttachmentUtils.parseIndexFromName(this.audioMessage.getFileName());
                    if(i > 0) {
                        return ViewUtils.styledText(snippetSpan, String.format(AppRuntime.getResources().getString(R.string.audio_time_list_snippet), new Object[]{Integer.valueOf(i)}));
                    }
                }

                // Example: an empty snippet, no audio label, no task, a loaded message and a body
                // length of 0 give the placeholder. The same message with a RUNNING task, or one
                // not yet loaded, gives "".
                if(this.getSender() != TaskState2.RUNNING && this.message.isLoaded() && this.message.getBodyLength() == 0) {
                    if(this.message.isEncrypted()) {
                        return ViewUtils.styledText(emptySpan, AppRuntime.getResources().getString(R.string.mainlist_encrypt_message));
                    } else {
                        return ViewUtils.styledText(emptySpan, AppRuntime.getResources().getString(R.string.mainlist_empty_snippet));
                    }
                } else {
                    return "";
                }
            } else {
                return ViewUtils.styledText(snippetSpan, snippet);
            }
        }
    }

    public EmailInformation getEmailInformation() {
        return this.message.getInformation();
    }

    public boolean hasBody() {
        return this.message.isMeeting();
    }

    private void initFlags(MessageItem message) {
        if(message.isMeeting()) {
            this.flags = new MeetingInfo(message);
        }

    }

    /**
     * These bit tests and the methods below read flags, which exists only for meetings, so they
     * need hasBody() to be true first.
     */
    public boolean isCollapsed() {
        return (this.flags.getFlags() & 128) == 128;
    }

    public boolean isExpanded() {
        return (this.flags.getFlags() & 512) == 512;
    }

    public boolean isHighlighted() {
        return (this.flags.getFlags() & 256) == 256;
    }

    public boolean hasAnyState() {
        return this.flags.getFlags() != 0;
    }

    public String getStatusText() {
        return this.flags.getTimeDetails();
    }

    public CharSequence getStatusDescription() {
        return this.flags.getLocation();
    }

    public void setStateValue(int value) {
        // The raw value is first turned into a mask by MailUtils.toFlagMask, and the mask replaces
        // the flags held in MeetingInfo.
        int flag = MailUtils.toFlagMask(value);
        this.flags.setFlags(flag);
    }
}
