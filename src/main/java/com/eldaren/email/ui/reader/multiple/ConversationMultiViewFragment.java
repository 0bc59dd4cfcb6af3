/*
 * Shows one conversation or single message as a scrolling list of message items, built on a
 * ConversationAdapter bound to a ConversationMultiView, with an optional footer bound to one
 * message. On activity creation it uses or restores the entity, prefetches bodies, fills the
 * adapter and attaches observers to messages, attachments and bodies. Later, showMessage compares
 * the adapter's messages with the entity's current list to insert, update and remove items, and
 * shows toasts for bodies that still need downloading. Observers are tracked in four maps, keyed
 * by message id, attachment or body, so onDestroyView can detach them all. Adapter items call back
 * here for replies, forwards, expansion, collapse, body fetches and certificate selection, and the
 * host delegate is told when the entity or a message changes.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eldaren.email.R;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.RequestObserver;
import com.eldaren.email.api.model.AttachmentObserver;
import com.eldaren.email.api.model.BodyObserver;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MessageObserver;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.utils.MessageUtils;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.filter.EmailFilterImpl;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.media.JadeAudioPlayer;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.EffectActivity;
import com.eldaren.email.ui.context.EffectFragment;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.ui.gesture.quickscroll.QuickScroll;
import com.eldaren.email.ui.list.DeleteRestoreHint;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.item.EmailItemHelper;
import com.eldaren.email.ui.reader.ConversationContext;
import com.eldaren.email.ui.reader.ProposeUploadDialog;
import com.eldaren.email.ui.reader.ReaderFragment;
import com.eldaren.email.ui.reader.WebViewContextMenu;
import com.eldaren.email.ui.reader.item.IConversationItem;
import com.eldaren.email.ui.reader.item.MessageItem;
import com.eldaren.email.ui.reader.item.MessageSnippetItem;
import com.eldaren.email.ui.reader.item.SuperCollapsedBlockItem;
import com.eldaren.email.ui.reader.widget.ConversationFooterView;
import com.eldaren.email.ui.reader.widget.IConversationFragment;
import com.eldaren.email.ui.utils.EntityBaseHelper;
import com.eldaren.email.ui.utils.Screenshot;
import com.eldaren.email.ui.writer.ComposeHelper;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the adapter's delegate, the footer's delegate and the conversation context. The host
 * delegate receives onEntityUpdated and onMessageUpdated calls from this fragment.
 */
public class ConversationMultiViewFragment extends EffectFragment<EffectActivity, ConversationMultiViewFragment.IConversationFragmentDelegate> implements ConversationContext, ConversationAdapter.IConversationAdapterDelegate, IConversationFragment {
    /**
     * Message to scroll to after loading, and is also handed to the adapter's constructor. It may
     * be null, and showMessage replaces it when the requested message turns up in the refreshed
     * list.
     */
    private IMessage message;

    ConversationMultiView multiView;

    private ConversationFooterView footerView;

    ConversationAdapter adapter;

    /**
     * Conversation or single message being shown, set by newInstance or rebuilt by
     * restoreFromBundle. Its message list is read afresh by loadMessages, showMessage and
     * showUploadPrompt.
     */
    IEntityBase entity;

    /**
     * Mailbox the entity was opened from. EntityBaseHelper combines it with entity to resolve the
     * entity's own mailbox and account, and getAccount requires it to be set.
     */
    IBaseMailbox mailbox;

    /**
     * False until the first onListReady call. Each later call marks the expanded message items
     * read.
     */
    private boolean listLoaded = false;

    /**
     * Changed only by setAllExpanded. It gates marking items read, item refreshes in onPause, the
     * upload prompt and the download toasts.
     */
    boolean userVisible = false;
    /**
     * Once the propose-upload dialog has been created and stored here, showUploadPrompt returns at
     * once.
     */
    DialogBase dialog = null;

    /**
     * Hint returned by the adapter after one message is deleted. It is dismissed before a new one
     * replaces it, and again in onStop.
     */
    private DeleteRestoreHint deleteRestoreHint = null;

    /**
     * A no-argument constructor is what the platform uses to recreate the fragment. An instance
     * built this way has null entity and mailbox until restoreFromBundle fills them.
     */
    public ConversationMultiViewFragment() {
        className = "CON";
    }

    /**
     * Message-level observers keyed by message id, at most one per id. They watch for attachments
     * being added or removed.
     */
    private LongSparseArray<AttachmentAddObserver> attachmentAddObservers = new LongSparseArray<>();
    /**
     * Per-attachment change observers keyed by the attachment object, so lookups depend on
     * IAttachment's equals and hashCode.
     */
    Map<IAttachment, AttachmentChangeObserver> attachmentChangeObservers = new HashMap<>();

    /**
     * Fields are assigned directly rather than through arguments, so they are lost when the
     * platform recreates the fragment. onSaveInstanceState writes ids that restoreFromBundle turns
     * back into entity and mailbox.
     */
    public static ConversationMultiViewFragment newInstance(@NonNull IEntityBase entity, @NonNull IBaseMailbox mailbox, @Nullable IMessage message) {
        final ConversationMultiViewFragment fragment = new ConversationMultiViewFragment();
        fragment.entity = entity;
        fragment.message = message;
        fragment.mailbox = mailbox;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's returned view is not used; the layout inflated below is returned
        // instead.
        super.onCreateView(inflater,container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_conversation_view, container, false);

        // The list and footer are only looked up here. They are configured in onActivityCreated,
        // once the entity and activity are available.
        multiView = (ConversationMultiView) UiUtilities.findView(view, R.id.sml);
        footerView = (ConversationFooterView) UiUtilities.findView(view, R.id.conversation_footer_view);

        return view;
    }

    @Override
    protected void setupViews(View root) {
        // The quick-scroll gesture moves the list through ConversationQuickScrollDelegate, which
        // also receives this fragment.
        registerGesture(new QuickScroll(activity, root,
                new ConversationQuickScrollDelegate(activity, multiView, this)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built before the restore check, so it exists even when restoration fails
        // and the rest of setup is skipped.
        adapter = new ConversationAdapter(activity, this, multiView, this, message);
        multiView.setAdapter(adapter);

        // Setup continues when there is no saved state, when entity and mailbox are still set on
        // this instance, or when the saved ids resolve again. If restoration fails, the adapter
        // stays empty and the footer gets no delegate.
        if (null == savedInstanceState || !hasMissingEntity() || restoreFromBundle(savedInstanceState)) {
            footerView.setConversationFooterViewDelegate(this);

            final IMailbox entityMailbox = EntityBaseHelper.getMailbox(entity, mailbox);
            // The footer is used only when the entity's mailbox resolves and its type is neither 4
            // nor 8. It is visible in portrait and hidden in landscape, and onConfigurationChanged
            // repeats that choice on rotation.
            if (null != entityMailbox && entityMailbox.getType() != 4 && entityMailbox.getType() != 8) {
                adapter.setFooterEnabled(true);
                multiView.setFooterView(footerView);
                final boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                footerView.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
            } else {
                adapter.setFooterEnabled(false);
                footerView.setVisibility(View.GONE);
            }
            multiView.setOnCreateContextMenuListener(new WebViewContextMenu(activity, this));
            // A pinch that collapses every message also jumps back to the first item, the same
            // path collapseMessage takes for the last message item.
            multiView.setScaleListener(new ConversationMultiView.IScaleListener() {
                @Override
                public void onAllCollapsed() {
                    UmengStatistics.trackEvent(activity, "read_scale", "read_scale_to_collapse_all_messages");
                    adapter.collapseMessages();
                    multiView.getLayoutManager().scrollToPosition(0);
                }
            });

            // The saved bundle is passed on so the adapter can read back what adapter.saveState
            // wrote.
            loadMessages(savedInstanceState);
            // userVisible is already true here only if setAllExpanded ran earlier. Otherwise the
            // prompt is tried again after each body fetch finishes.
            if (userVisible) {
                showUploadPrompt();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the conversation is visible, pausing marks every expanded message read and redraws
        // the adapter's items.
        if (userVisible) {
            refreshMessageItems();
            adapter.refreshItems();
        }
    }

    /**
     * True for an instance the platform recreated through the no-argument constructor, where
     * newInstance never ran.
     */
    private boolean hasMissingEntity() {
        return null == entity || null == mailbox;
    }

    /**
     * When the message is not found in the adapter's items, the list keeps its current position.
     */
    private void scrollToMessage() {
        final int location = adapter.getItems().indexOfMessage(message);
        if (location != -1) {
            multiView.scrollToItem(location);
        }
    }

    /**
     * Body prefetch starts before the adapter is filled. The footer is then bound, attachment
     * observers are added for every message, and each signed message gets a fresh fetch observer,
     * so its item is refreshed when a body request on it finishes.
     */
    public void loadMessages(Bundle savedInstanceState) {
        final List<IMessage> messages = EntityBaseHelper.messagesOf(entity);
        fetchBodies(messages);
        adapter.loadMessages(messages, savedInstanceState);
        scrollToMessage();
        onListReady();
        boolean footerSet = false;
        // Walks from the end of the list, so the first qualifying message is the last one in list
        // order. For [A, B, C] where C's mailbox type is 3, B is bound to the footer.
        for (ListIterator<IMessage> it = messages.listIterator(messages.size()); it.hasPrevious();) {
            final IMessage message = it.previous();
            registerAttachmentObservers(message);
            if (!footerSet && null != message.getMailbox() && message.getMailbox().getType() != 3) {
                footerSet = true;
                footerView.bindMessage(message);
            }
            // The old observer is removed first because fetchBodies may already have attached one,
            // and registerFetchBodyObserver does not check for an existing entry.
            if (message.isSigned()) {
                unregisterFetchBodyObserver(message);
                registerFetchBodyObserver(message, new FetchBodyObserver(message));
            }
        }
    }

    /**
     * Stores ids rather than objects, and only when an entity exists. Keys whose mailbox or
     * account does not resolve are left out, and restoreFromBundle then reads them as -1.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(null != entity){
            final IEntityBase entity = this.entity;
            state.putBoolean("Bundle_Is_Conversation", (entity instanceof IConversation));
            state.putLong("Bundle_Email_Item_Id", entity.getId());

            final IMailbox account = EntityBaseHelper.getMailbox(entity, mailbox);
            if (null != account) {
                state.putLong("Bundle_Context_Mailbox_Id", account.getId());
            }

            final IAccount acc = EntityBaseHelper.getAccount(entity, mailbox);
            if (null != acc) {
                state.putLong("Bundle_Context_Account_Id", acc.getId());
            }
            // Adapter state goes into the same bundle that loadMessages later passes back to
            // adapter.loadMessages.
            adapter.saveState(state);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is still null if the fragment is destroyed before onActivityCreated ran.
        if(null != adapter){
            adapter.clearConversation();
        }
    }

    /**
     * Resolves the mailbox first, then confirms the account exists, then loads the entity; any
     * failed lookup returns false. A mailbox id of -2 maps to the united inbox, and any other id,
     * including -1, goes through getMailboxById. The mailbox field is assigned before the later
     * checks, so it may already be changed when false is returned.
     */
    private boolean restoreFromBundle(@NonNull Bundle data) {
        final long entityId = data.getLong("Bundle_Email_Item_Id", -1);
        final boolean isConversation = data.getBoolean("Bundle_Is_Conversation");
        final long mailboxId = data.getLong("Bundle_Context_Mailbox_Id", -1);
        final long accountId = data.getLong("Bundle_Context_Account_Id", -1);

        if(mailboxId == -2L){
            mailbox = UnitedAccount.getInstance().getUnitedInbox();
        }else{
            try {
                mailbox = UnitedAccount.getInstance().getMailboxById(mailboxId);
            } catch (EntityNotFoundException e) {
                return false;
            }
        }
        // The account lookup only confirms that the account exists, and its result is discarded.
        // Ids equal to UnitedAccount.SEQUENCE_BASE or -1 skip the check.
        if(accountId != UnitedAccount.SEQUENCE_BASE && accountId != -1) {
            try {
                UnitedAccount.getInstance().getAccountById(accountId);
            } catch (EntityNotFoundException e) {
                return false;
            }
        }

        if (isConversation) {
            // A null conversation for the saved id counts as a failed restore.
            final IConversation conversation = mailbox.getConversation(entityId);
            if (null == conversation) {
                return false;
            }
            entity = conversation;
        } else {
            try {
                final IMessage message = UnitedAccount.getInstance().getMessageById(entityId);
                final IMailbox messageMailbox = EntityBaseHelper.getMailbox(message, null);

                // A single message is accepted only if its own mailbox is the same object as the
                // restored mailbox (compared by reference, not by equals).
                if(messageMailbox != mailbox) {
                    return false;
                }
                entity = message;
            } catch (EntityNotFoundException e) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDestroyView() {
        // Fetch observers are detached first, then the body and attachment observers, so model
        // callbacks stop reaching this fragment's adapter once its view is gone.
        clearFetchBodyObservers();
        clearObservers();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A hint that is still showing is dismissed and dropped. One that has already closed stays
        // referenced until showDeleteRestoreHint replaces it.
        if (null != deleteRestoreHint && deleteRestoreHint.isShowing()) {
            deleteRestoreHint.dismiss();
            deleteRestoreHint = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only a footer enabled in onActivityCreated follows the orientation. A disabled footer
        // stays hidden.
        if(adapter.getFooterEnabled()) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isFragmentActive() {
        // False before onCreateView has set multiView.
        return null != multiView && multiView.isActive();
    }

    @Override
    public IEntityBase getEntity() {
        return entity;
    }

    /**
     * Brings the adapter into line with the entity's current messages by walking the old and new
     * lists together. Matching ids advance both indices; an old message missing from the new list
     * is removed; otherwise the new message is placed at its index. Leftover old messages are then
     * removed and leftover new ones appended, download toasts are shown, the footer is rebound and
     * the options menu is rebuilt. Nothing happens while the adapter is missing or empty.
     */
    @Override
    @UiThread
    public synchronized void showMessage(@Nullable IMessage msg) {
        if(null == adapter || adapter.getItemCount() == 0){
            return;
        }

        List<IMessage> oldMessages = (List<IMessage>)adapter.getMessages();
        List<IMessage> newMessages = (List<IMessage>)EntityBaseHelper.messagesOf(entity);
        int oldMessageIndex = 0;
        int newMessageIndex = 0;
        int actuallyDeletedNeedDownloadMessageCount = 0;
        int newIncomeNeedDownloadMessageCount = 0;
        // Example with old [A, B, C] and new [A, C, D]. A matches, giving indices 1 and 1. B is
        // absent from the new list and is removed, so the old list becomes [A, C]. C then matches,
        // giving 2 and 2. The old list is exhausted, so D is added at index 2 after the loop.
        while(oldMessageIndex < oldMessages.size() && newMessageIndex < newMessages.size()){
            IMessage messageInNewMessages = newMessages.get(newMessageIndex);
            // Null entries are skipped on either side without moving the other index.
            if(null == messageInNewMessages){
                newMessageIndex++;
                continue;
            }
            IMessage messageInOldMessages = oldMessages.get(oldMessageIndex);
            if(null == messageInOldMessages){
                oldMessageIndex++;
                continue;
            }

            // Equal ids keep the existing item as it is; updateMessageAt is not called for it.
            if(messageInNewMessages.getId().equals(messageInOldMessages.getId())){
                oldMessageIndex++;
                newMessageIndex++;
                continue;
            }

            // This membership test uses the messages' equals, while the match above compares ids.
            if(newMessages.indexOf(messageInOldMessages) == -1){
                // removing from the adapter shrinks oldMessages, so the index stays
                removeMessage(messageInOldMessages);
                if(needsBodyDownload(messageInOldMessages)){
                    actuallyDeletedNeedDownloadMessageCount++;
                }
                continue;
            }

            // The old message is still present in the new list, so the new message is placed at
            // newMessageIndex ahead of it, and both indices then advance.
            updateMessageAt(messageInNewMessages, newMessageIndex);

            // The caller's requested message becomes the scroll target only when it is reached in
            // this branch, not when it matches by id or is appended after the loop.
            if (messageInNewMessages.equals(msg)) {
                this.message = messageInNewMessages;
                scrollToMessage();
            }

            newMessageIndex++;
            oldMessageIndex++;
        }
        // removing from the adapter shrinks oldMessages, so the index stays
        while (oldMessageIndex < oldMessages.size()) {
            final IMessage messageInOldMessages = oldMessages.get(oldMessageIndex);
            removeMessage(messageInOldMessages);
            if (needsBodyDownload(messageInOldMessages)) {
                actuallyDeletedNeedDownloadMessageCount++;
            }
        }
        // New messages past the walked range are added at their own index, and each one is counted
        // if its body still needs downloading.
        for (int i = newMessageIndex; i < newMessages.size(); i++) {
            final IMessage messageInNewMessages = newMessages.get(i);
            updateMessageAt(messageInNewMessages, i);
            if(needsBodyDownload(messageInNewMessages)){
                newIncomeNeedDownloadMessageCount++;
            }
        }

        // The deletion toast appears only when the conversation still has messages. The count is
        // given twice: once to choose the plural form and once to fill it in.
        if (actuallyDeletedNeedDownloadMessageCount > 0 && newMessages.size() > 0) {
            String toastMsg = activity.getResources().getQuantityString(R.plurals.message_delete_pending_dialog_message, actuallyDeletedNeedDownloadMessageCount, actuallyDeletedNeedDownloadMessageCount);
            ToastManager.showFormattedToast(R.drawable.toast_icon_loading, Toast.LENGTH_LONG, toastMsg);
        }

        if (newIncomeNeedDownloadMessageCount > 0) {
            String toastMsg = activity.getResources().getQuantityString(R.plurals.message_pending_dialog_message, newIncomeNeedDownloadMessageCount, newIncomeNeedDownloadMessageCount);
            ToastManager.showFormattedToast(R.drawable.toast_icon_loading, Toast.LENGTH_LONG, toastMsg);
        }

        // The footer follows the same rule loadMessages uses. When no message qualifies,
        // updateFooter keeps the current binding.
        IMessage eventMessage = findLastAvailableMessage(newMessages);
        updateFooter(eventMessage);

        // getActivity is null once the fragment is detached.
        if (null != getActivity()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * True only while the fragment is started and visible, for a message with a server id whose
     * mailbox type is not 3, 4 or 5, and which the activity's email list adapter does not hold
     * under its id. If that adapter is absent, the result is false.
     */
    private boolean needsBodyDownload(IMessage message) {

        IMailbox mailbox = message.getMailbox();
        if(started && userVisible && null != mailbox && mailbox.getType() != 3 && mailbox.getType() != 4 && mailbox.getType() != 5 && !TextUtils.isEmpty(message.getServerId())){
            BaseEmailAdapter baseEmailAdapter = ContextUtils.getEmailAdapter(activity);
            if(null != baseEmailAdapter && (baseEmailAdapter.getEntityById(message.getId()) == null)){
                return true;
            }
        }

        return false;
    }

    @Nullable
    private IMessage findLastAvailableMessage(List<IMessage> newMessages) {
        IMessage eventMessage = null;
        for (ListIterator<IMessage> it = newMessages.listIterator(newMessages.size()); it.hasPrevious();) {
            final IMessage message = it.previous();
            if (null != message.getMailbox() && message.getMailbox().getType() != 3) {
                eventMessage = message;
                break;
            }
        }
        return eventMessage;
    }

    /**
     * Rebinds only when the message id changes, so repeated showMessage calls with the same last
     * message leave the footer alone. A null argument keeps the current binding.
     */
    private void updateFooter(@Nullable IMessage newMessage) {
        if(null != newMessage) {
            final IMessage oldMessage = footerView.getMessage();
            if (null == oldMessage || !oldMessage.getId().equals(newMessage.getId())) {
                footerView.bindMessage(newMessage);
            }
        }
    }

    /**
     * Each insert or update marks all expanded items read while the fragment is started and
     * visible. The observer registration that follows ignores messages and attachments that are
     * already observed.
     */
    private void updateMessageAt(IMessage message, int index) {
        adapter.insertMessageAt(message, index);
        if(started && userVisible) {
            refreshMessageItems();
        }
        registerAttachmentObservers(message);
    }

    /**
     * The message's body and attachment observers are detached before the adapter drops it.
     */
    private void removeMessage(IMessage message) {
        unregisterBodyObserver(message);
        unregisterAttachmentAddObserver(message);
        unregisterAttachmentChangeObservers(message);
        adapter.removeMessage(message);
    }

    /**
     * Adds one add/remove observer per message and one change observer per current attachment.
     * Attachments added later get their change observer from
     * AttachmentAddObserver.onAttachmentAdded.
     */
    private void registerAttachmentObservers(IMessage message) {
        registerAttachmentAddObserver(message, new AttachmentAddObserver(message));
        for (IAttachment eachAttachment : message.getAttachments()) {
            registerAttachmentChangeObserver(eachAttachment, new AttachmentChangeObserver(eachAttachment));
        }
    }

    /**
     * The first call only records that the list is loaded; later calls mark expanded items read.
     * If setAllExpanded(true) runs before loadMessages, that first call sets listLoaded, and the
     * onListReady call from loadMessages then marks the items read.
     */
    private void onListReady() {
        if (listLoaded) {
            refreshMessageItems();
        } else {
            listLoaded = true;
        }
    }

    /**
     * Only messages whose adapter item is a full MessageItem are marked read. Snippets and
     * collapsed blocks are left unchanged.
     */
    private void refreshMessageItems() {
        if(null != adapter) {
            for (IMessage message : (List<IMessage>) adapter.getMessages()) {
                if (adapter.getItemFor(message) instanceof MessageItem) {
                    EmailItemHelper.setRead(message, true);
                }
            }
        }
    }

    /**
     * Returns early if a dialog exists, the feature or preference is off, or the reject period is
     * still running. That period ends at the last prompt time plus the filter's duration in days;
     * a duration of 3 adds 259,200,000 ms. If any message has classified candidate information,
     * messages are uploaded at once when uploading is enabled, and otherwise the dialog is
     * scheduled 5 seconds later.
     */
    final void showUploadPrompt() {
        //如果已经显示了Dialog
        if (null != dialog) {
            return;
        }

        if (!EmailFilterImpl.getInstance().isProposeEnabled()) {
            return;
        }

        if (!Preferences.getInstance().isPromoteEmailCandidateEnabled()) {
            return;
        }

        //如果退出时长没有到
        long proposeRejectDuration = Preferences.getInstance().getPromoteEmailLastTime() + TimeUnit.DAYS.toMillis(EmailFilterImpl.getInstance().getProposeRejectDuration());
        if (System.currentTimeMillis() < proposeRejectDuration) {
            return;
        }

        boolean isEntityHasCandidate = false;
        List<IMessage> entityMessages = EntityBaseHelper.messagesOf(entity);
        // Stops at the first message whose information is a CandidateInformation in the CLASSIFIED
        // state.
        for (IMessage each : entityMessages) {
            if (each.getInformation() instanceof CandidateInformation) {
                CandidateInformation information = (CandidateInformation) each.getInformation();
                if (information.getState() == CandidateInformation.CandidateState.CLASSIFIED) {
                    isEntityHasCandidate = true;
                    break;
                }
            }
        }

        if (isEntityHasCandidate) {
            if (Preferences.getInstance().isUploadEmailCandidateEnabled()) {
                ProposeUploadDialog.uploadCandidateMessages(activity, true);
            } else {
                // The delayed runnable checks visibility, the drawer and the session again before
                // building the dialog, because things may have changed during the wait.
                activity.getHandler().postDelayed(new PromoteCandidateRunnable(entity), 5 * 1000);
            }
        }
    }

    /**
     * The argument becomes userVisible. Going from visible to not visible stops the activity's
     * audio player, and becoming visible runs onListReady.
     */
    @Override
    public void setAllExpanded(boolean allExpanded) {
        if(userVisible && !allExpanded){
            JadeAudioPlayer audioPlayer = ContextUtils.getAudioPlayer(activity);
            if(null != audioPlayer){
                audioPlayer.stop();
            }
        }
        this.userVisible = allExpanded;
        if(userVisible) {
            onListReady();
        }
    }

    @Override
    public void setScreenshotCallback(Screenshot.IScreenshotCallback callback) {
        // A white drawing-cache background makes areas the list does not paint come out white in
        // the capture.
        multiView.setDrawingCacheBackgroundColor(Color.WHITE);
        new Screenshot().startCapture(multiView, callback);
    }

    /**
     * Requires mailbox to be set.
     */
    @Override
    public IBaseAccount getAccount() {
        return mailbox.getAccount();
    }

    @Override
    public ListCategory getCategory() {
        return ContextUtils.getListCategory(activity);
    }

    @Override
    public void composeDraft(long sourceId) {
        ComposeHelper.editDraft(activity, sourceId);
    }

    /**
     * With more than one message, the adapter deletes only this one and returns a hint, which
     * replaces any hint still showing. For the last remaining message, the host is told that the
     * whole entity changed instead.
     */
    @Override
    public void showDeleteRestoreHint(IMessage entity) {
        if(adapter.getMessages().size() != 1) {
            if (null != deleteRestoreHint && deleteRestoreHint.isShowing()) {
                deleteRestoreHint.dismiss();
            }
            deleteRestoreHint = adapter.deleteMessage(entity);
        }else{
            host.onEntityUpdated(this.entity);
        }
    }

    @Override
    public void replyMessage(final IMessage message, boolean replyAll, long messageSequence) {
        // Reply opens the composer only when checkForwardable allows it, passing the reply-all
        // choice and sequence through unchanged.
        if(checkForwardable(message, false)) {
            ComposeHelper.reply(activity, message, replyAll, messageSequence);
        }
    }

    /**
     * When the message has attachments, the user chooses to forward with or without them, and each
     * choice and a cancel record an analytics event. Without attachments the message is forwarded
     * directly, with the attachment flag set to true.
     */
    @Override
    public void forwardMessage(final IMessage message, final long messageSequence) {
        if(checkForwardable(message, true)) {
            if (MessageUtils.hasAttachments(message)) {
                InformationDialog.showWithTexts(activity, null, new DialogBase.DialogCallback() {
                    @Override
                    public void onForwardWithAttachment() {
                        UmengStatistics.trackEvent(activity, "reader_forward_with_attachment", "click_with_attachment");
                        ComposeHelper.forward(activity, message, true, messageSequence);
                    }

                    @Override
                    public void onForwardWithoutAttachment() {
                        UmengStatistics.trackEvent(activity, "reader_forward_with_attachment", "click_without_attachment");
                        ComposeHelper.forward(activity, message, false, messageSequence);
                    }

                    @Override
                    public void onForwardCancel() {
                        UmengStatistics.trackEvent(activity, "reader_forward_with_attachment", "click_cancel");
                    }
                }, getString(R.string.cancel), getString(R.string.forward_with_attachments), getString(R.string.forward_without_attachments)).showDialog();
            } else {
                ComposeHelper.forward(activity, message, true, messageSequence);
            }
        }
    }

    /**
     * Rejects a null source. It also rejects a message from a non-default account that has no
     * server id, no collection id and no loaded body, showing a toast that names the message's
     * folder. An account that is not an IAccount counts as not default.
     */
    private boolean checkForwardable(IMessage source, boolean forward) {
        if (null == source) {
            LogUtils.e(LogCategory.READER, "Cannot find the source message to forward");
            return false;
        }

        boolean notDefaultAccount = true;
        if(this.getAccount() instanceof IAccount) {
            notDefaultAccount = !((IAccount) this.getAccount()).isDefault();
        }

        if (notDefaultAccount && TextUtils.isEmpty(source.getServerId()) && TextUtils.isEmpty(source.getCollectionId()) && !source.isBodyLoaded()) {
            // The forward flag only chooses whether "forward" or "reply" wording goes into the
            // shared tip text.
            String textFormat = forward ? getString(R.string.message_forward_not_support) : getString(R.string.message_reply_not_support);
            String message = getString(R.string.message_forwording_reply_not_support_tips_above, textFormat, source.getMailbox().getFolderPath());
            ToastManager.showIconToast(R.drawable.ic_info_outline_white_24dp, message);
            LogUtils.d(LogCategory.READER, message);
            return false;
        }

        return true;
    }

    /**
     * Nothing is registered once the activity is missing or finishing. A body that is already
     * observed keeps its first observer.
     */
    @Override
    public void observeBody(IBody body) {
        if (null != activity && !activity.isFinishing()) {
            registerBodyObserver(body, new BodyChangeObserver(body));
        }
    }

    @Override
    public void expandSnippet(MessageSnippetItem snippetItem) {
        adapter.expandSnippet(snippetItem);
        // Expanding a snippet marks its message read at once, without waiting for onPause or a
        // visibility change.
        EmailItemHelper.setRead(snippetItem.getMessage(), true);
    }

    /**
     * Keeps the item just below the block at the same screen position. Its top is measured before
     * the expansion, and the scroll is posted so it runs after the adapter has inserted the hidden
     * items. If that item starts at index 5 with top 120 px and ends up at index 8, the list
     * scrolls to 8 with offset 120.
     */
    @Override
    public void expandCollapsedBlock(SuperCollapsedBlockItem superCollapsedBlockItem) {
        int offset = 0;
        final int targetIndex = adapter.indexOfItem(superCollapsedBlockItem);
        IConversationItem nextItem = null;
        if(targetIndex + 1 < adapter.getItemCount()){
            nextItem = adapter.getItem(targetIndex + 1);
            View topView = multiView.getLayoutManager().findViewByPosition(targetIndex + 1);
            // The offset stays 0 when that item has no laid-out view.
            if(null != topView)
                offset = topView.getTop();
        }
        adapter.expandCollapsedBlock(superCollapsedBlockItem);
        if(null != nextItem){
            final IConversationItem finalNextItem = nextItem;
            final int finalOffset = offset;
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    int index = adapter.indexOfItem(finalNextItem);
                    if(index >= 0 && index < adapter.getItemCount()){
                        multiView.scrollToPositionWithOffset(index, finalOffset);
                    }
                }
            });
        }
    }

    /**
     * Replaces any fetch observer on the message with one that carries the callbacks, starts the
     * fetch, and notifies the host right away. The host is notified again, with null, 800 ms after
     * the fetch finishes.
     */
    @Override
    public void fetchBody(IMessage message, Runnable onSucess, Runnable onFail) {
        fetchBodyFor(message, new FetchBodyObserver(message, onSucess, onFail));
        host.onMessageUpdated(message);
    }

    @Override
    public void toggleMessage(MessageItem messageItem) {
        adapter.collapseMessage(messageItem);
    }

    /**
     * Collapsing the last message item collapses everything and jumps to the top. Otherwise only
     * this item collapses, and after the collapse has been posted the list scrolls to the item if
     * it is off screen. The index is read before the collapse and used unchanged afterwards.
     */
    @Override
    public void collapseMessage(MessageItem messageItem) {
        final int index = adapter.indexOfItem(messageItem);
        if(adapter.isLastMessageItem(index)){
            UmengStatistics.trackEvent(activity, "read_scale", "read_scale_to_collapse_all_messages");
            adapter.collapseMessages();
            multiView.getLayoutManager().scrollToPosition(0);
        }else{
            UmengStatistics.trackEvent(activity, "read_scale", "read_scale_to_collapse_message");
            adapter.collapseMessage(messageItem);
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    int notVisibleIndex = -1;
                    // Only a LinearLayoutManager exposes the visible range; with any other
                    // manager, no scroll happens.
                    if(multiView.getLayoutManager() instanceof LinearLayoutManager){
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)multiView.getLayoutManager();
                        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                        int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                        if(index < firstVisiblePosition || index > lastVisiblePosition){
                            notVisibleIndex = index;
                        }
                    }
                    if(notVisibleIndex != -1){
                        multiView.getLayoutManager().scrollToPosition(notVisibleIndex);
                    }
                }
            });
        }
    }

    @Override
    public void chooseCertificate() {
        // Opens the system key-alias picker with no key types, issuers, host, port or preselected
        // alias. An empty alias is recorded as a failed install or back press. A chosen alias is
        // added off the main thread, and the items are then refreshed if the conversation is
        // visible.
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
                    @Override
                    public void alias(final String alias) {
                        boolean isAliasValid = !TextUtils.isEmpty(alias);
                        if (!isAliasValid) {
                            UmengStatistics.trackEvent(activity, "certificate_details", "reader_certificate_install_fail_or_back");
                        } else {
                            UmengStatistics.trackEvent(activity, "certificate_details", "reader_certificate_install_success");
                            AsyncTask<Void, Void, Void> addCertificaitonTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    AuthorizedIdManager.getInstance().addAlias(alias);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    if (userVisible) {
                                        adapter.refreshItems();
                                    }
                                }
                            };
                            addCertificaitonTask.execute();
                        }
                    }
                }, null, null,
                null,
                -1,
                null);

    }

    /**
     * Connectivity is refreshed first so the check sees the current state. Nothing is fetched when
     * offline or when LogUtils.NO_PREFETCH is set, and deleted messages are skipped unless
     * LogUtils.PREFETCH_DELETED is set.
     */
    private void fetchBodies(Collection<IMessage> messages) {
        ConnectivityUtils.getInstance().refresh();
        if (ConnectivityUtils.getInstance().isConnected() && !LogUtils.NO_PREFETCH) {
            for (IMessage message : messages) {
                if (message.isDeleted() && !LogUtils.PREFETCH_DELETED) {
                    continue;
                }
                fetchBodyFor(message, new FetchBodyObserver(message));
            }
        }
    }

    /**
     * The old observer is removed before the new one is added, because registerFetchBodyObserver
     * overwrites the map entry without detaching the previous observer from the message. The fetch
     * starts only after the observer is attached, so its start callback is not missed.
     */
    private void fetchBodyFor(IMessage message, FetchBodyObserver observer) {
        unregisterFetchBodyObserver(message);
        registerFetchBodyObserver(message, observer);
        message.fetchBody(true);
    }


    /**
     * Does nothing for a null message or a message id with no registered observer.
     */
    private void unregisterAttachmentAddObserver(@Nullable IMessage message) {
        if (null != message) {
            MessageObserver observer = attachmentAddObservers.get(message.getId());
            if (null != observer) {
                if (LogUtils.DEBUG_OBSERVER) {
                    LogUtils.trace(LogCategory.READER, "unregister attachmentAddObserver %s", message.getSubject());
                }
                message.removeObserver(observer);
                attachmentAddObservers.remove(message.getId());
            }
        }
    }

    /**
     * A second registration for the same message id is ignored, so repeated updateMessageAt calls
     * keep a single add observer per message.
     */
    private void registerAttachmentAddObserver(@Nullable IMessage message, @Nullable AttachmentAddObserver attachmentAddChangeObserver) {
        if (null != message && null != attachmentAddChangeObserver && null == attachmentAddObservers.get(message.getId())) {
            if (LogUtils.DEBUG_OBSERVER) {
                LogUtils.trace(LogCategory.READER, "register attachmentAddObserver %s", message.getSubject());
            }
            message.addObserver(attachmentAddChangeObserver);
            attachmentAddObservers.put(message.getId(), attachmentAddChangeObserver);
        }
    }

    /**
     * Only the attachments the message currently lists are checked. Entries for attachments it no
     * longer lists stay in the map until clearObservers.
     */
    private void unregisterAttachmentChangeObservers(@Nullable IMessage message) {
        if (null != message) {
            for (IAttachment eachAttachment : message.getAttachments()) {
                AttachmentObserver observer = attachmentChangeObservers.get(eachAttachment);
                if (null != observer) {
                    if (LogUtils.DEBUG_OBSERVER) {
                        LogUtils.trace(LogCategory.READER, "unregister attachmentAddChangeObserver for message %s attachment id = %s", message, eachAttachment.getId());
                    }
                    eachAttachment.removeObserver(observer);
                    attachmentChangeObservers.remove(eachAttachment);
                }
            }
        }
    }

    /**
     * Attachments without a parent message are not observed, and an attachment already in the map
     * keeps its first observer.
     */
    private void registerAttachmentChangeObserver(@Nullable IAttachment attachment, @Nullable AttachmentChangeObserver attachmentChangeObserver) {
        if (null != attachment && null != attachmentChangeObserver && null != attachment.getMessage() && !attachmentChangeObservers.containsKey(attachment)) {
            if (LogUtils.DEBUG_OBSERVER) {
                LogUtils.trace(LogCategory.READER, "register attachmentAddChangeObserver for message %s attachment id = %s", attachment.getMessage().getSubject(), attachment.getId());
            }
            attachment.addObserver(attachmentChangeObserver);
            attachmentChangeObservers.put(attachment, attachmentChangeObserver);
        }
    }

    /**
     * The observer is found through the message's current HTML body, so only a body that is still
     * that message's HTML body is detached.
     */
    private void unregisterBodyObserver(@Nullable IMessage message) {
        if (null != message && null != message.getHtmlBody()) {
            IBody body = message.getHtmlBody();
            BodyObserver observer = bodyChangeObservers.get(body);
            if (null != observer) {
                if (LogUtils.DEBUG_OBSERVER) {
                    LogUtils.trace(LogCategory.READER, "register body observer for message %s", message.getSubject());
                }
                body.removeObserver(observer);
                bodyChangeObservers.remove(body);
            }
        }
    }

    /**
     * Adds at most one observer per body; later calls for the same body are ignored.
     */
    private void registerBodyObserver(@Nullable IBody body, @Nullable BodyChangeObserver bodyChangeObserver) {
        if (null != body && null != bodyChangeObserver) {
            if (!bodyChangeObservers.containsKey(body)) {
                body.addObserver(bodyChangeObserver);
                if (LogUtils.DEBUG_OBSERVER) {
                    LogUtils.trace(LogCategory.READER, "register body observer %s", body.getMessage().getSubject());
                }
                bodyChangeObservers.put(body, bodyChangeObserver);
            }
        }
    }

    /**
     * Body observers keyed by the body object. observeBody fills the map, removeMessage drops
     * single entries, and clearObservers empties it.
     */
    private Map<IBody, BodyChangeObserver> bodyChangeObservers = new HashMap<>();

    private void unregisterFetchBodyObserver(@Nullable IMessage message) {
        if (null != message) {
            RequestObserver observer = fetchBodyObservers.get(message.getId());
            if (null != observer) {
                if (LogUtils.DEBUG_OBSERVER) {
                    LogUtils.trace(LogCategory.READER, "unregister fetchBodyObserver for message %s", message.getSubject());
                }
                message.removeRequestObserver(observer);
                fetchBodyObservers.remove(message.getId());
            }
        }
    }

    /**
     * Callers must unregister first: put replaces the map entry, and an older observer would then
     * stay attached to the message without being tracked.
     */
    private void registerFetchBodyObserver(@Nullable IMessage message, @Nullable FetchBodyObserver fetchBodyObserver) {
        if (null != message && null != fetchBodyObserver) {
            if (LogUtils.DEBUG_OBSERVER) {
                LogUtils.trace(LogCategory.READER, "register fetchBodyObserver for message %s", message.getSubject());
            }
            message.addRequestObserver(fetchBodyObserver);
            fetchBodyObservers.put(message.getId(), fetchBodyObserver);
        }
    }

    /**
     * Detaches and empties the body, attachment-change and attachment-add maps in turn. Fetch
     * observers are handled by clearFetchBodyObservers, which onDestroyView calls first.
     */
    private void clearObservers() {
        for (Map.Entry<IBody, BodyChangeObserver> entry : bodyChangeObservers.entrySet()) {
            entry.getKey().removeObserver(entry.getValue());
        }
        bodyChangeObservers.clear();

        for (Map.Entry<IAttachment, AttachmentChangeObserver> attachmentChangeObserver : attachmentChangeObservers.entrySet()) {
            attachmentChangeObserver.getKey().removeObserver(attachmentChangeObserver.getValue());
        }
        attachmentChangeObservers.clear();

        // The LongSparseArray is walked by position, and each observer carries the message it is
        // attached to.
        for (int i = 0; i < attachmentAddObservers.size(); i++) {
            AttachmentAddObserver observer = attachmentAddObservers.valueAt(i);
            observer.message.removeObserver(observer);
        }

        attachmentAddObservers.clear();
    }

    private void clearFetchBodyObservers() {
        for (int i = 0; i < fetchBodyObservers.size(); i++) {
            FetchBodyObserver observer = fetchBodyObservers.valueAt(i);
            observer.message.removeRequestObserver(observer);
        }

        fetchBodyObservers.clear();
    }

    /**
     * Fetch-request observers keyed by message id. There is one per message as long as callers
     * unregister before registering.
     */
    private LongSparseArray<FetchBodyObserver> fetchBodyObservers = new LongSparseArray<>();

    /**
     * onEntityUpdated is called when the last remaining message is deleted. onMessageUpdated is
     * called with the message when a fetch starts, and with null 800 ms after a fetch finishes.
     */
    public interface IConversationFragmentDelegate extends ReaderFragment.IReaderDelegate {
        void onEntityUpdated(IEntityBase entityBase);
        void onMessageUpdated(@Nullable IMessage message);
    }

    /**
     * Start, finish, and a change to the paused state redraw the matching MessageItem's download
     * state, always on the UI thread. Progress and resume events are ignored.
     */
    abstract class MessageDownloadObserver extends RequestObserver {
        protected final IMessage message;

        public MessageDownloadObserver(IMessage message) {
            this.message = message;
        }

        private void refreshMessageItem() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IConversationItem item = adapter.getItemFor(message);
                    if (item instanceof MessageItem) {
                        ((MessageItem) item).updateDownloadState();
                    }
                }
            });
        }

        @Override
        public void onPausedChanged(boolean paused) {
            if (paused) {
                refreshMessageItem();
            }
        }

        @Override
        public void onStart() {
            refreshMessageItem();
        }

        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onFinish(Job.FinishResult result) {
            refreshMessageItem();
        }

        @Override
        public void onJobResume(Job job) {
        }
    }

    /**
     * Optional success and failure callbacks run on the activity's handler after the adapter
     * refreshes the message item. The single-argument constructor leaves both null.
     */
    private class FetchBodyObserver extends MessageDownloadObserver {
        final Runnable onSuccess;
        final Runnable onFailure;

        FetchBodyObserver(IMessage message) {
            super(message);
            this.onSuccess = null;
            this.onFailure = null;
        }

        FetchBodyObserver(IMessage message, Runnable onSuccess, Runnable onFailure) {
            super(message);
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        /**
         * After the base class redraws the download state, returns early if the activity is not
         * marked created. Otherwise the observer detaches itself so a later fetch can register
         * anew, posts the item refresh and callbacks, notifies the host with null after 800 ms,
         * and tries showUploadPrompt again.
         */
        @Override
        public void onFinish(final Job.FinishResult result) {
            super.onFinish(result);
            if (!activityCreated) {
                return;
            }
            unregisterFetchBodyObserver(message);
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(result.isSuccess()){
                        if(adapter == null){
                            throw new RuntimeException("why adapter is null? "+EntityBaseHelper.getSubject(entity, mailbox));
                        }
                        adapter.refreshMessageItem(message);
                    }
                    // At most one callback runs, chosen by result.isSuccess(), and only if it was
                    // supplied.
                    if (result.isSuccess() && onSuccess != null) {
                        onSuccess.run();
                    }
                    if (!result.isSuccess() && onFailure != null) {
                        onFailure.run();
                    }
                }
            });

            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != host) {
                        host.onMessageUpdated(null);
                    }
                }
            }, 800);
            showUploadPrompt();
        }

        @Override
        public void onEnd() {
            //do nothing
        }

    }

    /**
     * Both callbacks are empty. Keeping one instance per attachment in attachmentChangeObservers
     * lets registration skip attachments that are already tracked.
     */
    class AttachmentChangeObserver extends AttachmentObserver {

        AttachmentChangeObserver(IAttachment attachment) {
            super(attachment);
        }

        @Override
        public void onAttachmentChanged(IAttachment entity) {
        }

        @Override
        public void onAttachmentRemoved(IAttachment entity) {
        }
    }

    /**
     * Holds its own message reference so clearObservers can detach it without looking anything up
     * by id.
     */
    class AttachmentAddObserver extends MessageObserver {
        IMessage message;

        AttachmentAddObserver(IMessage message) {
            super(message);
            this.message = message;
        }

        /**
         * A newly added attachment first gets its own change observer, then the adapter is told on
         * the UI thread.
         */
        @Override
        public void onAttachmentAdded(final IAttachment attachment) {
            if (null == attachment || !activityCreated) {
                return;
            }
            registerAttachmentChangeObserver(attachment, new AttachmentChangeObserver(attachment));

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.attachmentUpdated(attachment);
                }
            });
        }

        /**
         * On the UI thread, passes the attachment and its message to the adapter's attachmentAdded
         * and drops the attachment's entry from attachmentChangeObservers.
         */
        @Override
        public void onAttachmentRemoved(final IAttachment attachment) {
            if (null == attachment || !activityCreated) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.attachmentAdded(attachment, message);
                    attachmentChangeObservers.remove(attachment);
                }
            });
        }

        @Override
        public void onMessageUpdated(IMessage entity) {

        }

        @Override
        public void onMessageRemoved(IMessage entity) {

        }
    }

    /**
     * Body changes are ignored. When a body is removed, the owning message's item is refreshed on
     * the UI thread, provided the activity is marked created.
     */
    class BodyChangeObserver extends BodyObserver {

        public BodyChangeObserver(IBody body) {
            super(body);
        }

        @Override
        public void onBodyChanged(IBody entity) {

        }

        @Override
        public void onBodyRemoved(final IBody body) {
            if (null == body || !activityCreated) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(adapter == null){
                        throw new RuntimeException("why adapter is null? "+EntityBaseHelper.getSubject(entity, mailbox));
                    }
                    adapter.refreshMessageItem(body.getMessage());
                }
            });
        }
    }

    /**
     * Holds the entity captured when the prompt was scheduled. It shows the dialog only if the
     * conversation is still visible, the fragment is attached, the end drawer is closed and the
     * upload session was not cancelled. The dialog is stored in the dialog field, which blocks
     * later prompts.
     */
    private class PromoteCandidateRunnable implements Runnable {
        private final IEntityBase entity;

        public PromoteCandidateRunnable(IEntityBase entity) {
            this.entity = entity;
        }

        @Override
        public void run() {
            if (userVisible && getActivity() != null && !ContextUtils.getEmailDrawer(activity).isDrawerOpen(Gravity.END) && !ProposeUploadDialog.isSessionCancelled()) {
                dialog = ProposeUploadDialog.create(getActivity(), entity);
                dialog.showDialog();
            }
        }
    }
}
