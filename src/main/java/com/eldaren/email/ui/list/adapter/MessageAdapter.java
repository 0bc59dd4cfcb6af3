/*
 * Backs the email list in a RecyclerView: it shows the conversations or messages of one mailbox,
 * manages a selection-based edit mode and drives a load-more footer. The mailbox decides the mode:
 * conversations are listed and observed unless the mailbox is a draft or outbox, in which case
 * single messages are used. Selection state lives in an EmailEditModeHelper that all selection
 * methods delegate to, and the editMode flag gates clicks, binding and footer refreshes. List
 * emptiness changes are reported through IMessageListListener, while swipes go to listListener.
 * Entity updates reach the views by posting position-based refreshes to the activity handler.
 */
package com.eldaren.email.ui.list.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IConversation;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMashUpMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.EmailActivity;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.ui.list.item.HomeListFooterItem;
import com.eldaren.email.ui.list.item.ListFooterItem;
import com.eldaren.email.ui.list.view.EmailItemView;
import com.eldaren.email.ui.list.view.ListFooterView;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MessageAdapter extends BaseEmailAdapter<Void, HomeListFooterItem> {
    private final IBaseMailbox mailbox;
    /**
     * Owns the selected entity ids and the check animations; created in the constructor and reset
     * on reload.
     */
    final EmailEditModeHelper editModeHelper;
    MessageAdapter.IMessageListListener listener;

    static final String TAG = MessageAdapter.class.getSimpleName();
    /**
     * Set true only in the selection callback when the count first changes, and false only in
     * exitEditMode; canLoadMore() returns this value.
     */
    boolean editMode;
    /**
     * Last select-all state, re-applied to the helper whenever data changes in edit mode so rows
     * that arrive later match it.
     */
    private boolean selectAll;
    /**
     * Emptiness reported in the last state notification; null means nothing has been reported yet,
     * so the next check always fires.
     */
    private Boolean lastEmptyState;
    private final IEditModeHelper.ISelectCallback selectCallback;

    public MessageAdapter(EmailActivity activity, IBaseAccount account, IBaseMailbox mailbox) {
        super(activity, account);
        this.account = account;
        this.mailbox = mailbox;
        this.selectMode = MailboxUtil.isNotDraftOrOutbox(this.mailbox);
        setFooter(new HomeListFooterItem(this.mailbox));
        // The platform short animation time is the duration of the helper's check animations.
        int duration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        editModeHelper = new EmailEditModeHelper(this, duration);
        // editMode is only ever set true here, so edit mode starts when the helper reports a
        // changed selection count, for example after a long click selects the first row.
        selectCallback = new IEditModeHelper.ISelectCallback() {

            @Override
            public void onSelectionRestored() {
                ContextUtils.updateEmailActivity(MessageAdapter.this.activity);
            }

            @Override
            public void onSelectionCountChanged(int selectedCount) {
                if (!editMode) {
                    editModeHelper.onEnterEditMode();
                    editMode = true;
                }
                ContextUtils.updateEmailActivity(MessageAdapter.this.activity);
                MessageAdapter.this.activity.invalidateOptionsMenu();
            }
        };
        editModeHelper.setSelectCallback(selectCallback);
        itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof EmailItemView) {
                    if (((EmailItemView)v).getEntity() == null) {
                        return;
                    }

                    // canLoadMore() is the edit mode flag, so a tap in edit mode toggles the row
                    // instead of opening it.
                    if (canLoadMore()) {
                        toggleSelection(((EmailItemView)v).getEntity());
                    } else {
                        UmengStatistics.trackEvent(MessageAdapter.this.activity, "homelist_mail_ops", "open_mail_item");
                        EmailItemView emailItemView = (EmailItemView) v;
                        // A row left in its swiped state reports the swipe to listListener rather
                        // than opening the item.
                        if (emailItemView.getViewSwiped()) {
                            listListener.onItemSwiped(emailItemView.getEntity());
                        } else {
                            if(listener != null) {
                                listener.onItemClicked(emailItemView.getEntity());
                            }
                        }

                    }
                }
            }
        };
        itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v instanceof EmailItemView) {
                    // Long click starts a selection only outside edit mode and while the reader is
                    // not shown; returning false otherwise lets normal click handling proceed.
                    if (!canLoadMore() && !ContextUtils.isReaderShown(MessageAdapter.this.activity)) {
                        UmengStatistics.trackEvent(MessageAdapter.this.activity, "homelist_edit_ops", "long_click_to_edit_mode");
                        UiUtilities.vibrateShort(MessageAdapter.this.activity);
                        toggleSelection(((EmailItemView)v).getEntity());
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public void reload() {
        super.reload();
        editModeHelper.reset();
        // Clearing the cached emptiness makes the next state check notify the listener even if
        // emptiness is unchanged.
        lastEmptyState = null;
    }

    public IBaseMailbox getMailbox() {
        return mailbox;
    }

    public void setListener(MessageAdapter.IMessageListListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves the message a row displays: for a conversation it asks the mailbox for the message
     * within that conversation, a message is returned as itself, and anything else, or a
     * conversation with no mailbox, gives null. A failed lookup is logged with the current stack
     * and still returns null.
     */
    @Override
    protected IMessage getMessageOf(IEntityBase entity) {
        IMessage message = null;
        if (entity instanceof IConversation && this.mailbox != null) {
            message = mailbox.getMessageInConversation((IConversation) entity);
            if (message == null) {
                LogUtils.e(LogUtils.LogCategory.ENTITY, "Fail to get last message for conversation %d in mailbox %s of account %s, %s",
                        ((IConversation) entity).getLastDate(), this.mailbox.getFolderPath(), this.mailbox.getAccount().getDescription(),
                        LogUtils.formatStackTrace(Thread.currentThread().getStackTrace()));
            }
        } else if (entity instanceof IMessage) {
            message = (IMessage) entity;
        }
        return message;
    }

    /**
     * Rebuilds the display collection from scratch and registers the mailbox observer again
     * through loadItems before refilling it.
     */
    public void unregisterAllEntityObservers() {
        displayCollection = createDisplayCollection();
        loadItems();
        // Only entities whose account is non-null, belongs to the united account set and passes
        // the category filter are listed; for example, a starred-only category drops unstarred
        // conversations.
        Set<IAccount> accounts = new HashSet<>(UnitedAccount.getInstance().getAccounts());
        if (this.selectMode) {
            for (IConversation conversation : this.mailbox.getConversations()) {
                if (conversation.getAccount() != null && accounts.contains(conversation.getAccount()) && accept(conversation)) {
                    this.displayCollection.add(conversation);
                }
            }
        } else {
            for (IMessage message : this.mailbox.getMessages()) {
                if (message.getAccount() != null && accounts.contains(message.getAccount()) && accept(message)) {
                    this.displayCollection.add(message);
                }
            }
        }
        // The callback is set again so selection changes keep reaching this adapter after the
        // rebuild.
        editModeHelper.setSelectCallback(selectCallback);
        notifyDataChanged();
        // Forced, so the listener hears the state even when emptiness matches the last report.
        notifyStateChanged(true);
    }

    @Override
    public boolean accept(final IEntityBase entity) {
        switch (category) {
            case STAR_LIST:
                return isStarred(entity);
            case UNREAD_LIST:
                return isUnread(entity);
            default:
                return true;
        }
    }

    public void setCategory(final ListCategory category) {
        this.category = category;
    }

    /**
     * Shows the footer when there are rows, or when the all-list category is shown for an inbox
     * whose id is not -2, provided the footer itself is visible in the category. When the footer
     * is already shown and idle it is redrawn in place.
     */
    public void updateFooter() {
        boolean visible = category == ListCategory.ALL_LIST && mailbox.getMailboxId() != -2
                && mailbox.isInbox();
        boolean showFooter = getFooter() != null
                && ((getDataCount() != 0) || visible)
                && getFooter().isVisibleIn(category);
        if (!hasFooter() && showFooter) {
            super.showFooter();
        } else if (hasFooter() && !showFooter) {
            super.hideFooter();
        } else if (hasFooter() && getFooter().getLoadState() == ListFooterItem.LoadState.IDLE) {
            getFooter().setLoadState(ListFooterItem.LoadState.IDLE);
            notifyItemChanged(getFooterPosition());
        }
    }

    public boolean isAllListView() {
        return MailboxUtils.supportsAllList(this.mailbox) &&
               ContextUtils.getListCategory(activity) == ListCategory.ALL_LIST;
    }

    /**
     * Registers the conversation or message observer according to selectMode; any mailbox that is
     * not an IMailbox is cast to IMashUpMailbox.
     */
    @Override
    public void loadItems() {
        if (selectMode) {
            if (mailbox instanceof IMailbox) {
                ((IMailbox) mailbox).addMailboxObserver(conversationMailboxObserver);
            } else {
                ((IMashUpMailbox) mailbox).addMailboxObserver(conversationMailboxObserver);
            }
        } else {
            if (mailbox instanceof IMailbox) {
                ((IMailbox) mailbox).addMailboxObserver(messageMailboxObserver);
            } else {
                ((IMashUpMailbox) mailbox).addMailboxObserver(messageMailboxObserver);
            }
        }
    }
    @Override
    public void clearDisplayItems() {
        if (selectMode) {
            if (mailbox instanceof IMailbox) {
                ((IMailbox) mailbox).removeMailboxObserver(conversationMailboxObserver);
            } else {
                ((IMashUpMailbox) mailbox).removeMailboxObserver(conversationMailboxObserver);
            }
        } else {
            if (mailbox instanceof IMailbox) {
                ((IMailbox) mailbox).removeMailboxObserver(messageMailboxObserver);
            } else {
                ((IMashUpMailbox) mailbox).removeMailboxObserver(messageMailboxObserver);
            }
        }
    }

    /**
     * Batches of up to 100 entities are applied at once on the calling thread; larger ones go
     * through mailbox.postTask only when callback is true and a mailbox exists. For example, 150
     * entities with callback true are posted, while 150 with callback false, or 100 with either,
     * run immediately.
     */
    @Override
    protected void applyToEntities(final Collection<IEntityBase> objects,
            final UpdateItemCommand command, boolean callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (final IEntityBase object : objects) {
                    command.apply(object);
                }
            }
        };

        if (objects.size() <= 100) {
            runnable.run();
        } else {
            boolean post = callback && mailbox != null;
            if (post) {
                mailbox.postTask(runnable);
            } else {
                runnable.run();
            }
        }
    }

    @Override
    protected DisplayItem createItem(IEntityBase entity) {
        // A null message yields no item, and bindItemViewHolder then leaves the row unbound.
        IMessage message = getMessageOf(entity);
        return message == null ? null : new DisplayItem(entity, message, account, mailbox);
    }

    /**
     * Refreshes the footer and tells the listener when emptiness changes; unforced calls with the
     * same emptiness as last time return early. The all-inbox flag additionally requires the
     * mailbox to support the all list.
     */
    private void notifyStateChanged(boolean force) {
        boolean isEmpty = getDataCount() == 0;

        if (!force && (lastEmptyState != null && lastEmptyState.equals(isEmpty))) {
            return;
        }

        boolean allInboxView = category == ListCategory.ALL_LIST
                && mailbox.getMailboxId() != -2
                && MailboxUtils.supportsAllList(mailbox)
                && mailbox.isInbox();
        boolean showFooter = getFooter() != null
                && getFooter().isVisibleIn(category)
                && (!isEmpty || allInboxView);
        if (!hasFooter() && showFooter) {
            super.showFooter();
        } else if (hasFooter() && !showFooter) {
            super.hideFooter();
        }

        if (listener != null) {
            listener.onStateChanged(isEmpty, category, allInboxView);
        }

        // Recorded last so an early return never updates the cache.
        lastEmptyState = isEmpty;
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        // In edit mode the stored select-all flag is pushed back into the helper after the data
        // refresh.
        if (canLoadMore()) {
            editModeHelper.selectAll(selectAll);
        }
    }

    @Override
    protected void onItemsChanged() {
        notifyStateChanged(false);
        // In edit mode an emptied list leaves edit mode; otherwise the menu is refreshed for the
        // new selection.
        if (canLoadMore()) {
            editModeHelper.selectAll(selectAll);
            if (getDataCount() == 0) {
                exitEditMode();
            } else {
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void postEntityUpdate(final IEntityBase entity) {
        // Runs later on the activity handler, so the position is looked up when the post runs;
        // entities not within the data range are skipped, and valid positions are shifted by the
        // header count to adapter positions.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                int position = getPosition(entity);
                if (LogUtils.DEBUG) {
                    LogUtils.debug(TAG, "item update >>> %d >>> %s", position, entity);
                }
                if (position >= 0 && position < getDataCount()) {
                    notifyItemChanged(position + getHeaderCount());
                }
            }
        });
    }


    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        IEntityBase entity = getEntityAtPosition(position);
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "bind view entity: %s [size: %d, edit: %s]",
                    getMessageOf(entity).getSubject(), entityObservers.size(), canLoadMore());
        }

        // The check state comes from the helper by entity id, so selection survives view
        // recycling.
        DisplayItem emailItem = createItem(entity);
        if (emailItem != null) {
            EmailItemView emailItemView = ((EmailItemViewHolder) holder).emailItemView;
            emailItemView.setSwipeActive(canLoadMore());
            emailItemView.setChecked(editModeHelper.isSelected(entity.getEntityId()));
            emailItemView.setShowToCc(showToCc);
            boolean swiped = emailItemView.bind(emailItem);
            // If bind reports no swipe while the view is still marked swiped, listListener is told
            // the swipe was reset.
            if (listListener != null && !swiped && emailItemView.getViewSwiped()) {
                listListener.onSwipeReset();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof EmailItemViewHolder) {
            EmailItemView emailItemView = ((EmailItemViewHolder) holder).emailItemView;
            if (emailItemView.getEntity() != null) {
                editModeHelper.applyCheckAnimation(emailItemView);
                emailItemView.setChecked(editModeHelper.isSelected(emailItemView.getEmailItem().getEntityId()));
                emailItemView.updateCheckbox();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof EmailItemViewHolder) {
            EmailItemView emailItemView = ((EmailItemViewHolder) holder).emailItemView;
            // Ends any running check animation before the view leaves the window.
            editModeHelper.finishItemAnimation(emailItemView);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        final ListFooterView footerView = new ListFooterView(activity);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeListFooterItem item = getFooter();
                if (item.getMailbox() != null) {
                    // Passes whether the last load failed, so the listener can treat the tap as a
                    // retry.
                    boolean onError = ListFooterItem.LoadState.ERROR == item.getLoadState();
                    UmengStatistics.trackEvent(footerView.getContext(), "homelist_click_load_more", MailboxUtil
                            .getMailboxTypeName(item.getMailbox()));
                    if (listener != null) {
                        listener.onLoadMore(onError);
                    }
                }
            }
        });

        return new FooterViewHolder(footerView);
    }

    @Override
    protected void bindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListFooterView footerView = (ListFooterView) holder.itemView;
        footerView.bindItem(getFooter());
    }

    /**
     * Uses the current visible range to pick a position and scrolls to it once ListScrollHelper
     * resolves one. When the last visible position equals the data count, such as 20 with 20 rows,
     * it is clamped to 19, the last entity index.
     */
    private void scrollToVisibleItem() {
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();
        final int lastItemPosition = lastPosition == getDataCount() ? getDataCount() - 1 : lastPosition;

        new ListScrollHelper(activity.getHandler(), this, firstPosition, lastItemPosition)
                .setCallback(new ListScrollHelper.ListScrollCallback() {
                    @Override
                    public void onPositionResolved(int position) {
                        scrollToPosition(position);
                    }
                }).scheduleScrollCheck();
    }

    /**
     * Reports how many edit actions were counted, then resets that count, deselects every row,
     * leaves helper edit mode, clears both flags and refreshes the activity, menu and scroll
     * position.
     */
    public void exitEditMode() {
        UmengStatistics.trackEvent(activity, "homelist_edit_ops", "edit_action_num_" + editModeHelper.getAnimationValue());
        editModeHelper.setAnimationValue(0);
        setAllSelected(false);
        editModeHelper.onExitEditMode();
        editMode = false;
        selectAll = false;
        ContextUtils.updateEmailActivity(activity);
        activity.invalidateOptionsMenu();
        scrollToVisibleItem();
    }

    public IEditModeHelper getEditModeHelper(){
        return editModeHelper;
    }

    /**
     * Flips one entity's selection, recomputes the select-all flag from the helper and redraws
     * just that row.
     */
    public void toggleSelection(IEntityBase entity) {
        boolean hasSelected = editModeHelper.isSelected(entity.getEntityId());
        editModeHelper.setSelected(entity.getEntityId(), !hasSelected);
        selectAll = editModeHelper.isAllSelected();
        postEntityUpdate(entity);
    }

    public void toggleSelectAll() {
        setAllSelected(!editModeHelper.isAllSelected());
    }

    /**
     * Skips the loop when clearing a selection that is already empty; otherwise sets every listed
     * entity and redraws only rows whose state actually changed.
     */
    public void setAllSelected(boolean selectAll) {
        this.selectAll = selectAll;
        if (selectAll || editModeHelper.getSelectedCount() > 0) {
            for (int i = 0; i < getDataCount(); i++) {
                IEntityBase entity = getEntityAtPosition(i);
                boolean alreadySelected = editModeHelper.isSelected(entity.getEntityId());
                editModeHelper.setSelected(entity.getEntityId(), selectAll);
                if (alreadySelected != selectAll) {
                    postEntityUpdate(entity);
                }
            }
        }
    }
    @Override
    public boolean canLoadMore() {
        return editMode;
    }

    public boolean hasSelection() {
        return editModeHelper.canMoveSelected();
    }

    public boolean isSelectionEmpty() {
        return editModeHelper.canDeleteSelected();
    }

    public Set<IAccount> getSelectedAccounts() {
        return editModeHelper.getSelectedAccounts();
    }

    public Collection<IEntityBase> getSelectedItems() {
        return editModeHelper.getSelectedEntities();
    }

    public boolean isAllSelected() {
        return editModeHelper.isAllSelected();
    }

    public boolean hasSelectedEntities() {
        return editModeHelper.hasSelection();
    }

    /**
     * These three forward to listView, so they need it to be set.
     */
    public void setCheckAnimation(int value) {
        listView.setCheckAnimationValue(value);
    }

    public void setScrollOffset(int scrollOffset) {
        listView.setScrollOffset(scrollOffset);
    }

    public void resetScroll() {
        listView.resetScroll();
    }

    /**
     * Counts edit actions only in edit mode; exitEditMode reports the total and sets it back to 0.
     */
    public void incrementEditCount() {
        if (canLoadMore()) {
            editModeHelper.setAnimationValue(editModeHelper.getAnimationValue() + 1);
        }
    }

    /**
     * The footer is shown before the refresh so getFooterPosition refers to a footer that exists.
     */
    public void startLoadMore() {
        getFooter().setLoadState(ListFooterItem.LoadState.SYNCING);

        if (!hasFooter()) {
            super.showFooter();
        }

        notifyItemChanged(getFooterPosition());
    }

    /**
     * Success sets the footer to idle and forces a state report, so the listener hears even an
     * unchanged empty state; failure sets the error state that the footer click passes on as a
     * retry.
     */
    public void finishLoad(boolean success) {
        ListFooterItem.LoadState state = success ? ListFooterItem.LoadState.IDLE : ListFooterItem.LoadState.ERROR;
        getFooter().setLoadState(state);
        if (success) {
            notifyStateChanged(true);
        }
        notifyItemChanged(getFooterPosition());
    }

    /**
     * Receives emptiness changes with the category and all-inbox flag, item opens outside edit
     * mode, and footer load-more taps.
     */
    public interface IMessageListListener {
        void onStateChanged(boolean isEmpty, ListCategory category, boolean allInbox);
        void onItemClicked(IEntityBase entity);
        void onLoadMore(boolean onError);
    }
}
