/*
 * Keeps an in-memory thread of mail messages that share one conversation id. Messages enter
 * through addMessage and leave through removeMessage, and later per-message changes arrive through
 * messageListener. Each path updates the timestamp-sorted list, the newest-message-per-mailbox map
 * and the per-state sets under the write lock, and derives the summary flags from those sets.
 * After unlocking, it adjusts mailbox pending counts and notifies the ConversationWrapper
 * listeners. setRead, setStarred and setFollowup never assign the summary flags themselves: they
 * change individual messages, and the flags are recomputed when messageListener hears of a change.
 * When the last message is removed, the conversation detaches from its account and drops all its
 * state.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.d.sort.MessageStates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Groups the messages that share one conversation id. It keeps the newest message per mailbox and
 * summary flags derived from per-state sets. lock guards all of them; listeners and mailbox
 * counters are called only after the lock is released.
 */
public class Conversation extends Entity2<ConversationWrapper> {

    /**
     * One generator is shared by every Conversation. computeConversationId only delegates to it,
     * so the id depends only on the message fields that ConversationKeyGenerator reads.
     */
    private static ConversationKeyGenerator keyGenerator = new ConversationKeyGenerator();

    public static long computeConversationId(MailMessage message){
        return keyGenerator.computeKey(message);
    }

    // Sorted by timestamp, oldest first
    private final List<MailMessage> messages = new ArrayList<>();

    // The latest message for each mailbox in this conversation
    private final Map<Mailbox, MessageItem> messageByFolder = new HashMap<>();

    /**
     * Guards messages, messageByFolder, the five sets and the summary fields. Because it is a
     * reentrant read-write lock, a thread that holds the write lock (as setRead, setStarred and
     * setFollowup do) can still take the read lock in findMessageForAccount and getMessages. It
     * can also take the write lock again in a messageListener callback on the same thread.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    // Used to compute "All Read"
    private Set<MailMessage> unreadMessages = new HashSet<>();

    // Used to compute "any starred" and "any flagged"
    private Set<MailMessage> starredMessages = new HashSet<>();
    private Set<MailMessage> flaggedMessages = new HashSet<>();

    // Used to compute the follow-up state
    private Set<MailMessage> replyMessages = new HashSet<>();
    private Set<MailMessage> forwardMessages = new HashSet<>();


    /**
     * Starts true because an empty conversation has no unread message. insertMessage flips it to
     * false the first time an unread message arrives, which is the moment pending counts are
     * raised.
     */
    private boolean allRead = true;
    private boolean anyStarred = false;
    private boolean anyFlagged = false;
    /**
     * 0 means no follow-up, 1 means at least one reply, and 2 means at least one forward. Forward
     * outranks reply, as computeFollowupState shows.
     */
    private int followupState = 0;
    /**
     * Set only from a message that becomes its mailbox's latest on insert. Cleared when such a
     * message is removed and its mailbox has no other message left here.
     */
    private boolean hasAttachment = false;

    private final long conversationId;
    /**
     * The owning account. detachFromMailbox removes this conversation from it, and getAccount
     * returns it typed as Folder.
     */
    private final Account2 mailbox;

    public Conversation(long conversationId, Account2 account) {
        super(true);
        this.conversationId = conversationId;
        this.mailbox = account;
    }

    /**
     * Adjusts each mailbox's pending count once per transition of allRead, not once per message;
     * callers run it outside lock.
     */
    private void applyReadState(boolean allRead, Set<Mailbox> mailboxes) {
        if(allRead) {
            for(Mailbox folder : mailboxes)
                folder.decrementPendingCount();
        }
        else {
            for(Mailbox folder : mailboxes)
                folder.incrementPendingCount();
        }
    }

    @Override
    public boolean hasId() {
        return true;
    }

    @Override
    protected boolean needsSave() {
        // Nothing about a conversation is saved: needsSave is false, the lifecycle hooks below are
        // empty and getMeta returns null.
        return false;
    }

    @Override
    protected void prepareMeta() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onDelete() {

    }

    @Override
    protected void onDestroy() {

    }

    @Override
    IEntityMeta getMeta() {
        return null;
    }

    @Override
    public Long getId2() {
        return conversationId;
    }

    @Override
    public void setId2(long id) {
        // The id is fixed at construction because ConversationCache and ConversationSortedCache
        // key their entries by it. Changing it would leave those entries under the old id.
        throw new RuntimeException("Conversation key cannot be modified.");
    }

    public long getId() {
        return conversationId;
    }

    private void setAllRead(boolean allRead) {
        if (this.allRead != allRead) {
            this.allRead = allRead;
        }
    }

    private void setAnyStarred(boolean anyStarred) {
        this.anyStarred = anyStarred;
    }

    private void setAnyFlagged(boolean anyFlagged) {
        this.anyFlagged = anyFlagged;
    }

    private void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    private void setFollowupState(int followupState) {
        this.followupState = followupState;
    }

    /**
     * Example: one reply and one forward message give 2. Removing the forward leaves 1, and
     * removing both gives 0.
     */
    private int computeFollowupState() {
        return forwardMessages.size() > 0 ? 2
                : replyMessages.size() > 0 ? 1
                    : 0;
    }

    /**
     * Messages without an id are rejected with a warning only. The read-locked contains check,
     * which uses equals, lets a duplicate return without taking the write lock.
     */
    void addMessage(MailMessage message) {
        if (!message.hasId()) {
            Logger2.warn(LogCategory.ENTITY, "Message has no id. can't be added into conversation.");
            return;
        }

        boolean alreadyExists = false;
        // The insert repeats the duplicate check under the write lock.
        lock.readLock().lock();
        try {
            alreadyExists = messages.contains(message);
        } finally {
            lock.readLock().unlock();
        }

        if (alreadyExists) {
            return;
        }
        insertMessage(message);
    }

    private void insertMessage(MailMessage message) {
        message.addListener(messageListener);
        message.setConversation(this);

        Set<Mailbox> changeReadFolders = new HashSet<>();

        // These outcomes are recorded under the lock so that counter updates and notifications can
        // run after it is released.
        boolean markedAllRead = false;
        boolean added = false;
        boolean replacedLatest = false;

        lock.writeLock().lock();
        try {
            if (messages.contains(message)) {
                return;
            }
            // Find the insert position by going from the end to the front.
            int i = messages.size() - 1;
            int n = 0;
            // The backward scan stops at the first message that is not newer than the new one, so
            // equal timestamps go after existing ones. Example: for timestamps [10, 20, 30], a new
            // 20 stops at i=1, so n=2 and the list becomes [10, 20, 20, 30]. A new 5 runs i down
            // to -1 and keeps n=0, so it goes to the front.
            while (i >= 0) {
                MailMessage current = messages.get(i);
                if (current.getTimestamp() <= message.getTimestamp()) {
                    n = i + 1;
                    break;
                }
                i--;
            }
            messages.add(n, message);

            // Update last message for folder if needed
            MessageItem latest = messageByFolder.get(message.getMailbox());
            // added means the mailbox had no message in this conversation yet. replacedLatest
            // means the new message is at least as new as the mailbox's current latest, so ties
            // replace it. An older message sets neither flag, so the map entry and hasAttachment
            // stay as they were.
            if (latest == null) {
                added = true;
            } else if (latest.getTimestamp() <= message.getTimestamp() ) {
                replacedLatest = true;
            }

            if (!message.isRead()) {
                unreadMessages.add(message);
            }

            if (message.isFavorite()) {
                starredMessages.add(message);
            }

            if (message.isFlagged()) {
                flaggedMessages.add(message);
            }

            if (message.getFollowUpValue() == 1) {
                replyMessages.add(message);
            } else if (message.getFollowUpValue() == 2) {
                forwardMessages.add(message);
            }

            // Only the true-to-false transition is recorded, so pending counts rise once per
            // conversation, not once per unread message. The mailbox set is taken before this
            // message's own mailbox is stored below, so it holds only the mailboxes known before
            // this insert.
            if (allRead && unreadMessages.size() > 0) {
                setAllRead(false);
                markedAllRead = true;
                changeReadFolders.addAll(messageByFolder.keySet());
            }

            // Adding a message can only turn these flags on. Turning them off happens in
            // removeMessage and messageListener.
            if (!anyStarred && starredMessages.size() > 0) {
                setAnyStarred(true);
            }
            if (!anyFlagged && flaggedMessages.size() > 0) {
                setAnyFlagged(true);
            }

            if (!hasAttachment && message.hasAttachment() && (added || replacedLatest)) {
                setHasAttachment(true);
            }

            // A forward (2) overrides any lower state, while a reply (1) lifts only state 0.
            if (followupState != 2 && forwardMessages.size() > 0) {
                setFollowupState(2);
            } else if (followupState == 0 && replyMessages.size() > 0) {
                setFollowupState(1);
            }

            // Both branches store the message as its mailbox's latest. An older message for a
            // mailbox that already has a newer one is never stored here.
            if (added) {
                messageByFolder.put(message.getMailbox(), message);
            } else if (replacedLatest) {
                messageByFolder.put(message.getMailbox(), message);
            }
        } finally {
            lock.writeLock().unlock();
        }

        // Counter updates and callbacks run after unlocking so listener code never runs while
        // lock is held.
        if (markedAllRead) {
            // false tells applyReadState that the conversation just stopped being all read, so
            // each recorded mailbox's pending count goes up by one.
            applyReadState(false, changeReadFolders);
        }
        notifyMessageAdded(message);
        // A first message for a mailbox registers the conversation with that mailbox. A newer
        // message for a known mailbox only refreshes the listeners' last-message view.
        if (added) {
            message.getMailbox().addConversation(this);
        } else if (replacedLatest) {
            notifyLastMessageChanged(message.getMailbox(), message);
        }

        notifyChanged();
    }

    void removeMessage(MailMessage message) {
        // An empty conversation returns before any listener or callback work.
        if (messages.size() == 0) {
            return;
        }

        message.removeListener(messageListener);
        Set<Mailbox> changeReadFolders = new HashSet<>();

        boolean isLatestMessage = false;
        boolean replaceLatestMessage = false;
        boolean readChanged = false;
        MailMessage newLatest = null;

        // Listeners hear of the removal before the lists change, while the message is still part
        // of messages.
        notifyMessageRemoved(message);

        lock.writeLock().lock();
        try {
            messages.remove(message);
            message.setConversation(null);

            // Update latest messages
            if (messageByFolder.keySet().contains(message.getMailbox())
                    && messageByFolder.get(message.getMailbox()) == message) {
                // This was/is the latest message for this folder
                // Search from the end until we find a message from the same folder
                for (int i = messages.size() - 1; i >= 0; i--) {
                    // The message is already removed from the list, so the backward scan finds the
                    // newest remaining message from the same mailbox, compared by identity.
                    // Example: removing c from [a(box1), b(box2), c(box1)] yields a. Removing a
                    // from [a(box1), b(box2)] yields nothing.
                    MailMessage thisInFolder = messages.get(i);
                    if (thisInFolder.getMailbox() == message.getMailbox()) {
                        newLatest = messages.get(i);
                        break;
                    }
                }
                // isLatestMessage means the mailbox has no message left in this conversation, and
                // replaceLatestMessage means another message takes over as latest. Both stay false
                // when the removed message was not its mailbox's latest.
                isLatestMessage = newLatest == null;
                replaceLatestMessage = newLatest != null;
            }

            if (!message.isRead()) {
                unreadMessages.remove(message);
                // Only the false-to-true transition is recorded, so pending counts drop once, when
                // the last unread message leaves.
                if (!allRead && unreadMessages.size() == 0) {
                    setAllRead(true);
                    readChanged = true;
                    changeReadFolders.addAll(messageByFolder.keySet());
                }
            }
            if (message.isFavorite()) {
                starredMessages.remove(message);
                if (anyStarred && starredMessages.size() == 0) {
                    setAnyStarred(false);
                }
            }
            if (message.isFlagged()) {
                flaggedMessages.remove(message);
                if (anyFlagged && flaggedMessages.size() == 0) {
                    setAnyFlagged(false);
                }
            }
            if (message.hasAttachment() && isLatestMessage) {
                setHasAttachment(false);
            }

            if (message.getFollowUpValue() == 1) {
                replyMessages.remove(message);
            } else if (message.getFollowUpValue() == 2) {
                forwardMessages.remove(message);
            }

            // The follow-up state is recomputed only when the removed message carried a reply or
            // forward value, because no other message changes either set.
            if(message.getFollowUpValue() != 0){
                int after_state = computeFollowupState();
                if(followupState != after_state){
                    setFollowupState(after_state);
                }
            }

            if (isLatestMessage) {
                messageByFolder.remove(message.getMailbox());
            } else if(replaceLatestMessage){
                messageByFolder.put(message.getMailbox(), newLatest);
            }
        } finally {
            lock.writeLock().unlock();
        }

        if (readChanged) {
            applyReadState(true, changeReadFolders);
        }

        if(isLatestMessage){
            message.getMailbox().removeConversation(this);
        } else if(replaceLatestMessage){
            notifyLastMessageChanged(message.getMailbox(), messageByFolder.get(message.getMailbox()));
        }

        // A conversation that lost its last message removes itself from the account and drops all
        // state and listeners, instead of sending a change notification.
        if (isMessageListEmpty()) {
            detachFromMailbox();
        } else {
            notifyChanged();
        }


    }


    private void detachFromMailbox() {
        // The order matters: notifyDestroyed runs before clearCollections, so listeners still
        // receive it before clearListeners removes them.
        mailbox.removeThread(this);
        notifyDestroyed();
        clearCollections();
    }

    private void clearCollections() {
        messages.clear();
        messageByFolder.clear();
        unreadMessages.clear();
        flaggedMessages.clear();
        starredMessages.clear();
        replyMessages.clear();
        forwardMessages.clear();
        clearListeners();
    }

    private boolean isMessageListEmpty() {
        lock.readLock().lock();
        try {
            return messages.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * One adapter is registered on every message in insertMessage. Each change recomputes set
     * membership and summary flags from the message's current state rather than applying a delta,
     * so a repeated call for an unchanged message leaves everything as it was.
     */
    private final MessageListenerAdapter messageListener = new MessageListenerAdapter(null) {

        public void onMessageChanged(MessageItem message) {

            MailMessage m = (MailMessage) message;
            boolean notify = false;

            boolean changeReadState = false;
            boolean allReadAfter = allRead;
            Set<Mailbox> folders = Collections.emptySet();
            boolean isLatest = false;

            lock.writeLock().lock();
            try {
                if (m.isRead()) {
                    unreadMessages.remove(m);
                } else {
                    unreadMessages.add(m);
                }
                if (m.isFavorite()) {
                    starredMessages.add(m);
                } else {
                    starredMessages.remove(m);
                }

                if (m.isFlagged()) {
                    flaggedMessages.add(m);
                } else {
                    flaggedMessages.remove(m);
                }

                // A message sits in at most one of replyMessages and forwardMessages. The switch
                // moves it between them, and any other value removes it from both.
                switch (m.getFollowUpValue()) {
                    case 1:
                        forwardMessages.remove(m);
                        replyMessages.add(m);
                        break;
                    case 2:
                        replyMessages.remove(m);
                        forwardMessages.add(m);
                        break;
                    default:
                        replyMessages.remove(m);
                        forwardMessages.remove(m);
                        break;
                }

                boolean all_read_now = unreadMessages.size() == 0;

                // A transition in either direction snapshots the mailboxes, so applyReadState can
                // run after unlocking with the new allRead value.
                if ((allRead != all_read_now)) {
                    setAllRead(!allRead);
                    allReadAfter = allRead;
                    changeReadState = true;
                    folders = new HashSet<>(messageByFolder.keySet());
                    notify = true;
                }

                boolean any_starred_now = starredMessages.size() > 0;
                if (anyStarred != any_starred_now) {
                    setAnyStarred(!anyStarred);
                    notify = true;
                }

                boolean any_flagged_now = flaggedMessages.size() > 0;
                if (anyFlagged != any_flagged_now) {
                    setAnyFlagged(!anyFlagged);
                    notify = true;
                }

                int followup_state_now = computeFollowupState();
                if (followupState != followup_state_now) {
                    setFollowupState(followup_state_now);
                    notify = true;
                }
                // Compared by identity. When the changed message is its mailbox's latest,
                // listeners get its new state and a change notification even if no summary flag
                // moved.
                isLatest = messageByFolder.get(m.getMailbox()) == m;
            } finally {
                lock.writeLock().unlock();
            }

            if(changeReadState){
                applyReadState(allReadAfter, folders);
            }

            if(isLatest){
                notifyLastMessageChanged(m.getMailbox(), m);
                notifyChanged();
            } else if(notify){
                notifyChanged();
            }
        }

        @Override
        public void onAdded(Observable2 message) {
            // An added observation is handled exactly like a message change.
            onMessageChanged((MessageItem) message);
        }

        public void onMessageAdded(MessageItem item) {

        }

        @Override
        public void onRemoved(Observable2 message) {
            onMessageAdded((MessageItem) message);
        }

        @Override
        public void onSummaryAdded(EmailSummary summary) {
        }

        @Override
        public void onSummaryRemoved(EmailSummary summary) {
        }


    };



    /**
     * Moves to the target only the messages with a pending sync. A failure on one message is
     * swallowed and only makes the result false; the loop runs on a copy, so no lock is held
     * during apply.
     */
    boolean applyToMessages(Message2 serverMessage) {
        boolean success = true;
        for (MessageItem m : getMessages()) {
            try {
                if (MessageStates.isSyncPending(m.getMailbox())) {
                    ((MailMessage) m).moveToMailbox((Mailbox) serverMessage);
                }
            } catch (Throwable e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Deletes every message whose mailbox passes isSyncPending, as applyToMessages moves them.
     * Failures do not stop the loop and only make the result false.
     */
    boolean markAllRead() {
        boolean success = true;
        for (MessageItem m : getMessages()) {
            try {
                if (MessageStates.isSyncPending(m.getMailbox())) {
                    m.delete();
                }
            } catch (Throwable e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * A null mailbox returns null without locking. Otherwise the result is that mailbox's latest
     * message here, or null if it has none.
     */
    MailMessage getMessage(Mailbox mailbox) {
        if (mailbox == null) {
            return null;
        }
        MailMessage message = null;
        try {
            lock.readLock().lock();
            message = (MailMessage) messageByFolder.get(mailbox);
        } finally {
            lock.readLock().unlock();
        }
        return message;
    }

    long getMessageDate(Mailbox mailbox) {
        try {
            lock.readLock().lock();
            // 0 stands for "no message of this conversation in that mailbox".
            if (messageByFolder.get(mailbox) == null) {
                return 0;
            }
            return messageByFolder.get(mailbox).getTimestamp();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the newest message in the given account's mailbox, compared by identity, whose
     * account is dirty or which has a non-empty server id. A match that fails both tests is
     * skipped and the next older match is tried, and null means no match qualified.
     */
    private MailMessage findMessageForAccount(Account3 account) {
        // Account id -2 also accepts messages from any inbox
        boolean needInbox = (account != null) && (account.getId2() == -2L);

        lock.readLock().lock();
        try {
            // Search from the end, so newer messages are preferred
            for (int i = messages.size() - 1; i >= 0; i--) {
                MailMessage maybeMessage = messages.get(i);
                if (maybeMessage.getMailbox() == account
                        || needInbox && maybeMessage.getMailbox().isInbox()) {
                    boolean noServerId = TextUtils2.isEmpty(maybeMessage.getServerId());
                    if (maybeMessage.getAccount().isDirty() || !noServerId) {
                        return maybeMessage;
                    }
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a copy taken under the read lock, so callers can iterate and call into messages
     * without holding the lock. Later changes do not appear in the copy.
     */
    public List<MessageItem> getMessages() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(messages);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Each summary getter reads under the read lock, so it never sees a value halfway through a
     * write-locked update.
     */
    boolean isAllRead() {
        lock.readLock().lock();
        try {
            return allRead;
        } finally {
            lock.readLock().unlock();
        }
    }

    boolean isAnyStarred() {
        lock.readLock().lock();
        try {
            return anyStarred;
        } finally {
            lock.readLock().unlock();
        }
    }

    boolean isAnyFlagged() {
        lock.readLock().lock();
        try {
            return anyFlagged;
        } finally {
            lock.readLock().unlock();
        }
    }

    boolean hasAttachmentFlag(){
        lock.readLock().lock();
        try {
            return hasAttachment;
        } finally {
            lock.readLock().unlock();
        }
    }

    int getFollowupState() {
        lock.readLock().lock();
        try {
            return followupState;
        } finally {
            lock.readLock().unlock();
        }
    }

    public Folder getAccount() {
        return mailbox;
    }

    int getMessageCount(){
        lock.readLock().lock();
        try {
            return messages.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * True when the account is non-null and isSelectable returns true. setStarred rejects this
     * case and setFollowup requires it.
     */
    private boolean isEas() {
        Folder folder = getAccount();
        return folder != null && folder.isSelectable();
    }

    /**
     * Starring marks only the newest matching message, while unstarring clears every message, each
     * as the message's own flag (recorded for the server). An empty conversation is a no-op, and
     * accounts whose folder is selectable throw.
     */
    void setStarred(boolean starredValue, Account3 account) {
        // Returns early when the summary already matches the request, for example when unstarring
        // a conversation with no starred message.
        if (starredValue == anyStarred) {
            return;
        }
        if (isMessageListEmpty()) {
            return;
        }

        if (isEas()) {
            throw new UnsupportedOperationException("Operation 'STAR' is not supported in conversation of EAS accounts");
        }
        // The write lock is held across the per-message setters, so other threads wait until every
        // message is set. Any messageListener callback on this thread can still take the reentrant
        // lock.
        lock.writeLock().lock();
        try {
            if (starredValue) {
                MailMessage message = findMessageForAccount(account);
                if (message != null) {
                    message.setFlagged(starredValue);
                }
            } else {
                for (MessageItem messageItem : getMessages()) {
                    messageItem.setFlagged(starredValue);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Does nothing if the value already matches or the conversation is empty, and throws unless
     * isEas holds. Raising the state sets it on the one message that findMessageForAccount picks.
     * Lowering it caps every message above the target: from state 2 to 1, only messages at 2
     * become 1 and replies stay; to 0, both kinds are cleared.
     */
    void setFollowup(int followup, Account3 account) {
        if (followup == followupState) {
            return;
        }
        if (isMessageListEmpty()) {
            return;
        }

        if (!isEas()) {
            throw new UnsupportedOperationException("Operation 'FOLLOWUP' is supported in conversation of only EAS accounts");
        }

        lock.writeLock().lock();
        try {
            if (followup > followupState) {
                MailMessage message = findMessageForAccount(account);
                if (message != null) {
                    message.setFollowUp(followup);
                }
            } else if (followup < followupState) {
                for (MessageItem m : getMessages()) {
                    if (followup < ((MailMessage) m).getFollowUpValue()) {
                        ((MailMessage) m).setFollowUp(followup);
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Set read state for conversation, make both conversation read state and message read state consistent
     *
     * @param isRead  target read state
     * @param account used to pick the message to mark unread
     */
    void setRead(boolean isRead, Account3 account) throws SimpleException {
        if (isRead == allRead) {
            return;
        }
        if (isMessageListEmpty()) {
            return;
        }

        lock.writeLock().lock();
        try {
            // Marking unread changes only the message that findMessageForAccount picks, which is
            // enough to make allRead false, and nothing changes if none qualifies. Marking read
            // must change every message, because any one unread message keeps allRead false.
            if (!isRead) {
                MailMessage message = findMessageForAccount(account);
                if (message != null) {
                    message.setRead(isRead);
                }
            } else {
                for (MessageItem messageItem : getMessages()) {
                    messageItem.setRead(isRead);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Copies the mailbox keys under the read lock, then tests them without it. Returns true if any
     * given mailbox holds a message of this conversation, and an empty conversation returns false
     * without reading mailboxes.
     */
    boolean containsAny(Collection<Mailbox> mailboxes) {
        Set<Mailbox> mailboxSet = Collections.emptySet();
        lock.readLock().lock();
        try {
            mailboxSet = new HashSet<>(messageByFolder.keySet());
        } finally {
            lock.readLock().unlock();
        }

        if (mailboxSet.size() > 0) {
            for (Mailbox folder : mailboxes) {
                if (mailboxSet.contains(folder))
                    return true;
            }
        }
        return false;
    }

    /**
     * Each notifier returns when there are no listeners, iterates getListenersCopy(), and logs and
     * swallows a listener's exception, so one failing listener does not stop the others or the
     * calling update.
     */
    private void notifyMessageAdded(MessageItem item){
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        for (ConversationWrapper listener : getListenersCopy()) {
            try {
                listener.notifyItemAdded(item);
            } catch (Throwable e) {
                Logger2.error(LogCategory.ENTITY, e, "Error occurred when notify add message on Conversation! %s", e.getMessage());
            }
        }
    }

    private void notifyMessageRemoved(MessageItem item){
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        for (ConversationWrapper listener : getListenersCopy()) {
            try {
                listener.notifyItemRemoved(item);
            } catch (Throwable e) {
                Logger2.error(LogCategory.ENTITY, e, "Error occurred when notify delete message on Conversation! %s", e.getMessage());
            }
        }
    }
    /**
     * Hands the mailbox and its new latest message to each listener's refreshFromSource.
     */
    private void notifyLastMessageChanged(Mailbox mailbox, MessageItem item){
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        for (ConversationWrapper listener : getListenersCopy()) {
            try {
                listener.refreshFromSource(mailbox, item);
            } catch (Throwable e) {
                Logger2.error(LogCategory.ENTITY, e, "Error occurred when notify Conversation last message change! %s", e.getMessage());
            }
        }
    }

    @Override
    protected void notifyChanged(){
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        for (ConversationWrapper listener : getListenersCopy()) {
            try {
                listener.onConversationChanged(this);
            } catch (Throwable e) {
                Logger2.error(LogCategory.ENTITY, e, "Error occurred when notify Conversation updated! %s", e.getMessage());
            }
        }
    }
}
