/*
 * Presents one virtual mailbox that merges the account mailboxes a MashUpMailboxFilter accepts,
 * across every account of the UnitedAccount singleton. The constructor and the account observers
 * feed addMailbox and removeMailbox, which keep the mailboxes list current and pass each source
 * mailbox's conversations through updateConversation. A conversation is kept only while some
 * tracked mailbox still holds a latest message for it and the filter accepts it. Kept
 * conversations are re-wrapped in ConversationWrapper views bound to this object and stored in a
 * sorted collection keyed by id. Message queries read a cached array of mailboxes, and refresh and
 * changeWindow fan out to each mailbox and fold the results into one MashupRefreshHandler.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.AccountObserver;
import com.eldaren.email.api.model.ConversationObserver;
import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMailboxSyncResult;
import com.eldaren.email.api.model.IMashUpMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MailboxObserver;
import com.eldaren.email.api.model.MailboxSyncStatus;
import com.eldaren.email.model.MashUpMailboxFilter;
import com.eldaren.email.model.Progress;
import com.eldaren.email.model.RefreshObserver;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.model.UnitedAccountObserver;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.ArrayUtils;
import com.eldaren.email.utils.model.MessageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MashUpMailbox implements IMashUpMailbox {
    /**
     * Decides which mailboxes, messages and conversations belong here, and also supplies the
     * folder path, mailbox id and total count reported for this view.
     */
    private final MashUpMailboxFilter filter;

    private static final String logTag = MashUpMailbox.class.getSimpleName();

    /**
     * Source mailboxes currently merged here. Compound check-then-act steps lock on this list
     * itself, and the same lock guards mailboxesDirty and the rebuild of mailboxCache.
     */
    private final List<Mailbox> mailboxes = Collections
            .synchronizedList(new ArrayList<Mailbox>());//存放Mailbox
    /**
     * Holds this object's own ConversationWrapper views, kept in the order of
     * IConversationComparator and looked up by conversation id, never by object identity.
     */
    private final ConversationCollection conversations = new ConversationCollection(
            new MessageUtils.IConversationComparator());

    /**
     * Listeners of this mashup. Access is guarded by locking the set, and notifications iterate a
     * copy taken by snapshotObservers.
     */
    private final Set<MailboxObserver> observers = new HashSet<MailboxObserver>();

    /**
     * Attached by updateConversation to each conversation that has a latest message in a tracked
     * mailbox, so a removal reported by that conversation re-runs the inclusion check in
     * excludeConversation.
     */
    private final ConversationObserver conversationObserver = new ConversationObserver(null) {

        @Override
        public void onConversationChanged(IConversation base) {
        }

        @Override
        public void onEntityChanged(IEntityBase base) {
            onConversationRemoved((IConversation) base);
        }

        @Override
        public void onEntityRemoved(IEntityBase base) {
            onConversationChanged((IConversation) base);
        }

        @Override
        public void onConversationRemoved(IConversation conv) {
            excludeConversation(conv);
        }

    };

    /**
     * Added to each tracked source mailbox in addMailbox and taken off in removeMailbox. A batch
     * of conversations reported by a source mailbox goes through addConversations, so accepted
     * ones reach listeners in a single list.
     */
    private final MailboxObserver mailboxObserver = new MailboxObserver(null) {

        @Override
        public void onConversationsUpdated(Collection<IConversation> convs) {
            addConversations(convs);
        }

        @Override
        public void onConversationUpdated(IConversation base) {
            excludeConversation(base);
        }

        @Override
        public void onConversationRemoved(IConversation conversation) {
        }

        @Override
        public void onMailboxAdded(IMailbox mailbox) {
        }

        @Override
        public void onMailboxUpdated(IMailbox mailbox) {
        }

        @Override
        public void onConversationAdded(IConversation out) {
            excludeConversation(out);
        }

        @Override
        public void onMessagesRemoved(Collection<IMessage> messages) {
        }

        @Override
        public void onMessagesAdded(Collection<IMessage> messages) {
        }

        @Override
        public void onMessageAdded(IMessage message) {
        }

        @Override
        public void onMessageUpdated(IMessage base) {
        }

        @Override
        public void onConversationsRemoved(
                Collection<IConversation> conversations) {
            // Each conversation is re-checked on its own, so one still backed by another tracked
            // mailbox survives while the rest are dropped.
            for (IConversation conv : conversations) {
                onConversationUpdated(conv);
            }
        }

        @Override
        public void onBaseMailboxChanged(IBaseMailbox mailbox) {

        }

        @Override
        public void onEntityChanged(IEntityBase base) {
            onMailboxUpdated((IMailbox) base);
        }

        @Override
        public void onEntityRemoved(IEntityBase base) {
            onMailboxAdded((IMailbox) base);
        }
    };

    /**
     * Set whenever the mailboxes list changes. getMailboxes clears it after rebuilding
     * mailboxCache.
     */
    private boolean mailboxesDirty = false;
    /**
     * Snapshot array handed to readers. A rebuild assigns a fresh array, so a caller still
     * iterating an older snapshot is not affected by later adds or removes.
     */
    private Mailbox mailboxCache[] = new Mailbox[0];
    /**
     * Status of the latest refresh(true) run, written by the handler observer that refresh
     * installs.
     */
    MailboxSyncResult refreshResult = new MailboxSyncResult();
    /**
     * Status of the latest changeWindow run. getSyncResult returns this object, not refreshResult.
     */
    MailboxSyncResult changeWindowResult = new MailboxSyncResult();
    /**
     * Null until the first refresh(true). It is replaced only once the previous handler reports
     * isFinished.
     */
    MashupRefreshHandler refreshHandler;
    /**
     * Replaced on every changeWindow call. ChangeWindowTracker forwards to whichever handler is
     * current when its mailbox reports.
     */
    MashupRefreshHandler changeWindowHandler;

    public MashUpMailbox(MashUpMailboxFilter filter) {
        this.filter = filter;
        // Watches the UnitedAccount singleton so that accounts added or removed after construction
        // bring their mailboxes in or take them out.
        UnitedAccountObserver unitedAccountObserver = new UnitedAccountObserver() {

            @Override
            public void onAccountAdded(IAccount iaccount) {
                iaccount.addObserver(accountObserver);
                for (IMailbox mailbox : iaccount.getMailboxes()) {
                    addMailbox((Mailbox) mailbox);
                }
            }

            @Override
            public void onContactChanged(IContact contact) {
            }

            @Override
            public void onAccountRemoved(IAccount iaccount) {
                iaccount.removeObserver(accountObserver);

                for (IMailbox mailbox : iaccount.getMailboxes()) {
                    removeMailbox((Mailbox) mailbox);
                }

                // 清除仍属于该账户的会话
                for (IConversation conv : conversations.toList()) {
                    if (conv.getAccount() == iaccount) {
                        removeConversation(conv);
                    }
                }
            }
        };
        // The observer is registered before existing accounts are walked. An account reported to
        // it as added while that walk runs gets its mailboxes offered twice, and the contains
        // check in addMailbox makes the second offer a no-op.
        UnitedAccount.getInstance().addObserver(unitedAccountObserver);

        for (IAccount account : UnitedAccount.getInstance().getAccounts()) {
            account.addObserver(accountObserver);
            for (IMailbox mailbox : account.getMailboxes()) {
                addMailbox((Mailbox) mailbox);
            }
        }

    }

    /**
     * Registered on each account by the constructor and by onAccountAdded. Mailbox additions and
     * removals on an account go straight to addMailbox and removeMailbox.
     */
    AccountObserver accountObserver = new AccountObserver(null) {

        @Override
        public void onAccountRemoved(IAccount account) {

        }

        @Override
        public void onAccountChanged(IAccount account) {

        }

        @Override
        public void onMailboxAdded(IMailbox mailbox) {
            addMailbox((Mailbox) mailbox);
        }

        @Override
        public void onMailboxesAdded(Collection<IMailbox> mailboxes) {
            // Each mailbox goes through the single-mailbox path, so filtering and duplicate checks
            // apply to every one.
            for (IMailbox mailbox : mailboxes) {
                onMailboxAdded(mailbox);
            }
        }

        @Override
        public void onMailboxRemoved(IMailbox mailbox) {
            removeMailbox((Mailbox) mailbox);
        }

        @Override
        public void onAttachmentChanged(IAttachment attachment) {

        }

        @Override
        public void onAttachmentRemoved(IAttachment attachment) {

        }

        @Override
        public void onEntityChanged(IEntityBase base) {
            onAccountRemoved((IAccount) base);
        }

        @Override
        public void onEntityRemoved(IEntityBase base) {
            onAccountChanged((IAccount) base);
        }

    };

    /**
     * Runs each conversation through includeConversation, which suppresses per-item notifications,
     * then reports only the newly inserted ones in one notifyConversationsAdded call.
     * Conversations that were already present are only resorted, and nothing is sent when none
     * were new.
     */
    private void addConversations(Collection<IConversation> conversations) {
        List<IConversation> insert = new ArrayList<IConversation>(
                conversations.size());
        for (IConversation conversation : conversations) {
            if (includeConversation(conversation)) {
                insert.add(conversation);
            }
        }

        if (!insert.isEmpty()) {
            notifyConversationsAdded(insert);
        }
    }

    /**
     * Batch path: passing true makes insertConversation skip its own added and moved
     * notifications, because addConversations reports the whole batch afterwards.
     */
    private boolean includeConversation(IConversation conversation) {
        return updateConversation(conversation, true);
    }

    /**
     * Single-item path: despite the name, this can also insert the conversation, and then
     * listeners get an individual added or moved notification. Its result is true only for a new
     * insertion.
     */
    private boolean excludeConversation(
            IConversation conversation) {
        return updateConversation(conversation, false);
    }

    /**
     * Central rule for membership. Example: if a conversation has a latest message in a tracked
     * mailbox and the filter accepts it, it is inserted or resorted and keeps
     * conversationObserver. With no such message it loses the observer and is removed. With a
     * message but a filter rejection it keeps the observer but is removed from the view.
     */
    private boolean updateConversation(IConversation conv,
                                       boolean insertOrRemove) {
        boolean insert = false;
        // getMessageFor looks across the current mailbox snapshot, so once a mailbox has been
        // removed, its messages no longer count here.
        boolean hasMessage = getMessageFor(conv) != null;
        boolean matchFilter = filter.matchesConversation(conv);

        if (hasMessage) {
            conv.addObserver(conversationObserver);
        } else {
            conv.removeObserver(conversationObserver);
        }

        if (hasMessage && matchFilter) {
            insert = insertConversation(conv, insertOrRemove);
        } else {
            removeConversation(conv);
        }

        return insert;
    }

    /**
     * The argument must be a ConversationWrapper when its id is new, otherwise the cast fails. The
     * stored view wraps the same raw Conversation but is bound to this mashup. The notify flag is
     * true on the batch path, which suppresses the per-item calls. The method returns true only
     * when a new view was added.
     */
    private boolean insertConversation(IConversation conversation,
                                       boolean notify) {
        boolean exist = conversations.get(conversation.getId()) != null;
        if (exist) {
            // Uses the stored view rather than the argument, because the argument is usually a
            // different wrapper from a source mailbox.
            IConversation visible = conversations.get(conversation.getId());
            // Repositions the view after its sort key may have changed. Listeners are told only
            // when resort reports that a notification is needed.
            boolean needNotify = conversations.resort(visible);
            if (!notify && needNotify) {
                notifyConversationMoved(visible);
            }
        } else {
            Conversation rawConversation = ((ConversationWrapper) conversation)
                    .getConversation();
            ConversationWrapper view = new ConversationWrapper(rawConversation,
                    this);
            conversations.add(view);

            if (!notify) {
                notifyConversationAdded(view);
            }
        }

        return !exist;
    }

    /**
     * Looks up by id because the caller's object is often another wrapper with the same id.
     * Missing ids are ignored, so repeated removals are harmless.
     */
    private void removeConversation(IConversation conversation) {
        IConversation conv = conversations.get(conversation
                .getId());
        boolean contains = conv != null;

        if (contains) {
            conversations.remove(conv);
            // Listeners are told before the view is detached from this mashup.
            notifyConversationDeleted(conv);
            ((ConversationWrapper) conv).detach();
        }
    }

    /**
     * Ignores null and mailboxes the filter rejects. A mailbox already present returns early, so
     * adding it twice sends no second set of notifications.
     */
    private void addMailbox(Mailbox mailbox) {
        if (mailbox == null || !filter.matchesMailbox(mailbox)) {
            return;
        }

        synchronized (mailboxes) {
            if (!mailboxes.contains(mailbox)) {
                mailboxes.add(mailbox);
                mailboxesDirty = true;
                mailbox.addObserver(mailboxObserver);
            } else {
                return;
            }

            // The messages are copied into a new list before listeners see them. These
            // notifications and the conversation inserts run while the lock on mailboxes is held.
            notifyMessagesAdded(new ArrayList<IMessage>(
                    mailbox.getMessages()));

            // Runs after the mailbox is in the list and the cache is marked dirty, so
            // getMessageFor in updateConversation already sees this mailbox's messages.
            addConversations(mailbox.getConversations());
        }
    }

    /**
     * After the mailbox leaves the list, each of its conversations is re-checked against the
     * remaining mailboxes. Example: a conversation also present in a second tracked mailbox keeps
     * a latest message there and stays, only resorted, while one found only in the removed mailbox
     * is dropped and detached.
     */
    private void removeMailbox(Mailbox mailbox) {
        synchronized (mailboxes) {
            boolean contain = mailboxes.contains(mailbox);
            if (contain) {
                mailboxes.remove(mailbox);
                mailboxesDirty = true;
                mailbox.removeObserver(mailboxObserver);

                // Listeners first get the bulk deletion for everything the mailbox held, before
                // the per-conversation re-check decides what actually stays in the view.
                notifyMessagesDeleted(new ArrayList<IMessage>(
                        mailbox.getMessages()));
                notifyConversationsDeleted(mailbox.getConversations());
                for (IConversation conv : mailbox.getConversations()) {
                    excludeConversation(conv);
                }
            }
        }
    }

    /**
     * Rebuilds the array only after a change, so most reads are a plain field read. Callers get a
     * snapshot array and must not modify it.
     */
    private Mailbox[] getMailboxes() {
        synchronized (mailboxes) {
            if (mailboxesDirty) {
                mailboxCache = mailboxes.toArray(new Mailbox[mailboxes.size()]);
                mailboxesDirty = false;
            }
        }
        return mailboxCache;
    }

    @Override
    public String getFolderPath() {
        return filter.getFolderPath();
    }

    /**
     * Copies each mailbox's messages into a separate list, removes those the filter rejects, and
     * merges the lists in NEWEST_FIRST order. With no mailboxes, an empty array of lists is passed
     * to the merge.
     */
    @Override
    public List<Message> getMessages() {
        Mailbox[] mailboxes = getMailboxes();

        @SuppressWarnings("unchecked")
        List<Message>[] mess = new List[mailboxes.length];
        int index = 0;
        for (Mailbox mailbox : mailboxes) {
            List<Message> messages = new ArrayList<Message>(
                    mailbox.getMessages());
            mess[index++] = messages;

            Iterator<Message> iterator = messages.iterator();
            while (iterator.hasNext()) {
                boolean matchesMessage = filter.matchesMessage(iterator.next());
                if (!matchesMessage) {
                    iterator.remove();
                }
            }
        }

        return ArrayUtils.merge(MessageUtils.NEWEST_FIRST, mess);
    }

    /**
     * Returns the first match in snapshot order. If several mailboxes held the same id, only the
     * first would be found.
     */
    @Override
    public IMessage getMessage(long id) {
        Mailbox[] mailboxes = getMailboxes();

        for (Mailbox mailbox : mailboxes) {
            IMessage message = mailbox.getMessage(id);
            if (message != null) {
                return message;
            }
        }

        return null;
    }

    /**
     * Builds and filters the full merged list on every call, so the cost grows with the total
     * message count.
     */
    @Override
    public int getMessageCount() {
        return getMessages().size();
    }

    /**
     * Counted from the merged conversations, not from the mailboxes, so it reflects only
     * conversations that passed the filter.
     */
    @Override
    public int getUnreadMessageCount() {
        return conversations.getUnreadCount();
    }

    @Override
    public IMessage getMessageInConversation(IConversation conversation) {
        return getMessageFor(conversation);
    }

    /**
     * Only ConversationWrapper instances can be resolved. Anything else yields null, which
     * updateConversation treats as having no message.
     */
    public Message getMessageFor(IConversation conversation) {
        if (conversation instanceof ConversationWrapper) {
            Conversation raw = ((ConversationWrapper) conversation).getConversation();
            return getLatestMessage(raw);
        }
        return null;
    }

    /**
     * Takes the newest message across all mailboxes. Because the first mailbox always sets answer,
     * even to null, later mailboxes then replace it when their message is at least as new.
     * Example: with timestamps 100 and 100 the later mailbox wins the tie. An empty mailbox list
     * returns null.
     */
    Message getLatestMessage(Conversation conversation) {
        Mailbox[] mailboxes = getMailboxes();
        Message answer = null;
        for (Mailbox mailbox : mailboxes) {
            Message message = conversation.getLatestMessage(mailbox);
            if (answer == null
                    || message != null
                    && message
                    .getTimestamp() >= answer.getTimestamp()) {
                answer = message;
            }
        }
        return answer;
    }

    /**
     * Starts at 0 and keeps the largest per-mailbox time, with later mailboxes winning ties.
     * Example: times 50, 80, 80 give 80, and with no mailboxes, or only negative times, the result
     * is 0.
     */
    long getLatestTime(Conversation conversation) {
        long answer = 0;
        Mailbox[] mailboxes = getMailboxes();
        for (Mailbox mailbox : mailboxes) {
            long timestamp = conversation.getLatestTime(mailbox);
            if (timestamp < answer) {
                continue;
            }
            answer = timestamp;
        }
        return answer;
    }

    @Override
    public List<IConversation> getConversations() {
        return conversations.toList();
    }

    @Override
    public IConversation getConversation(long id) {
        return conversations
                .get(id);
    }

    @Override
    public Long getMailboxId() {
        return filter.getMailboxId();
    }

    @Override
    public int getTotalCount() {
        return filter.getTotalCount();
    }

    @Override
    public boolean isSyncEnabled() {
        return true;
    }

    @Override
    public boolean isServerMailbox() {
        return false;
    }

    @Override
    public IBaseAccount getAccount() {
        return UnitedAccount.getInstance();
    }

    /**
     * True as soon as any source mailbox is an inbox. An empty mashup reports false.
     */
    @Override
    public boolean isInbox() {
        boolean yes = false;
        Mailbox[] mailboxes = getMailboxes();
        for (Mailbox mailbox : mailboxes) {
            if (mailbox.isInbox()) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    /**
     * Sums the per-mailbox counts, so an empty mashup reports 0.
     */
    @Override
    public int getNewMessageCount() {
        Mailbox[] mailboxes = getMailboxes();
        int result = 0;
        for (Mailbox mailbox : mailboxes) {
            result += mailbox.getNewMessageCount();
        }
        return result;
    }

    private void prepareMailboxes() {
        Mailbox[] mailboxes = getMailboxes();
        for (Mailbox mailbox : mailboxes) {
            mailbox.beginBatch();
        }
    }

    /**
     * Each endBatch runs in its own try, and any Throwable is dropped, so one failing mailbox does
     * not stop the batch from ending on the rest.
     */
    private void finishMailboxes() {
        Mailbox[] mailboxes = getMailboxes();
        for (Mailbox mailbox : mailboxes) {
            try {
                mailbox.endBatch();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Opens a batch on every mailbox, runs the task, and ends the batches in finally, so they are
     * ended even when the runnable throws.
     */
    @Override
    public void runInBatch(Runnable runnable) {
        prepareMailboxes();
        try {
            runnable.run();
        } finally {
            finishMailboxes();
        }
    }

    /**
     * Reports the changeWindow status object. refreshResult is not returned here.
     */
    @Override
    public IMailboxSyncResult getSyncResult() {
        return getChangeWindowResult();
    }

    public MailboxSyncResult getChangeWindowResult() {
        return changeWindowResult;
    }

    /**
     * With clearOperation true, a new run starts only when no refresh handler exists or the last
     * one has finished, and a call during an active run does nothing. With false, each mailbox is
     * refreshed and asked to sync with no handler or tracking.
     */
    @Override
    public void refresh(boolean clearOperation) {
        if (clearOperation) {
            if ((refreshHandler == null || refreshHandler
                    .isFinished())) {
                refreshHandler = new MashupRefreshHandler(getMailboxes());
                refreshHandler.addObserver(new RefreshObserver() {

                    @Override
                    public void onStatusChanged(HandlerStatus status) {
                        // Converts the combined handler status and stores it before listeners are
                        // told, so a listener that reads refreshResult sees the new status.
                        MailboxSyncStatus syncStatus = Mailbox.toSyncStatus(status);
                        refreshResult.setStatus(syncStatus);
                        notifySyncStatus(syncStatus);
                    }

                    @Override
                    public void onProgress(Progress progress) {
                        notifyProgress(progress);
                    }
                });

                Mailbox[] mailboxes = getMailboxes();
                for (Mailbox mailbox : mailboxes) {
                    // A fresh tracker per mailbox reports back to the current refreshHandler. It
                    // is added before the refresh starts so an early status change is not missed.
                    mailbox.addObserver(this.new RefreshTrackerNew(mailbox));
                    mailbox.refresh(true);
                    mailbox.getSyncController().requestSync();
                }
            }
        } else {
            for (Mailbox mailbox : getMailboxes()) {
                mailbox.refresh(false);
                mailbox.getSyncController().requestSync();
            }
        }
    }

    /**
     * Forwards one mailbox's refresh progress and final status to refreshHandler, then removes
     * itself after FAIL, SUCCESS or CANCEL, so each tracker serves one refresh run.
     */
    private class RefreshTrackerNew extends MailboxObserver {

        RefreshTrackerNew(Mailbox mailbox) {
            super(null);
            this.mailbox = mailbox;
        }

        private Mailbox mailbox;

        @Override
        public void onSyncStatusChanged(MailboxSyncStatus status,
                                        Throwable throwable) {
            switch (status) {
                case FAIL:
                case SUCCESS:
                case CANCEL:
                    if (refreshHandler != null) {
                        refreshHandler.onMailboxStatus(mailbox,
                                Mailbox.toHandlerStatus(status));
                    }
                    // Removes itself on a final status only. Other statuses leave the tracker in
                    // place for the rest of the run.
                    mailbox.removeObserver(this);
                    break;
            }
        }

        @Override
        public void onSyncProgress(Progress p) {
            if (refreshHandler != null) {
                refreshHandler.onMailboxProgress(mailbox, p);
            }
        }
    }

    private static class RefreshTracker implements RefreshObserver {
        private Mailbox mailbox;
        private MashupRefreshHandler handler;

        @Override
        public void onProgress(Progress p) {
            handler.onMailboxProgress(mailbox, p);
        }

        @Override
        public void onStatusChanged(HandlerStatus status) {
            switch (status) {
                case FAIL:
                case SUCCESS:
                case CANCEL:
                    handler.onMailboxStatus(mailbox, status);
                    break;
            }
        }
    }


    /**
     * Always replaces the handler, even if a previous window change is still running. Each mailbox
     * keeps at most one tracker in its single observer slot, because any previous occupant is
     * removed before the new one is set and added.
     */
    @Override
    public void changeWindow(int desiredMessages) {
        changeWindowHandler = new MashupRefreshHandler(getMailboxes());
        changeWindowHandler.addObserver(new RefreshObserver() {

            @Override
            public void onStatusChanged(HandlerStatus status) {
                // The result is stored before listeners are told, so a listener reading
                // changeWindowResult already sees this status.
                MailboxSyncStatus syncStatus = Mailbox.toSyncStatus(status);
                changeWindowResult.setStatus(syncStatus);
                notifyWindowSyncStatus(syncStatus);
            }

            @Override
            public void onProgress(Progress progress) {
                notifyWindowProgress(progress);
            }
        });

        Mailbox[] mailboxes = getMailboxes();
        for (Mailbox mailbox : mailboxes) {
            if (mailbox.getObserver() != null) {
                mailbox.removeObserver(mailbox.getObserver());
            }
            // The tracker is stored in the slot so a later changeWindow can find and remove it,
            // and is also added as a normal observer so it receives callbacks.
            ChangeWindowTracker tracker = this.new ChangeWindowTracker(mailbox);
            mailbox.setObserver(tracker);
            mailbox.addObserver(tracker);
            mailbox.changeWindow(desiredMessages);
        }
    }

    /**
     * Routes one mailbox's window-change progress and final status into changeWindowHandler. After
     * a final status it clears the slot and stops observing, so later calls find no stale tracker.
     */
    private class ChangeWindowTracker extends MailboxObserver {
        private Mailbox mailbox;

        ChangeWindowTracker(Mailbox mailbox) {
            super(null);
            this.mailbox = mailbox;
        }

        @Override
        public void onSyncFinished(Progress progress) {
            if (changeWindowHandler != null) {
                changeWindowHandler.onMailboxProgress(mailbox, progress);
            }
        }

        /**
         * Only SUCCESS, FAIL and CANCEL end tracking. Other statuses are ignored and the tracker
         * stays registered.
         */
        @Override
        public void onSyncFailed(MailboxSyncStatus status, Throwable throwable) {
            switch (status) {
                case SUCCESS:
                case FAIL:
                case CANCEL:
                    if (changeWindowHandler != null) {
                        changeWindowHandler.onMailboxStatus(mailbox,
                                Mailbox.toHandlerStatus(status));
                    }

                    mailbox.setObserver(null);
                    mailbox.removeObserver(this);
                    break;
            }
        }
    }


    /**
     * True if any source mailbox is syncing at the moment. An empty mashup reports false.
     */
    @Override
    public boolean isSyncing() {
        boolean yes = false;
        Mailbox[] mailboxes = getMailboxes();
        for (Mailbox mailbox : mailboxes) {
            if (mailbox.isSyncing()) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    /**
     * Always throws, so callers must not use this view for paging older messages.
     */
    @Override
    public List<IMessage> getMessagesBefore(long count) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the folder path, then each source mailbox's text back to back with no separator,
     * inside brackets.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getFolderPath()).append("):[");
        Mailbox[] mailboxes = getMailboxes();
        for (Mailbox mailbox : mailboxes) {
            builder.append(mailbox.toString());
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * A HashSet, so registering the same observer twice keeps one entry and it is notified once.
     */
    @Override
    public void addObserver(MailboxObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(MailboxObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * Copies under the lock so notifications run without holding it, and an observer may add or
     * remove observers during a callback without disturbing the loop.
     */
    private List<MailboxObserver> snapshotObservers() {
        synchronized (observers) {
            return new LinkedList<MailboxObserver>(observers);
        }
    }

    /**
     * Each notify method works the same way: walk a snapshot and give every observer its own try,
     * so a Throwable from one observer is logged and the rest are still called.
     */
    private void notifyMessagesAdded(List<IMessage> list) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onMessagesAdded(list);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify message add! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyMessagesDeleted(List<IMessage> list) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onMessagesRemoved(list);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify message delete! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyConversationAdded(IConversation view) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onConversationAdded(view);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify conversation add! %s",
                        e.getMessage());
            }
        }
    }

    /**
     * Sends the whole batch of newly inserted views through a single onConversationsUpdated call
     * per observer.
     */
    private void notifyConversationsAdded(List<IConversation> list) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onConversationsUpdated(list);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify conversation add! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyConversationDeleted(IConversation view) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onConversationUpdated(view);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify conversation delete! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyConversationsDeleted(List<IConversation> list) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onConversationsRemoved(list);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify conversation delete! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyConversationMoved(IConversation conversation) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onConversationRemoved(conversation);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify conversation move! %s",
                        e.getMessage());
            }
        }
    }

    /**
     * Passes null as the throwable because the combined refresh status carries no single cause.
     */
    private void notifySyncStatus(MailboxSyncStatus status) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onSyncStatusChanged(status, null);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when refresh status change! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyWindowSyncStatus(MailboxSyncStatus status) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onSyncFailed(status, null);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when change window status change! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyProgress(Progress progress) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onSyncProgress(progress);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when refresh progress change! %s",
                        e.getMessage());
            }
        }
    }

    private void notifyWindowProgress(Progress progress) {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onSyncFinished(progress);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when change window progress change! %s",
                        e.getMessage());
            }
        }
    }

    /**
     * Passes this mashup as the changed mailbox, so listeners can tell it apart from a source
     * mailbox.
     */
    void notifyMailboxRefreshed() {
        List<MailboxObserver> snapshot = snapshotObservers();
        for (MailboxObserver observer : snapshot) {
            try {
                observer.onBaseMailboxChanged(this);
            } catch (Throwable e) {
                LogUtils.error(LogUtils.LogCategory.ENTITY, e,
                        "Error occurred when notify mailbox refresh! %s",
                        e.getMessage());
            }
        }
    }

}
