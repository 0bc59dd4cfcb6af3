/*
 * Keeps one selected item of a DataStore list, with its previous and next neighbours, and tells
 * the view which item to show and which two to preload. The constructor links itself to the view,
 * attaches itemObserver to itemList when that is a Message2, and adds accountObserver to
 * MailStore. onConfirm acquires RenderThread and loads the store, asynchronously when it is not
 * yet initialized, before restoreSelection picks a position from itemId and binds as the store's
 * observer. Store callbacks re-find currentItem's index, and refreshItems sends the view only the
 * items that changed. direction remembers the last move, so removing or marking unread the shown
 * item steps forward or back to match. onCancel undoes the acquire, bind and listeners, and nulls
 * view so later callbacks skip the view.
 */
package com.eldaren.email.ui.new_reader;

import com.google.common.base.Preconditions;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.StoreListener;
import com.eldaren.email.sync.model.Thread;
import com.eldaren.email.ui.datastore.DataStore;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.new_reader.render.RenderThread;

import java.util.Collections;

class ReaderPresenter implements DataStore.DataObserver, ReaderContracts.ReaderView {
    private ReaderContracts.ReaderPresenter view;
    private DataStore cursor;
    private Container folder;
    private Account3 itemList;
    /**
     * -1 means no selection; restoreSelection shows the empty state when the lookup yields -1.
     */
    private int position = -1;
    /**
     * -1 asks restoreSelection to select the first item when the store is not empty.
     */
    private long itemId;
    /**
     * 1 for forward, -1 for backward; set by updatePosition and read by shouldMoveToNext.
     */
    private int direction = 1;
    private MessageDetails currentItem;
    /**
     * prevItem and nextItem are the neighbours at position and are null at either end of the list.
     */
    private MessageDetails prevItem;
    private MessageDetails nextItem;

    /**
     * Both callbacks end in the empty state; registerListener attaches this through onAdded and
     * unregisterListener removes it through onRemoved.
     */
    private FolderListenerAdapter itemObserver = new FolderListenerAdapter(null) {
        @Override
        public void onRemoved(Observable2 item) {
            // The cast means any Observable2 that is not a Message2 throws ClassCastException
            // here.
            onMessageAdded((Message2) item);
        }

        // The mailbox's removal (FolderListenerAdapter.onRemoved); its changes come through onAdded.
        @Override
        public void onMessageAdded(Message2 item) {
            if (view != null) {
                view.showEmpty();
            }
        }
    };

    /**
     * Clears the view only when the removed Folder has the same id as this presenter's folder;
     * other removals are ignored.
     */
    private StoreListener accountObserver = new StoreListener(){
        @Override
        public void onAccountRemoved(Folder folder){
            if(ReaderPresenter.this.folder != null) {
                if(ReaderPresenter.this.folder.getId().equals(folder.getId())) {
                    if (view != null) {
                        view.showEmpty();
                    }
                }
            }
        }
    };

    /**
     * cursor must be non-null or checkNotNull throws NullPointerException. Both listeners are
     * registered here, so onCancel must run to remove them again.
     */
    ReaderPresenter(ReaderContracts.ReaderPresenter view, Account3 itemList, DataStore cursor, long itemId) {
        this.view = view;
        this.view.setPresenter(this);
        this.itemList = itemList;
        if (this.itemList != null) {
            this.folder = this.itemList.getContainer();
        }
        this.cursor = Preconditions.checkNotNull(cursor);
        this.itemId = itemId;
        registerListener();
        MailStore.getInstance().addListener(accountObserver);
    }

    @Override
    public void onConfirm() {
        if (view != null) {
            RenderThread.INSTANCE.acquire();
            loadItems();
        }
    }

    private void loadItems() {
        // An initialized store is resolved synchronously; otherwise the loading indicator shows
        // until the callback, which skips everything if the view was cancelled meanwhile.
        if (cursor.isInitialized()) {
            restoreSelection();
        } else {
            if (view != null) {
                view.showLoading();
            }
            cursor.load(new DataStore.Callback() {
                @Override
                public void onSuccess() {
                    if (view != null) {
                        view.hideLoading();
                        restoreSelection();
                    }
                }

                @Override
                public void onFailure() {
                    if (view != null) {
                        view.showEmpty();
                    }
                }
            });
        }
    }

    private void restoreSelection() {
        // With itemId -1 and a non-empty store the first row is chosen; otherwise the store is
        // asked for itemId's index.
        if (itemId == -1 && cursor.getItems().size() > 0) {
            updatePosition(0);
        } else {
            updatePosition(cursor.getPositionById(itemId));
        }
        if (position == -1) {
            if (view != null) {
                view.showEmpty();
            }
            return;
        }
        currentItem = cursor.getItemAt(position);
        nextItem = cursor.getNextItem(position);
        prevItem = cursor.getPreviousItem(position);
        // Binding happens only once a valid position exists and the three cached items are set, so
        // store callbacks start from a known selection.
        cursor.bind(this);
        if (view != null) {
            notifyView();
        }
    }

    @Override
    public void onCancel() {
        // view is cleared first so callbacks that check it no longer reach the view.
        view = null;
        cursor.unbind(this);
        RenderThread.INSTANCE.release();
        unregisterListener();
        MailStore.getInstance().removeListener(accountObserver);
    }

    /**
     * The old store is unbound only when a different instance arrives; loadItems then binds the
     * new one. A null itemId throws NullPointerException when it is unboxed into the long field.
     */
    public void update(Account3 itemList, DataStore cursor, Long itemId) {
        setItemList(itemList);
        if (this.cursor != cursor) {
            this.cursor.unbind(this);
        }
        this.cursor = cursor;
        this.itemId = itemId;
        loadItems();
    }

    private void setItemList(Account3 itemList) {
        // Detaching from the old itemList before replacing it keeps itemObserver on at most one
        // Message2.
        if (this.itemList != null) {
            unregisterListener();
        }
        this.itemList = itemList;
        if (this.itemList != null) {
            registerListener();
            this.folder = this.itemList.getContainer();
        }
    }

    private void registerListener() {
        // Only a Message2 itemList gets itemObserver; any other Account3 is not observed.
        if (itemList instanceof Message2) {
            ((Message2) itemList).onAdded(itemObserver);
        }
    }

    private void unregisterListener() {
        if (itemList instanceof Message2) {
            ((Message2) itemList).onRemoved(itemObserver);
        }
    }

    @Override
    public MessageDetails getMessage() {
        return this.currentItem;
    }

    /**
     * Ends of the list force the direction, and otherwise it follows the move. With 5 items: 0
     * gives 1, 4 gives -1, 2 to 3 gives 1, 3 to 2 gives -1, and staying at 2 keeps the old value.
     * The end test uses the store's current size.
     */
    private void updatePosition(int position) {
        if (position == 0) {
            this.direction = 1;
        } else if (position == cursor.getItems().size() - 1) {
            this.direction = -1;
        } else if (position > this.position) {
            this.direction = 1;
        } else if (position < this.position) {
            this.direction = -1;
        }
        this.position = position;
    }

    @Override
    public boolean isLoading() {
        // True when a previous item exists; markUnread relies on it to decide whether it can step
        // back.
        return prevItem != null;
    }

    @Override
    public void showLoading() {
        // Precondition: a previous item exists, or checkNotNull throws; isLoading tells the caller
        // which case it is.
        currentItem = Preconditions.checkNotNull(prevItem);
        updatePosition(cursor.getPosition(currentItem));
        refreshItems();
    }

    @Override
    public boolean hasNext() {
        return nextItem != null;
    }

    @Override
    public void showNext() {
        // Precondition: hasNext is true, or checkNotNull throws NullPointerException.
        currentItem = Preconditions.checkNotNull(nextItem);
        updatePosition(cursor.getPosition(nextItem));
        refreshItems();
    }

    private boolean isSameItem(MessageDetails item1, MessageDetails item2) {
        // Same reference or equal getId2 values count as the same, and two nulls are the same;
        // refreshItems uses this to skip unchanged items.
        if (item1 == item2) {
            return true;
        }
        if (item1 == null || item2 == null) {
            return false;
        }
        return item1.getId2().equals(item2.getId2());
    }

    @Override
    public void refresh() {
        // In a selectable folder the follow-up state cycles through mapFollowUpState; otherwise
        // the flag is toggled. A SimpleException is only logged.
        if (currentItem != null) {
            if (currentItem.getFolder().isSelectable()) {
                int state = mapFollowUpState(currentItem.getFollowUpState());
                try {
                    currentItem.setFollowUpState(state);
                } catch (SimpleException e) {
                    Logger2.warn(Logger2.LogCategory.READER, e, "can not change follow up state to " + state);
                }
            } else {
                try {
                    currentItem.setFlagged(!currentItem.isFlagged());
                } catch (SimpleException e) {
                    Logger2.warn(Logger2.LogCategory.READER, e, "can not change favorite state");
                }
            }
        }
    }

    private int mapFollowUpState(int followUpState) {
        // Maps 0 to 2, 1 to 0 and 2 to 1, so repeated calls from 0 go 0, 2, 1, 0. Any other value
        // throws IllegalArgumentException, which refresh does not catch.
        switch (followUpState) {
            case 0:
                return 2;
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                throw new IllegalArgumentException("Illegal follow up state: " + followUpState);
        }
    }

    @Override
    public void delete() {
        // The view is told before the store removes the item, and both get the same instance.
        if (currentItem != null) {
            if (view != null) {
                view.notifyDeleting(currentItem);
            }
            cursor.deleteItem(currentItem);
        }
    }

    @Override
    public void showMessage(MessageDetails item) {
        // Thread and MessageItem are deleted; a MessageItem failure is logged, and any other kind
        // of item is ignored.
        performDelete(item);
    }

    private void performDelete(MessageDetails item) {
        if (item instanceof Thread) {
            ((Thread) item).delete();
        } else if (item instanceof MessageItem) {
            try {
                ((MessageItem) item).delete();
            } catch (SimpleException e) {
                Logger2.warn(Logger2.LogCategory.READER, e, "delete item failed");
            }
        }
    }

    @Override
    public void hideMessage(MessageDetails item) {
        // currentItem is cleared before the item goes back into the store, so an onItemAdded call
        // that follows takes its position from the added index.
        currentItem = null;
        cursor.addItem(item);
    }

    @Override
    public void markUnread() {
        // The navigation below runs even when setRead fails and only logs: next if
        // shouldMoveToNext allows, else previous, else the empty state.
        if (currentItem != null) {
            try {
                currentItem.setRead(false);
            } catch (SimpleException e) {
                Logger2.error(Logger2.LogCategory.READER, "mark unread failed, %s", currentItem.getId2());
            }
            if (shouldMoveToNext()) {
                switchToNext();
            } else if (isLoading()) {
                switchToPrevious();
            } else if (view != null) {
                view.showEmpty();
            } else {
                currentItem = null;
            }
        }
    }

    @Override
    public void close() {
        // Only a Folder container gets its items restored; the one current item is wrapped in a
        // single-element list.
        if (this.folder != null && this.folder instanceof Folder) {
            EmailItemHelper.restoreItems(Collections.singletonList(currentItem), this.folder, this.itemList);
        }
    }

    @Override
    public void markRead() {
        // Passes the current item as a one-element list.
        EmailItemHelper.markDirty(Collections.singletonList(currentItem));
    }

    @Override
    public void showMessageInfo(Message2 folder) {
        // A Thread needs itemList to move; a MessageItem falls back to its own mailbox when
        // itemList is null. successCount stays -1 when no move was attempted, and the toast
        // appears only for a positive count.
        if (currentItem != null) {
            int successCount = -1;
            if (currentItem instanceof Thread && this.itemList != null) {
                successCount = this.itemList.moveThreads(Collections.singletonList((Thread) currentItem), folder);
            } else if (currentItem instanceof MessageItem) {
                Account3 account = this.itemList;
                if (account == null) {
                    account = ((MessageItem)currentItem).getMailbox();
                }
                if (account != null) {
                    successCount = account.moveMessages(Collections.singletonList((MessageItem) currentItem), folder);
                }
            }
            if (successCount > 0) {
                EmailItemHelper.showMoveToast(currentItem instanceof Thread, folder.getDisplayName(), successCount);
            }
        }
    }

    @Override
    public void onBound() {
        onGlobalChanged();
    }

    @Override
    public void onGlobalChanged() {
        // Re-finds the current item after a full change; when it is gone the view shows empty, and
        // refreshItems still runs with the old position.
        int newPosition = cursor.getPosition(currentItem);
        if (newPosition == -1) {
            if (view != null) {
                view.showEmpty();
            }
        } else {
            updatePosition(newPosition);
        }
        refreshItems();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Assigned directly instead of through updatePosition, so a move leaves direction
        // unchanged.
        position = cursor.getPosition(currentItem);
        refreshItems();
    }

    @Override
    public void onItemAdded(int position) {
        // With no current item the added row becomes the selection. Otherwise the current item is
        // re-found: if it was at 3 and an item is inserted at 1, it is now at 4 and direction
        // becomes 1.
        if (currentItem == null) {
            updatePosition(position);
            refreshItems();
        } else {
            int newSelection = cursor.getPosition(currentItem);
            updatePosition(newSelection);
            refreshItems();
        }
    }

    @Override
    public void onItemDeleted(int position) {
        // Deleting the shown row advances; any other deletion only re-indexes, so if current is at
        // 4 and row 1 is deleted, it moves to 3.
        if (position == this.position) {
            advanceAfterRemoval();
        } else {
            updatePosition(cursor.getPosition(currentItem));
            refreshItems();
        }
    }

    private void refreshItems() {
        // Each of the three slots is compared with the store at position, and only changed,
        // non-null items are sent to the view.
        MessageDetails newCurrent = cursor.getItemAt(position);
        if (!isSameItem(currentItem, newCurrent)) {
            currentItem = newCurrent;
            if (view != null && currentItem != null) {
                view.showMessage(currentItem);
            }
        }
        MessageDetails newPrev = cursor.getPreviousItem(position);
        if (!isSameItem(prevItem, newPrev)) {
            prevItem = newPrev;
            if (this.view != null && prevItem != null) {
                view.preloadPrevious(prevItem);
            }
        }
        MessageDetails newNext = cursor.getNextItem(position);
        if (!isSameItem(nextItem, newNext)) {
            nextItem = newNext;
            if (this.view != null && nextItem != null) {
                view.preloadNext(nextItem);
            }
        }
    }

    @Override
    public Account3 getThread() {
        return this.itemList;
    }

    private void advanceAfterRemoval() {
        // The next item is taken first, so the checks below see which neighbours are left.
        currentItem = nextItem;
        if (shouldMoveToNext()) {
            switchToNext();
        } else if (prevItem != null) {
            switchToPrevious();
        } else if (this.view != null) {
            this.view.showEmpty();
        } else {
            this.currentItem = null;
        }
    }

    private boolean shouldMoveToNext() {
        // whether there is a previous item
        boolean hasPrev = prevItem != null;
        // if there is a next item
        boolean hasNext = nextItem != null;
        // Moves forward when a next item exists and the direction is forward or there is no
        // previous one. With direction -1, no previous and a next, it goes forward; with direction
        // -1 and both neighbours, it goes back.
        return (direction == 1 || !hasPrev) && hasNext;
    }

    private void switchToPrevious() {
        // Precondition: prevItem is non-null. Neighbours are re-read from the store, and
        // notifyView sends all three, unlike refreshItems.
        currentItem = Preconditions.checkNotNull(prevItem);
        updatePosition(cursor.getPosition(currentItem));
        nextItem = cursor.getNextItem(position);
        prevItem = cursor.getPreviousItem(position);
        notifyView();
    }

    private void switchToNext() {
        // Precondition: nextItem is non-null; the neighbours are then recomputed around the new
        // position.
        currentItem = Preconditions.checkNotNull(nextItem);
        updatePosition(cursor.getPosition(currentItem));
        nextItem = cursor.getNextItem(position);
        prevItem = cursor.getPreviousItem(position);
        notifyView();
    }

    private void notifyView() {
        // Sends the current item and any neighbours without checking for change, after a full
        // switch.
        if (view != null && currentItem != null) {
            view.showMessage(currentItem);
            if (prevItem != null) {
                view.preloadPrevious(prevItem);
            }
            if (nextItem != null) {
                view.preloadNext(nextItem);
            }
        }
    }
}
