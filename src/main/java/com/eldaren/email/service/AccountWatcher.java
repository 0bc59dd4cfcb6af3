/*
 * Turns account task failures and new inbox messages into application events. On construction it
 * sets an inner failure listener as the account's observer, adds itself as a listener on the
 * account, and attaches a contact listener to the inbox. Later mailbox callbacks attach or detach
 * that contact listener, for inboxes only. When a task finishes with a FAIL result, the error's
 * type picks one event to post. When message items reach a watched inbox, those newer than the
 * mailbox's last notified time are posted as new-message events, and then that time is moved
 * forward.
 */
package com.eldaren.email.service;

import com.eldaren.email.eas.status.PictureStatus;
import com.eldaren.email.eas.status.ServerStatus;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.sync.SyncStateProvider;
import com.eldaren.email.send.ErrorCodeException;
import com.eldaren.email.send.ProxyConnectException;
import com.eldaren.email.event.AccountLoginFailEvent;
import com.eldaren.email.event.AccountSyncErrorEvent;
import com.eldaren.email.event.CertificateNotTrustEvent;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.NewMessageEvent;
import com.eldaren.email.event.OAuthLoginRequiredEvent;
import com.eldaren.email.event.ProvisionEnforceEvent;
import com.eldaren.email.event.ProvisionUnsupportedEvent;
import com.eldaren.email.event.ProxySocketTimeoutEvent;
import com.eldaren.email.event.RequestExceedLimitEvent;
import com.eldaren.email.event.ServerDisabledEvent;
import com.eldaren.email.exception.AccountException;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.exception.SyncException;
import com.eldaren.email.exception.ValidationException;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.model.AbstractNodeListener;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class AccountWatcher extends AbstractNodeListener {
    /**
     * Set as the account's observer in attachListeners; it reads each finished task's result and
     * posts at most one event per failure.
     */
    private final TaskFailureListener taskListener = new TaskFailureListener();
    /**
     * One instance is shared by every inbox of this account; it is attached on each inbox add and
     * detached on each inbox removal.
     */
    private final ContactListener contactListener = new ContactListener(null);
    /**
     * Package-visible so EldarenService can match a watcher to its account by reference and detach
     * it.
     */
    final Folder account;

    @Override
	public void onAdded(Observable2 observable) {
		onFolderRemoved((Folder) observable);
	}

	@Override
	public void onRemoved(Observable2 observable) {
		onFolderAdded((Folder) observable);
	}

	AccountWatcher(Folder account) {
        super(account);
        // Assigned before attachListeners runs, because that method reads it.
        this.account = account;
        attachListeners();
    }

    /**
     * Synchronized on the watcher. If the inbox is absent at construction, onMailboxAdded attaches
     * the contact listener when an inbox arrives.
     */
    synchronized private void attachListeners() {
        Message2 mailBox = account.getInbox();
        if (mailBox != null) {
            mailBox.onAdded(contactListener);
        }
        account.setObserver(taskListener);
        account.onAdded(this);
    }

    @Override
    public void onFolderAdded(Folder account) {
    }

    @Override
    public void onFolderRemoved(Folder account) {
    }

    @Override
    public void onMailboxAdded(Message2 mailbox) {
        // Only inboxes get the contact listener, so new messages in other mailboxes never raise a
        // new-message event.
        if (mailbox.isInbox()) {
            mailbox.onAdded(contactListener);
        }
    }

    @Override
    public void onMailboxesAdded(Collection<Message2> mailboxes) {
        // Each mailbox of the batch goes through the single-mailbox path, so the inbox check
        // applies to each element.
        for (Message2 mailbox : mailboxes) {
            onMailboxAdded(mailbox);
        }
    }

    @Override
    public void onMailboxRemoved(Message2 mailbox) {
        // Detaches the same listener instance that was attached, so the inbox stops producing
        // new-message events.
        if (mailbox.isInbox()) {
            mailbox.onRemoved(contactListener);
        }
    }

    @Override
    public void onSummaryAdded(EmailSummary message) {
    }

    @Override
    public void onSummariesAdded(Collection<EmailSummary> messages) {
    }

    @Override
    public void onSummaryRemoved(EmailSummary message) {
    }

    @Override
    public void onSummariesRemoved(Collection<EmailSummary> messages) {
    }

    /**
     * Only the first matching instanceof branch runs, so a failure posts at most one event. A FAIL
     * whose error matches no branch posts nothing, and neither does a result that is not FAIL.
     */
    private class TaskFailureListener extends TaskListener.EmptyTaskListener {
        @Override
        public void onFinished(Task task, Task.TaskResult result) {
            if (Task.TaskResult.JobResultCode.FAIL == result.getType()) {
                Throwable error = result.getError();
                
                if (error instanceof AccountException) {
                	// An AccountException posts a login-fail event only when the account is
                	// unusable; otherwise nothing is posted and the later branches are not tried.
                	if (((AccountException) error).isAccountUnusable()) {
                        AccountLoginFailEvent loginEvent = new AccountLoginFailEvent(
                                ((AccountException) error).getAccount(), error.getMessage());
                        EventManager.getInstance().postEvent(loginEvent);
                	}
                } else if (error instanceof AccountLoginException) {
                    // The sync state comes from the task, so a login failure from a task that is
                    // not a SyncStateProvider posts nothing.
                    if (task instanceof SyncStateProvider) {
                        ServerDisabledEvent evt = new ServerDisabledEvent(((SyncStateProvider) task).getSyncState(),
                                (AccountLoginException) error);
                        EventManager.getInstance().postEvent(evt);
                    }
                } else if (error instanceof RetryException) {
                    RequestExceedLimitEvent evt = new RequestExceedLimitEvent((RetryException) error);
                    EventManager.getInstance().postEvent(evt);
                } else if (error instanceof CertificateVerifyException) {
                    CertificateNotTrustEvent evt = new CertificateNotTrustEvent(account, (CertificateVerifyException) error);
                    EventManager.getInstance().postEvent(evt);
                } else if (error instanceof com.eldaren.email.sync.SyncException) {
                    OAuthLoginRequiredEvent evt = new OAuthLoginRequiredEvent(((com.eldaren.email.sync.SyncException) error).getSyncError(), ((com.eldaren.email.sync.SyncException) error).getErrorCode());
                    EventManager.getInstance().postEvent(evt);
                } else if (error instanceof ErrorCodeException) {
                    long accountId = ((ErrorCodeException) error).getErrorCode();
                    // If the account lookup throws EntityException, no event is posted.
                    try {
                        Folder login = MailStore.getInstance().getAccount(accountId);
                        OAuthLoginRequiredEvent evt = new OAuthLoginRequiredEvent(login);
                        EventManager.getInstance().postEvent(evt);
                    } catch (EntityException e) {
                    }
                } else if(error instanceof ProxyConnectException) {
                	// A proxy failure is reported only while the platform says the network is
                	// connected; without a network it is ignored.
                	if(PlatformServices.getInstance().isNetworkConnected()) {
                		Logger2.warn(Logger2.LogCategory.PROXY, "Can not connect proxy server when network connected." + error.toString());
                    	ProxySocketTimeoutEvent socketEvent = new ProxySocketTimeoutEvent();
                        EventManager.getInstance().postEvent(socketEvent);
                    }
                } else if (error instanceof ValidationException) {
                	ProvisionEnforceEvent eas = new ProvisionEnforceEvent();
                    EventManager.getInstance().postEvent(eas);
                } else if (error instanceof SyncException) {
                	ProvisionUnsupportedEvent uns = new ProvisionUnsupportedEvent(account);
                    EventManager.getInstance().postEvent(uns);
                } else if (error instanceof ServerStatus || error instanceof PictureStatus){
                	AccountSyncErrorEvent eas= new AccountSyncErrorEvent(account, error);
                    EventManager.getInstance().postEvent(eas);
                }
            }
        }
    }
    
    /**
     * Attached to inboxes rather than to the account; only message item additions do any work, and
     * every other callback is empty.
     */
    private class ContactListener extends FolderListenerAdapter {
        @Override
        public void onAdded(Observable2 observable) {
            onMessageRemoved((Message2) observable);
        }

        @Override
        public void onRemoved(Observable2 observable) {
            onMessageAdded((Message2) observable);
        }

        public ContactListener(Account3 node) {
            super(node);
        }

		@Override
		public void onMessageAdded(Message2 mailbox) {
		}

		@Override
		public void onMessageRemoved(Message2 mailbox) {
		}

		@Override
		public void onMessageItemAdded(MessageItem message) {
			// announce returns null when nothing was posted, and moveLastNotifiedTime ignores
			// null, so the time moves only for an announced message.
			moveLastNotifiedTime(announce(message));
		}

		/**
		 * The timestamp must be strictly newer than the mailbox's last notified time. Messages
		 * with an equal or older timestamp, no mailbox, or a null entry are not announced.
		 * Returns the announced message, else null.
		 */
		private MessageItem announce(MessageItem message) {
			if(message != null && message.getMailbox() != null && message.getTimestamp() > message.getMailbox().getLastNotifiedTime()) {
				NewMessageEvent event = new NewMessageEvent(message);
				EventManager.getInstance().postEvent(event);
				
				if(Logger2.DEBUG){
					Logger2.debug("EldarenService", "new message onAdded notification message: %s",String.valueOf(message.getId()));
				}
				return message;
			}
			return null;
		}

		/**
		 * The time is set only if the mailbox is a Mailbox and the timestamp is still newer, so it
		 * never moves backward. A message whose mailbox is not a Mailbox is announced, but its
		 * time stays put.
		 */
		private void moveLastNotifiedTime(MessageItem announced) {
			if(announced != null && announced.getMailbox() instanceof Mailbox
					&& announced.getTimestamp() > announced.getMailbox().getLastNotifiedTime()) {
				// a millisecond before it: dates count in whole seconds, so mail of the same second
				// that comes in a later sync is still newer than what was announced
				((Mailbox) announced.getMailbox()).setLastNotifiedTime(announced.getTimestamp() - 1);
			}
		}

		@Override
		public void onMessageItemsAdded(Collection<MessageItem> messages) {
			// All of a batch are compared with the time before it; the time moves on after.
			List<MessageItem> announced = new ArrayList<MessageItem>();
			// Example: last notified time 2000, batch timestamps 5000 then 3000. Both beat 2000
			// and are posted. Then 5000 sets the time to 4999, and 3000 fails the check against
			// 4999, leaving 4999. Moving the time inside this loop would have hidden 3000.
			for (MessageItem message : messages) {
                announced.add(announce(message));
            }
			// The list holds null for each message that was not announced; moveLastNotifiedTime
			// skips those.
			for (MessageItem message : announced) {
				moveLastNotifiedTime(message);
			}
		}

		@Override
		public void onConversationAdded(Thread thread) {
		}

		@Override
		public void onConversationsAdded(Collection<Thread> threads) {
		}

		@Override
		public void onMessageItemRemoved(MessageItem message) {
		}

		@Override
		public void onMessageItemsRemoved(Collection<MessageItem> messages) {
			// Each removed item is forwarded on its own to the single-item handler, which does
			// nothing.
			for(MessageItem item: messages){
				onMessageItemRemoved(item);
			}
			
		}

		@Override
		public void onConversationRemoved(Thread thread) {
		}

		@Override
		public void onConversationsRemoved(Collection<Thread> threads) {
		}

		@Override
		public void onConversationMoved(Thread thread) {
		}

		@Override
		public void onAccountChanged(Account3 node) {
		}
    }
}
