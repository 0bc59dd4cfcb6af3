/*
 * Shows one thread or single message as a scrolling list of reader blocks with a reply footer, and
 * keeps that list in step with the mail store. The item comes from a factory, from setMessage, or
 * from ids rebuilt by restoreState. refreshView then chooses footer visibility, loads messages
 * into the ConversationAdapter and registers a change listener keyed by the item's id. Listener
 * callbacks run refreshMessages on the UI thread, which diffs the adapter's messages against the
 * store's and inserts or removes rows. The visible flag, set by setExpanded, gates marking
 * messages read and the delayed classify dialog; releaseItem unregisters the listener and cancels
 * renderers when the item changes or the fragment is destroyed.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.config.FeatureFlags;
import com.eldaren.email.filter.DefaultFilterManager;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.EntityListener;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MailboxListenerAdapter;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.message.ListenerFragment;
import com.eldaren.email.ui.message.MessageListActions;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.gesture.quickscroll.QuickScrollView;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.MessageDeletedToast;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.new_reader.UploadProposalDialog;
import com.eldaren.email.ui.new_reader.conversation.ImageContextMenuHandler;
import com.eldaren.email.ui.new_reader.render.MessageRenderer2;
import com.eldaren.email.ui.new_reader.render.RenderThread;
import com.eldaren.email.ui.reader.ListHost;
import com.eldaren.email.ui.reader.block.ReaderItem;
import com.eldaren.email.ui.reader.block.SuperCollapsedBlock;
import com.eldaren.email.ui.reader.widget.ConversationFooterView;
import com.eldaren.email.ui.reader.widget.MessageViewCallback;
import com.eldaren.email.ui.textbinding.EntityUtils;
import com.eldaren.email.ui.textbinding.ScreenshotCapture;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class MultipleReaderFragment extends ListenerFragment<MultipleReaderFragment.ItemListener> implements GestureLinearView.SectionTitleProvider, ListHost, ConversationAdapter.ConversationAdapterListener, MessageViewCallback {
    /**
     * Set only in onCreate. setItem and setVisible check it before doing any view work.
     */
    private boolean activityCreated = false;

    /**
     * Set only through setExpanded. While false, messages are not marked read, arriving messages
     * are not counted for toasts, renderers are enqueued with a false flag and the classify dialog
     * task shows nothing.
     */
    private boolean visible = false;

    /**
     * Context mailbox. restoreState reloads it, then requires a restored single message to belong
     * to this exact object.
     */
    private Account3 mailbox;
    /**
     * The thread or single message on screen. It is null until a factory, setMessage or
     * restoreState supplies it, and refreshView, loadMessages and the callback helpers do nothing
     * while it is null.
     */
    private MessageDetails item;
    /**
     * Message scrolled to after loading. It is handed to the adapter at creation, and
     * refreshMessages replaces it when it rebinds the message passed in as willDeleteMessage.
     */
    private MessageItem selectedMessage;

    private ConversationMultiView conversationView;
    private ConversationFooterView footerView;
    private ConversationAdapter adapter;
    /**
     * Classify dialog once shown. While it is non-null, scheduleClassifyDialog returns at once, so
     * the dialog is scheduled at most once per fragment instance.
     */
    private BaseDialog dialog = null;

    /**
     * Undo popup returned by the adapter for the latest deletion. A newer deletion or
     * onDestroyView dismisses it.
     */
    private MessageDeletedToast popupWindow = null;
    /**
     * Holds one listener per item id, stored by registerCallback and looked up with the same id by
     * unregisterCallback.
     */
    private LongSparseArray<EntityListener<? extends MessageDetails>> callbacks = new LongSparseArray<>();

    /**
     * Renderers handed over through onRendererReady. Finished or cancelled ones are pruned only
     * when a new one arrives, and releaseItem cancels whatever remains.
     */
    private List<MessageRenderer2> observers = new LinkedList<>();

    public MultipleReaderFragment() {
        className = "CON";
    }

    /**
     * Creates the fragment with a mailbox but no item, so nothing renders until setMessage or
     * saved state provides one.
     */
    public static MultipleReaderFragment newInstanceForMailbox(Account3 mailbox) {
        MultipleReaderFragment fragment = new MultipleReaderFragment();
        fragment.mailbox = mailbox;
        return fragment;
    }

    /**
     * Supplies everything refreshView needs, so onActivityCreated renders at once. initMessage
     * becomes the scroll target after loading.
     */
    public static MultipleReaderFragment newInstanceForItem(MessageDetails item, Account3 mailbox,
                                                      MessageItem initMessage) {
        MultipleReaderFragment fragment = new MultipleReaderFragment();
        fragment.item = item;
        fragment.selectedMessage = initMessage;
        fragment.mailbox = mailbox;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCreated = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.conversation_multi_view, container, false);
        conversationView = (ConversationMultiView) ViewUtils.findChildView(view, R.id.conversation_recycler_view);
        conversationView.setOnCreateContextMenuListener(new ImageContextMenuHandler(activity, this));
        // A zoom-out gesture calls collapseInner on the adapter and jumps back to the first row,
        // logging the event first.
        conversationView.setScaleListener(new ConversationMultiView.ZoomOutListener() {
            @Override
            public void onZoomOut() {
                AnalyticsTracker.trackEvent(activity, "read_scale","read_scale_to_collapse_all_messages");
                adapter.collapseInner();
                conversationView.getLayoutManager().scrollToPosition(0);
            }
        });
        QuickScrollView quickScrollView = (QuickScrollView) ViewUtils.findChildView(view, R.id.list_quick_scroll_view);
        // This fragment is the SectionTitleProvider, so getSectionTitle supplies the quick-scroll
        // labels.
        conversationView.setupQuickScroll(quickScrollView, this, false);
        footerView = (ConversationFooterView) ViewUtils.findChildView(view, R.id.conversation_footer);
        footerView.setConversationFooterViewDelegate(this);
        return view;
    }

    @Override
    protected void initViews(View view) {
        if (conversationView != null) {
            registerForContextMenu(conversationView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built only after onCreateView has set conversationView, which it receives.
        // selectedMessage must already be set here because it is passed to the adapter as its
        // initial message.
        adapter = new ConversationAdapter(activity, this, conversationView, this, selectedMessage);
        conversationView.setAdapter(adapter);

        // Rendering happens in three cases. An item was given and there is no saved state. Saved
        // state exists but item and mailbox are both already set, in which case restoreState is
        // skipped. Or restoreState succeeds in rebuilding the item. If restoreState fails the list
        // stays empty, and with neither an item nor saved state nothing renders until setMessage.
        if (item != null || savedInstanceState != null) {
            if (savedInstanceState == null || !hasNoItem() || restoreState(savedInstanceState)) {
                refreshView(savedInstanceState);
            }
        }
    }

    /**
     * The footer is hidden when the item has no folder or its folder is local or syncing.
     * Otherwise it is attached to the list and shown only in portrait. Messages are then loaded,
     * and only while the page is visible are they marked read and the classify dialog scheduled.
     */
    private void refreshView(Bundle savedInstanceState) {
        if (item != null) {
            Message2 folder = EntityUtils.getFolder(item);

            if (folder == null || folder.isLocal() || folder.isSyncing()) {
                adapter.setShowFooter(false);
                footerView.setVisibility(View.GONE);
            } else {
                adapter.setShowFooter(true);
                conversationView.setFooterView(footerView);
                boolean portraitMode = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                footerView.setVisibility(portraitMode ? View.VISIBLE : View.GONE);
            }
            loadMessages(savedInstanceState);
            if (visible) {
                markMessagesRead();
                scheduleClassifyDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Footer visibility follows the current orientation. When visible, every MESSAGE block is
        // marked read and all rows are rebound.
        updateFooterVisibility();
        if (visible) {
            markMessagesRead();
            adapter.notifyDataSetChanged();
        }
    }

    private boolean hasNoItem() {
        return item == null || mailbox == null;
    }

    private void scrollToSelected() {
        // A result of -1 leaves the scroll position unchanged.
        int index = adapter.getItems().indexOfThread(selectedMessage);

        if (index != -1) {
            conversationView.scrollToPosition(index);
        }
    }

    /**
     * Pre-expands messages, passes them to the adapter with any saved state and scrolls to the
     * selected one. It then points the footer at a message and registers the change listener last,
     * so callbacks only fire for an item whose rows exist.
     */
    public void loadMessages(Bundle savedInstanceState) {
        if (item == null) {
            return;
        }

        List<MessageItem> messageItems = EntityUtils.getMessages(item);
        prepareMessages(messageItems);
        adapter.setConversation(item, messageItems, savedInstanceState);
        scrollToSelected();
        boolean found = false;
        // Walking from the end with the found flag makes the last qualifying message win. For
        // example, with [A, B, C] where C's mailbox is a draft, the footer gets B. A message with
        // no mailbox is skipped as well.
        ListIterator<MessageItem> listIt = messageItems.listIterator(messageItems.size());
        while (listIt.hasPrevious()) {
            MessageItem child = listIt.previous();
            if (!found && child.getMailbox() != null && !child.getMailbox().isDraft()) {
                found = true;
                footerView.setMessage(child);
            }
        }
        registerCallback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only ids are saved: whether the item is a thread, the item id, and the folder and
        // account ids when known. restoreState reads these keys back with -1 as the missing value,
        // and the adapter adds its own state to the same bundle.
        if (this.item != null) {
            MessageDetails item = this.item;
            outState.putBoolean("Bundle_Is_Conversation", item instanceof Thread);
            outState.putLong("Bundle_Email_Item_Id", item.getId2());
            Message2 folder = EntityUtils.getFolder(item);
            if (folder != null) {
                outState.putLong("Bundle_Context_Mailbox_Id", folder.getId2());
            }
            Folder account = EntityUtils.getAccount(item);
            if (account != null) {
                outState.putLong("Bundle_Context_Account_Id", account.getId());
            }

            adapter.saveState(outState);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // adapter is still null if the fragment detaches before onActivityCreated ran.
        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Returns false in these cases: the mailbox lookup throws, the thread is not found, a single
     * message's folder is not the restored mailbox, or any lookup throws EntityException. A stored
     * mailbox id of -2 takes MailStore's getState() instead of an id lookup, and an absent id (-1)
     * goes to getMailboxById(-1).
     */
    private boolean restoreState(Bundle savedInstanceState) {
        long itemId = savedInstanceState.getLong("Bundle_Email_Item_Id", -1);
        boolean isConversation = savedInstanceState.getBoolean("Bundle_Is_Conversation");
        long mailboxId = savedInstanceState.getLong("Bundle_Context_Mailbox_Id", -1);
        long accountId = savedInstanceState.getLong("Bundle_Context_Account_Id", -1);
        if (mailboxId == -2L) {
            mailbox = MailStore.getInstance().getState();
        } else {
            try {
                mailbox = MailStore.getInstance().getMailboxById(mailboxId);
            } catch (EntityException ex) {
                return false;
            }
        }

        try {
            // The result is not kept. If the lookup throws EntityException, the catch below ends
            // the restore with false.
            if (accountId != MailStore.INVALID_ID && accountId != -1) {
                MailStore.getInstance().getAccountById(accountId);
            }

            if (isConversation) {
                Thread thread = mailbox.getConversation(itemId);
                if (thread == null) {
                    return false;
                }
                item = thread;
            } else {
                MessageItem messageItem = MailStore.getInstance().getMessageById(itemId);
                // Compared by reference, so the message's folder must be the very object the store
                // returned for the mailbox id.
                if (EntityUtils.getFolder(messageItem) != mailbox) {
                    return false;
                }
                item = messageItem;
            }
        } catch (EntityException e) {
            return false;
        }
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the store listener and cancels pending renderers so no callback reaches a
        // destroyed fragment.
        releaseItem();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The undo popup belongs to this view, so it is dismissed and dropped here.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFooterVisibility();
    }

    private void updateFooterVisibility() {
        // Only acts after refreshView chose to show the footer; then portrait shows it and
        // landscape hides it. item is checked first, but adapter is used unguarded, which holds
        // once onActivityCreated has run.
        if (item != null && adapter.isShowFooter()) {
            boolean portraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            footerView.setVisibility(portraitMode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setMessage(MessageDetails item) {
        // An item with the same id does nothing. For a different item, the old observers and
        // renderers are released first; otherwise the old item's callbacks would keep refreshing
        // this view. The view refresh waits for activityCreated, because onActivityCreated renders later
        // in that case.
        if (this.item == null || !this.item.getId2().equals(item.getId2())) {
            if (this.item != null) {
                releaseItem();
            }
            this.item = item;
            if (activityCreated) {
                refreshView(null);
            }
        }
    }

    /**
     * Undoes registerCallback and cancels every renderer in observers. The list is not cleared, so
     * cancelled renderers stay until onRendererReady prunes them.
     */
    private void releaseItem() {
        if (item != null) {
            unregisterCallback();
            for (MessageRenderer2 renderer : observers) {
                renderer.cancel();
            }
        }
    }

    @Override
    public boolean isLoaded() {
        return conversationView != null && conversationView.hasSwipedItem();
    }

    @Override
    public MessageDetails getMessage() {
        return item;
    }


    /**
     * Brings the adapter's messages in line with the store after a change notification. The
     * message the adapter is currently deleting is removed from the fresh list first, so the diff
     * does not rebind it. Two cursors then walk together, j over the old list and k over the new
     * one. Equal ids advance both. An old message absent from the new list is removed, otherwise
     * the new message is inserted at k. For example, old [A, B] and new [A, B, D] match twice,
     * then the tail loop binds D at index 2.
     */
    public synchronized void refreshMessages(MessageItem willDeleteMessage) {
        if (item == null || adapter == null || adapter.getItemCount() == 0) return;

        final List<MessageItem> beforeRefreshMessages = adapter.getMessages();
        List<MessageItem> afterRefreshMessages = EntityUtils.getMessages(item);

        int removeCount = 0;
        int addCount = 0;

        MessageItem focusedMessage = adapter.getDeletingMessage();

        if (focusedMessage != null) {
            afterRefreshMessages.remove(focusedMessage);
        }

        // update messages
        int j = 0;
        int k = 0;
        while (j < beforeRefreshMessages.size() && k < afterRefreshMessages.size()) {
            MessageItem next = afterRefreshMessages.get(k);

            if (next == null) {
                k++;
                continue;
            }

            MessageItem oldItem = beforeRefreshMessages.get(j);
            if (oldItem == null) {
                j++;
                continue;
            }

            if (next.getId2().equals(oldItem.getId2())) {
                //no change
                j++;
                k++;
                continue;
            }

            // indexOf relies on equals, while the fast path above compares ids.
            int index = afterRefreshMessages.indexOf(oldItem);

            if (index == -1) {//remove old
                removeMessage(oldItem);
                if (isNewMessage(oldItem)) {
                    removeCount++;
                }
            } else {//bind to new
                bindMessageAt(next, k);

                // If the rebound message is the one passed in, it becomes the selection and the
                // list scrolls to it.
                if (next.equals(willDeleteMessage)) {
                    selectedMessage = next;
                    scrollToSelected();
                }
                j++;
                k++;
            }
        }

        while (j < beforeRefreshMessages.size()) {
            MessageItem next = beforeRefreshMessages.get(j);
            removeMessage(next);
            removeCount += isNewMessage(next) ? 1 : 0;
        }

        while (k < afterRefreshMessages.size()) {
            MessageItem next = afterRefreshMessages.get(k);
            bindMessageAt(next, k);
            addCount += isNewMessage(next) ? 1 : 0;
            k++;
        }


        int toastDuration = 1;
        // No removal toast is shown when the new list is empty. Both counts only include messages
        // that pass isNewMessage.
        if (removeCount > 0 && afterRefreshMessages.size() > 0) {
            String string = activity.getResources().getQuantityString(R.plurals.conversation_remove_message, removeCount, removeCount);
            ToastManager.showFormatted(R.drawable.ic_toast_error, toastDuration, string);
        }

        if (addCount > 0) {
            String string = activity.getResources().getQuantityString(R.plurals.conversation_add_message, addCount, addCount);
            ToastManager.showFormatted(R.drawable.ic_toast_error, toastDuration, string);
        }

        // The footer moves to the last non-draft message of the new list. invalidateOptionsMenu
        // makes the activity rebuild its menu for the changed set.
        MessageItem unread = findLastUnread(afterRefreshMessages);
        showFooterFor(unread);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Counts as new only while the fragment is started and visible, the mailbox is set and is not
     * draft, local or sending, and the server id is non-empty. The list adapter found through
     * ContextLookup must also hold no entity with this id. When no list adapter is found the
     * result is false.
     */
    private boolean isNewMessage(MessageItem item) {

        Message2 folder = item.getMailbox();

        boolean isNew = started && visible
                && folder != null && !folder.isDraft()
                && !folder.isLocal() && !folder.isSending()
                && !TextUtils.isEmpty(item.getServerId());

        if (isNew) {
            BaseEmailAdapter listAdapter = ContextLookup.findSelection(activity);
            if (listAdapter != null
                    && listAdapter.getEntityById(item.getId()) == null) {
                return true;
            }
        }


        return false;

    }

    /**
     * Scans from the end and returns the first message whose mailbox is set and is not a draft;
     * read state plays no part. It returns null when none qualify, which makes showFooterFor leave
     * the footer unchanged.
     */
    private MessageItem findLastUnread(List<MessageItem> messages) {
        MessageItem unread = null;
        ListIterator<MessageItem> listIterator = messages.listIterator(messages.size());
        while (listIterator.hasPrevious()) {
            MessageItem next = listIterator.previous();
            if (next.getMailbox() != null && !next.getMailbox().isDraft()) {
                unread = next;
                break;
            }
        }

        return unread;
    }

    private void showFooterFor(MessageItem messageItem) {
        if (messageItem != null) {
            footerView.setMessage(messageItem);
        }
    }

    /**
     * Each insertion re-marks every MESSAGE block read while started and visible, so a message
     * arriving on an open page is read at once.
     */
    private void bindMessageAt(MessageItem nextItem, int index) {
        adapter.insertMessage(nextItem, index);
        if (started && visible) {
            markMessagesRead();
        }
    }

    private void removeMessage(MessageItem item) {
        adapter.removeMessage(item);
    }


    /**
     * Only messages whose adapter block has type MESSAGE are marked read; messages in any other
     * block type keep their state. This does nothing before onActivityCreated creates the adapter.
     */
    private void markMessagesRead() {
        if (adapter != null) {
            List<MessageItem> messages = adapter.getMessages();
            for (MessageItem message : messages) {
                ReaderItem block = adapter.getItemFor(message);
                if (block != null && block.getType() == ReaderItem.ItemType.MESSAGE) {
                    EmailItemHelper.setRead(message, true);
                }
            }
        }
    }

    /**
     * Only sets visible. Becoming visible marks messages read once onCreate has run, while hiding
     * changes nothing else.
     */
    @Override
    public void setExpanded(boolean selected) {
        this.visible = selected;
        if (selected) {
            if (activityCreated) {
                markMessagesRead();
            }
        }
    }

    @Override
    public void setListener(ScreenshotCapture.CaptureCallback callback) {
        // A white drawing-cache background means transparent areas come out white in the captured
        // image.
        conversationView.setDrawingCacheBackgroundColor(Color.WHITE);
        new ScreenshotCapture().captureScrollable(conversationView , callback);
    }

    @Override
    public ListType getItemList() {
        return ContextLookup.findListType(activity);
    }

    @Override
    public void loadMessage(long messageId) {
        ComposeLauncher.startComposeForMessage(activity, messageId);
    }

    /**
     * Deleting the only remaining message hands the whole item to the host through onItemSelected
     * instead of deleting in place. Otherwise any earlier undo popup is dismissed, and the
     * adapter's new popup is kept so onDestroyView can dismiss it.
     */
    @Override
    public void deleteMessage(MessageItem messageItem) {
        int size = adapter.getMessages().size();

        if (size == 1) {
            host.onItemSelected(item);
            return;
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        popupWindow = adapter.deleteMessage(messageItem);

    }

    /**
     * Starts a reply or reply-all composer, but only after isSourceValid accepts the message with
     * a false flag. onExpand checks the same message with true before forwarding.
     */
    @Override
    public void onExpandChanged(MessageItem messageItem, boolean isReplyAll, long accountId) {
        if (!ComposeLauncher.isSourceValid(getContext(), messageItem, false)) {
            return;
        }

        ComposeLauncher.startReplyMessage(activity, messageItem, isReplyAll, accountId);
    }

    /**
     * Forwards the message. When MailUtils.hasBodySize reports true, a dialog lets the user
     * choose: positive forwards with attachments, negative forwards without them, and cancel only
     * logs. Otherwise the message is forwarded with attachments directly.
     */
    @Override
    public void onExpand(final MessageItem messageItem, final long accountId) {
        if (!ComposeLauncher.isSourceValid(getContext(), messageItem, true)) {
            return;
        }
        if (MailUtils.hasBodySize(messageItem)) {
            BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            AnalyticsTracker.trackEvent(activity, "reader_forward_with_attachment" , "click_without_attachment");
                            ComposeLauncher.startForwardMessage(activity, messageItem, false, accountId);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            AnalyticsTracker.trackEvent(activity, "reader_forward_with_attachment" , "click_with_attachment" );
                            ComposeLauncher.startForwardMessage(activity, messageItem, true, accountId);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            AnalyticsTracker.trackEvent(activity, "reader_forward_with_attachment" , "click_cancel");
                            break;

                    }
                }
            };
            new InfoDialog().setTitleRes(R.string.message_compose_reply_contain_attachment)
                    .setPositiveButton(R.string.message_compose_reply_contain_attachment_yes, listener)
                    .setNegativeButton(R.string.message_compose_reply_contain_attachment_no, listener)
                    .setCancelListener(listener)
                    .showInActivity(activity);

        } else {
            ComposeLauncher.startForwardMessage(activity, messageItem, true, accountId);
        }

    }

    /**
     * Expands the clicked block in the adapter and marks its thread read immediately, whether or
     * not the page is visible.
     */
    @Override
    public void onItemClicked(com.eldaren.email.ui.reader.block.MessageItem block) {
        adapter.expandItem(block);
        EmailItemHelper.setRead(block.getThread(), true);
    }

    /**
     * Keeps the row after the collapsed block steady on screen. It records that row's item and top
     * offset, expands the block, then looks the item up again and scrolls it back to the same
     * offset. For example, a following row at index 3 with top 120 that ends up at index 7 is
     * scrolled to index 7 with offset 120. The scroll is posted to the activity handler, so it
     * runs after this call returns, and it is skipped if the item is gone.
     */
    @Override
    public void onBlockExpand(final SuperCollapsedBlock item) {
        ReaderItem frontItem = null;
        int top = 0;
        int index = adapter.indexOfItem(item);
        if (index + 1 < adapter.getItemCount()) {
            frontItem = adapter.getItem(index + 1);
            View frontView = conversationView.getLayoutManager().findViewByPosition(index + 1);
            top = frontView != null ? frontView.getTop() : top;
        }
        adapter.expandBlock(item);

        if (frontItem != null) {
            final ReaderItem finalFrontItem = frontItem;
            final int finalTop = top;
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    int index = adapter.indexOfItem(finalFrontItem);
                    if (index >= 0 && index < adapter.getItemCount()) {
                        conversationView.scrollToPositionWithOffset(index, finalTop);
                    }
                }
            });
        }
    }

    /**
     * Prunes finished or cancelled renderers before adding the new one, so the list only grows
     * with live work. The renderer is then queued with the current visible flag.
     */
    @Override
    public void onRendererReady(MessageRenderer2 renderer) {
        Iterator<MessageRenderer2> it = observers.iterator();
        while (it.hasNext()) {
            MessageRenderer2 next = it.next();
            if (next.isFinished() || next.isCancelled()) {
                it.remove();
            }
        }
        observers.add(renderer);
        RenderThread.INSTANCE.enqueue(renderer, visible);
    }

    /**
     * Collapses the given message's block in the adapter.
     */
    @Override
    public void showMessageInfo(MessageItem messageItem) {
        adapter.collapseMessage(messageItem);
    }

    /**
     * Opens the system key chooser. An empty or null alias is only logged, while a chosen alias is
     * installed through AuthorizedIdManager on an AsyncTask background thread.
     */
    @Override
    public void onContentChanged() {
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
            @Override
            public void alias(final String alias) {
                if (TextUtils.isEmpty(alias)) {
                    AnalyticsTracker.trackEvent(activity, "certificate_details","reader_certificate_install_fail_or_back");
                } else {
                    AnalyticsTracker.trackEvent(activity, "certificate_details","reader_certificate_install_success");
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            AuthorizedIdManager.getInstance().installId(alias);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {

                        }
                    }.execute();
                }

            }
        }, null, null, null, -1, null);
    }

    @Override
    public void onRenderingDone() {
        // After rendering, the footer points at whatever EntityUtils.getConversation returns for
        // the item; a null result leaves it unchanged.
        if (item != null) {
            showFooterFor(EntityUtils.getConversation(item));
        }
    }

    /**
     * Index 0 is treated as 1, and a SuperCollapsedBlock is skipped by using the next row. For
     * example, index 0 reads row 1, and if row 1 is a collapsed block, row 2's thread subject is
     * returned. The result is null when the row or its thread is missing.
     */
    @Override
    public String getSectionTitle(int index) {
        index = index == 0 ? 1 : index;
        ReaderItem item = adapter.getItem(index);
        if (item instanceof SuperCollapsedBlock) {
            item = adapter.getItem(index + 1);
        }
        return item != null && item.getThread() != null ? item.getThread().getSubject() : null;
    }

    /**
     * Refreshes network status first. On an unmetered connection with auto-expand enabled, each
     * message is marked expanded, skipping locked ones unless expandLockedMessages is set. On a
     * metered connection, or with no connection, the messages are left as they are.
     */
    private void prepareMessages(Collection<MessageItem> messageItems) {
        NetworkStatusMonitor.getInstance().refresh();
        if (NetworkStatusMonitor.getInstance().isConnectedUnmetered() && !FeatureFlags.disableAutoExpand) {
            for (MessageItem child : messageItems) {
                if (child.isLocked() && !FeatureFlags.expandLockedMessages) {
                    continue;
                }
                child.setExpanded(true);
            }
        }
    }

    /**
     * A thread gets a ConversationCallback and a single message a MessageCallback, stored under
     * the item's id; any other item type registers nothing. A second call for the same id replaces
     * the map entry.
     */
    private void registerCallback() {
        if (item != null) {
            EntityListener<? extends MessageDetails> entityListener = null;
            if (item instanceof Thread) {
                Thread thread = (Thread) item;
                ConversationCallback callback = new ConversationCallback();
                thread.onAdded(callback);
                entityListener = callback;
            } else if (item instanceof MessageItem) {
                MessageItem messageItem = (MessageItem) item;
                MessageCallback callback = new MessageCallback();
                messageItem.onAdded(callback);
                entityListener = callback;
            }

            if (entityListener != null) {
                callbacks.put(item.getId2(), entityListener);
            }

        }
    }

    /**
     * The stored listener is matched to the item's type before removal. The map entry is left in
     * place.
     */
    private void unregisterCallback() {
        if (item != null) {
            EntityListener<? extends MessageDetails> callback = callbacks.get(item.getId2());
            if (callback != null) {

                if (item instanceof Thread && callback instanceof ConversationCallback) {
                    ((Thread) item).onRemoved((MailboxListenerAdapter) callback);
                } else if (item instanceof MessageItem && callback instanceof MessageCallback) {
                    ((MessageItem) item).onRemoved((MessageListenerAdapter) callback);
                }
            }
        }
    }

    /**
     * Requires an item, no dialog shown yet, the candidate filter enabled, the promotion setting
     * on and the reject period elapsed. For example, with a last time T and a duration of 7,
     * nothing happens before T + 604800000 ms. At least one message must also carry
     * CandidateInformation in state CLASSIFIED. If uploading is already enabled, candidates are
     * uploaded right away; otherwise a ClassifyDialogTask for the current item runs after five
     * seconds.
     */
    private void scheduleClassifyDialog() {
        if (item == null || dialog != null || !DefaultFilterManager.getDefault().isCandidateEnabled()
                || !AppSettings.getInstance().isPromoteEmailCandidate()) {
            return;
        }
        long lastTime = AppSettings.getInstance().getPromoteEmailLastTime();
        long duration = DefaultFilterManager.getDefault().getProposeRejectDuration();
        if (System.currentTimeMillis() < lastTime + TimeUnit.DAYS.toMillis(duration)) {
            return;
        }

        Collection<MessageItem> allMessages = EntityUtils.getMessages(item);
        boolean found = false;
        for (MessageItem message : allMessages) {
            if (message.getInformation() instanceof CandidateInformation
                    && ((CandidateInformation) message.getInformation()).getState() == CandidateInformation.CandidateState.CLASSIFIED) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        if (AppSettings.getInstance().isUploadEmailCandidate()) {
            UploadProposalDialog.uploadCandidates(activity, true);
            return;
        }

        // 5 Seconds
        activity.getHandler().postDelayed(new ClassifyDialogTask(item), 5 * 1000);
    }

    /**
     * For a single-message item, additions and onItemRemoved both end in invalidating the options
     * menu on the UI thread; no rows are changed. onAdded casts its argument to MessageItem.
     */
    private class MessageCallback extends MessageListenerAdapter {

        @Override
        public void onAdded(Observable2 item) {
            onItemRemoved((MessageItem) item);
        }

        private MessageCallback() {
            super(null);
        }

        @Override
        public void onItemRemoved(MessageItem item) {
            PlatformServices.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MultipleReaderFragment.this.getActivity() != null) {
                        MultipleReaderFragment.this.getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * For a thread, additions and removals both run refreshMessages(null) on the UI thread, so the
     * rows are re-diffed on either change. onAdded casts its argument to Thread.
     */
    private class ConversationCallback extends MailboxListenerAdapter {

        @Override
        public void onAdded(Observable2 item) {
            onRemoved((Thread) item);
        }

        private ConversationCallback() {
            super(null);
        }

        @Override
        public void onRemoved(Thread item) {
            PlatformServices.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshMessages(null);
                }
            });
        }
    }

    /**
     * Captures the item at scheduling time. At run time it shows nothing unless the page is still
     * visible, getActivity() is set, the Gravity.END drawer check passes and the dialog has not been
     * skipped. Setting dialog blocks any further scheduling.
     */
    private class ClassifyDialogTask implements Runnable {
        private final MessageDetails item;

        ClassifyDialogTask(MessageDetails item) {
            this.item = item;
        }

        @Override
        public void run() {
            if (visible && getActivity() != null
                    && !ContextLookup.requireDrawer(activity).isDrawerOpen(Gravity.END)
                    && !UploadProposalDialog.isSkipped()) {
                dialog = UploadProposalDialog.create(getActivity(), item);
                dialog.showInActivity(getActivity());
            }
        }
    }

    /**
     * Host contract. onItemSelected receives the whole item when its last remaining message is
     * deleted.
     */
    public interface ItemListener extends MessageListActions {
        void onItemSelected(MessageDetails item);
    }
}
