/*
 * Merges the mailboxes of every folder that the wrapped account accepts into one view, keeping a
 * combined message index and a conversation cache in step with them. The constructor and
 * onFolderAdded attach itemListener to each accepted folder, and it turns mailbox add and remove
 * events into addThread and removeThread. Each joined mailbox in turn gets threadListener, which
 * routes its message and conversation events into this view's add and remove helpers. Those
 * helpers update the index or cache and rebroadcast to listeners registered through addListener.
 * Sync and refresh requests fan out to every mailbox, and a StatusAggregator per run folds
 * per-mailbox status and progress into one stream.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.sync.model.AbstractNodeListener;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Container2;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.Identifiable;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageComparator;
import com.eldaren.email.sync.model.MessageComparator.SortField2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.RangeListener;
import com.eldaren.email.sync.model.StatusHolder;
import com.eldaren.email.sync.model.TaskState;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.mailutil.MailHelper.IdComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container2 and Account3 queries are answered from the merged index and cache, by delegating to
 * the wrapped account, or by asking each joined mailbox in turn.
 */
public class MailboxView implements Container2, Account3 {

	/**
	 * Mailboxes joined to the view; addThread checks contains first, so a mailbox appears at most
	 * once. Loops over it go through threadArray rather than iterating the list directly.
	 */
	private final List<Mailbox> threads = Collections.synchronizedList(new ArrayList<Mailbox>());
	/**
	 * Conversation wrappers owned by this view, looked up by conversation id; the add paths notify
	 * listeners only when createFor returns a non-null wrapper.
	 */
	private final ConversationSortedCache conversations = new ConversationSortedCache(new IdComparator(), this);
    /**
     * Registered listeners; every access synchronizes on the set itself.
     */
    private final Set<FolderListenerAdapter> listeners = new HashSet<FolderListenerAdapter>();
    /**
     * Merged message index over all joined mailboxes; it also holds the sort order and answers
     * lookups by id and by thread id.
     */
    private final EntryTimeIndex messages = new EntryTimeIndex();
    /**
     * Decides which folders and mailboxes belong to the view and supplies its name, id and type.
     */
    private final Identifiable account;
    /**
     * Aggregator of the current setSyncing run; replaced only when it is null or reports finished.
     */
    private StatusAggregator syncWindow;
    /**
     * Aggregator of the latest startRefresh run; each startRefresh call replaces it.
     */
    private StatusAggregator refreshWindow;

    /**
     * Attached to each mailbox in addThread and detached in removeThread; it forwards the
     * mailbox's message and conversation events into this view.
     */
    private final FolderListenerAdapter threadListener = new FolderListenerAdapter(null) {
        
		@Override
		public void onAdded(Observable2 v) {
			onMessageRemoved((Message2) v);
		}

		@Override
		public void onRemoved(Observable2 v) {
			onMessageAdded((Message2) v);
		}
        
        @Override
        public void onMessageAdded(Message2 v) {
        }

        @Override
        public void onMessageRemoved(Message2 v) {
        }

		// Single and batch message events map to the matching helpers, which update the index and
		// then notify this view's listeners.
		@Override
		public void onMessageItemAdded(MessageItem m) {
			MailboxView.this.addMessage(m);
		}

		@Override
		public void onMessageItemsAdded(Collection<MessageItem> messages) {
			MailboxView.this.addMessagesToView(messages);
		}


        @Override
        public void onConversationAdded(Thread t) {
            MailboxView.this.addConversation(t);
        }

        @Override
        public void onConversationsAdded(Collection<Thread> ts) {
            MailboxView.this.addConversations(ts);
        }

		@Override
		public void onMessageItemRemoved(MessageItem m) {
			MailboxView.this.removeMessage(m);
		}

		@Override
		public void onMessageItemsRemoved(Collection<MessageItem> messages) {
			MailboxView.this.removeMessagesFromView(messages);
		}


        @Override
        public void onConversationRemoved(Thread t) {
            MailboxView.this.removeConversation(t);
        }

        @Override
        public void onConversationsRemoved(Collection<Thread> ts) {
            MailboxView.this.removeConversations(ts);
        }

        // Account changes and conversation moves reported by a mailbox are ignored here.
        @Override
        public void onAccountChanged(final Account3 api) {
        }

        @Override
        public void onConversationMoved(Thread t) {
        }
    };
	/**
	 * Combined state of the setSyncing run, written by the listener on syncWindow.
	 */
	private OperationResult refreshTracker = new OperationResult();

	/**
	 * Returns the tracker fed by startRefresh runs, not refreshTracker, which follows setSyncing
	 * runs.
	 */
	@Override
	public StatusHolder getStatusHolder(){
	    return getStatusTracker();
	}
	
	/**
	 * Combined state of the startRefresh run, written by the listener on refreshWindow.
	 */
	private OperationResult statusTracker = new OperationResult();

	/**
	 * Attached to each accepted folder; its mailbox events become addThread and removeThread
	 * calls, and summary events are ignored.
	 */
	private AbstractNodeListener itemListener = new AbstractNodeListener(null) {
		@Override
		public void onAdded(Observable2 v) {
			onFolderRemoved((Folder) v);
		}

		@Override
		public void onRemoved(Observable2 v) {
			onFolderAdded((Folder) v);
		}
		
		@Override
		public void onFolderAdded(Folder folder2) {
			
		}
		
		@Override
		public void onFolderRemoved(final Folder folder) {
			// only detach folders the account no longer accepts
			if(!account.acceptFolder(folder)){
				MailboxView.this.onFolderRemoved(folder);
			}
		}
		
		@Override
		public void onMailboxAdded(Message2 m) {
			MailboxView.this.addThread((Mailbox) m);
		}

		// Each mailbox goes through onMailboxAdded and so through addThread's null, acceptance and
		// duplicate checks.
		@Override
		public void onMailboxesAdded(Collection<Message2> mailboxes) {
			for(Message2 box : mailboxes){
				onMailboxAdded(box);
			}
		}

		@Override
		public void onMailboxRemoved(Message2 m) {
			MailboxView.this.removeThread((Mailbox) m);
		}

		@Override
		public void onSummaryAdded(EmailSummary s) {
		}

		@Override
		public void onSummariesRemoved(Collection<EmailSummary> summaries) {
		}

		@Override
		public void onSummaryRemoved(EmailSummary s) {
		}

		@Override
		public void onSummariesAdded(Collection<EmailSummary> summaries) {
		}
	};

	/**
	 * Scans the folders returned by getAccounts the same way onFolderAdded treats a folder that
	 * appears later: accepted folders get itemListener and each current subfolder is offered to
	 * addThread, which still applies acceptMessage per mailbox.
	 */
	MailboxView(Identifiable account) {
		this.account = account;
		for(Folder folder : MailStore.getInstance().getAccounts()){
			if(account.acceptFolder(folder)){
				folder.onAdded(itemListener);
				for(Message2 mailbox : folder.getSubfolders()){
					addThread((Mailbox) mailbox);
				}
			}
		}
	}
	
	/**
	 * A folder the account does not accept is ignored entirely: no listener is attached and none
	 * of its mailboxes join.
	 */
	@Override
	public void onFolderAdded(Folder folder){
		if(account.acceptFolder(folder)){
			folder.onAdded(itemListener);
			for(Message2 mailbox : folder.getSubfolders()){
				addThread((Mailbox) mailbox);
			}
		}
	}
	
	/**
	 * Does not check acceptFolder, so it detaches whatever folder it is given. Its mailboxes are
	 * removed first, which drops their messages and conversations with notifications; the two
	 * sweeps after that remove any remaining conversation or message tied to this exact folder
	 * instance without notifying listeners.
	 */
	@Override
	public void onFolderRemoved(Folder folder){
		folder.onRemoved(itemListener);
		for(Message2 mailbox : folder.getSubfolders()){
			removeThread((Mailbox) mailbox);
		}
		for(Thread t : conversations.getAll()){
			if(t.getFolder() == folder){
				conversations.remove(t);
			}
		}
		for(MailMessage m : messages.getMessages()){
			if(m.getAccount() == folder){
				messages.remove(m);
			}
		}
	}

    /**
     * Casts to MailMessage, so any other MessageItem type fails with ClassCastException. The index
     * is updated before listeners run, so a listener querying the view already finds the message.
     */
    private void addMessage(MessageItem meta) {
        MailMessage m = (MailMessage) meta;
        messages.add(m);
        notifyMessageAdded(m);
    }

	/**
	 * Adds every item, then sends one batch event carrying the caller's collection rather than one
	 * event per item.
	 */
	private void addMessagesToView(Collection<MessageItem> meta) {
        for(MessageItem item : meta){
            MailMessage m = (MailMessage) item;
		    messages.add(m);
        }
		notifyMessagesAdded(meta);
	}

	/**
	 * Reverse order of adding: listeners are notified while the message is still in the index, and
	 * only then is it removed.
	 */
	private void removeMessage(MessageItem m) {
		notifyMessageDeleted(m);
		messages.remove((MailMessage) m);
	}

	/**
	 * Same order as removeMessage: one batch event while the items are still indexed, then removal
	 * of each.
	 */
	private void removeMessagesFromView(Collection<MessageItem> meta) {
		notifyMessagesDeleted(meta);
		for (MessageItem item : meta) {
			MailMessage m = (MailMessage) item;
			messages.remove(m);
		}
	}
	
	/**
	 * Unwraps the mailbox-level wrapper to its Conversation and asks the cache for this view's
	 * wrapper. Only a non-null result is registered with the conversation through onAdded and
	 * announced to listeners.
	 */
	private void addConversation(Thread meta) {
		Conversation tobeAdded = ((ConversationWrapper)meta).getConversation();
		Thread toBeNotified = conversations.createFor(tobeAdded);
		if (toBeNotified != null) {
			tobeAdded.onAdded((ConversationWrapper) toBeNotified);
			notifyConversationAdded(toBeNotified);
		}
	}

	/**
	 * Batch form of addConversation: non-null wrappers are collected and announced in one event,
	 * which is skipped when none came back. For example, three input threads where createFor
	 * returns null once yield one event with two wrappers.
	 */
	private void addConversations(Collection<Thread> meta) {
		List<Thread> toBeNotified = new ArrayList<Thread>();
		for (Thread thread : meta) {
			Conversation tobeAdded = ((ConversationWrapper) thread).getConversation();
			Thread notify = conversations.createFor(tobeAdded);
			if (notify != null) {
				tobeAdded.onAdded((ConversationWrapper) notify);
				toBeNotified.add(notify);
			}
		}
		if(toBeNotified.size() > 0) {
		    notifyConversationsAdded(toBeNotified);
		}
	}

	/**
	 * When no remaining joined mailbox holds the conversation, this view's wrapper is found by
	 * conversation id, unregistered from the conversation, announced, removed from the cache and
	 * destroyed, so listeners receive it before destroyWrapper runs.
	 */
	private void removeConversation(Thread meta) {
		Conversation tobeRemoved = ((ConversationWrapper)meta).getConversation();
		// keep the conversation while another mailbox of this view still holds it
		if (!tobeRemoved.containsAny(threads)) {
			Thread notify = conversations.getById(tobeRemoved.getId2());
			if (notify != null) {
				tobeRemoved.onRemoved((ConversationWrapper) notify);
				notifyConversationDeleted(notify);
				conversations.removeFor(tobeRemoved);
				((ConversationWrapper) notify).destroyWrapper();
			}
		}
	}

	/**
	 * Batch form: wrappers are unregistered from their conversations inside the loop, but cache
	 * removal and destroyWrapper run only after the single batch event, so listeners still receive
	 * intact wrappers. Nothing is sent or removed when the list is empty.
	 */
	private void removeConversations(Collection<Thread> meta) {
		List<Thread> toBeNotified = new ArrayList<Thread>();
		for (Thread thread : meta) {
			Conversation tobeRemoved = ((ConversationWrapper) thread).getConversation();
			if (!tobeRemoved.containsAny(threads)) {
				Thread notify = conversations.getById(tobeRemoved.getId2());
				if (notify != null) {
					tobeRemoved.onRemoved((ConversationWrapper) notify);
					toBeNotified.add(notify);
				}
			}
		}
		if(toBeNotified.size() > 0) {
			notifyConversationsDeleted(toBeNotified);
	        for (Thread thread : toBeNotified) {
	            conversations.remove(thread);
	            ((ConversationWrapper) thread).destroyWrapper();
	        }
        }
		
	}
	
	/**
	 * Listeners hear of a move only when the cache's update reports true for the wrapper.
	 */
	void moveConversation(Thread wrapper){
	    if(conversations.update(wrapper)){
	        notifyConversationMoved(wrapper);
	    }
	}

	/**
	 * Sends a move event only when the index reports that the message needs reordering.
	 */
	private void moveMessage(MessageItem message) {
		if (messages.needsReorder((MailMessage) message)) {
			notifyMessageMoved(message);
		}
	}

	/**
	 * Reorder checks happen only for messages of accepted mailboxes and only when the changed
	 * field equals the first comparator of the current sort order; with no sort order set the call
	 * does nothing. A change to any other field leaves the message's position alone.
	 */
	void refreshMessageStatus(MessageItem item, SortField2 field) {
		if (account.acceptMessage(item.getMailbox())) {
			MessageComparator comparator = messages.getSortOrder();
			if (comparator == null) {
				return;
			}
			if (field.equals(comparator.getFirstComparator())) {
				moveMessage(item);
			}
		}
	}

	/**
	 * Null, unaccepted and already joined mailboxes are ignored. The mailbox is listed and
	 * subscribed before its existing messages and conversations are copied in, each set announced
	 * as one batch.
	 */
	private void addThread(Mailbox mailbox) {
		if (mailbox != null && account.acceptMessage(mailbox)) {
			Mailbox t = mailbox;
			 if(!threads.contains(t)){
			     threads.add(t);
		          t.onAdded(threadListener);
	            // Listeners receive a new list holding the messages returned by getMessages(), not the
	            // collection itself.
	            addMessagesToView(new ArrayList(t.getMessages()));
                // Conversations come from the mailbox's getFolders and are added after its
                // messages.
                addConversations(t.getFolders());
			}
		}
	}

	/**
	 * The mailbox leaves threads before its conversations are handled, so the containsAny check in
	 * removeConversations sees only the other mailboxes and keeps conversations they still hold.
	 */
	private void removeThread(Mailbox mailbox) {
		if (threads.contains(mailbox)) {
			threads.remove(mailbox);
		    mailbox.onRemoved(threadListener);
            // A copy is passed, so the batch event is not tied to the mailbox's own collection.
            removeMessagesFromView(new ArrayList(mailbox.getMessages()));
            removeConversations(mailbox.getFolders());
		}
	}

	boolean containsThread(Mailbox mailbox){
		return threads.contains(mailbox);
	}

	/**
	 * Array snapshot of the joined mailboxes; loops iterate it, so a mailbox joining or leaving
	 * mid-loop does not affect the iteration.
	 */
	private Mailbox[] threadArray() {
		return threads.toArray(new Mailbox[threads.size()]);
	}

	@Override
	public String getName() {
		return account.getName();
	}

	/**
	 * Answers from the merged message index, not from the mailbox list.
	 */
	@Override
	public List<MailMessage> getThreads() {
			return messages.getAll();
	}

	@Override
	public List<? extends MessageItem> getMessageItems() {
	    return messages.getMessages();
	}

	/**
	 * The index's result is cast to MessageItem.
	 */
	@Override
	public MessageItem getMessageById(long id) {
	    return (MessageItem) messages.getById(id);
	}

	/**
	 * Counts come from the merged index and the conversation cache, not from the mailboxes.
	 */
	@Override
	public int getMessageCount() {
		return messages.size();
	}
	
	@Override
	public int getThreadCount(){
	    return conversations.size();
	}

	@Override
	public int getUnreadCount() {
		return getMessageCount();
	}

	@Override
	public int getTotalCount() {
		return getThreadCount();
	}

	/**
	 * Groups the items by their mailbox in first-seen order and asks each mailbox to remove its
	 * own group; the result is the sum of the per-mailbox counts. For example, items a1, b1, a2
	 * from mailboxes A and B become A:[a1, a2] then B:[b1]. An empty collection returns 0.
	 */
	@Override
	public int removeMessages(Collection<? extends MessageItem> items) {
		Map<Message2, List<MessageItem>> groups = new LinkedHashMap<>();
		for (MessageItem item : items) {
			List<MessageItem> group = groups.get(item.getMailbox());
			if (group == null) {
				groups.put(item.getMailbox(), group = new ArrayList<>());
			}
			group.add(item);
		}
		int count = 0;
		for (Map.Entry<Message2, List<MessageItem>> group : groups.entrySet()) {
			count += group.getKey().removeMessages(group.getValue());
		}
		return count;
	}

	/**
	 * Treated as a refresh request over the given range.
	 */
	@Override
	public void setVersion(int version) {
		startRefresh(version);
	}

	@Override
	public void setSyncEnabled(boolean enabled) {
		setSyncing(enabled);
	}

	@Override
	public List<MessageItem> getThreadMessages(long threadId) {
		return getMessagesByThreadId(threadId);
	}

	/**
	 * Returns null for any thread that is not a ConversationWrapper.
	 */
	public MailMessage findMessageFor(Thread t) {
		if (t instanceof ConversationWrapper) {
			return findLatestMessage(((ConversationWrapper) t).getConversation());
		}
		return null;
	}

	/**
	 * Asks the conversation for its message in each joined mailbox and keeps the one with the
	 * largest timestamp; with equal timestamps the later mailbox in the snapshot wins because of
	 * >=. A null replaces the result only while nothing is found, so mailboxes yielding null, m1
	 * at 5 and m2 at 5 give m2; no mailboxes or only nulls give null.
	 */
	MailMessage findLatestMessage(Conversation c) {
		Mailbox[] array = threadArray();
		MailMessage latest = null;
		for (Mailbox mailbox : array) {
		    MailMessage m = c.getMessage(mailbox);
		    if (latest == null
		            || m != null
		            && m.getTimestamp() >= latest.getTimestamp()) {
		        latest = m;
		    }
		}
		return latest;
	}
	
	// largest message date of the conversation over all mailboxes of this view
	long latestValue(Conversation c) {
        // Starts at 0 and carries the running maximum forward, so dates 30, 10, 50 give 30, 30, 50
        // and the result is 50; an empty view or only dates at or below 0 give 0.
        Mailbox[] array = threadArray();
        long latest = 0;
        for (Mailbox mailbox : array) {
            long d = c.getMessageDate(mailbox);
            if(d < latest){
                d = latest;
            }
            latest = d;
        }
        return latest;
    }

	/**
	 * Returns this view's conversation wrappers.
	 */
	@Override
	public List<Thread> getFolders() {
		return conversations.getAll();
	}

	@Override
	public Thread getConversation(long id) {
	    return conversations.getById(id);
	}

	/**
	 * Identity, name and type all come from the wrapped account.
	 */
	@Override
	public Long getId2() {
		return account.getId();
	}

	@Override
	public int getType() {
		return account.getType();
	}

	@Override
	public boolean isUpdatable() {
		return true;
	}

	/**
	 * The container is always the store singleton.
	 */
	@Override
	public Container getContainer() {
		return MailStore.getInstance();
	}

	/**
	 * True as soon as one mailbox in the snapshot is syncing; false for an empty view.
	 */
	@Override
	public boolean isSyncing() {
		boolean result = false;
		for (Mailbox v : threadArray()) {
			if (v.isSyncing()) {
				result = true;
				break;
			}
		}
		return result;
	}

    /**
     * Sum over the snapshot; 0 for an empty view.
     */
    @Override
    public int getPendingCount() {
        int result = 0;
        for (Mailbox v : threadArray()) {
            result += v.getPendingCount();
        }
        return result;
    }
	
    public OperationResult getStatusTracker() {
        return statusTracker;
    }

	/**
	 * Turning sync on, when a new aggregator is built, gives each mailbox a SyncWindowListener,
	 * marks it running and resets its account. Turning sync off marks every mailbox stopped and
	 * resets its account but keeps syncWindow as it is.
	 */
	@Override
	public void setSyncing(boolean v) {
		if (v) {
		    // only start a new aggregation when none is running
		    if (syncWindow == null || syncWindow.isFinished()) {

			syncWindow = new StatusAggregator(threadArray());
			// Combined status is converted to TaskState, stored in refreshTracker and sent as
			// refresh status; progress goes out as refresh progress.
			syncWindow.addListener(new RangeListener() {

				@Override
				public void onStatusChanged(com.eldaren.email.sync.model.TaskState2 state) {
					TaskState state2 = Mailbox.toTaskState(state);

					refreshTracker.setState(state2);
					notifyRefreshStatus(state2);
				}

				@Override
				public void onProgressChanged(Range progress) {
					notifyRefreshProgress(progress);
				}
			});

			for (Mailbox mailbox : threadArray()) {
				mailbox.onAdded(new SyncWindowListener(mailbox));
				mailbox.setSyncRunning(true);
				mailbox.getAccount().reset();
			}
			}
		} else {
			for (Mailbox mailbox : threadArray()) {
				mailbox.setSyncRunning(false);
				mailbox.getAccount().reset();
			}
		}
	}

	/**
	 * Bridges one mailbox's refresh events to syncWindow. On SUCCESS, FAIL or CANCEL it reports
	 * the converted state and detaches itself, so it serves one run; other states are ignored.
	 * With no aggregator the report is skipped but the detach still happens.
	 */
	private class SyncWindowListener extends FolderListenerAdapter {
		private Mailbox mailbox;

		SyncWindowListener(Mailbox mailbox) {
			super(null);
			this.mailbox = mailbox;
		}

		@Override
		public void onRefreshStatus(TaskState state, Throwable error) {
			switch (state) {
			case SUCCESS:
			case FAIL:
			case CANCEL:
			    if(syncWindow != null) {
			        syncWindow.onMailboxStatus(mailbox, Mailbox.toTaskState2(state));
			    }
				mailbox.onRemoved(this);
				break;
			default:
				break;
			}
		}

		@Override
		public void onRefreshProgress(Range progress) {
		    if(syncWindow != null) {
		        syncWindow.onMailboxProgress(mailbox, progress);
		    }
		}
	}

	/**
	 * Same pattern for startRefresh runs, driven by window events; on a terminal state it also
	 * clears the mailbox's refresh holder before detaching.
	 */
	private class RefreshWindowListener extends FolderListenerAdapter {
		private Mailbox mailbox;

		RefreshWindowListener(Mailbox mailbox) {
			super(null);
			this.mailbox = mailbox;
		}

		@Override
		public void onWindowStatus(TaskState state, Throwable error) {
			switch (state) {
			case SUCCESS:
			case FAIL:
			case CANCEL:
			    if (refreshWindow != null) {
			        refreshWindow.onMailboxStatus(mailbox, Mailbox.toTaskState2(state));
			    }
				mailbox.setRefreshHolder(null);
				mailbox.onRemoved(this);
				break;
			default:
				break;
			}
		}

		@Override
		public void onWindowProgress(Range progress) {
            if(refreshWindow != null) {
                refreshWindow.onMailboxProgress(mailbox, progress);
            }
		}
	}
	
	/**
	 * Unlike setSyncing, always builds a new aggregator, even while a previous refresh is running.
	 * Combined status goes to statusTracker and the window-status events. Each mailbox in the
	 * snapshot then gets a new RefreshWindowListener as refresh holder and listener, and startSync
	 * with the given range.
	 */
	@Override
	public void startRefresh(int range) {
		refreshWindow = new StatusAggregator(threadArray());
		refreshWindow.addListener(new RangeListener() {

			@Override
			public void onStatusChanged(com.eldaren.email.sync.model.TaskState2 state) {
				TaskState state2 = Mailbox.toTaskState(state);
				statusTracker.setState(state2);
				notifyWindowStatus(state2);
			}

			@Override
			public void onProgressChanged(Range progress) {
				notifyWindowProgress(progress);
			}
			
		});
		for (Mailbox mailbox : threadArray()) {
			// drop the listener of a previous refresh before attaching a new one
			if (mailbox.getCallback() != null) {
				mailbox.onRemoved(mailbox.getCallback());
			}
			RefreshWindowListener listener = new RefreshWindowListener(mailbox);
			mailbox.setRefreshHolder(listener);
			mailbox.onAdded((FolderListenerAdapter) listener);
			mailbox.startSync(range);
		}
	}

	/**
	 * True as soon as one mailbox reports a sync is due; false for an empty view.
	 */
	@Override
	public boolean isSyncDue() {
		boolean result = false;
		for (Mailbox v : threadArray()) {
			if (v.isSyncDue()) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isSpecialMailbox() {
	    return false;
	}

	@Override
	public boolean hasMore() {
		// True if any mailbox can still widen its sync window; false for an empty view.
		for (Mailbox v : threadArray()) {
			if (v.canExtendSyncWindow()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSyncEnabled() {
		// True if any mailbox syncs; false for an empty view.
		for (Mailbox v : threadArray()) {
			if (v.isSyncEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<MessageItem> getMessagesByThreadId(long threadId) {
        return messages.getEntriesAt(threadId);
	}

	/**
	 * The sort order set here is also the one refreshMessageStatus compares the changed field
	 * against.
	 */
	@Override
	public void setComparator(MessageComparator c) {
		messages.setSortOrder(c);
	}

	@Override
	public MessageComparator getComparator() {
		return messages.getSortOrder();
	}
	
    /**
     * This and the following predicates compare the wrapped account's type code with fixed values;
     * isTasks accepts two codes.
     */
    @Override
    public boolean isInbox() {
        return account.getType() == 0;
    }
    
    @Override
    public boolean isSpam() {
        return 7 == account.getType();
    }
    
    @Override
    public boolean isDrafts() {
        return 3 == account.getType();
    }
    
    @Override
    public boolean isSent() {
        return 5 == account.getType();
    }
    
    @Override
    public boolean isOutbox() {
        return 4 == account.getType();
    }
    
    @Override
    public boolean isTrash() {
        return 6 == account.getType();
    }
    
    @Override
    public boolean isArchive() {
        return 1 == account.getType();
    }
    
    @Override
    public boolean isSearchMailbox() {
        return 8 == account.getType();
    }
    
    @Override
    public boolean isDeletedItems() {
        return 257 == account.getType();
    }
    
    @Override
    public boolean isTasks() {
        int state = account.getType();
        return 67 == state || 83 == state;
    }
    
    @Override
    public boolean isOutboxType() {
        return 2 == account.getType();
    }
    
	/**
	 * Delegates to the Folder containing the target mailbox; the container is cast, so the target
	 * must sit in a Folder.
	 */
	@Override
	public int moveMessages(
			Collection<MessageItem> messages,
			Message2 folder) {
		return ((Folder) folder.getContainer()).moveMessages(messages,  folder);
	}
	
	@Override
	public int moveThreads(
		Collection<Thread> messages,
		Message2 folder) {
		return ((Folder) folder.getContainer()).moveThreads(messages, folder);
	}
	
	/**
	 * Returns 0 for an empty collection; otherwise the whole collection goes to the folder of its
	 * first item.
	 */
	@Override
	public int addMessagesCount(Collection<? extends MessageItem> messages) {
		return messages.size() == 0 ? 0
			: ((MessageItem) messages.iterator().next()).getFolder().addMessages(messages);
	}
	
	/**
	 * Returns 0 for an empty collection or when the first thread has no latest message; otherwise
	 * every thread goes to the folder of that first thread's latest message.
	 */
	@Override
	public int removeThreads(Collection<Thread> ts) {
		if (ts.size() == 0) {
			return 0;
		}
		else{
			MessageItem latest = ts.iterator().next().getLatestMessage();
			return latest != null ? latest.getFolder().removeThreads(ts) : 0;
		}
	}
	
	/**
	 * Backed by a set, so adding the same listener twice registers it once.
	 */
	@Override
	public void addListener(FolderListenerAdapter listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
	}
	
	@Override
	public void removeListener(FolderListenerAdapter listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Copies the set under its lock, so listeners run without the lock held and may add or remove
	 * listeners without disturbing the loop; call order follows the HashSet and is unspecified.
	 */
	private List<FolderListenerAdapter> copyListeners() {
		synchronized (listeners) {
			return new LinkedList<FolderListenerAdapter>(listeners);
		}
	}
	
    /**
     * Each notify method calls every listener from a fresh copy and logs failures, so one failing
     * listener does not stop the rest. This one catches Exception, so an Error from a listener
     * propagates; the others catch Throwable.
     */
    private void notifyMessageAdded(MessageItem message) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onMessageItemAdded(message);
            } catch (Exception error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify message add! %s", error.getMessage());
            }
        }
    }

	private void notifyMessagesAdded(Collection<MessageItem> messages) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onMessageItemsAdded(messages);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify message add! %s", error.getMessage());
            }
        }
	}

    private void notifyMessageDeleted(MessageItem message) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onMessageItemRemoved(message);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify message delete! %s", error.getMessage());
            }
        }
    }

	private void notifyMessagesDeleted(Collection<MessageItem> messages) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onMessageItemsRemoved(messages);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify message delete! %s", error.getMessage());
            }
        }
	}
	
    private void notifyConversationAdded(Thread t) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onConversationAdded(t);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify conversation add! %s", error.getMessage());
            }
        }
    }

    private void notifyConversationsAdded(Collection<Thread> ts) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onConversationsAdded(ts);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify conversation add! %s", error.getMessage());
            }
        }
    }

    private void notifyConversationDeleted(Thread t) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onConversationRemoved(t);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify conversation delete! %s", error.getMessage());
            }
        }
    }

    private void notifyConversationsDeleted(Collection<Thread> ts) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onConversationsRemoved(ts);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify conversation delete! %s", error.getMessage());
            }
        }
    }
    
    private void notifyConversationMoved(Thread w) {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onConversationMoved(w);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify conversation move! %s", error.getMessage());
            }
        }
    }
    
    private void notifyMessageMoved(MessageItem m) {
      for (FolderListenerAdapter listener : copyListeners()) {
          try {
              listener.onMessageItemMoved(m);
          } catch (Throwable error) {
              Logger2.log(LogCategory.ENTITY,
                      error,
                      "Error occurred when notify conversation move! %s", error.getMessage());
          }
      }
  }
	
	/**
	 * Combined states carry no error, so the error argument is always null.
	 */
	private void notifyRefreshStatus(TaskState state) {
		for (FolderListenerAdapter listener : copyListeners()) {
			try {
				listener.onRefreshStatus(state, null);
			} catch (Throwable error) {
				Logger2.log(LogCategory.ENTITY,
						error,
						"Error occurred when refresh status change! %s", error.getMessage());
			}
		}
	}

	private void notifyWindowStatus(TaskState state) {
		for (FolderListenerAdapter listener : copyListeners()) {
			try {
				listener.onWindowStatus(state, null);
			} catch (Throwable error) {
				Logger2.log(LogCategory.ENTITY,
						error,
						"Error occurred when change window status change! %s", error.getMessage());
			}
		}
	}

	private void notifyRefreshProgress(Range progress) {
		for (FolderListenerAdapter listener : copyListeners()) {
			try {
				listener.onRefreshProgress(progress);
			} catch (Throwable error) {
				Logger2.log(LogCategory.ENTITY,
						error,
						"Error occurred when refresh progress change! %s", error.getMessage());
			}
		}
	}

	private void notifyWindowProgress(Range progress) {
		for (FolderListenerAdapter listener : copyListeners()) {
			try {
				listener.onWindowProgress(progress);
			} catch (Throwable error) {
				Logger2.log(LogCategory.ENTITY,
						error,
						"Error occurred when change window progress change! %s", error.getMessage());
			}
		}
	}

    /**
     * Passes this view itself to each listener.
     */
    void notifyRefresh() {
        for (FolderListenerAdapter listener : copyListeners()) {
            try {
                listener.onRefresh(MailboxView.this);
            } catch (Throwable error) {
                Logger2.log(LogCategory.ENTITY,
                        error,
                        "Error occurred when notify mailbox refresh! %s", error.getMessage());
            }
        }
	}
	
	/**
	 * The name is followed by each mailbox's own string in snapshot order, with no separators
	 * between mailboxes.
	 */
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append(getName()).append("):[");
		for(Mailbox mailbox : threadArray()){
			builder.append(mailbox.toString());
		}
		builder.append("]");
		return builder.toString();
	}

}
