/*
 * Supplies the rows of the contact's message list. Data comes from the ContactDataStore keyed by
 * the contact's key, and accept keeps only MessageItem entries that match that key. Those are
 * messages whose sender contains the key, or messages sent from a stored account id whose preview,
 * body or header contains it. Each row becomes an EmailListItem and is drawn as a received view
 * when the sender contains the key, and as a sent view otherwise. Tapping a row opens that
 * message.
 */
package com.eldaren.email.ui.contact;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.datastore.ContactDataStore;
import com.eldaren.email.ui.datastore.DataStore;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.info.EmailListItem;
import com.eldaren.email.ui.list.info.LoadMoreItem;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.ui.message.BaseMessageActivity;

import java.util.HashSet;
import java.util.Set;

class MessageListAdapter extends BaseEmailAdapter<Void, LoadMoreItem> {

    private Tag contact;
    private Set<String> accountAddresses = new HashSet<>();

    /**
     * Rows are not selectable and their labels come from the date. The account id set is filled
     * only here, so it is a snapshot taken when the adapter is built.
     */
    MessageListAdapter(BaseMessageActivity owner, Container folder, Tag contact) {
        super(owner, folder, null);
        this.contact = contact;
        this.selectable = false;
        this.labelProvider = SortType.DATE;
        captureVisibleIds();
    }

    @Override
    protected void setDisplayMode(boolean preview) {
        final ContactDataStore store = ContactDataStore.getInstance(contact.getKey());
        // In preview mode the model is bound and loaded at once, and the filtered load gets no
        // callback. Otherwise binding and loading wait for the filtered load to report success.
        if (preview) {
            store.loadWithFilter(this, null);
            bindModel(store);
            store.load(this);
        } else {
            store.loadWithFilter(this, new DataStore.Callback() {
                @Override
                public void onSuccess() {
                    bindModel(store);
                    store.load(MessageListAdapter.this);
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    private void captureVisibleIds() {
        accountAddresses.clear();
        // Ids are stored lowercased so matchesQuery can compare a lowercased sender against them.
        for (Folder folder : MailStore.getInstance().getAccounts()) {
            accountAddresses.add(folder.getRemoteId().toLowerCase());
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);
        // Types -2 and -3 from the base class pass through unchanged. Only message rows are split
        // into 0 and 1.
        if (type == -2 || type == -3) {
            return type;
        }else {
            MessageDetails details = getEntityAt(position);
            String sender = "";
            if (details instanceof MessageItem) {
                sender = details.getSender();
            }
            // Case-insensitive substring test on the contact key. A non-MessageItem or an empty
            // sender falls to type 1, the sent view.
            if (!TextUtils.isEmpty(sender) && org.apache.commons.lang3.StringUtils.containsIgnoreCase(sender, contact.getKey())) {
                return 0;
            }else {
                return 1;
            }
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View item = null;
        // Type 0 builds the received view and any other type the sent one. Both get a click
        // listener that opens the row's message by id.
        if (viewType == 0) {
            item = new ReceivedMessageItemView(actions);
        }else {
            item = new SentMessageItemView(actions);
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof ContactItemView) {
                    AnalyticsTracker.trackEvent(actions, "contact_history_ops", "open_message");
                    actions.openMessageById(((ContactItemView) v).getEntity().getId2());
                }
            }
        });
        return new MessageViewHolder((ContactItemView) item);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder){
            EmailListItem item = createItemModel(getEntityAt(position));
            if (item != null) {
                // Only the final row gets the 6 dp bottom margin, for example position 9 of 10
                // items. A null model leaves the holder unbound; that happens for a
                // non-MessageItem or a message with no mailbox.
                boolean isLastEntity = getItemCount() - 1 == position;
                ((MessageViewHolder) holder).bindItem(isLastEntity, item);
            }
        }
    }

    private boolean matchesQuery(MessageItem message, String query) {
        String sender = message.getSender();
        String subject = message.getPreview();
        String body = message.getBody();
        String header = message.getHeader();

        return (org.apache.commons.lang3.StringUtils.containsIgnoreCase(sender, query))
                || ((!TextUtils.isEmpty(message.getSender()) && accountAddresses.contains(message.getSender().toLowerCase()))
                &&  ((org.apache.commons.lang3.StringUtils.containsIgnoreCase(subject, query))
                || (org.apache.commons.lang3.StringUtils.containsIgnoreCase(body, query))
                || (org.apache.commons.lang3.StringUtils.containsIgnoreCase(header, query))));

    }

    @Override
    protected EmailListItem createItemModel(MessageDetails details){
        // Returns null for anything that is not a MessageItem and for a message whose mailbox is
        // missing, and logs only the second case.
        if (details instanceof MessageItem) {
            MessageItem item = (MessageItem) details;
            Message2 mailbox  = item.getMailbox();
            if (mailbox == null) {
                Logger2.error(Logger2.LogCategory.ENTITY, "Mailbox of last message is null");
                return null;
            }else {
                return new EmailListItem(details, item, owner, mailbox);
            }
        }else {
            return null;
        }
    }

    @Override
    public boolean accept(MessageDetails entity) {
        // The contact key serves as the query, so the list holds messages from the contact plus
        // account messages that mention the key.
        return (entity instanceof MessageItem && matchesQuery((MessageItem) entity, contact.getKey()));
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {

        private ContactItemView messageView;

        MessageViewHolder(ContactItemView itemView) {
            super(itemView);
            this.messageView = itemView;
        }

        public void bindItem(boolean isLastItem, EmailListItem listItem) {
            messageView.bind(listItem);
            messageView.setBottomMargin(isLastItem ? 6 : 0);
        }
    }
}
