/*
 * Presents one conversation as a flat RecyclerView list of reader items: a header at index 0, then
 * message items shown in full or as snippets, with runs of collapsed messages grouped into single
 * blocks, and a footer last when enabled. Two structures are kept in step: `messages` holds the
 * message models in display order, with a change listener on each, and `items` holds the display
 * items and maps each message to the item that shows it. `setConversation` builds both from
 * scratch. Later inserts, removals, deletions, block expansion and collapsing edit them in place
 * and send matching RecyclerView notifications. Each item's fold state comes from its position and
 * the item before it (`stateFor`), so neighbours are recomputed after every structural change.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.google.common.collect.Lists;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.ui.list.MessageDeletedToast;
import com.eldaren.email.ui.list.info.EmailItemHelper;
import com.eldaren.email.ui.reader.ListHost;
import com.eldaren.email.ui.reader.block.BaseItem;
import com.eldaren.email.ui.reader.block.ConversationFooterItem;
import com.eldaren.email.ui.reader.block.ConversationHeaderItem;
import com.eldaren.email.ui.reader.block.ItemList;
import com.eldaren.email.ui.reader.block.ReaderItem;
import com.eldaren.email.ui.reader.block.ReaderItem.FoldState;
import com.eldaren.email.ui.reader.block.SuperCollapsedBlock;
import com.eldaren.email.ui.reader.widget.ConversationExpandState;
import com.eldaren.email.ui.reader.widget.ConversationFooterView;
import com.eldaren.email.ui.reader.widget.ExpandState;
import com.eldaren.email.ui.reader.widget.ExpandStateCalculator;
import com.eldaren.email.ui.reader.widget.MessageSnippetView;
import com.eldaren.email.ui.reader.widget.MessageView;
import com.eldaren.email.ui.reader.widget.SuperCollapsedBlockView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationAdapter extends RecyclerView.Adapter<MultipleViewHolder> {

    private Context context;
    private ListHost listHost;
    private MessageDetails conversation;
    /**
     * Message models in display order. Adding a message through any add path registers a change
     * listener on it, and removing it unregisters that listener.
     */
    private MessageList messages = new MessageList();
    /**
     * Display items whose indices are the adapter positions, since `getItemCount` and
     * `onBindViewHolder` read it directly.
     */
    private ItemList items = new ItemList();
    private ConversationMultiView multiView;
    private boolean showFooter = true;
    /**
     * Every MessageView inflated by this adapter, kept so that `release` can destroy them.
     */
    private final List<MessageView> messageViews = new ArrayList<MessageView>();
    /**
     * True when at least one message other than the last is expandable. Each item built reads it,
     * and items implementing ExpandedChangeListener are told when it flips.
     */
    private boolean hasExpanded;
    /**
     * Message shown in the pending undo toast; set by `deleteMessage` and cleared on restore or
     * commit.
     */
    private MessageItem deletingMessage;
    /**
     * Passed to ExpandStateCalculator when the initial expand states are computed.
     */
    private MessageItem owner;

    private ConversationAdapterListener listener;

    /**
     * Lets one object serve as delegate for snippet views, full message views and collapsed-block
     * views.
     */
    interface ConversationAdapterListener extends MessageSnippetView.MessageSnippetDelegate, MessageView.MessageViewDelegate, SuperCollapsedBlockView.SuperCollapsedBlockDelegate {}

    ConversationAdapter(Context context, ListHost listHost, ConversationMultiView multiView, ConversationAdapterListener listener, MessageItem owner) {
        this.context = context;
        this.listHost = listHost;
        this.multiView = multiView;
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public MultipleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is an ItemType ordinal produced by `getItemViewType`, so indexing
        // `values()` maps it back to the same type.
        ReaderItem.ItemType type = ReaderItem.ItemType.values()[viewType];
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = type.inflateView(inflater, parent);
        if (itemView instanceof MessageView) {
            messageViews.add((MessageView)itemView);
        }

        // Footer views are created invisible.
        if (itemView instanceof ConversationFooterView) {
            itemView.setVisibility(View.INVISIBLE);
        }
        return new MultipleViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // `getItem` returns null outside the range, but RecyclerView only asks for positions below
        // `getItemCount`.
        return getItem(position).getType().ordinal();
    }

    @Override
    public void onBindViewHolder(MultipleViewHolder holder, int position) {
        ReaderItem item = items.getItem(position);
        ReaderItem.ItemType type = item.getType();
        View itemView = holder.itemView;
        // Holders are recycled across items, so each view type gets its delegate again on every
        // bind, not only at creation.
        switch (type) {
            case MESSAGE_SNIPPET:
                MessageSnippetView snippetView = (MessageSnippetView)itemView;
                snippetView.setMessageSnippetViewDelegate(listener);
                item.addListener(snippetView);
                break;
            case MESSAGE:
                MessageView messageView = (MessageView)itemView;
                messageView.setDelegate(listener);
                messageView.setParentView(multiView);
                break;
            case SUPER_COLLAPSED_BLOCK:
                SuperCollapsedBlockView blockView = (SuperCollapsedBlockView)itemView;
                blockView.setSuperCollapsedBlockViewDelegate(listener);
                break;
        }

        holder.bind(getItem(position));
        // The overlay view of every holder also listens for changes on the item it is bound to.
        item.addListener(holder.overlayView);
    }

    @Override
    public int getItemCount() {
        return items.getSize();
    }

    public void setConversation(MessageDetails message, List<MessageItem> messageList, Bundle savedState) {
        conversation = message;

        // Clearing first removes the listeners from the previous messages; `addAll` then adds
        // listeners to the new ones.
        messages.clear();
        messages.addAll(messageList);

        // Must run before `buildItems`, because every item built reads `hasExpanded` at
        // construction time.
        hasExpanded = countExpandable() != 0;

        items.clearItems();
        buildItems(savedState);
        notifyDataSetChanged();
    }

    /**
     * Restores per-message expand states from the bundle when one is given, then appends the
     * header, the messages and blocks, and the optional footer. Each run of consecutive
     * super-collapsed messages becomes one block. For example, states [EXPANDED, SUPER, SUPER,
     * EXPANDED] give an item for message 0, a block for messages 1 and 2, and an item for message
     * 3.
     */
    private void buildItems(Bundle bundle) {
        ConversationExpandState savedState = null;
        if (bundle != null) {
            savedState = (ConversationExpandState)bundle.getParcelable(CONVERSATION_VIEW_STATE);
        }

        ConversationHeaderItem headerItem = new ConversationHeaderItem(conversation);
        items.appendItem(headerItem);
        ExpandState prevExpandState;
        ExpandState curExpandState;
        ConversationExpandState states = new ExpandStateCalculator(listHost).calculateStates(messages, owner, savedState);
        int groupStartIndex = -1;

        //adding messages and collapsed blocks
        prevExpandState = ExpandState.NONE;
        for (int i = 0, size = messages.size(); i < size; i ++) {
            MessageItem current = messages.get(i);
            curExpandState = states.getState(current);

            if (!curExpandState.isSuperCollapsed()) {
                addMessageItem(current, curExpandState);
            } else {
                // Marks where the current run of super-collapsed messages begins; -1 means no run
                // is open.
                if (groupStartIndex == -1) {
                    groupStartIndex = i;
                }

                // The run closes when the next message is not super-collapsed. After the last
                // message, NONE stands in as the next state.
                ExpandState nextExpandState = i + 1 < messages.size() ? states.getState(messages.get(i + 1)) : ExpandState.NONE;
                if (!nextExpandState.isSuperCollapsed()) {
                    // The block starts unfolded (EXPAND) only when the message just before the run
                    // is expanded; a run starting at message 0 always gets FOLD.
                    FoldState foldState = groupStartIndex > 0 && states.getState(messages.get(groupStartIndex - 1)).isExpanded()
                            ? FoldState.EXPAND : FoldState.FOLD;
                    addGroup(groupStartIndex, i, foldState);
                    groupStartIndex = -1;
                }
            }
            prevExpandState = curExpandState;
        }

        if (showFooter) {
            addFooter();
        }
    }

    private void addMessageItem(MessageItem message, ExpandState expandState) {
        // Uses the current list size as the index this item is about to take. Collapsed messages
        // are judged as snippets and all others as full messages.
        FoldState foldState = stateFor(items.getSize(), expandState.isCollapsed() ? ReaderItem.ItemType.MESSAGE_SNIPPET : ReaderItem.ItemType.MESSAGE);

        // EXPANDED and HEADER_EXPANDED both produce a full-view item, differing only in whether
        // the signature is shown. Every other state produces a plain, non-full item.
        switch (expandState) {
            case EXPANDED:
                addItemWithState(message, foldState, false);
                break;
            case HEADER_EXPANDED:
                addItemWithState(message, foldState, true);
                break;
            default:
                addItem(message, foldState);
                break;
        }
    }

    private void addGroup(int start, int end, FoldState foldState) {
        List<MessageItem> subList = new ArrayList<MessageItem>();
        // `end` is inclusive, hence `end + 1`. For start 1 and end 2 the block gets messages 1 and
        // 2. The copy lets the block own its own list, apart from `messages`.
        subList.addAll(messages.subList(start, end + 1));
        SuperCollapsedBlock groupItem = new SuperCollapsedBlock(subList, foldState);
        items.addGroupItem(groupItem, subList);
    }

    private void addItemWithState(MessageItem message, FoldState foldState, boolean showSignature) {
        addExpandedItem(message, foldState, showSignature);
    }

    private void addItem(MessageItem message, FoldState foldState) {
        com.eldaren.email.ui.reader.block.MessageItem item = createItem(message, foldState);
        items.addItem(item, message);
    }

    private void addExpandedItem(MessageItem message, FoldState foldState, boolean showSignature) {
        com.eldaren.email.ui.reader.block.MessageItem item = createExpandedItem(message, foldState, showSignature);
        items.addItem(item, message);
    }

    private com.eldaren.email.ui.reader.block.MessageItem createItem(MessageItem message, FoldState foldState) {
        return buildItem(message, foldState, false);
    }

    private com.eldaren.email.ui.reader.block.MessageItem createExpandedItem(MessageItem message, FoldState foldState, boolean showSignature) {
        com.eldaren.email.ui.reader.block.MessageItem item = buildItem(message, foldState, showSignature);
        // Only this path marks an item as full view; `createItem` leaves it as a snippet.
        item.setFullView(true);
        return item;
    }

    private com.eldaren.email.ui.reader.block.MessageItem buildItem(MessageItem message, FoldState foldState, boolean showSignature) {
        // Every message item carries the conversation details, its fold state and the
        // `hasExpanded` value current at build time.
        return new com.eldaren.email.ui.reader.block.MessageItem.Builder(message)
                .setContext(context)
                .setAccount(message.getAccount())
                .setMessage(conversation)
                .setFoldState(foldState)
                .setExpanded(hasExpanded)
                .setShowSignature(showSignature)
                .build();
    }

    private void addFooter() {
        // The footer is tied to the newest message outside a special mailbox, which may be null.
        ConversationFooterItem footerItem = new ConversationFooterItem(findLastOpenMessage(messages));
        items.appendItem(footerItem);
    }

    /**
     * Walks backwards and returns the first message whose mailbox is null or not special. It
     * returns null when the list is empty or every message sits in a special mailbox.
     */
    private MessageItem findLastOpenMessage(List<MessageItem> messages) {
        for (int i = messages.size() - 1; i >= 0; i --) {
            MessageItem message = messages.get(i);
            if (message.getMailbox() == null || !message.getMailbox().isSpecialMailbox()) {
                return message;
            }
        }
        return null;
    }

    /**
     * Clearing `messages` also removes its change listeners; afterwards every inflated MessageView
     * is destroyed and forgotten.
     */
    public void release() {
        items.clearItems();
        messages.clear();
        for(MessageView messageView : messageViews) {
            messageView.destroy();
        }
        messageViews.clear();
    }

    private class MessageChangeListener extends MessageListenerAdapter {
        MessageChangeListener(MessageItem message) {
            super(message);
        }

        /**
         * An add event is handled the same way as a removal, by passing the observable itself,
         * cast to MessageItem, to `onItemRemoved`.
         */
        @Override
        public void onAdded(Observable2 m) {
            onItemRemoved((MessageItem) m);
        }

        @Override
        public void onItemRemoved(final MessageItem message) {
            // The update is deferred through the platform post, so membership is checked again
            // when it runs, because the message may have left the list in the meantime.
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (messages.indexOf(message) != -1) {
                        updateFooterState(message);
                    }
                }
            });

        }
    }

    /**
     * ArrayList that keeps a MessageChangeListener registered on each contained message. All add
     * paths register one and all remove paths unregister it, using the listener stored for that
     * message in `listeners`.
     */
    private class MessageList extends ArrayList<MessageItem> {
        private Map<MessageItem, MessageChangeListener> listeners = new HashMap<MessageItem, MessageChangeListener>();
        /**
         * Never returns a negative value: 0 when the left timestamp is not later than the right
         * one, 1 otherwise. It is only used to find the first message that is not older than a
         * given one.
         */
        private Comparator<MessageItem> comparator = new Comparator<MessageItem>() {
            @Override
            public int compare(MessageItem lhs, MessageItem rhs) {
                if (lhs.getTimestamp() <= rhs.getTimestamp()) {
                    return 0;
                }
                return 1;
            }
        };

        @Override
        public void add(int index, MessageItem element) {
            // Routed through `addMessage` so that inserting by index still registers a listener.
            addMessage(index, element);
        }

        @Override
        public boolean add(MessageItem item) {
            return addMessage(item);
        }

        @Override
        public MessageItem remove(int location) {
            // Routed through `removeMessageAt` so that removing by index still unregisters the
            // listener.
            return removeMessageAt(location);
        }

        @Override
        public int size() {
            return super.size();
        }

        public boolean addMessage(MessageItem message) {
            attachListener(message);
            return super.add(message);
        }

        public void addMessage(int index, MessageItem message) {
            attachListener(message);
            super.add(index, message);
        }

        public MessageItem removeMessageAt(int index) {
            MessageItem removed = super.remove(index);

            // `ArrayList.remove(int)` throws on a bad index rather than returning null, so the
            // listener is unregistered whenever an element was actually removed.
            if (removed != null) {
                detachListener(removed);
            }

            return removed;
        }

        @Override
        public boolean remove(Object object) {
            if (object instanceof MessageItem) {
                // The stored listener is unregistered before the element is looked up, so it
                // happens even when the object is not in the list.
                detachListener((MessageItem) object);
            }
            return super.remove(object);
        }

        @Override
        public boolean addAll(Collection<? extends MessageItem> collection) {
            for (MessageItem message : collection) {
                attachListener(message);
            }
            return super.addAll(collection);
        }

        @Override
        public boolean addAll(int index, Collection<? extends MessageItem> collection) {
            for (MessageItem message : collection) {
                attachListener(message);
            }
            return super.addAll(index, collection);
        }

        @Override
        public void clear() {
            super.clear();
            // Unregisters the listener of every message recorded in the map.
            detachAllListeners();
        }

        private void attachListener(MessageItem message) {
            // The listener is stored per message so that the same instance can be passed to
            // `onRemoved` later.
            MessageChangeListener listener = new MessageChangeListener(message);
            message.onAdded(listener);
            listeners.put(message, listener);
        }

        private void detachListener(MessageItem message) {
            message.onRemoved(listeners.get(message));
        }

        private void detachAllListeners() {
            for (MessageItem msg : listeners.keySet()) {
                msg.onRemoved(listeners.get(msg));
            }
        }

        /**
         * Returns the first index whose message has a timestamp at or after the given one, or -1
         * if the given message is newer than all. For timestamps [10, 20, 30], a message at 25
         * gives compare results 1, 1, 0 and so returns 2. An equal timestamp returns that index,
         * which places the new message before it.
         */
        int indexOfMessage(MessageItem message) {
            for (int i = 0 ; i < size(); i ++) {
                MessageItem item = messages.get(i);
                if (item == null) {
                    continue;
                }
                if (comparator.compare(message, item) <= 0) {
                    return i;
                }
            }
            return -1;
        }
    }

    private void updateFooterState(MessageItem message) {
        // Nothing is done for a message that is not in the list or is the last one, since
        // `countExpandable` never counts the last message.
        int index = messages.indexOf(message);
        if (index == -1 || index == messages.size() - 1) {
            return;
        }

        int expandable = countExpandable();
        // The XOR is true only when the recount disagrees with `hasExpanded`. For example, if
        // `hasExpanded` is true and the count drops to 0, then false XOR true is true, so the flag
        // becomes false and listening items are told.
        if ((expandable != 0) ^ hasExpanded) {
            hasExpanded = expandable != 0;
            for (ReaderItem item : items) {
                if (item instanceof ExpandedChangeListener) {
                    ((ExpandedChangeListener)item).onExpandedChanged(hasExpanded);
                }
            }
        }
    }

    private void refreshFooter() {
        // The footer is expected to be the last item. The instanceof check skips the update when
        // the footer is turned off and the last item is message content.
        ReaderItem footer = items.getItem(getFooterIndex());
        if (footer instanceof ConversationFooterItem) {
            ConversationFooterItem footerItem = (ConversationFooterItem)footer;
            footerItem.setThread(findLastOpenMessage(messages));
            footerItem.notifyListeners();
        }
    }

    /**
     * Places the message in timestamp order, or at the end when it is newer than all; used when a
     * deletion is undone.
     */
    private void appendMessage(MessageItem message) {
        int position = messages.indexOfMessage(message);
        insertMessage(message, position == -1 ? messages.size() : position);
    }

    /**
     * `position` is an index into `messages`. The matching item index is worked out here: right
     * after the header for position 0, otherwise right after the item that shows the preceding
     * message, which may be a block.
     */
    void insertMessage(MessageItem message, int position) {
        if (tryInsertIntoBlock(message, position)) {
            return;
        }

        int insertIndex;
        if (position == 0) {
            insertIndex = 1;
        } else {
            // Read before `messages.addMessage` below, so `position - 1` is still the message that
            // will precede the new one.
            MessageItem preItem = messages.get(position - 1);
            ReaderItem item = items.getItemByThread(preItem);
            insertIndex = items.indexOf(item) + 1;

            if (insertIndex == -1) {
                throw new IllegalStateException("the position of item is not correct.");
            }
        }

        FoldState foldState;
        com.eldaren.email.ui.reader.block.MessageItem item;
        // The new item is shown in full only when it lands right after the last content item, that
        // is, just before the footer. With items [header, A, B, footer], inserting after B gives
        // index 3, which equals `getLastContentIndex() + 1`; anywhere else it becomes a snippet.
        boolean isFull = insertIndex == getLastContentIndex() + 1;
        if (isFull) {
            foldState = stateFor(insertIndex, ReaderItem.ItemType.MESSAGE);
            item = createExpandedItem(message, foldState, false);
        } else {
            foldState = stateFor(insertIndex, ReaderItem.ItemType.MESSAGE_SNIPPET);
            item = createItem(message, foldState);
        }

        items.insertItem(insertIndex, item, message);
        messages.addMessage(position, message);

        notifyItemInserted(insertIndex);
        // The item that now follows the new one may need a different fold state, because
        // `stateFor` depends on the item before it.
        refreshItemState(insertIndex + 1);
        refreshFooter();
    }

    /**
     * Used only for interior positions. The new message joins a block when the previous message's
     * item is a block, or else when the next message's item is one. It returns false when neither
     * neighbour is a block, and throws when a neighbouring message has no item.
     */
    private boolean tryInsertIntoBlock(MessageItem message, int position) {
        if (position == 0 || position >= messages.size()) {
            return false;
        }

        MessageItem preItem = messages.get(position - 1);
        ReaderItem item = items.getItemByThread(preItem);
        if (item == null) {
            throw new IllegalStateException("Can not find the related item of message. Pre item index: " + position + "items: " + items);
        }

        SuperCollapsedBlock collapsedBlock;
        if (item.getType() == ReaderItem.ItemType.SUPER_COLLAPSED_BLOCK) {
            collapsedBlock = (SuperCollapsedBlock)item;
            collapsedBlock.addMessage(message);
        } else {
            MessageItem nextItem = messages.get(position);
            item = items.getItemByThread(nextItem);
            if (item == null) {
                throw new IllegalStateException("Can not find the related item of message. Next item index: " + position + "items: " + items);
            }
            if (item.getType() != ReaderItem.ItemType.SUPER_COLLAPSED_BLOCK) {
                return false;
            }
            collapsedBlock = (SuperCollapsedBlock) item;
            collapsedBlock.addMessage(message);
        }

        messages.addMessage(position, message);
        // Maps the new message to the block so that later lookups by message find the block.
        items.mapThreadToItem(message, collapsedBlock);
        collapsedBlock.notifyListeners();
        return true;
    }

    MessageDeletedToast deleteMessage(final MessageItem message) {
        // A message without an item is only dropped from the model list, and no undo toast is
        // offered.
        ReaderItem item = items.getItemByThread(message);
        if (item == null) {
            messages.remove(message);
            return null;
        }

        final Account3 account = message.getMailbox();
        int index = items.indexOf(item);
        // Undoable deletion is offered only for a message shown as its own message item and placed
        // in a mailbox. Messages inside a block return null here, before anything is removed.
        if (index == -1 || !(item instanceof com.eldaren.email.ui.reader.block.MessageItem) || account == null) {
            return null;
        }

        // The item leaves the list at once, before the toast appears. Undo puts it back through
        // `onRestore`, and `onCommit` performs the real removal.
        removeMessage(message);

        deletingMessage = message;
        MessageDeletedToast toast = new MessageDeletedToast(context, new MessageDeletedToast.UndoListener() {
            @Override
            public void onUndo() {
            }

            @Override
            public void onRestore() {
                deletingMessage = null;
                // Re-inserted in timestamp order only when no item for the message exists yet.
                if (items.getItemByThread(message) == null) {
                    appendMessage(message);
                }
            }

            @Override
            public void onCommit() {
                deletingMessage = null;
                // The mailbox is read again from the message here, while the delayed check below
                // uses the account captured when the delete began.
                EmailItemHelper.removeMessages(Collections.singleton(message), message.getMailbox(), true);

                // After 3000 ms, a message that its account still returns and that still has an
                // item in the list counts as a failed deletion. Its neighbours and itself are
                // refreshed and a failure toast is shown.
                multiView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The message is still in its folder, so the deletion failed
                        MessageItem remaining = account.getMessageById(message.getId2());
                        ReaderItem item = items.getItemByThread(message);
                        if (remaining != null && item != null) {
                            int index = items.indexOf(item);
                            if (index != -1) {
                                refreshItemState(index - 1);
                                refreshItemState(index + 1);
                                notifyItemChanged(index);
                            }
                            ToastManager.show(R.string.delete_message_failure);
                        }
                    }
                }, 3000);
            }
        });
        toast.showHint();

        return toast;
    }

    /**
     * Removes a message from both structures, each case keeping `messages` and `items` in step. A
     * message that is not listed is ignored, and one with no item or an item not in the list is
     * dropped from `messages` only.
     */
    void removeMessage(MessageItem message) {
        int messagePosition = messages.indexOf(message);
        if (messagePosition == -1) {
            return;
        }

        ReaderItem item = items.getItemByThread(message);
        if (item == null) {
            messages.remove(message);
            return;
        }

        int itemIndex = items.indexOf(item);
        if (itemIndex == -1) {
            messages.remove(message);
            return;
        }

        // A message inside a block leaves only the block; the block item itself is removed when it
        // becomes empty.
        if (item.getType() == ReaderItem.ItemType.SUPER_COLLAPSED_BLOCK) {
            removeFromBlock((SuperCollapsedBlock) item, message);
            messages.remove(message);
        } else if (isLeadingItemBeforeBlock(item)) {
            // `removeFromItem` runs before the message leaves `messages`, because it looks the
            // message up there to decide whether the previous message must be shown in full.
            removeFromItem(item, message);
            messages.removeMessageAt(messagePosition);
            SuperCollapsedBlock block = (SuperCollapsedBlock) items.getItem(itemIndex);
            MessageItem newLeadingMessage = block.getMessages().get(0);
            removeFromBlock(block, newLeadingMessage);

            com.eldaren.email.ui.reader.block.MessageItem startItem = createItem(newLeadingMessage, FoldState.HIDE);
            items.insertItem(1, startItem, newLeadingMessage);

            notifyItemInserted(1);
            refreshItemState(1);
            refreshItemState(2);
        } else {
            removeFromItem(item, message);
            messages.removeMessageAt(messagePosition);
        }
    }

    /**
     * True only for the item at index 1, the first after the header, when index 2 exists and holds
     * a block.
     */
    private boolean isLeadingItemBeforeBlock(ReaderItem item) {
        int index = items.indexOf(item);
        if (index == 1 && items.getSize() > 2 && items.getItem(index + 1).getType() == ReaderItem.ItemType.SUPER_COLLAPSED_BLOCK) {
            return true;
        }
        return false;
    }

    private void removeFromBlock(SuperCollapsedBlock block, MessageItem message) {
        // If the block is now empty, its item is removed from the list and the adapter is
        // notified. Otherwise the block redraws and the message is no longer mapped to it.
        block.removeMessage(message);
        if (block.getSize() == 0) {
            int index = items.indexOf(block);
            if (index != -1) {
                items.removeGroupItem(block);
                notifyItemRemoved(index);
            }
        } else {
            block.notifyListeners();
            items.unmapThread(message);
        }
    }

    private void removeFromItem(ReaderItem item, MessageItem message) {
        // The index is read before removal so that the right position can be notified.
        int index = items.indexOf(item);
        items.removeItem(item, message);

        notifyItemRemoved(index);

        // Both the item before the removed one and the item that slid into its place get their
        // fold state recomputed, since fold state depends on the preceding item.
        refreshItemState(index - 1);
        refreshItemState(index);

        int messageIndex = messages.indexOf(message);
        // When the removed message was the last of several, the one before it becomes the last and
        // is shown in full, and the footer is pointed at the new last open message.
        if ((messageIndex == (messages.size() - 1)) && messageIndex > 0) {
            replaceWithMessage(messages.get(messageIndex - 1));
            refreshFooter();
        }
    }

    private void refreshItemState(int index) {
        // Out-of-range indices are ignored so that callers can pass `index - 1` or `index + 1`
        // without checking bounds. Items with no fold state are left alone.
        if (index < 0 || index >= items.getSize()) {
            return;
        }
        ReaderItem item = items.getItem(index);
        FoldState oldState = item.getState();
        if (oldState == null) {
            return;
        }

        FoldState foldState = stateFor(index, item.getType());
        // Listeners are only notified when the recomputed state actually differs.
        if (foldState != oldState) {
            item.setState(foldState);
            item.notifyListeners();
        }
    }

    /**
     * Makes the given message visible in full. A snippet is expanded in place. A message inside a
     * block is taken out and shown as a full item right after the block. An item that is already a
     * full message is left as it is.
     */
    private void replaceWithMessage(MessageItem message) {
        if (messages.size() == 0) {
            return;
        }
        ReaderItem item = items.getItemByThread(message);
        if (item == null) {
            return;
        }

        int position = items.indexOf(item);
        if (item.getType() == ReaderItem.ItemType.MESSAGE_SNIPPET) {
            expandItem((com.eldaren.email.ui.reader.block.MessageItem)item);
        } else if (item.getType() == ReaderItem.ItemType.SUPER_COLLAPSED_BLOCK) {
            SuperCollapsedBlock block = (SuperCollapsedBlock)item;
            //remove the message from block
            block.removeMessage(message);
            items.unmapThread(message);
            // If the block empties and is removed, the position steps back so that the increment
            // below puts the full item where the block was. For a one-message block at 4 the item
            // goes to 4; for a larger block at 4 it goes to 5.
            if (block.getSize() == 0) {
                items.removeGroupItem(block);
                notifyItemRemoved(position);
                --position;
            } else {
                notifyItemChanged(position);
            }
            ++position;
            //insert a full item after the block
            FoldState foldState = stateFor(position, ReaderItem.ItemType.MESSAGE);
            com.eldaren.email.ui.reader.block.MessageItem fullItem = createExpandedItem(message, foldState, false);
            items.insertItem(position, fullItem, message);
            notifyItemInserted(position);
        }
    }

    void expandItem(com.eldaren.email.ui.reader.block.MessageItem item) {
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        // The item's fold state becomes the one for a full message at its index, and the following
        // item is recomputed, because being after a full message changes its fold.
        FoldState foldState = stateFor(index, ReaderItem.ItemType.MESSAGE);
        ((BaseItem) item).setState(foldState);
        item.setFullView(true);
        refreshItemState(index + 1);
        notifyItemChanged(index);
    }

    private void collapseItem(com.eldaren.email.ui.reader.block.MessageItem item) {
        int index = items.indexOf(item);
        // The last message item stays expanded: collapsing is refused when no message item
        // follows.
        if (index < 0 || noMessagesAfter(index)) {
            return;
        }
        FoldState foldState = stateFor(index, ReaderItem.ItemType.MESSAGE_SNIPPET);
        ((BaseItem) item).setState(foldState);
        item.setFullView(false);
        refreshItemState(index + 1);
        notifyItemChanged(index);
        // Collapsing can change whether any message other than the last is expandable, so
        // `hasExpanded` is rechecked.
        updateFooterState(item.getThread());
    }

    void collapseMessage(MessageItem message) {
        ReaderItem item = items.getItemByThread(message);
        if (item instanceof com.eldaren.email.ui.reader.block.MessageItem) {
            collapseItem((com.eldaren.email.ui.reader.block.MessageItem)item);
        }
    }

    int indexOfItem(ReaderItem item) {
        return items.indexOf(item);
    }

    /**
     * Looks from the end down to `pos + 1` for a message item. Blocks, the header and the footer
     * do not count, so a message followed only by blocks still counts as having none after it.
     */
    boolean noMessagesAfter(int pos) {
        int size = items.getSize();
        for (int i = size - 1; i >= 0 && i > pos; i --) {
            ReaderItem item = items.getItem(i);
            if (item instanceof com.eldaren.email.ui.reader.block.MessageItem) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the block with one snippet item per message, in the block's order. The first item
     * keeps the block's fold state and the rest get FOLD.
     */
    void expandBlock(SuperCollapsedBlock block) {
        int blockPosition = items.indexOf(block);
        if (blockPosition < 0) {
            return;
        }
        List<ReaderItem> newItems = Lists.newArrayList();
        FoldState foldState = block.getState();
        boolean isFirst = true;
        for (MessageItem message : block.getMessages()) {
            FoldState listState;
            if (isFirst) {
                listState = foldState;
                isFirst = false;
            } else {
                listState = FoldState.FOLD;
            }
            newItems.add(createItem(message, listState));
        }
        replaceItems(blockPosition, newItems, block.getMessages());
    }

    /**
     * Collapses the conversation, leaving the first and last content items standing. With more
     * than three content items, everything between them is merged into one new block, with
     * existing blocks flattened into it. Otherwise every content item but the last becomes a
     * snippet.
     */
    void collapseInner() {
        int itemCount = items.getSize();
        boolean hasHeader = itemCount > 0 && items.getItem(0) instanceof ConversationHeaderItem;
        // A lone item is never treated as the footer, since the check needs at least two items.
        int hasFooterCount = itemCount > 1 && items.getItem(itemCount - 1) instanceof ConversationFooterItem ? 1 : 0;
        int meaningItemCount = itemCount - (hasHeader ? 1 : 0) - hasFooterCount;
        int headerCount = hasHeader ? 1 : 0;

        if (meaningItemCount > 3) { //replace all middle to super collapsed block
            ReaderItem firstItem = items.getItem(headerCount);
            if (firstItem instanceof com.eldaren.email.ui.reader.block.MessageItem) {
                collapseItem((com.eldaren.email.ui.reader.block.MessageItem)firstItem);
            }

            List<ReaderItem> oldItems = Lists.newArrayList();
            List<MessageItem> fullMessages = Lists.newArrayList();
            // With a header, five content items and a footer, `meaningItemCount` is 5 and the loop
            // takes the items at indices 2, 3 and 4. The new block then goes to index 2, between
            // the first and last content items.
            for (int i = 1; i < meaningItemCount - 1; i ++) {
                ReaderItem item = items.getItem(headerCount + i);
                oldItems.add(item);
                if (item instanceof SuperCollapsedBlock) {
                    SuperCollapsedBlock block = (SuperCollapsedBlock)item;
                    fullMessages.addAll(block.getMessages());
                } else {
                    MessageItem message = item.getThread();
                    fullMessages.add(message);
                }
            }
            SuperCollapsedBlock newBlock = new SuperCollapsedBlock(fullMessages, FoldState.FOLD);
            replaceWithItems(headerCount + 1, oldItems, newBlock);
        } else { //collapse inner items
            for (int i = 0 ; i < meaningItemCount - 1 ; i ++) {
                ReaderItem item = items.getItem(headerCount + i);
                if (item instanceof com.eldaren.email.ui.reader.block.MessageItem) {
                    collapseItem((com.eldaren.email.ui.reader.block.MessageItem)item);
                }
            }
        }
    }

    /**
     * Removes the single item at `position` and inserts `newItems` there, mapped to
     * `fullMessages`, with removal and range-insert notifications.
     */
    private void replaceItems(int position, List<ReaderItem> newItems, List<MessageItem> fullMessages) {
        if (position == -1) {
            return;
        }

        items.removeItemAt(position);
        notifyItemRemoved(position);

        items.insertItems(position, newItems, fullMessages);
        notifyItemRangeInserted(position, newItems.size());
    }

    /**
     * Expects `oldItems` to occupy one contiguous range starting at `position`, because the
     * removal is reported as a range from there. A block is inserted together with its messages;
     * any other item is inserted only when it has a message.
     */
    private void replaceWithItems(int position, List<ReaderItem> oldItems, ReaderItem newItem) {
        if (position == -1) {
            return;
        }

        items.removeItems(oldItems);
        notifyItemRangeRemoved(position, oldItems.size());

        if (newItem instanceof SuperCollapsedBlock) {
            items.insertGroupItem (position, (SuperCollapsedBlock) newItem, ((SuperCollapsedBlock) newItem).getMessages());
        } else {
            if (newItem.getThread() != null) {
                items.insertItem(position, newItem, newItem.getThread());
            }
        }
        notifyItemInserted(position);
    }

    /**
     * Bundle key under which `saveState` writes and `buildItems` reads the expand state.
     */
    private static final String CONVERSATION_VIEW_STATE = "conversation_view_state";

    void saveState(Bundle bundle) {
        // The state is built from this adapter and is read back through ExpandStateCalculator the
        // next time `setConversation` gets this bundle.
        ConversationExpandState state = new ConversationExpandState(this);
        bundle.putParcelable(CONVERSATION_VIEW_STATE, state);
    }

    /**
     * Positions 0 and 1, the header and the first content item, are always HIDE. A full message is
     * EXPAND anywhere else. Other types depend on the preceding item: none gives HIDE, a full
     * message gives EXPAND, and anything else gives FOLD. For example, a snippet at index 3 after
     * a snippet at 2 gets FOLD, while after a full message it gets EXPAND.
     */
    private FoldState stateFor(int position, ReaderItem.ItemType type) {
        ReaderItem item;
        if (position <= 1) {
            return FoldState.HIDE;
        } else if (type == ReaderItem.ItemType.MESSAGE) {
            return FoldState.EXPAND;
        } else if ((item = itemBefore(position)) == null) {
            return FoldState.HIDE;
        } else if (item.getType() == ReaderItem.ItemType.MESSAGE) {
            return FoldState.EXPAND;
        } else {
            return FoldState.FOLD;
        }
    }

    private ReaderItem itemBefore(int pos) {
        // Also returns null when `pos` is past the end plus one, which lets `stateFor` be asked
        // about an index being appended.
        if (pos == 0 || pos - 1 >= items.getSize()) {
            return null;
        }
        return items.getItem(pos - 1);
    }

    void setShowFooter(boolean show) {
        // Only takes effect the next time the items are built.
        this.showFooter = show;
    }

    boolean isShowFooter() {
        return this.showFooter;
    }

    public ReaderItem getItem(int position) {
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        return items.getItem(position);
    }

    ItemList getItems() {
        return items;
    }

    List<MessageItem> getMessages() {
        return messages;
    }

    MessageItem getDeletingMessage() {
        return deletingMessage;
    }

    int getLastContentIndex() {
        // Assumes the footer is the last item, so content ends one index before it.
        return items.getSize() - 2;
    }

    private int getFooterIndex() {
        return items.getSize() - 1;
    }

    ReaderItem getItemFor(MessageItem message) {
        return items.getItemByThread(message);
    }

    private int countExpandable() {
        int count = 0;
        // The last message is skipped. A message counts when it is unread, is a meeting request or
        // reports itself expandable, and each counts at most once. An empty or one-message list
        // gives 0, because the loop bound is at most 0.
        for (int i = 0 ; i < messages.size() - 1  ; i ++) { // ignore last item
            MessageItem message = messages.get(i);
            if (message.isRead() == false) {
                count ++;
            } else if (MeetingTextFormatter.isMeetingRequest((MessageDetails)message)){
                count ++;
            } else if (message.isExpandable()) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Implemented by items that must react when `hasExpanded` changes in `updateFooterState`.
     */
    public interface ExpandedChangeListener {
        void onExpandedChanged(boolean expanded);
    }

    /**
     * Public counterpart of ConversationAdapterListener, combining the same three view delegates.
     */
    public interface IConversationAdapterDelegate extends MessageSnippetView.MessageSnippetDelegate, MessageView.MessageViewDelegate, SuperCollapsedBlockView.SuperCollapsedBlockDelegate {
    }
}
