/*
 * Shows a DataStore's threads and messages as RecyclerView rows, with an optional header and
 * footer around them. Adapter positions and collection indexes differ by the header count.
 * DataStore callbacks become RecyclerView notifications. Before most of these, the ids of up to
 * eight visible rows are recorded, and afterwards the list scrolls back to the first of them the
 * model still holds. An ItemStore serves either the live collection or a frozen copy; while the
 * copy is in use, notifications are skipped. Row views register observers on their entity while
 * attached, and each change they report becomes a single-row update. Entities pending removal are
 * held in selectedItems, excluded through isExcluded and skipped by those updates.
 */
package com.eldaren.email.ui.list.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityListener;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailboxListenerAdapter;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.RangeSink;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.ui.datastore.DataStore;
import com.eldaren.email.ui.datastore.DataStoreSnapshot;
import com.eldaren.email.ui.datastore.EntityCollection;
import com.eldaren.email.ui.datastore.ItemFilter;
import com.eldaren.email.ui.datastore.ItemListener;
import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.list.ListType;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.list.info.EmailListItem;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.ui.list.info.StatusItem;
import com.eldaren.email.ui.list.view.ListItemViewType;
import com.eldaren.email.ui.list.view.MessageListItemView;
import com.eldaren.email.ui.message.BaseMessageActivity;
import com.eldaren.email.ui.message.MessageListActions;
import com.eldaren.email.ui.message.MessageListCallbacks;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.ui.textbinding.EntityUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseEmailAdapter<HeaderItem, FooterItem extends StatusItem>
        extends HeaderFooterAdapter<RecyclerView.ViewHolder, HeaderItem, MessageDetails, FooterItem>
        implements MessageListCallbacks, DataStore.DataObserver, DataStore.Callback, ItemFilter, ItemListener {
    private static final String TAG = "BaseEmailAdapter";

    protected BaseMessageActivity actions;

    ListType listType = ListType.ALL_LIST;

    private Account3 config;
    protected GestureLinearView listView;
    /**
     * Set by setSortType. getItemLabel reads its text extractor to build row labels.
     */
    protected SortType labelProvider;
    protected boolean selectable;
    protected Container owner;
    protected DataStore model;
    /**
     * Created by bindModel, so every method that reads rows needs bindModel to have run first.
     */
    private ItemStore items;
    private boolean showAvatars;
    private boolean compactView;

    /**
     * Upper bound on how many visible entity ids are recorded as scroll anchors.
     */
    private static final int ANCHOR_COUNT = 8;
    /**
     * Data count at the last notification. notifyDataSetChanged posts onListUpdated only when the
     * new count differs from it.
     */
    private AtomicInteger lastSize = new AtomicInteger(0);
    /**
     * Entities pending removal. isExcluded hides them, and the update listeners skip row refreshes
     * for them until applyPendingRemoval or onItemRemoved drops them.
     */
    private Set<MessageDetails> selectedItems = new HashSet<MessageDetails>();
    /**
     * Keyed by row view, so a detached view removes exactly the observer instance that was
     * registered for it.
     */
    Map<MessageListItemView, EntityListener> entityObservers = new HashMap<MessageListItemView, EntityListener>();
    /**
     * Range sinks attached to syncing messages, keyed by the row view that attached them.
     */
    private Map<MessageListItemView, RangeSink> entityListeners = new HashMap<MessageListItemView, RangeSink>();

    // Ids of the items visible at the top of the list, used to keep the scroll position
    private Long[] recentIds = new Long[ANCHOR_COUNT];

    protected BaseEmailAdapter(BaseMessageActivity actions, Container owner, Account3 config) {
        this.actions = actions;
        this.owner = owner;
        this.config = config;
        // Initial display preferences come from AppSettings. setPreferences can change them later.
        this.showAvatars = AppSettings.getInstance().isShowToCcIcon();
        this.compactView = AppSettings.getInstance().isShowSubjectFirstLine();
    }

    protected void onListUpdated() {
    }

    protected abstract void setDisplayMode(boolean markRead);

    protected abstract EmailListItem createItemModel(MessageDetails item);

    public boolean isSelectionMode() {
        return false;
    }

    public ListType getListType() {
        return listType;
    }

    /**
     * Returns true only when the sort type actually changes, and only then calls
     * setDisplayMode(false). Passing the current sort type does nothing.
     */
    public boolean setSortType(SortType sortType) {
        boolean changed = false;
        if (labelProvider != sortType) {
            labelProvider = sortType;
            setDisplayMode(false);
            changed = true;
        }
        return changed;
    }

    /**
     * Entering background makes the ItemStore take a fresh copy, and the following
     * notifyDataChanged does nothing because it checks isBackground. Leaving background switches
     * reads back to the live collection and refreshes with it.
     */
    public void setRunInBackground(boolean background) {
        items.setBackground(background);
        notifyDataChanged();
    }

    /**
     * Unlike setSortType, this passes true to setDisplayMode.
     */
    public void refresh() {
        setDisplayMode(true);
    }

    protected Account3 getConfig() {
        return config;
    }

    public void setGestureView(GestureLinearView listView) {
        this.listView = listView;
    }

    /**
     * Each call replaces the ItemStore, so background state resets to off and a new copy of the
     * collection is taken.
     */
    protected void bindModel(DataStore model) {
        this.model = model;
        items = new ItemStore(this.model.getItems());
    }

    public DataStoreSnapshot getFolder() {
        return model == null ? null : model.createFactory();
    }

    /**
     * Range sinks are removed before observers, then the adapter is unbound from the model. model
     * must already be bound.
     */
    public void release() {
        clearEntityListeners();
        clearObservers();
        model.unbind(this);
    }

    public MessageDetails getEntityById(Long id) {
        return items.getEntityById(id);
    }

    Set<Long> getIds() {
        return items.getIds();
    }

    /**
     * Returns a collection index with no header offset, or -1 when the id is not in the active
     * collection.
     */
    int indexOfId(Long id) {
        MessageDetails entity = getEntityById(id);
        return entity != null ? items.indexOf(entity) : -1;
    }

    /**
     * Takes a collection index, as indexOfId returns it; null when no entity stands there.
     */
    Long getIdAt(int index) {
        MessageDetails entity = items.getEntityAt(index);
        return entity != null ? entity.getId2() : null;
    }

    private int indexOfEntity(MessageDetails entity) {
        return entity == null ? -1 : items.indexOf(entity);
    }

    Folder getEntityFolder(Long id) {
        MessageDetails entity = getEntityById(id);
        return entity == null ? null : entity.getFolder();
    }

    boolean isEntityRead(MessageDetails entity) {
        return entity.isRead();
    }

    boolean isSelectableEntity(MessageDetails entity) {
        return EntityUtils.isEntityFlagged(entity);
    }

    /**
     * Scans the collection that is currently active, live or frozen. An empty list counts as all
     * read.
     */
    public boolean allRead() {
        for (int i = 0; i < items.size(); i++) {
            if (!isEntityRead(items.getEntityAt(i))) {
                return false;
            }
        }

        return true;
    }

    boolean isScrollable() {
        // Compares the span between the last and first visible adapter positions with the data
        // count. For example, with rows 0 to 9 visible the span is 9, so this returns true for 10
        // items and false for 9.
        if (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() < getDataCount()) {
            return true;
        }
        return false;
    }

    /**
     * position is a data index, and the header offset is added here. Nothing happens when the row
     * is already between the first and last visible positions. Otherwise the scroll is posted to
     * the activity's handler rather than done inline.
     */
    public void scrollTo(final int position) {
        if (listView != null && position >= 0 && position < getDataCount()) {
            final int index = getHeaderCount() + position;
            final int first = listView.getFirstVisiblePosition();
            final int last = listView.getLastVisiblePosition();
            if (index >= first && index <= last) {
                return;
            }

            actions.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listView.scrollToPosition(index);
                }
            });
        }
    }

    public void setPreferences(boolean showAvatars, boolean compactView) {
        // Triggers a refresh only when at least one of the two flags changes.
        if (this.showAvatars != showAvatars || compactView != this.compactView) {
            this.showAvatars = showAvatars;
            this.compactView = compactView;
            notifyDataChanged();
        }
    }

    /**
     * The position is shifted for the header, and for the footer row, before getEntityAt removes
     * the header again. Example with a header, five items and a footer (seven rows): position 5
     * becomes 6, matches the last row, drops back to 5, and getEntityAt reads item 4.
     */
    public String getItemLabel(int position) {
        if (hasHeader()) {
            position++;
        }
        if (hasFooter() && position == getItemCount() - 1) {
            position--;
        }

        MessageDetails entity = getEntityAt(position);

        return entity == null ? null : this.labelProvider.getTextExtractor().extractText(entity);
    }

    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    /**
     * Uses the first completely visible adapter position. A thread yields its latest message, a
     * message item yields itself, and anything else, such as a header row, yields null.
     */
    public MessageItem getFocusedEntity() {
        MessageDetails entity = getEntityAt(listView.getFirstCompletelyVisiblePosition());
        MessageItem focused = null;
        if (entity instanceof Thread) {
            focused = ((Thread)entity).getLatestMessage();
        } else if (entity instanceof MessageItem) {
            focused = (MessageItem)entity;
        }

        return focused;
    }

    /**
     * Data rows plus one row each for a header and a footer, when present.
     */
    @Override
    public int getItemCount() {
        int count = items.size();
        if (hasHeader()) {
            count++;
        }
        if (hasFooter()) {
            count++;
        }
        return count;
    }

    public int getDataCount() {
        return items.size();
    }

    /**
     * Takes an adapter position. The header is subtracted only when there are items, so with an
     * empty list position 0 is passed through unchanged.
     */
    public MessageDetails getEntityAt(int position) {
        if (hasHeader() && items.size() > 0) {
            position--;
        }

        return items.getEntityAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows for which getEntityAt returns null report -1 as their id.
        return getEntityAt(position) != null ? getEntityAt(position).getId2() : -1;
    }

    @Override
    public int getItemViewType(int position) {
        // When the base class returns -1 for a position, the row type is resolved from that
        // entity's conversation message.
        int ret = super.getItemViewType(position);
        if (ret == -1) {
            ret = ListItemViewType.resolve(EntityUtils.getConversation(getEntityAt(position)));
        }

        return ret;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder v, int position) {
        // The subclass builds the row model. When it returns null, the view keeps whatever it was
        // bound to before. The cast assumes data rows use ItemViewHolder.
        MessageDetails entity = getEntityAt(position);
        if (Logger2.debugEnabled) {
            MessageItem mailItem = EntityUtils.getConversation(entity);
            String mail = mailItem == null ? null : MeetingTextFormatter.getDisplayName(mailItem);
            Logger2.debug(TAG, "bind view entity: %s [size: %d]", mail, entityObservers.size());
        }

        EmailListItem item = createItemModel(entity);
        if (item != null) {
            ((ItemViewHolder)v).view.bindItem(item);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof ItemViewHolder) {
            MessageListItemView view = ((ItemViewHolder)holder).view;
            if (view.getEntity() != null) {
                bindViewObserver(view);
                view.flushPendingUpdate();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof ItemViewHolder) {
            MessageListItemView view = ((ItemViewHolder)holder).view;
            unbindViewObserver(view);
            view.close();
        }

    }

    @Override
    public boolean isExcluded(MessageDetails entity) {
        return selectedItems.contains(entity);
    }

    @Override
    public void onItemRemoved(MessageDetails entity) {
        selectedItems.remove(entity);
    }

    // Records the ids of the visible items and returns the top offset of the first one, or -1
    private int captureVisibleIds() {
        int firstTop = -1;
        int j = 0;

        if (listView != null) {
            for (int i = 0; i < recentIds.length; i++) {
                // Every slot is reset to the -1 sentinel, so restoreScrollAnchor stops at the
                // first unused slot instead of reading stale ids.
                recentIds[i] = -1l;
            }

            for (int i = 0; i < listView.getChildCount()
                    && j < recentIds.length; i++) {
                View v = listView.getChildAt(i);
                if (v.getY() >= 0) {
                    if (v instanceof MessageListItemView) {
                        if (firstTop < 0) {
                            firstTop = (int)v.getY();
                        }
                        MessageDetails entity = ((MessageListItemView)v)
                                .getEntity();
                        if (entity != null) {
                            recentIds[j] = entity.getId2();
                            j++;
                        }
                    }
                }
            }
        }

        return firstTop;
    }

    /**
     * Tries the recorded ids in order and scrolls to the first one the model still has, at the
     * recorded offset. Example: the ids are 42, 57 and -1, id 42 was deleted, and 57 is now at
     * model position 3. With one header row the target is adapter position 4 at topOffset.
     */
    private void restoreScrollAnchor(int topOffset) {
        int firstPosition = -1;
        for (Long id : recentIds) {
            if (id == -1) {
                break;
            }

            int index = model.getPositionById(id);
            if (index >= 0) {
                firstPosition = getHeaderCount() + index;
                break;
            }
        }

        // Guards against a model position beyond the adapter's row count, for instance when the
        // model and the active collection differ.
        if (firstPosition >= 0 && firstPosition < getItemCount()) {
            listView.scrollToPositionWithOffset(firstPosition, topOffset);
        }
    }

    /**
     * A full refresh that keeps the scroll anchor. It returns false and does nothing while running
     * in background.
     */
    public boolean notifyDataChanged() {
        return notifyDataSetChanged(true);
    }

    /**
     * When roughly is false, no anchor is recorded or restored. onBound uses this on the first
     * fill.
     */
    private boolean notifyDataSetChanged(boolean roughly) {
        boolean ret = false;
        if (!items.isBackground()) {
            if (Logger2.debugEnabled) {
                Logger2.debug(TAG, "notify data set changed");
            }
            int y = -1;
            if (roughly) {
                // The anchor must be recorded before the refresh, because notifying rebinds the
                // child views whose entities and offsets are read here.
                y = captureVisibleIds();
            }
            // Calls RecyclerView.Adapter's own no-argument notification, not this overload.
            this.notifyDataSetChanged();
            if (y >= 0) {
                restoreScrollAnchor(y);
            }
            // onListUpdated is posted only when the data count changed. For example, a refresh
            // from 10 to 12 items posts it, while 10 to 10 does not.
            if (getDataCount() != lastSize.get()) {
                actions.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onListUpdated();
                    }
                });
            }
            lastSize.set(getDataCount());

            ret = true;
        }
        return ret;
    }

    /**
     * Posted, so the background check and the index lookup both happen at run time. The collection
     * index is shifted by the header count, and entities no longer in the list are ignored.
     */
    void onEntityUpdated(final MessageDetails entity) {
        actions.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!items.isBackground()){
                    int position = indexOfEntity(entity);
                    if (Logger2.debugEnabled) {
                        Logger2.debug(TAG, "item update >>> %d >>> %s", position, entity);
                    }
                    if (position >= 0 && position < getDataCount()) {
                        notifyItemChanged(position + getHeaderCount());
                    }
                }
            }
        });
    }

    @Override
    public void onBound() {
        notifyDataSetChanged(false);
    }

    @Override
    public void onGlobalChanged() {
        notifyDataChanged();
    }

    /**
     * The bound store finished a load; its items are shown.
     */
    @Override
    public void onSuccess() {
        notifyDataChanged();
    }

    /**
     * A failed load leaves the store with an empty list, which is shown the same way.
     */
    @Override
    public void onFailure() {
        notifyDataChanged();
    }

    @Override
    public void onItemAdded(final int position) {
        if (position < 0 || items.isBackground()) {
            return;
        }
        boolean update = false;
        if (position == 0 && (position + getHeaderCount() == listView.getFirstVisiblePosition())) {
            update = true;
        }
        // Recorded before the insert notification changes the layout.
        int y = captureVisibleIds();
        notifyItemInserted(position + getHeaderCount());
        if (update) {
            actions.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(position);
                }
            });
        } else if (y >= 0) {
            restoreScrollAnchor(y);
        }

        actions.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onListUpdated();
            }
        });
        lastSize.set(getDataCount());
    }

    @Override
    public void onItemDeleted(final int position) {
        if (position < 0 || items.isBackground()) {
            return;
        }

        int y = captureVisibleIds();
        notifyItemRemoved(position + getHeaderCount());
        if (y >= 0) {
            restoreScrollAnchor(y);
        }

        actions.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onListUpdated();
            }
        });
        lastSize.set(getDataCount());
    }

    @Override
    public void onItemMoved(int from, int to) {
        if (from < 0 || to < 0 || items.isBackground()) {
            return;
        }
        notifyItemMoved(from + getHeaderCount(), to + getHeaderCount());
        listView.scrollToPosition(to + getHeaderCount());
    }

    @Override
    public void resend(Collection<MessageDetails> entities) {
        actions.resend(entities);
    }

    @Override
    public void cancelSending(Collection<MessageDetails> cancelling) {
        actions.cancelSending(cancelling);
    }

    @Override
    public void openMessageById(Long id) {
        actions.openMessageById(id);
    }

    @Override
    public void openTimer(MessageDetails entity) {
        actions.openTimer(entity);
    }

    @Override
    public void setFlagged(Collection<MessageDetails> entities, boolean flagged) {
        actions.setFlagged(entities, flagged);
    }

    @Override
    public void applyBulkAction(final Collection<MessageDetails> items, final int flag) {
        actions.applyBulkAction(items, flag);
    }

    @Override
    public void moveToFolder(final Collection<MessageDetails> items, final Folder destFolder, final Account3 account, final MessageListActions.CompletionCallback callback) {
        actions.moveToFolder(items, destFolder, account, callback);
    }

    @Override
    public Collection<MessageDetails> filterSelection(Collection<MessageDetails> data) {
        return actions.filterSelection(data);
    }

    @Override
    public Collection<MessageDetails> filterDeletable(Collection<MessageDetails> data, boolean offline, long serverDelay) {
        return actions.filterDeletable(data, offline, serverDelay);
    }

    @Override
    public void resolveMessage(MessageDetails entity, Account3 account, MessageListCallbacks.MessageSelectListener listener) {
        actions.resolveMessage(entity, account, listener);
    }

    // Serves the live model collection, or a frozen copy of it while running in background
    private static class ItemStore {
        private EntityCollection<MessageDetails> modelCollection;
        private EntityCollection<MessageDetails> displayCollection;
        private boolean background;

        private ItemStore(EntityCollection<MessageDetails> modelCollection) {
            checkUiThread();
            this.modelCollection = modelCollection;
            // This first copy is replaced whenever background mode is entered again.
            displayCollection = modelCollection.copy();
        }

        private void setBackground(boolean background) {
            checkUiThread();
            if (Logger2.debugEnabled) {
                Logger2.debug(TAG, "setRunInBackground() background: %s >>> display: %d, model: %d", background, displayCollection.size(), modelCollection.size());
            }
            if (background) {
                displayCollection = modelCollection.copy();
            }
            this.background = background;
        }

        private boolean isBackground() {
            checkUiThread();
            return background;
        }

        private MessageDetails getEntityById(Long id) {
            checkUiThread();
            return background ? displayCollection.getItemById(id) : modelCollection.getItemById(id);
        }

        private MessageDetails getEntityAt(int position) {
            checkUiThread();
            return background ? displayCollection.getItem(position) : modelCollection.getItem(position);
        }

        private int indexOf(MessageDetails entity) {
            checkUiThread();
            return background ? displayCollection.indexOf(entity) : modelCollection.indexOf(entity);
        }

        private Set<Long> getIds() {
            checkUiThread();
            return background ? displayCollection.getIds() : modelCollection.getIds();
        }

        private int size() {
            checkUiThread();
            // A missing collection counts as size 0.
            return background ? (displayCollection == null ? 0 : displayCollection.size()) : (modelCollection == null ? 0 : modelCollection.size());
        }

        private void checkUiThread() {
            if (!AndroidPlatform.getInstance().isUiThread()) {
                throw new IllegalStateException("Display collection operations should be in UI thread");
            }
        }
    }

    /**
     * Attached to a message whose mailbox is syncing. Each task state refreshes the row on the UI
     * thread, and SUCCESS also detaches this sink from the message. Ranges are ignored.
     */
    private class EntityLoadListener implements RangeSink {
        private MessageItem entity;

        EntityLoadListener(MessageItem entity) {
            this.entity = entity;
        }

        @Override
        public void addTaskState(final TaskState2 state) {
            actions.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onEntityUpdated(entity);
                    switch (state){
                        case SUCCESS:
                            entity.removeRangeSink(EntityLoadListener.this);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void addRange(Range range) {
        }
    }

    /**
     * Applies the consumer to each entity in the collection's iteration order.
     */
    private void forEachEntity(Collection<MessageDetails> entityToUpdate, EntityConsumer consumer){
        Iterator<MessageDetails> iterator = entityToUpdate.iterator();
        while (iterator.hasNext()){
            MessageDetails entity = iterator.next();
            consumer.accept(entity);
        }
    }

    interface EntityConsumer{
        void accept(MessageDetails entity);
    }

    /**
     * Does nothing when no removal is pending. Otherwise EmailItemHelper.deleteItems receives the
     * pending set along with a Runnable that calls applyPendingRemoval.
     */
    public void requestRemoval(){
        if (selectedItems.size() == 0) {
            return;
        }

        EmailItemHelper.deleteItems(selectedItems, this.config, this.selectable, new Runnable() {
            @Override
            public void run() {
                applyPendingRemoval();
            }
        });
    }

    /**
     * The items are recorded as pending and deleted from the model. While pending, isExcluded
     * hides them and the listeners skip their updates.
     */
    public void addPendingRemoval(Collection<MessageDetails> deleteItems){
        if (deleteItems.size() == 0){
            return;
        }
        selectedItems.addAll(deleteItems);
        model.deleteItems(deleteItems);
    }

    /**
     * updateMode stays true only when exactly one item is pending and its collection index equals
     * the header count. In that case the list scrolls to the first data row. The pending items are
     * handed back to model.addItems and the set is cleared.
     */
    public void applyPendingRemoval(){
        boolean updateMode = selectedItems.size() == 1;

        if (selectedItems.size() > 0) {
            Iterator<MessageDetails> iterator = selectedItems.iterator();
            while (iterator.hasNext()) {
                final MessageDetails entityToDelete = iterator.next();
                if (updateMode) {
                    int index = indexOfEntity(entityToDelete);
                    if (index == getHeaderCount()) {
                        updateMode = true;
                    } else {
                        updateMode = false;
                    }
                }
            }
            model.addItems(selectedItems);
            selectedItems.clear();
        }

        if (updateMode){
            listView.scrollToPosition(getHeaderCount());
        }
    }

    /**
     * Empty input is a no-op. Otherwise each entity goes through EmailItemHelper.setFlagged.
     */
    public void setFlaggedAll(Collection<MessageDetails> entityToUpdate, final boolean flagged) {
        if (entityToUpdate.isEmpty()) {
            return;
        }

        forEachEntity(entityToUpdate, new EntityConsumer() {
            @Override
            public void accept(MessageDetails entity) {
                EmailItemHelper.setFlagged(entity, flagged);
            }
        });
    }

    /**
     * Empty input is a no-op. Otherwise folderId is passed to EmailItemHelper.setFlagValue for
     * each entity.
     */
    public void setFolderAll(Collection<MessageDetails> entityToUpdate, final int folderId){
        if (entityToUpdate.isEmpty()){
            return;
        }

        forEachEntity(entityToUpdate, new EntityConsumer() {
            @Override
            public void accept(MessageDetails entity) {
                EmailItemHelper.setFlagValue(entity, folderId);
            }
        });
    }

    /**
     * Empty input is a no-op. Otherwise each entity goes through EmailItemHelper.setRead.
     */
    public void setReadAll(Collection<MessageDetails> entityToUpdate, final boolean read) {
        if (entityToUpdate.isEmpty()) {
            return;
        }

        forEachEntity(entityToUpdate, new EntityConsumer() {
            @Override
            public void accept(MessageDetails entity) {
                EmailItemHelper.setRead(entity, read);
            }
        });
    }

    /**
     * Empty input is a no-op. Otherwise the move goes through EmailItemHelper with this adapter's
     * config and selectable flag.
     */
    public void applyAction(final Collection<MessageDetails> items, Message2 targetFolder) {
        if (items.size() == 0) {
            return;
        }

        EmailItemHelper.moveItems(items, this.config, targetFolder, actions, this.selectable, true);
    }

    /**
     * Watches one thread. A change notification is moved onto the UI thread and becomes a row
     * update, unless the thread is pending removal.
     */
    private class MessageUpdateListener extends MailboxListenerAdapter {

        @Override
        public void onAdded(Observable2 v) {
            onUpdated((Thread) v);
        }

        MessageUpdateListener(Thread entity){
            super(entity);
        }

        public void onUpdated(final Thread thread) {
            if (Logger2.debugEnabled) {
                MessageItem mailItem = EntityUtils.getConversation(thread);
                String mail = mailItem == null ? null : MeetingTextFormatter.getDisplayName(mailItem);
                Logger2.debug(TAG, "onUpdated >>> [%s] %s", thread, mail);
            }
            actions.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!selectedItems.contains(thread)){
                        onEntityUpdated(thread);
                    }
                }
            });
        }
    }

    /**
     * Same as MessageUpdateListener, but for a single message item.
     */
    private class ContactUpdateListener extends MessageListenerAdapter {

        @Override
        public void onAdded(Observable2 v) {
            onUpdated((MessageItem) v);
        }

        ContactUpdateListener(MessageItem entity){
            super(entity);
        }

        public void onUpdated(final MessageItem item) {
            actions.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Logger2.debugEnabled) {
                        MessageItem mailItem = EntityUtils.getConversation(item);
                        String mail = mailItem == null ? null : MeetingTextFormatter.getDisplayName(mailItem);
                        Logger2.debug(TAG, "onUpdated >>> [%s] %s", item, mail);
                    }
                    if (!selectedItems.contains(item)){
                        onEntityUpdated(item);
                    }
                }
            });
        }
    }

    /**
     * Registers a change observer for the view's current entity and keys it by the view. Message
     * items whose mailbox is syncing also get a range sink.
     */
    private void bindViewObserver(MessageListItemView view){
        MessageDetails entity = view.getEntity();
        if (entity != null) {
            if (entity instanceof Thread) {
                EntityListener observer = new MessageUpdateListener((Thread) entity);
                entityObservers.put(view, observer);
                ((Thread)entity).onAdded((MessageUpdateListener)observer);
            } else if (entity instanceof MessageItem) {
                EntityListener observer = new ContactUpdateListener((MessageItem) entity);
                entityObservers.put(view, observer);
                ((MessageItem) entity).onAdded((ContactUpdateListener) observer);

                Account3 account = ((MessageItem) entity).getMailbox();
                if (account != null && account.isSyncing()) {
                    bindEntityListener((MessageItem) entity, view);
                }
            }
        }
    }

    /**
     * For a message, the range sink is removed before the observer. A ClassCastException is
     * logged, and the map entry is removed either way.
     */
    private void unbindViewObserver(MessageListItemView view){
        EntityListener observer = entityObservers.get(view);
        if (observer != null){
            MessageDetails entity = view.getEntity();
            if (entity != null){
                try {
                    if (entity instanceof MessageItem) {
                        unbindEntityListener((MessageItem) entity, view);
                        if (observer instanceof MessageListenerAdapter) {
                            ((MessageItem) entity).onRemoved((MessageListenerAdapter) observer);
                        }
                    } else if (entity instanceof Thread){
                        if (observer instanceof MailboxListenerAdapter) {
                            ((Thread) entity).onRemoved((MailboxListenerAdapter) observer);
                        }
                    }
                } catch (ClassCastException e) {
                    Logger2.error(Logger2.LogCategory.UNCAUGHT, "unregisterEntityObserver observer:%s, entity:%s",
                            observer, entity);
                }
            }
            entityObservers.remove(view);
        }
    }

    /**
     * Recorded per view so the sink can be removed on detach or release.
     */
    private void bindEntityListener(MessageItem entity, MessageListItemView view){
        EntityLoadListener listener = new EntityLoadListener(entity);
        entityListeners.put(view, listener);
        entity.setRangeSink(listener);
    }

    /**
     * Does nothing when no sink was attached for this view.
     */
    private void unbindEntityListener(MessageItem entity, MessageListItemView view){
        RangeSink listener = entityListeners.get(view);
        if (listener != null){
            entity.removeRangeSink(listener);
            entityListeners.remove(view);
        }
    }

    /**
     * Each sink is removed from the entity its view currently holds. Non-message entities are
     * skipped, and the map is cleared at the end.
     */
    private void clearEntityListeners(){
        Set<Map.Entry<MessageListItemView, RangeSink>> entries = entityListeners.entrySet();
        for (Map.Entry<MessageListItemView, RangeSink> entry : entries){
            MessageDetails entity = entry.getKey().getEntity();
            if (entity instanceof MessageItem) {
                ((MessageItem) entity).removeRangeSink(entry.getValue());
            }
        }
        entityListeners.clear();
    }

    /**
     * Unregisters each observer from its view's current entity when the types match, then clears
     * the map.
     */
    private void clearObservers(){
        Set<Map.Entry<MessageListItemView, EntityListener>> entries = entityObservers.entrySet();
        for (Map.Entry<MessageListItemView, EntityListener> entry : entries){
            MessageDetails entity = entry.getKey().getEntity();
            EntityListener observer = entry.getValue();
            if (entity != null){
                if (entity instanceof MessageItem && observer instanceof MessageListenerAdapter) {
                    ((MessageItem) entity).onRemoved((MessageListenerAdapter) observer);
                } else if (entity instanceof Thread) {
                    if (observer instanceof MailboxListenerAdapter) {
                        ((Thread) entity).onRemoved((MailboxListenerAdapter) observer);
                    }
                }
            }
        }
        entityObservers.clear();
    }

    /**
     * Data rows must use this holder: binding, attach and detach all read its view field.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder{
        MessageListItemView view;
        public ItemViewHolder(MessageListItemView itemView) {
            super(itemView);
            view = itemView;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder{

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
