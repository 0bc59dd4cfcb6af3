/*
 * Adapts search hits to the shared email list: setDisplayMode hands the result collection to the
 * MessageListDataStore singleton and binds this adapter to it, and each message becomes a
 * HighlightSearchItem that marks the keyword in the theme color. A footer item serves as the
 * load-more or retry button; the fragment's search callbacks switch it between syncing, error and
 * idle. Messages arriving one at a time through addResult go straight into the model with
 * messageListener attached. Rows cannot be selected or swiped; a tap opens the message and a long
 * press does nothing.
 */
package com.eldaren.email.ui.search.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.datastore.MessageListDataStore;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.info.EmailListItem;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.ui.list.info.StatusItem;
import com.eldaren.email.ui.list.view.FooterView;
import com.eldaren.email.ui.list.view.ListItemViewType;
import com.eldaren.email.ui.list.view.MessageListItemView;
import com.eldaren.email.ui.message.BaseMessageActivity;
import com.eldaren.email.ui.search.item.HighlightSearchItem;
import com.eldaren.email.ui.search.item.SearchLoadMoreItem;

import java.util.ArrayList;
import java.util.Collection;

public class SearchResultAdapter extends BaseEmailAdapter<Object, SearchLoadMoreItem> implements MessageListItemView.ItemViewDelegate {
    /**
     * Resolved once in the constructor and passed to every item created afterwards.
     */
    private final int highlightColor;
    private String keyword;
    /**
     * Replaced whole by setResults and read when the data store is loaded in setDisplayMode.
     */
    private Collection<MessageItem> results = new ArrayList<>();

    /**
     * A destroyed message (onRemoved, the adapter's onItemAdded hook) detaches this listener from
     * it and leaves the model; a changed one (onAdded, e.g. opened and marked read) stays.
     */
    private MessageListenerAdapter messageListener = new MessageListenerAdapter(null) {
        @Override
        public void onRemoved(Observable2 entity) {
            // A removed message takes the same path as onItemAdded below.
            onItemAdded((MessageItem) entity);
        }

        @Override
        public void onItemAdded(MessageItem entity) {
            super.onItemAdded(entity);
            // The listener is detached before the item leaves the model, so the message no longer
            // reports to this adapter.
            entity.onRemoved(this);
            model.deleteItem(entity);
        }
    };
    private View.OnClickListener clickListener;

    public SearchResultAdapter(BaseMessageActivity activity, Container owner) {
        super(activity, owner, null);
        this.owner = owner;
        highlightColor = resolveColor(actions);
        this.selectable = false;
        this.labelProvider = SortType.DATE;
        setFooter(new SearchLoadMoreItem());
    }

    public void setClickListener(View.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    // Theme's primary color, red if the attribute is not set.
    private int resolveColor(Context context) {
        TypedValue value = new TypedValue();
        // The array must be recycled after reading, which is why the color is copied out first.
        int[] attributes = new int[] {R.attr.themeColorPrimary};
        TypedArray array = context.obtainStyledAttributes(value.data, attributes);

        int color = array.getColor(0, Color.RED);
        array.recycle();

        return color;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setResults(final Collection<MessageItem> results) {
        // Both the swap and the refresh run on the UI thread, so callers on other threads never
        // touch the list directly; until then the old collection stays.
        actions.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SearchResultAdapter.this.results = results;
                refresh();
            }
        });
    }

    public void addResult(MessageItem messageItem) {
         // The item goes into the model first; the listener attached next can later take it out
         // again.
         model.addItem(messageItem);
        messageItem.onAdded(messageListener);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (Logger2.DEBUG) {
            Logger2.debug("SearchAdapter", "create view type: %d", viewType);
        }
        // Rows come from the shared view-type factory, with swipe turned off and the mailbox name
        // shown on each row.
        MessageListItemView messageListItemView = ListItemViewType.create(actions, viewType);
        messageListItemView.disableSwipe();
        messageListItemView.setItemViewDelegate(this);
        messageListItemView.setShowMailboxView(true);
        return new ItemViewHolder(messageListItemView);
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        FooterView view = new FooterView(actions);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the footer click is ignored.
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
        return new HeaderViewHolder(view);
    }

    @Override
    protected void bindFooterViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FooterView footerView = (FooterView) viewHolder.itemView;
        footerView.bind(getFooter());
    }

    @Override
    protected void setDisplayMode(boolean isCanvasMode) {
        // isCanvasMode is not used; every call loads the current results into the shared data
        // store with messageListener.
        MessageListDataStore dataStore = MessageListDataStore.getInstance();
        dataStore.setMessages(results, messageListener);
        bindModel(dataStore);
        // results added later (the server's) reach the list; release() unbinds
        dataStore.bind(this);
        dataStore.load(this);
    }

    public void captureVisibleIds() {
       // Shows the footer in its syncing state while a search runs.
       showFooter();
        getFooter().setState(StatusItem.State.SYNCING);
        refreshFooter();
    }

    public void clearEntityListeners() {
       // Shows the footer in its error state, offering a retry.
       showFooter();
        getFooter().setState(StatusItem.State.ERROR);
        refreshFooter();
    }

    /**
     * Example: hasMore=true with no footer shows it; hasMore=true with a footer keeps it;
     * hasMore=false hides it. In all cases the footer ends idle and is redrawn.
     */
    public void notifyDataSetChanged(boolean hasMore) {
        getFooter().setLoadingMore(hasMore);
        if (hasFooter() || !hasMore) {
            if (!hasMore) {
                hideFooter();
            }
        } else {
            showFooter();
        }
        getFooter().setState(StatusItem.State.IDLE);
        refreshFooter();
    }

    @Override
    protected EmailListItem createItemModel(MessageDetails messageDetails) {
        // The keyword is fixed when the item is made, so a later setKeyword only affects items
        // built after it.
        return new HighlightSearchItem(owner, (MessageItem) messageDetails, keyword, highlightColor);
    }

    @Override
    public boolean accept(MessageDetails messageDetails) {
        // Every message is kept; the search itself decides what is included.
        return true;
    }

    @Override
    public void onItemClick(MessageDetails item) {
        if (item != null) {
            AnalyticsTracker.trackEvent(actions, "search_result", "open_result_mail");
            actions.openMessageById(item.getId2());
        }
    }

    @Override
    public boolean onItemLongClick(MessageDetails item) {
        return false;
    }
}
