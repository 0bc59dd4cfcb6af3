/*
 * Shows one folder's conversations in a RecyclerView, uses a CheckAnimator as its selection state,
 * and keeps the load-more footer and the empty state in step with the data. setDisplayMode reads
 * the sort type from settings, updates the folder's comparator if it differs, then refreshDisplay
 * loads HomeDataStore into this adapter and scrolls to the top. Data changes come back through
 * onListUpdated and notifyDataChanged, which recompute the empty state and rebuild the selection
 * against the new rows. Edit mode begins on the first check-value change reported to the selection
 * listener, which starts the check animation. exitEditMode clears the selection, reverses the
 * animation and prefetches around the visible rows. Sync callbacks move the footer between
 * SYNCING, IDLE and ERROR.
 */
package com.eldaren.email.ui.list.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.datastore.HomeDataStore;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.info.EmailListItem;
import com.eldaren.email.ui.list.info.LoadMoreItem;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.ui.list.info.StatusItem;
import com.eldaren.email.ui.list.view.FooterView;
import com.eldaren.email.ui.list.view.ListItemViewType;
import com.eldaren.email.ui.list.view.MessageListItemView;
import com.eldaren.email.ui.message.BaseMessageActivity;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.textbinding.EntityUtils;

import java.util.Collection;
import java.util.Set;

public class MessageListAdapter extends BaseEmailAdapter<Void, LoadMoreItem> implements
        MessageListItemView.ItemViewDelegate {
    private final CheckAnimator checkAnimator;
    /**
     * Null means no empty state has been reported yet, so the next updateEmptyState always
     * notifies; release resets it to null.
     */
    private Boolean lastEmpty;
    private MessageActionListener listener;
    private final SelectionState.SelectionListener selectionListener;
    /**
     * Remembers a select-all request so that fillSelection after a data change selects the newly
     * arrived ids as well.
     */
    private boolean allSelected;
    /**
     * Backs isSelectionMode: set on the first check-value change and cleared only in exitEditMode.
     */
    private boolean editMode;

    public MessageListAdapter(BaseMessageActivity activity, Container container, Account3
            config) {
        super(activity, container, config);

        // The footer item is created here, so hasFooter then depends on its visibility flag.
        setFooter(new LoadMoreItem(getConfig()));

        // The system short animation time sets the length of the check transition.
        final int animDuration = activity.getResources().getInteger(android.R.integer
                .config_shortAnimTime);
        checkAnimator = new CheckAnimator(this, animDuration);
        selectionListener = new SelectionState.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                ContextLookup.refreshEditMode(actions);
            }

            @Override
            public void onCheckValueChanged(int newValue) {
                // Only the first change enters edit mode and starts the 0 to 200 animation; later
                // changes just refresh the edit UI and the options menu.
                if (!editMode) {
                    checkAnimator.onSelectionStarted();
                    editMode = true;
                }
                ContextLookup.refreshEditMode(actions);
                actions.invalidateOptionsMenu();
            }
        };
        // The same listener is set again in refreshDisplay each time the list is reloaded.
        checkAnimator.setListener(selectionListener);
    }

    @Override
    public void release() {
        super.release();
        // Clearing lastEmpty makes the next empty-state check report to the listener even if
        // emptiness is unchanged.
        checkAnimator.reset();
        lastEmpty = null;
    }

    @Override
    public Account3 getConfig() {
        final Account3 config = super.getConfig();
        // Throws rather than returning null, since the methods here dereference the config
        // directly.
        if (config == null) {
            throw new IllegalStateException("mMailbox = null in MessageAdapter");
        }
        return config;
    }

    public void setMessageActionListener(MessageActionListener listener) {
        this.listener = listener;
    }

    public void setListType(ListType type) {
        listType = type;
    }

    public boolean captureVisibleIds() {
        // Returns the flag computed in refreshDisplay: an ascending sort on a real folder.
        return selectable;
    }

    public boolean isSyncRequired() {
        // All three conditions must hold: shouldDisplay for the config, the host's list type is
        // ALL_LIST, and the owner is not a supported account.
        return MessageStates.shouldDisplay(getConfig()) &&
                ContextLookup.findListType(actions) == ListType.ALL_LIST &&
                !AccountHelper.isSupportedAccount(owner);
    }

    @Override
    protected void setDisplayMode(boolean sync) {
        // labelProvider holds the sort type chosen in settings; it is compared with the sort order
        // stored in the folder's comparator.
        labelProvider = AppSettings.getInstance().getSortingType(owner, getConfig());
        final SortType sortType = SortType.fromSortOrder(getConfig().getComparator());
        // Outside a sync, a changed comparator is set through runWithProgress, with refreshDisplay
        // passed as its last runnable. The sync path sets the comparator and refreshes inline. An
        // unchanged sort refreshes at once on both paths.
        if (!sync) {
            if (labelProvider != sortType) {
                ViewUtils.runWithProgress(actions, new Runnable() {
                    @Override
                    public void run() {
                        getConfig().setComparator(SortType.createSortOrder(labelProvider,
                                owner));
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        refreshDisplay();
                    }
                });
            } else {
                refreshDisplay();
            }
        } else {
            if (labelProvider != sortType) {
                getConfig().setComparator(SortType.createSortOrder(labelProvider, owner));
            }
            refreshDisplay();
        }
    }

    private void refreshDisplay() {
        checkAnimator.setListener(selectionListener);
        // Also passed to the data store load and returned by captureVisibleIds.
        selectable = labelProvider.isAscending() && MailboxUtils.isRealFolder(getConfig());
        final HomeDataStore dataStore = HomeDataStore.getInstance();
        dataStore.load(owner, getConfig(), selectable, labelProvider, listType,
                this, this);
        bindModel(dataStore);
        // later changes of the store (a sync, a push) reach the list
        dataStore.bind(this);
        dataStore.load(this);
        // Forced with true so the listener hears the empty state of the newly loaded list even if
        // it matches the previous folder's.
        updateEmptyState(true);
        scrollTo(0);
    }

    /**
     * Rows are redrawn on return to the screen, so their relative times are current.
     */
    public void onResume() {
        notifyDataChanged();
    }

    public void onListShown() {
        refreshFooterVisibility();
    }

    public void refreshFooterVisibility() {
        // An ALL_LIST folder with sync enabled and id2 other than -2 keeps the footer while empty,
        // so there is still something to trigger a load from.
        final boolean fromAllList = listType == ListType.ALL_LIST && getConfig().getId2() !=
                -2 && getConfig().isSyncEnabled();
        boolean footerEnabled = getFooter() != null && (getDataCount() != 0 || fromAllList) &&
                getFooter().isVisibleIn(listType);
        // Three outcomes: show the footer when it becomes enabled, hide it when it becomes
        // disabled, or, if it stays shown and idle, set IDLE again and redraw that row.
        if (!hasFooter() && footerEnabled) {
            super.showFooter();
        } else if (hasFooter() && !footerEnabled) {
            super.hideFooter();
        } else if (hasFooter() && getFooter().getState() == StatusItem.State.IDLE) {
            getFooter().setState(StatusItem.State.IDLE);
            refreshFooter();
        }
    }

    @Override
    public boolean accept(MessageDetails entity) {
        boolean accept = true;
        // UNREAD_LIST rejects read entities, STAR_LIST accepts only what isSelectableEntity
        // allows, and any other type accepts everything.
        switch (listType) {
            case UNREAD_LIST:
                if (isEntityRead(entity)) {
                    accept = false;
                }
                break;
            case STAR_LIST:
                accept = isSelectableEntity(entity);
                break;
            default:
                break;
        }
        return accept;
    }

    @Override
    protected EmailListItem createItemModel(MessageDetails entity) {
        final MessageItem conversation = EntityUtils.getConversation(entity);
        // Returns null when the entity has no conversation; bindItemViewHolder then leaves the row
        // unbound.
        return conversation == null ? null : new EmailListItem(entity, conversation,
                owner, getConfig());
    }

    private void updateEmptyState(boolean always) {
        boolean isEmpty = getDataCount() == 0;
        // Without the force flag, only a change in emptiness reports: false to false stays silent,
        // while true to false calls onEmptyStateChanged.
        if (always || lastEmpty == null || !lastEmpty.equals(isEmpty)) {
            // Stricter than refreshFooterVisibility, because MessageStates.shouldDisplay must also
            // be true.
            final boolean fromAllList = listType == ListType.ALL_LIST && getConfig().getId2() !=
                    -2 && MessageStates.shouldDisplay(getConfig()) && getConfig()
                    .isSyncEnabled();
            boolean footerEnabled = getFooter() != null && getFooter().isVisibleIn(listType) &&
                    (!isEmpty || fromAllList);
            if (!hasFooter() && footerEnabled) {
                super.showFooter();
            } else if (hasFooter() && !footerEnabled) {
                super.hideFooter();
            }
            if (listener != null) {
                listener.onEmptyStateChanged(isEmpty, listType, fromAllList);
            }

            lastEmpty = isEmpty;
        }
    }

    @Override
    protected void onListUpdated() {
        updateEmptyState(false);
        // In selection mode the selection is rebuilt against the new rows. If the list is now
        // empty, edit mode ends; otherwise the menu is invalidated so it reflects the new state.
        if (isSelectionMode()) {
            checkAnimator.fillSelection(allSelected);
            if (getDataCount() == 0) {
                exitEditMode();
            } else {
                actions.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean notifyDataChanged() {
        // When the base class reports nothing changed, the selection is left as it was.
        if (!super.notifyDataChanged()) {
            return false;
        }

        if (isSelectionMode()) {
            checkAnimator.fillSelection(allSelected);
        }
        return true;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (Logger2.DEBUG) {
            Logger2.debug("MessageAdapter", "create view type: %d", viewType);
        }

        // The view type selects the row layout, and the adapter becomes the row's delegate for
        // onItemClick and onItemLongClick.
        final MessageListItemView view = ListItemViewType.create(actions, viewType);
        view.setItemViewDelegate(this);
        return new ItemViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MessageDetails entity = getEntityAt(position);
        final MessageItem lastMessage = EntityUtils.getConversation(entity);
        // Only logged here; createItemModel then also returns null and binding stops below.
        if (lastMessage == null) {
            Logger2.warn("MessageAdapter", "get last message is null >>> %s", entity);
        }
        if (Logger2.DEBUG) {
            Logger2.verbose("MessageAdapter", "bind view entity: %s [size: %d, edit: %s]",
                    lastMessage == null ? "null" : lastMessage.toString(),
                    entityObservers.size(), isSelectionMode());
        }

        final EmailListItem item = createItemModel(entity);
        if (item == null) {
            Logger2.logEvent(Logger2.Event.LIST_BIND_VIEW_ENTITY_EMPTY.name(), "entity size: %d",
                    entity.getSize());
            return;
        }

        final MessageListItemView view = ((ItemViewHolder) holder).view;
        // The checked state is set before bindItem, from the selection ids.
        view.setChecked(checkAnimator.isSelected(entity.getId2()));
        view.bindItem(item);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof ItemViewHolder) {
            final MessageListItemView view = ((ItemViewHolder) holder).view;
            if (view.getEntity() != null) {
                // A reattached row first syncs with the running or finished check animation, then
                // gets its checked state, then redraws its check view.
                checkAnimator.applyCheckState(view);
                view.setChecked(checkAnimator.isSelected(view.getEntity().getId2()));
                view.updateCheckView();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof ItemViewHolder) {
            final MessageListItemView view = ((ItemViewHolder) holder).view;
            // Ends the deferred check update started when the row was attached or animated.
            checkAnimator.resetCheckState(view);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        final FooterView footerView = new FooterView(actions);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks act only when the footer item has a mailbox, and they tell the listener
                // whether the last sync ended in ERROR.
                final LoadMoreItem item = getFooter();
                if (item.getMailbox() != null) {
                    final boolean isError = StatusItem.State.ERROR == (item.getState());
                    AnalyticsTracker.trackEvent(footerView.getContext(),
                            "homelist_click_load_more", MailboxUtils.getFolderTypeKey(item
                                    .getMailbox()));
                    if (listener != null) {
                        listener.onLoadMoreClicked(isError);
                    }
                }
            }
        });
        return new HeaderViewHolder(footerView);
    }

    @Override
    protected void bindFooterViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((FooterView) holder.itemView).bind(getFooter());
    }

    private void prefetchAround() {
        final int first = listView.getFirstVisiblePosition();
        final int last = listView.getLastVisiblePosition();
        // The last visible position can be past the data, for example on the footer row: with 20
        // rows and last = 25, it is clamped to 19.
        final int actualLast = last >= getDataCount() ? getDataCount() - 1 : last;
        // PagePrefetcher records the ids around this range and later calls scrollTo with the
        // position it finds.
        new PagePrefetcher(actions.getHandler(), this, first, actualLast).setListener(new
                        PagePrefetcher.PositionListener() {
                            @Override
                            public void onPositionFound(int position) {
                                scrollTo(position);
                            }
                        }
        ).start();
    }

    public void exitEditMode() {
        // Reports the count of edit actions before the counter is zeroed.
        AnalyticsTracker.trackEvent(actions, "homelist_edit_ops", "edit_action_num_" + checkAnimator
                .getCheckValue());
        checkAnimator.setCheckValue(0);
        // Clears the selection while editMode is still true; this does nothing if nothing is
        // selected.
        notifyDataSetChanged(false);
        // Starts the 200 to 0 animation, and only then is edit mode cleared.
        checkAnimator.onSelectionEnded();
        editMode = false;
        allSelected = false;
        ContextLookup.refreshEditMode(actions);
        actions.invalidateOptionsMenu();
        prefetchAround();
    }

    public SelectionState getSelectionState() {
        return checkAnimator;
    }

    private void toggleSelection(MessageDetails entity) {
        if (entity != null) {
            boolean selected = checkAnimator.isSelected(entity.getId2());
            // Flips one id; allSelected is recomputed so a later fillSelection keeps the whole
            // list selected only if every row is now checked.
            checkAnimator.setSelected(entity.getId2(), !selected);
            allSelected = checkAnimator.isAllSelected();
            onEntityUpdated(entity);
        }
    }

    public void toggleSelectAll() {
        // Selects every row unless all are already selected, in which case it clears them all.
        notifyDataSetChanged(!checkAnimator.isAllSelected());
    }

    public void notifyDataSetChanged(boolean allSelected) {
        this.allSelected = allSelected;
        // Deselecting with nothing selected skips the selection update and the redraw; for
        // example, false with a count of 0 does nothing.
        if (allSelected || checkAnimator.getSelectionCount() > 0) {
            checkAnimator.setSelectedAll(getIds(), allSelected);
            notifyDataChanged();
        }
    }

    public boolean isAllExcluded() {
        return checkAnimator.isAllExcluded();
    }

    public Set<Folder> getSelectedItems() {
        return checkAnimator.getSelectedItems();
    }

    public Collection<MessageDetails> getSelectedMessages() {
        return checkAnimator.getSelectedMessages();
    }

    public boolean isAllSelected() {
        return checkAnimator.isAllSelected();
    }

    public boolean hasSelection() {
        return checkAnimator.hasSelection();
    }

    @Override
    public boolean isSelectionMode() {
        return editMode;
    }

    void restoreScrollAnchor(int value) {
        // Called on every animator frame; pushes the value to each visible row view, skipping
        // other child views.
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            if (child instanceof MessageListItemView) {
                ((MessageListItemView) child).setCheckAnimationValue(value);
            }
        }
    }

    void animateChildrenChecks(int value) {
        // Called once when the animation starts, with its start value.
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            if (child instanceof MessageListItemView) {
                ((MessageListItemView) child).beginDeferredUpdate(value);
            }
        }
    }

    void resetChildrenChecks() {
        // Called when the animation ends normally.
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            if (child instanceof MessageListItemView) {
                ((MessageListItemView) child).endDeferredUpdate();
            }
        }
    }

    public void incrementEditActionCount() {
        // Actions are counted only in edit mode, and exitEditMode reports the total.
        if (isSelectionMode()) {
            checkAnimator.setCheckValue(checkAnimator.getCheckValue() + 1);
        }
    }

    public void onSyncStarted() {
        // The state is set before the footer may be shown, so the inserted row already displays
        // SYNCING.
        getFooter().setState(StatusItem.State.SYNCING);
        if (!hasFooter()) {
            super.showFooter();
        }
        notifyItemChanged(getFooterPosition());
    }

    public void onSyncFinished(boolean success) {
        // Success sets IDLE and forces an empty-state report; failure sets ERROR and leaves the
        // footer shown so it can be clicked again.
        final StatusItem.State state = success ? StatusItem.State.IDLE : StatusItem.State.ERROR;
        getFooter().setState(state);
        if (success) {
            updateEmptyState(true);
        }
        notifyItemChanged(getFooterPosition());
    }

    @Override
    public void onItemClick(final MessageDetails entity) {
        if (entity != null) {
            // In edit mode a tap toggles the row's selection; otherwise the listener opens the
            // message.
            if (isSelectionMode()) {
                toggleSelection(entity);
            } else {
                AnalyticsTracker.trackEvent(actions, "homelist_mail_ops", "open_mail_item");
                if (listener != null) {
                    listener.onMessageOpened(entity);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(MessageDetails entity) {
        boolean handled = false;
        // A long press selects the entity only outside selection mode, and returns false while
        // selection mode is already on.
        if (!isSelectionMode()) {
            AnalyticsTracker.trackEvent(actions, "homelist_edit_ops", "long_click_to_edit_mode");
            ViewUtils.vibrateShort(actions);
            toggleSelection(entity);
            handled = true;
        }
        return handled;
    }

    /**
     * Host callbacks for opening a message, changes in emptiness and load-more clicks.
     */
    public interface MessageActionListener {
        void onMessageOpened(MessageDetails messageDetails);

        void onEmptyStateChanged(boolean isEmpty, ListType listType, boolean fromAllList);

        void onLoadMoreClicked(boolean isError);
    }
}
