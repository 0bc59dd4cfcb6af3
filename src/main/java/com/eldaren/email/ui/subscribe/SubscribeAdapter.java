/*
 * Builds a flat list of account header rows, each followed by its sender entries, for a
 * pinned-section list view. The constructor walks every account from MailStore and skips those for
 * which AccountHelper.isSupportedAccount is true or that have no senders. Headers are view type 0
 * and pinned, senders type 1. A row's unsubscribe button opens its URL. On success it removes the
 * row, drops a header left with no senders, flags the sender's messages and refreshes the list.
 */
package com.eldaren.email.ui.subscribe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.UnsubInformation;
import com.eldaren.email.imagecache.ImageCache;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.list.info.SortType;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.contact.IntentLauncher;
import com.eldaren.email.widget.PinnedSectionListView;
import com.eldaren.email.widget.webimage.WebImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class SubscribeAdapter extends BaseAdapter implements PinnedSectionListView.PinnedAdapter {
    Context context;
    List<Object> items;
    /**
     * Chooses the left padding of sender rows: 58dp when indented under headers, 18dp otherwise.
     */
    private final boolean indented;

    public SubscribeAdapter(Context context) {
        this.context = context;
        items = new LinkedList<>();
        Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
        for (Folder account : accounts) {
            // Accounts for which this check returns true get no section.
            if (AccountHelper.isSupportedAccount(account)) {
                continue;
            }
            List<SenderEntry> senders = loadSenders(account);
            if (senders.size() == 0) {
                continue;
            }
            AccountHeader header = new AccountHeader(account);
            items.add(header);
            items.addAll(senders);
        }
        // With a single account the header is dropped and senders are not indented
        if (accounts.size() == 1 && items.size() != 0) {
            indented = false;
            items.remove(0);
        } else {
            indented = true;
        }
    }

    private static List<SenderEntry> loadSenders(Folder account) {
        Collection<? extends MessageItem> messages = account.getMessageList();
        List<MessageItem> newestFirst = new ArrayList<>(messages);
        // The first message seen for a sender becomes that entry's firstMessage, so this order
        // decides which message supplies its name and URL.
        Collections.sort(newestFirst, SortType.DATE.getRowComparator());
        List<SenderEntry> senders = new ArrayList<>();

        for (MessageItem message : newestFirst) {
            // skip messages already marked as unsubscribed
            if (message.getFilterTag() != FilterTag.UNSUBSCRIBE || message.hasFlag(2097152)) {
                continue;
            }

            EmailInformation information = message.getInformation();
            if (information.hasInfo()) {
                // The cast assumes that a message with this tag and info has UnsubInformation;
                // anything else would throw ClassCastException.
                addSender(senders, message, (UnsubInformation) information);
            }
        }
        // Sorted through SenderEntry.compareTo: pinyin name key, then address.
        Collections.sort(senders);
        return senders;
    }

    private static void addSender(List<SenderEntry> senders, MessageItem message, UnsubInformation info) {
        SenderEntry entry = new SenderEntry(message, info.getUnsubscribeUrl());
        // lastIndexOf uses SenderEntry.equals on name and address. A later message from the same
        // sender joins the existing entry, and its own URL is dropped. Merging happens per
        // account, since each account gets a fresh list.
        int index = senders.lastIndexOf(entry);
        if (index == -1) {
            senders.add(entry);
        } else {
            SenderEntry sender = senders.get(index);
            sender.addMessage(message);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the two values getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (items.get(position) instanceof AccountHeader) ? 0 : 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        int layoutId = (item instanceof AccountHeader) ? R.layout.subscribe_list_account : R.layout.subscribe_list_sender;
        // ListView recycles views per view type, so a non-null convertView already has the layout
        // for this row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        bindItem(item, convertView);
        return convertView;
    }

    void bindItem(Object item, View view) {
        if (item instanceof AccountHeader) {
            AccountHeader header = (AccountHeader) item;
            bindAccountHeader(header, view);
        } else {
            bindSenderEntry((SenderEntry) item, view);
        }
    }

    void bindAccountHeader(AccountHeader header, View view) {
        TextView name = (TextView) ViewUtils.findChildView(view, R.id.account_name);
        name.setText(header.getName());
        WebImageView icon = (WebImageView) ViewUtils.findChildView(view, R.id.account_icon);
        String[] addressGroup = EmailAddress.splitAtSign(header.getAddress());
        // The icon is loaded only when the split yields more than one part, using the second part.
        if (addressGroup.length > 1) {
            icon.loadImage(ImageCache.mailImageName(addressGroup[1]));
        }
    }

    void bindSenderEntry(final SenderEntry entry, View view) {
        TextView name = (TextView) ViewUtils.findChildView(view, R.id.sender_name);
        name.setText(entry.getDisplayName());

        TextView address = (TextView) ViewUtils.findChildView(view, R.id.sender_address);
        address.setText(entry.getAddress());

        // Converts dp to pixels, rounding to nearest: at density 2.0, 58dp gives 116.5 and then
        // 116 px.
        float scale = context.getResources().getDisplayMetrics().density;
        if (indented) {
            name.setPadding((int) (58 * scale + 0.5f), 0, 0, 0);
            address.setPadding((int) (58 * scale + 0.5f), 0, 0, 0);
        } else {
            name.setPadding((int) (18 * scale + 0.5f), 0, 0, 0);
            address.setPadding((int) (18 * scale + 0.5f), 0, 0, 0);
        }

        TextView button = (TextView) ViewUtils.findChildView(view, R.id.unsubscribe_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = entry.getUnsubscribeUrl();
                // Rows are removed only when openLink returns true; otherwise the list is left
                // unchanged.
                if (IntentLauncher.openLink(context, url, entry.getAccountId())) {
                    // Entries of two accounts can be equal, so the row is found by identity.
                    int index = 0;
                    // Assumes the entry is still in the list; equals could match an entry of
                    // another account, so identity is used.
                    while (items.get(index) != entry) {
                        index++;
                    }
                    items.remove(index);
                    // Drop the account header when its last sender is gone
                    if (index - 1 >= 0) {
                        Object last = items.get(index - 1);
                        if (last instanceof AccountHeader && (index >= items.size() || items.get(index) instanceof AccountHeader)) {
                            items.remove(index - 1);
                        }
                    }
                    // Flagging the messages keeps this sender out of the next load.
                    entry.markUnsubscribed();
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only account headers (type 0) stay pinned while scrolling.
        return viewType == 0;
    }
}
