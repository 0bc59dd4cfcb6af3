/*
 * Supplies the rows of a home-screen mail list widget and keeps them current. The service makes
 * one factory per bind request, and the factory reads the widget id, account id and mailbox id
 * from the intent. onCreate resolves either the store-wide state or one account's mailbox, then
 * attaches listeners to the store, the account, the mailbox and each shown thread or message.
 * Those listeners call updateWidget to redraw the widget through MailListWidget and
 * notifyDataChanged to make the launcher refetch, which then calls getCount and getViewAt. When
 * the bound account or mailbox goes away, the listeners are detached and the widget's stored ids
 * are reset to -1; onDestroy undoes every registration.
 */
package com.eldaren.email.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cn.eldaren.himail.R;

import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.app.Email;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.model.MailboxView;
import com.eldaren.email.sync.model.AbstractNodeListener;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.ItemListener;
import com.eldaren.email.sync.model.MailboxListenerAdapter;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.StoreListener;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.worker.Throttler;
import com.eldaren.email.ui.list.view.ListItemHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state itself; every piece of per-widget state lives in the factory it returns.
 */
public class MailListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is built on each call, and all of its starting state comes from the
        // intent's extras.
        return new MailListFactory(getApplicationContext(), intent);
    }


    /**
     * Keeps one widget's bound account and mailbox, the listeners registered on them, and whether
     * rows are threads (conversation mode) or single messages. Listener callbacks and the
     * launcher's row calls both read and change these shared fields.
     */
    class MailListFactory implements RemoteViewsFactory {
        /**
         * Used only by notifyDataChanged, so every list refetch request from this factory passes
         * through it.
         */
        private Throttler listViewThrottle = new Throttler("WidgetUpdateListViewThrottle", 1000, false);
        /**
         * Wraps the updateWidget calls made by threadListener and messageListener; the other
         * listeners call updateWidget directly.
         */
        private Throttler logoThrottle = new Throttler("WidgetUpdateLogoThrottle", 1000, false);
        /**
         * Registered on the store in onCreate and removed first in onDestroy.
         */
        private StoreListener accountListener = new StoreListener() {
            @Override
            public void onAccountAdded(Folder account) {
                super.onAccountAdded(account);
                if (mailbox == null && MailStore.getInstance().getAccountCount() <= 1) {// 上一个account被删除库被删除了，新选一个新的account
                    updateWidget();
                }
            }

            @Override
            public void onAccountRemoved(Folder account) {
                super.onAccountRemoved(account);
                // Only the account this widget is bound to matters here, and it is matched by id.
                if (MailListFactory.this.account != null && MailListFactory.this.account.getId().equals(account.getId())) {
                	// Teardown runs only when the bound mailbox is a Message2, the type onCreate
                	// attaches to for a chosen account. detachMailbox also resets and saves the
                	// ids, so only the fields are cleared here.
                	if(mailbox instanceof Message2){
                		detachMailbox(MailListFactory.this.account, (Message2)mailbox);
                		MailListFactory.this.mailbox = null;
                        MailListFactory.this.account = null;
                        updateWidget();
                	}
                }
                // With no accounts left, the widget is reset whatever it was bound to. In the
                // store-wide case (accountId equal to INVALID_ID), the listener sits on a
                // MailboxView and is removed here.
                if (MailStore.getInstance().getAccountCount() <= 0) {
                	if(accountId == MailStore.INVALID_ID && mailbox instanceof MailboxView){
                		((MailboxView)mailbox).removeListener(mailboxListener);
                	}
                    MailListFactory.this.mailbox = null;
                    mailboxId = -1;
                    accountId = -1;
                    // Persists the reset so the stored widget settings match the in-memory ids.
                    AppSettings.getInstance().setAppWidgetAccountAndMailbox(appWidgetId, accountId, mailboxId);
                    updateWidget();
                }
            }
        };
        /**
         * Attached to the bound account in onCreate. On any add under it, or on a mailbox removal,
         * the outer onMailboxRemoved checks whether the bound mailbox still resolves.
         */
        protected AbstractNodeListener folderListener = new AbstractNodeListener(null) {
            @Override
            public void onAdded(Observable2 node) {
                // The cast node is passed on but never used; the check always works from the
                // stored mailboxId.
                onAccountChanged((Folder)node);
            }

            @Override
            public void onMailboxRemoved(Message2 folder) {
                super.onMailboxRemoved(folder);
                // The qualifier is required because this listener declares its own
                // onMailboxRemoved(Message2), which hides the outer no-argument method.
                MailListFactory.this.onMailboxRemoved();
                notifyDataChanged();
            }

            private void onAccountChanged(Folder account) {
                // Same qualification as above; the outer check is needed, not this listener's
                // overload.
                MailListFactory.this.onMailboxRemoved();
                notifyDataChanged();
            }
        };

        /**
         * Attached to the bound mailbox, or in the store-wide case to the store's state object.
         * Each add or remove of a row item keeps the per-item listeners in step and asks for a
         * refetch.
         */
        protected FolderListenerAdapter mailboxListener = new FolderListenerAdapter(
                null) {

            @Override
            public void onAdded(Observable2 observable) {
                onMailboxChanged((Message2) observable);
            }

            private void onMailboxChanged(Message2 childMailbox) {
                updateWidget();
                notifyDataChanged();
            }

            @Override
            public void onMessageItemAdded(MessageItem message) {
                super.onMessageItemAdded(message);
                // Message events are ignored in conversation mode and thread events outside it, so
                // only the kind of item the rows show is tracked.
                if (!conversationMode) {
                    // Only an unread arrival redraws the widget; a read one just refreshes the
                    // list.
                    if (!message.isRead()) {
                        updateWidget();
                    }
                    // Each shown message carries messageListener, so its own later changes reach
                    // the widget too.
                    message.onAdded(messageListener);
                    notifyDataChanged();
                }
            }

            @Override
            public void onMessageItemsAdded(Collection<MessageItem> messages) {
                super.onMessageItemsAdded(messages);
                // Batch form: at most one redraw and one refetch per batch. For example, three new
                // messages with one unread give a single updateWidget and a single
                // notifyDataChanged.
                if (!conversationMode && !messages.isEmpty()) {
                    boolean shouldUpdateWidget = false;
                    for (MessageItem s : messages) {
                        if (!s.isRead())
                            shouldUpdateWidget = true;
                        s.onAdded(messageListener);
                    }

                    if (shouldUpdateWidget) {
                        updateWidget();
                    }
                    notifyDataChanged();
                }
            }

            @Override
            public void onConversationAdded(Thread thread) {
                super.onConversationAdded(thread);
                if (conversationMode) {
                    if (!thread.isRead()) {
                        updateWidget();
                    }
                    // Each shown thread carries threadListener, mirroring what onCreate does for
                    // the threads already present.
                    thread.onAdded(threadListener);
                    notifyDataChanged();
                }
            }

            @Override
            public void onConversationsAdded(Collection<Thread> threads) {
                super.onConversationsAdded(threads);
                if (conversationMode && !threads.isEmpty()) {
                    boolean shouldUpdateWidget = false;
                    for (Thread t : threads) {
                        if (!t.isRead())
                            shouldUpdateWidget = true;
                        t.onAdded(threadListener);
                    }

                    if (shouldUpdateWidget) {
                        updateWidget();
                    }
                    notifyDataChanged();
                }
            }

            @Override
            public void onMessageItemRemoved(MessageItem message) {
                super.onMessageItemRemoved(message);
                if (!conversationMode) {
                    if (!message.isRead()) {
                        updateWidget();
                    }
                    // Unhooks messageListener from the removed message so it stops reporting to
                    // this factory.
                    message.onRemoved(messageListener);
                    notifyDataChanged();
                }
            }

            @Override
            public void onMessageItemsRemoved(Collection<MessageItem> messages) {
                super.onMessageItemsRemoved(messages);
                // An empty batch does nothing at all, not even a refetch.
                if (!conversationMode && !messages.isEmpty()) {
                    boolean shouldUpdateWidget = false;
                    for (MessageItem s : messages) {
                        if (!s.isRead())
                            shouldUpdateWidget = true;
                        s.onRemoved(messageListener);
                    }

                    if (shouldUpdateWidget) {
                        updateWidget();
                    }
                    notifyDataChanged();
                }
            }

            @Override
            public void onConversationRemoved(Thread thread) {
                super.onConversationRemoved(thread);
                if (conversationMode) {
                    if (!thread.isRead()) {
                        updateWidget();
                    }
                    // Unhooks threadListener from the removed thread.
                    thread.onRemoved(threadListener);
                    notifyDataChanged();
                }
            }

            @Override
            public void onConversationsRemoved(Collection<Thread> threads) {
                super.onConversationsRemoved(threads);
                if (conversationMode && !threads.isEmpty()) {
                    boolean shouldUpdateWidget = false;
                    for (Thread t : threads) {
                        if (!t.isRead())
                            shouldUpdateWidget = true;
                        t.onRemoved(threadListener);
                    }

                    if (shouldUpdateWidget) {
                        updateWidget();
                    }
                    notifyDataChanged();
                }
            }

            @Override
            public void onMessageItemMoved(MessageItem message) {
                super.onMessageItemMoved(message);
                // Unlike onConversationMoved, a moved message only refreshes the list and never
                // redraws the widget.
                notifyDataChanged();
            }

            @Override
            public void onConversationMoved(Thread thread) {
                super.onConversationMoved(thread);
                updateWidget();
                notifyDataChanged();
            }

            @Override
            public void onAccountChanged(Account3 account) {
                super.onAccountChanged(account);
                // Reacts in either mode, unlike the add and remove callbacks.
                updateWidget();
                notifyDataChanged();
            }
        };

        /**
         * Attached to each thread shown in conversation mode. A change is handled on a runnable
         * posted through PlatformServices, where the redraw goes through logoThrottle and the
         * refetch through listViewThrottle.
         */
        protected MailboxListenerAdapter threadListener = new MailboxListenerAdapter(null) {

            @Override
            public void onAdded(Observable2 observable) {
                onThreadChanged((Thread) observable);
            }

            private void onThreadChanged(final Thread thread) {
                PlatformServices.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // Redraws from per-thread changes pass through logoThrottle; the list
                        // refetch below uses its own throttle in notifyDataChanged.
                        logoThrottle.throttle(new Runnable() {

                            @Override
                            public void run() {
                                updateWidget();
                            }
                        });
                        notifyDataChanged();
                    }
                });
            }
        };
        /**
         * Counterpart of threadListener for messages shown outside conversation mode, with the
         * same posting and throttling.
         */
        protected MessageListenerAdapter messageListener = new MessageListenerAdapter(null) {
            @Override
            public void onAdded(Observable2 observable) {
                onMessageChanged((MessageItem) observable);
            }

            private void onMessageChanged(final MessageItem message) {
                PlatformServices.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        logoThrottle.throttle(new Runnable() {
                            @Override
                            public void run() {
                                updateWidget();
                            }
                        });
                        notifyDataChanged();
                    }
                });
            }
        };

        private Context context;

        /**
         * INVALID_APPWIDGET_ID when the intent lacked the extra. It is used for every redraw,
         * refetch and settings write.
         */
        private int appWidgetId;

        /**
         * Read from extra_mailbox, defaulting to -1. It is reset to -1 once the mailbox or its
         * account is gone.
         */
        private long mailboxId;

        /**
         * Read from extra_account, defaulting to -1. onCreate and onDestroy compare it with
         * MailStore.INVALID_ID to choose the store-wide state over one account's mailbox.
         */
        private long accountId;

        /**
         * Null in the store-wide case, when lookup failed, or after the account or mailbox was
         * removed.
         */
        private Folder account;

        /**
         * Rows come from here: the store's state, or the account's mailbox. It is null when
         * nothing could be resolved.
         */
        private Account3 mailbox;

        /**
         * True when rows are threads from getFolders rather than messages from getThreads. It is
         * set by isRealFolder when onCreate resolves the mailbox.
         */
        private boolean conversationMode;

        /**
         * Only reads the extras; nothing is loaded or attached until onCreate.
         */
        MailListFactory(Context context, Intent intent) {
            this.context = context;
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            this.mailboxId = intent.getLongExtra("extra_mailbox", -1L);
            this.accountId = intent.getLongExtra("extra_account", -1L);
            account = null;
            mailbox = null;
            conversationMode = false;
        }

        @Override
        public void onCreate() {
            // The launcher's binder identity is cleared so store and settings access runs as this
            // app. The finally block restores it even if an exception escapes.
            final long ident = Binder.clearCallingIdentity();
            try {
                // The launcher may bind the list in a process that no screen has loaded the
                // accounts in yet (after the phone started again), so they are loaded first.
                Email.loadAccounts();
                // Store-wide case: the state object is attached through the ItemListener interface
                // rather than onAdded.
                if (MailStore.INVALID_ID == accountId) {
                    mailbox = MailStore.getInstance().getState();
                    conversationMode = MailboxUtils.isRealFolder(mailbox);
                    ((ItemListener)mailbox).addListener(mailboxListener);
                    // Threads or messages already present get their listener up front; later
                    // arrivals are hooked by mailboxListener's add callbacks.
                    if (conversationMode && !mailbox.getFolders().isEmpty()) {
                        for (Thread thread : mailbox.getFolders()) {
                            thread.onAdded(threadListener);
                        }
                    } else if (!conversationMode && !mailbox.getThreads().isEmpty()) {
                        for (MessageItem item : mailbox.getThreads()) {
                            item.onAdded(messageListener);
                        }
                    }
                } else {
                    try {
                        // A failed lookup throws EntityException, caught below, which leaves the
                        // widget showing no rows.
                        account = MailStore.getInstance().getAccountById(accountId);
                        // folderListener stays attached even when the mailbox lookup below returns
                        // null.
                        account.onAdded(folderListener);
                        mailbox = account.getMessageById(mailboxId);
                        // A missing mailbox leaves the field null. getCount then returns 0, and
                        // getViewAt returns blank rows through its NullPointerException catch.
                        if(mailbox != null){
                        	conversationMode = MailboxUtils.isRealFolder(mailbox);
							((Message2) mailbox).onAdded(mailboxListener);
							if (conversationMode && !mailbox.getFolders().isEmpty()) {
								for (Thread thread : mailbox.getFolders()) {
									thread.onAdded(threadListener);
								}
							} else if (!conversationMode && !mailbox.getThreads().isEmpty()) {
								for (MessageItem item : mailbox.getThreads()) {
									item.onAdded(messageListener);
								}
							}
                        }
                    } catch (EntityException e) {
                    	 // Only the objects are cleared; accountId and mailboxId keep their
                    	 // requested values.
                    	 account = null;	
                         mailbox = null;
                    }
                }
                MailStore.getInstance().addListener(accountListener);
                // An initial redraw and refetch make the widget reflect the state just loaded.
                updateWidget();
                notifyDataChanged();
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        /**
         * Nothing to reload here, because getCount and getViewAt read the live mailbox on each
         * call.
         */
        @Override
        public void onDataSetChanged() {
        }
        
        private void updateWidget(){
        	// Passes the current ids, which are -1 after detachMailbox or the no-accounts reset.
        	MailListWidget.updateWidget(context, appWidgetId, accountId, mailboxId);
        }
        
        private void onMailboxRemoved(){
            // Tears down only when the bound mailbox's id no longer resolves. If a different
            // mailbox is removed, the lookup still succeeds and nothing changes.
            if(account != null && mailbox instanceof Message2 && account.getMessageById(mailboxId) == null){
            	detachMailbox(account, (Message2)mailbox);
            	account = null;
                mailbox = null;
                updateWidget();
            }
        }
        
        /**
         * Reverses onCreate's attachment for an account's mailbox in this order: per-item
         * listeners by mode, then the mailbox and account listeners, then ids reset to -1 and
         * saved. Callers clear account and mailbox themselves afterwards.
         */
        private void detachMailbox(Folder account, Message2 mailbox){
        	if (conversationMode) {
                if (!mailbox.getFolders().isEmpty()) {
                    for (Thread t : mailbox.getFolders())
                        t.onRemoved(threadListener);
                }
            } else if (!conversationMode && !mailbox.getThreads().isEmpty()) {
                for (MessageItem t : mailbox.getThreads())
                    t.onRemoved(messageListener);
            }
            
            mailbox.onRemoved(mailboxListener);
            account.onRemoved(folderListener);
            accountId = -1;
            mailboxId = -1;
            AppSettings.getInstance().setAppWidgetAccountAndMailbox(appWidgetId, accountId, mailboxId);
        }
        

        /**
         * Undoes onCreate's registrations. The mailbox listener leaves by the route it came in:
         * removeListener for the store-wide MailboxView, onRemoved for a Message2.
         */
        @Override
        public void onDestroy() {
            final long ident = Binder.clearCallingIdentity();
            try {
                MailStore.getInstance().removeListener(accountListener);
                if (mailbox != null) {
                    if (conversationMode) {
                        for (Thread t : mailbox.getFolders())
                            t.onRemoved(threadListener);
                    } else {
                        for (MessageItem t : mailbox.getThreads())
                            t.onRemoved(messageListener);
                    }
                    if (accountId == MailStore.INVALID_ID && mailbox instanceof MailboxView) {
                        ((MailboxView) mailbox).removeListener(mailboxListener);
                    } else if (mailbox instanceof Message2) {
                        ((Message2) mailbox).onRemoved(mailboxListener);
                    }
                }
                if (account != null) {
                    account.onRemoved(folderListener);
                }
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public int getCount() {
            final long ident = Binder.clearCallingIdentity();
            try {
            	// Rows are suppressed whenever isSupportedAccount(account) returns true, before
            	// the mailbox is even checked.
            	if(AccountHelper.isSupportedAccount(account))
            		return 0;
            	
            	if(mailbox == null)
            		return 0;
            	
                // Conversation mode counts all threads via getTotalCount; message mode uses
                // getUnreadCount.
                return conversationMode ? mailbox.getTotalCount() : mailbox.getUnreadCount();
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Every path returns a RemoteViews. An out-of-range position or a null mailbox yields
            // the bare row layout instead of an exception.
            final long ident = Binder.clearCallingIdentity();
            try {
                RemoteViews rv = new RemoteViews(context.getPackageName(),
                        R.layout.widget_message_list_item);
                Intent intent = new Intent();
                // In conversation mode the row shows the thread, with its latest message for sender and snippet
                MessageItem message;
                MessageDetails mailboxMessage;
                if (conversationMode) {
                    Thread thread;
                	try{
                		// the home list's order (the mailbox keeps its threads by id)
                		List<Thread> threads = new ArrayList<Thread>(mailbox.getFolders());
                		// Sorted again on each call, so row order follows the current sorting
                		// setting for this account and mailbox.
                		Collections.sort(threads, AppSettings.getInstance().getSortingType(account, mailbox).getRowComparator());
                		thread = threads.get(position);
                	}catch(IndexOutOfBoundsException|NullPointerException e){
                		return rv;
                	}
                    message = thread.getLatestMessage();
                    rv.setViewVisibility(R.id.item_count,
                            ViewUtils.visibilityOf(thread.getMessages().size() >= 2));
                    rv.setTextViewText(R.id.item_count, String.valueOf(thread.getMessages().size()));
                    mailboxMessage = thread;
                } else {
                 	try{
                 		message = (MessageItem) mailbox.getThreads().get(position);
                 	}catch(IndexOutOfBoundsException|NullPointerException e){
                 		return rv;
                 	}
                    rv.setViewVisibility(R.id.item_count, View.GONE);
                    mailboxMessage = message;
                }
                rv.setTextViewText(R.id.item_time, ListItemHelper.formatMessageTime(mailboxMessage.getTimestamp()));

                int first = R.id.first_line_text;
                int second = R.id.second_line_text;
                // When the subject-first setting is on, the two line ids are swapped so the
                // subject lands on the first line and the sender on the second.
                if (AppSettings.getInstance().isShowSubjectFirstLine()) {
                    first = R.id.second_line_text;
                    second = R.id.first_line_text;
                }
                rv.setTextViewText(first,
                        MeetingTextFormatter.getDisplayName(message));
                String subject = mailboxMessage.getSubject2().trim();
                if (TextUtils.isEmpty(subject)) {
                    rv.setTextViewText(second, getString(R.string.mainlist_empty_subject));
                    rv.setTextColor(second, ThemeColors.getTertiaryTextColor());
                } else {
                    rv.setTextViewText(second, subject);
                    rv.setTextColor(second, ThemeColors.getPrimaryTextColor());
                }

                // message is null when a thread has no latest message, and the placeholder snippet
                // then shows.
                if (message == null || TextUtils.isEmpty(message.getSnippet())) {
                    rv.setTextViewText(R.id.item_content, getString(R.string.mainlist_empty_snippet));
                    rv.setTextColor(R.id.item_content, ThemeColors.getTertiaryTextColor());
                } else {
                    rv.setTextViewText(R.id.item_content, message.getSnippet());
                    rv.setTextColor(R.id.item_content, ThemeColors.getPrimaryTextColor());
                }

                rv.setViewVisibility(R.id.item_signature,
                        ViewUtils.visibilityOf(message != null
                                && message.isSigned()));
                // At most four status icons are shown per row
                int status = 0;
                boolean unread = false;
                boolean flagged = false;
                boolean vip = false;
                boolean encrypted = false;
                boolean invitation = false;
                boolean attachment = false;
                boolean repliedOrForwarded = false;

                // Read state comes from the thread or the message, depending on the row type.
                unread = !(mailboxMessage instanceof Thread ? ((Thread) mailboxMessage).isRead()
                        : ((MessageItem) mailboxMessage).isRead());
                if (unread)
                    status++;

                // Read for every row, but used only when the flag icon is shown.
                int attendanceResponse = MeetingTextFormatter.getAttendanceStatus(mailboxMessage);
                // The flag slot is driven by isMeetingRequest, not by a user flag.
                flagged = (status <= 3) && MeetingTextFormatter.isMeetingRequest(mailboxMessage);
                if (flagged)
                    status++;

                vip = (status <= 3) && mailboxMessage.isImportant();
                if (vip)
                    status++;

                encrypted = (status <= 3) && message != null
                        && message.isEncrypted();
                if (encrypted)
                    status++;

                invitation = (status <= 3) && mailboxMessage.isMeeting();
                if (invitation)
                    status++;

                // Both the row's own attachment bit and MailUtils' check on the message must hold.
                attachment = (status <= 3) && mailboxMessage.hasAttachments()
                        && (message != null && MailUtils.hasAttachments(message));
                if (attachment)
                    status++;

                repliedOrForwarded = (status <= 3)
                        && (mailboxMessage.isAnswered() || mailboxMessage.isForwarded());
                if (repliedOrForwarded)
                    status++;

                rv.setViewVisibility(R.id.item_unread, ViewUtils.visibilityOf(unread));
                rv.setViewVisibility(R.id.item_flag, ViewUtils.visibilityOf(flagged));
                rv.setViewVisibility(R.id.item_vip, ViewUtils.visibilityOf(vip));
                rv.setViewVisibility(R.id.item_encrypted, ViewUtils.visibilityOf(encrypted));
                rv.setViewVisibility(R.id.item_invite, ViewUtils.visibilityOf(invitation));
                rv.setViewVisibility(R.id.item_attachment, ViewUtils.visibilityOf(attachment));
                rv.setViewVisibility(R.id.item_reply_forward,
                        ViewUtils.visibilityOf(repliedOrForwarded));
                // The transparent placeholder shows only when status is 0, that is, when no icon
                // is on.
                rv.setViewVisibility(R.id.item_transparent, ViewUtils.visibilityOf(status == 0));

                if (repliedOrForwarded) {
                    // With both replied and forwarded set, the combined drawable wins over the
                    // single ones.
                    if (mailboxMessage.isAnswered() && mailboxMessage.isForwarded()) {
                        rv.setImageViewResource(R.id.item_reply_forward,
                                R.drawable.message_list_item_reply_forward);
                    } else if (mailboxMessage.isAnswered()) {
                        rv.setImageViewResource(R.id.item_reply_forward,
                                R.drawable.message_list_item_reply);
                    } else if (mailboxMessage.isForwarded()) {
                        rv.setImageViewResource(R.id.item_reply_forward,
                                R.drawable.message_list_item_forward);
                    }
                }

                if (flagged) {
                    // Responses 2 and 0 keep the flag drawable; any other value swaps in the done
                    // drawable.
                    if (attendanceResponse == 2) {
                        rv.setImageViewResource(R.id.item_flag, R.drawable.message_list_item_flag);
                    } else if (attendanceResponse == 0) {
                        rv.setImageViewResource(R.id.item_flag, R.drawable.message_list_item_flag);
                    } else {
                        rv.setImageViewResource(R.id.item_flag, R.drawable.message_list_item_done);
                    }
                }

                // -1 marks a row without a message, and the click still carries that id.
                long mid = message == null ? -1L : message.getId();
                intent.putExtra("MESSAGE_ID", mid);
                rv.setOnClickFillInIntent(R.id.message_list_item, intent);
                return rv;
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the launcher use its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, which fits hasStableIds being false because positions shift
            // whenever the sorted list changes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private void notifyDataChanged() {
            // Asks the launcher to refetch mail_list_view, after which it calls onDataSetChanged,
            // getCount and getViewAt. Each request passes through listViewThrottle.
            listViewThrottle.throttle(new Runnable() {

                @Override
                public void run() {
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId,
                            R.id.mail_list_view);
                }
            });
        }
    }

}
