/*
 * Builds the conversation list for one contact. A message qualifies if it sits in a subscribed
 * mailbox of any account, other than mailboxes of type 3 or 4, and either its snippet contains the
 * contact address, or its display email is in accountEmails and its bcc, sender or cc text names
 * the contact. unregisterAllSendObservers fills the list with a full scan. Through loadItems it
 * also registers mailboxObserver on those same mailboxes, so later additions pass the same test;
 * clearDisplayItems removes the observer. Each row is a receive or send view chosen by
 * getItemViewType and filled from a DisplayItem that createItem builds.
 */
package com.eldaren.email.ui.contact;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MailboxObserver;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.ui.context.EmailActivity;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.ui.list.item.HomeListFooterItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ContactMessageAdapter extends BaseEmailAdapter<Void, HomeListFooterItem> {

    /**
     * Never null; its address drives both matchesContact and the row type chosen in
     * getItemViewType.
     */
    @NonNull
    IContact contact;

    /**
     * Holds the lowercased getSyncState value of each account and is filled once, by the
     * constructor. An account added later is not seen until a new adapter is built.
     */
    private Set<String> accountEmails = new HashSet<>();

    /**
     * Keeps the list live once loadItems registers it. Added messages pass the same matchesContact
     * test as the initial scan, while updated or removed messages are dropped from the list
     * through removeEntity.
     */
    protected MailboxObserver mailboxObserver = new MailboxObserver(null) {
        @Override
        public void onMessageAdded(IMessage message) {
            if (matchesContact(message, contact.getAddress())) {
                addEntity(message);
            }
        }

        @Override
        public void onMessagesAdded(Collection<IMessage> messages) {
            for (IMessage message : messages) {
                onMessageAdded(message);
            }
        }

        @Override
        public void onMessageUpdated(IMessage message) {
            // An updated message is removed rather than refreshed in place, and the removal
            // callback below reuses this path.
            removeEntity(message);
        }

        @Override
        public void onMessagesRemoved(Collection<IMessage> messages) {
            for (IMessage message : messages) {
                onMessageUpdated(message);
            }
        }
    };

    public ContactMessageAdapter(EmailActivity activity, IBaseAccount account, @NonNull IContact contact) {
        super(activity, account);
        this.contact = contact;
        selectMode = false;
        // accountEmails must be filled here, before unregisterAllSendObservers scans or the
        // observer receives messages, because matchesContact reads it.
        unregisterAllEntityObservers();
    }

    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);
        // special rows of the base adapter keep their own type
        if (type == -2 || type == -3) {
            return type;
        }
        IEntityBase entityBase = getEntityAtPosition(position);
        String snippet = "";
        if (entityBase instanceof IMessage) {
            snippet = ((IMessage) entityBase).getSnippet();
        }
        if (!TextUtils.isEmpty(snippet) && snippet.contains(contact.getAddress())) {
            type = 0;
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ContactMessageView view;
        if (viewType == 0) {
            view = new ContactMessageReceiveView(activity);
        } else {
            view = new ContactMessageSendView(activity);
        }
        // A click opens the entity the view last bound; getEntity returns null before any bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof ContactMessageView) {
                    activity.openEntity(((ContactMessageView) v).getEntity());
                }
            }
        });
        return new ContactMessageViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContactMessageViewHolder) {
            // createItem returns null for non-messages and for messages without a mailbox, and
            // then the holder keeps its previous content.
            DisplayItem item = createItem(getEntityAtPosition(position));
            if (item != null) {
                // Only the final data row gets the extra bottom spacing: with 5 rows, position 4
                // gets 6 dp and positions 0 to 3 get 0.
                boolean last = getDataCount() - 1 == position;
                ((ContactMessageViewHolder) holder).bind(last, item);
            }
        }
    }

    @Override
    protected IMessage getMessageOf(IEntityBase item) {
        return item instanceof IMessage ? (IMessage) item : null;
    }

    /**
     * Does nothing when the contact address is empty. Otherwise it replaces displayCollection and
     * registers the observer through loadItems. It then adds every non-null matching message from
     * the included subscribed mailboxes and notifies once at the end.
     */
    public void unregisterAllSendObservers() {
        String contactAddress = contact.getAddress();
        if (!TextUtils.isEmpty(contactAddress)) {
            displayCollection = createDisplayCollection();
            loadItems();
            List<? extends IAccount> accounts = UnitedAccount.getInstance().getAccounts();
            for (IAccount account : accounts) {
                Collection<? extends IMailbox> mailboxes = account.getSubscribedMailboxes();
                for (IMailbox mailbox : mailboxes) {
                    if (isSpecialMailbox(mailbox)) {
                        continue;
                    }
                    Collection<IMessage> entities = mailbox.getMessages();
                    for (IMessage message : entities) {
                        if (message == null) {
                            continue;
                        }
                        if (matchesContact(message, contactAddress)) {
                            displayCollection.add(message);
                        }
                    }
                }
            }
            notifyDataChanged();
        }
    }

    private void unregisterAllEntityObservers() {
        accountEmails.clear();
        List<? extends IAccount> activeAccounts = UnitedAccount.getInstance().getAccounts();
        for (IAccount account : activeAccounts) {
            // Lowercased so the comparison in matchesContact ignores case.
            accountEmails.add(account.getSyncState().toLowerCase());
        }
    }

    private boolean matchesContact(IMessage message, String address) {
        String snippet = message.getSnippet();
        String bcc = message.getBccText();
        String from = message.getSenderName();
        String to = message.getCcText();
        return StringUtils.containsIgnoreCase(snippet, address) || (!TextUtils.isEmpty(message.getDisplayEmail()) && accountEmails.contains(message.getDisplayEmail().toLowerCase()) && (StringUtils.containsIgnoreCase(bcc, address) || StringUtils.containsIgnoreCase(from, address) || StringUtils.containsIgnoreCase(to, address)));
    }

    @Override
    protected void loadItems() {
        List<? extends IAccount> accounts = UnitedAccount.getInstance().getAccounts();

        for (IAccount account : accounts) {
            Collection<? extends IMailbox> mailboxes = account.getSubscribedMailboxes();
            for (IMailbox mailbox : mailboxes) {
                if (isSpecialMailbox(mailbox)) {
                    continue;
                }
                mailbox.registerObserver(mailboxObserver);
            }
        }
    }

    @Override
    protected void clearDisplayItems() {
        List<? extends IAccount> accounts = UnitedAccount.getInstance().getAccounts();

        for (IAccount account : accounts) {
            Collection<? extends IMailbox> mailboxes = account.getSubscribedMailboxes();
            for (IMailbox mailbox : mailboxes) {
                if (isSpecialMailbox(mailbox)) {
                    continue;
                }
                mailbox.unregisterObserver(mailboxObserver);
            }
        }
    }

    @Override
    protected void applyToEntities(Collection<IEntityBase> entities, UpdateItemCommand command, boolean doNotify) {
        for (IEntityBase entityBase : entities) {
            command.apply(entityBase);
        }
    }

    @Override
    protected DisplayItem createItem(IEntityBase entityBase) {
        if (!(entityBase instanceof IMessage)) {
            return null;
        }
        IMessage message = (IMessage) entityBase;
        IMailbox mailbox = message.getMailbox();
        // A message with no mailbox is logged and yields no row content.
        if (mailbox == null) {
            LogUtils.error(LogCategory.ENTITY, "Mailbox of last message is null");
            return null;
        }
        return new DisplayItem(entityBase, message, account, mailbox);
    }

    @Override
    public boolean accept(IEntityBase entityBase) {
        return true;
    }

    // mailboxes of type 3 and 4 are left out of the contact history
    private boolean isSpecialMailbox(IMailbox mailbox) {
        return mailbox == null || mailbox.getType() == 3
            || mailbox.getType() == 4;
    }

    /**
     * Wraps one ContactMessageView so the adapter can bind it and set its end spacing in one call.
     */
    public static class ContactMessageViewHolder extends RecyclerView.ViewHolder {
        private ContactMessageView messageView;

        public ContactMessageViewHolder(ContactMessageView itemView) {
            super(itemView);
            messageView = itemView;
        }

        public void bind(boolean last, DisplayItem item) {
            messageView.bind(item);
            messageView.setBottomMargin(last ? 6 : 0);
        }
    }
}
