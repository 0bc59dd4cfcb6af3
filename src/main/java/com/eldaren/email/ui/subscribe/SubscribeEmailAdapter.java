/*
 * Builds the rows of a pinned-section list of mail senders that can be unsubscribed, taking each
 * account's messages tagged UNSUBSCRIBE. Each account that has at least one such sender adds a
 * header row followed by its sorted sender rows. When there is only one account, its header is
 * dropped and sender text gets a smaller indent. Tapping a sender's unsubscribe view opens the
 * unsubscribe flow. On success the row, and a header left with no senders, are removed, and the
 * sender's messages are updated.
 */
package com.eldaren.email.ui.subscribe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.utils.MessageUtils;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.UnsubInformation;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.email.ActivityHelper;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.webimage.WebImageSyncController;
import com.eldaren.email.widget.PinnedSectionListView;
import com.eldaren.email.widget.webimage.WebImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class SubscribeEmailAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    Context context;
    List<Object> items;
    private final boolean showHeaders;

    public SubscribeEmailAdapter(Context context) {
        this.context = context;
        items = new LinkedList<>();

        // Accounts are visited in the collection's iteration order, which sets the order of the
        // header groups.
        Collection<? extends IAccount> accounts = UnitedAccount.getInstance().getAccounts();
        for (IAccount account : accounts) {
            List<SenderItem> senderItems = collectSenderItems(account);
            if (senderItems.size() != 0) {
                AccountItem accountItem = new AccountItem(account);
                items.add(accountItem);
                items.addAll(senderItems);
            }
        }

        // With one account the list holds at most one group, so its header at index 0 is removed.
        if (accounts.size() == 1 && items.size() != 0) {
            showHeaders = false;
            items.remove(0);
        } else {
            showHeaders = true;
        }
    }

    private static List<SenderItem> collectSenderItems(IAccount account) {
        List<IMessage> messages = new ArrayList<>(account.getMessages());
        // Sorting the copy first sets which message of each sender becomes the lead message that
        // supplies the URL and display data.
        MessageUtils.sortMessages(messages);

        List<SenderItem> senderItems = new ArrayList<>();
        for (IMessage message : messages) {
            if (message.getFilterTag() == FilterTag.UNSUBSCRIBE) {
                // Messages carrying this flag are skipped and never appear as senders.
                if (message.hasFlag(2097152)) {
                    continue;
                }
                EmailInformation info = message.getInformation();
                // Only messages whose information reports content are cast to UnsubInformation and
                // listed.
                if (info.hasInfo()) {
                    addSenderItem(senderItems, message, (UnsubInformation) info);
                }
            }
        }

        // The sort uses SenderItem.compareTo, so senders are ordered by pinyin name and then by
        // email within each account.
        Collections.sort(senderItems);
        return senderItems;
    }

    private static void addSenderItem(List<SenderItem> senderItems, IMessage message, UnsubInformation unsubInformation) {
        SenderItem senderItem = new SenderItem(message, unsubInformation.getUnsubscribeUrl());
        // lastIndexOf matches by name and email, so a repeat sender joins the existing item
        // instead of adding a row.
        int itemIndex = senderItems.lastIndexOf(senderItem);
        if (itemIndex == -1) {
            senderItems.add(senderItem);
        } else {
            senderItems.get(itemIndex).addMessage(message);
        }
    }

    @Override
    public int getViewTypeCount() {
        // There are two row types, so convertView is recycled only within the same type and always
        // fits the layout picked below.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is an account header and type 1 is a sender row.
        return items.get(position) instanceof AccountItem ? 0 : 1;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Object item = items.get(position);
        int layoutRes = item instanceof AccountItem ? 2130968822 : 2130968823;
        // A recycled view is reused as it is; bindItem resets its texts, padding and click
        // listener.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        }
        bindItem(item, convertView);
        return convertView;
    }

    void bindItem(Object item, View convertView) {
        if (item instanceof AccountItem) {
            bindAccountItem((AccountItem) item, convertView);
        } else {
            bindSenderItem((SenderItem) item, convertView);
        }
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        // Only 0 returns true, which is the type getItemViewType gives account headers.
        return position == 0;
    }

    void bindAccountItem(AccountItem item, View convertView) {
        TextView nameView = (TextView) UiUtilities.findView(convertView, 2131755222);
        nameView.setText(item.getName());

        WebImageView imageView = (WebImageView) UiUtilities.findView(convertView, 2131755221);
        String[] mailParts = Address.splitLocalAndDomain(item.getEmail());
        // With no domain part the image view is left as it was.
        if (mailParts.length > 1) {
            imageView.setWebImage(WebImageSyncController.getDomainImage(mailParts[1]));
        }
    }

    private int indexOfSame(Object item) {
        int index = 0;
        for (Object o : items) {
            // Identity is used because equals would also match a sender with the same name and
            // email under another account.
            if (o == item) {
                return index;
            }
            index++;
        }
        return -1;
    }

    void bindSenderItem(final SenderItem item, View convertView) {
        TextView nameView = (TextView) UiUtilities.findView(convertView, 2131755332);
        nameView.setText(item.getName());
        TextView emailView = (TextView) UiUtilities.findView(convertView, 2131755333);
        emailView.setText(item.getEmail());
        // The 58 and 18 dp indents are converted to pixels with rounding; at density 2.75, 58 *
        // 2.75 + 0.5 = 160 pixels.
        float density = context.getResources().getDisplayMetrics().density;
        if (showHeaders) {
            nameView.setPadding((int) (58 * density + 0.5f), 0, 0, 0);
            emailView.setPadding((int) (58 * density + 0.5f), 0, 0, 0);
        } else {
            nameView.setPadding((int) (18 * density + 0.5f), 0, 0, 0);
            emailView.setPadding((int) (18 * density + 0.5f), 0, 0, 0);
        }

        TextView unSubscribe = (TextView) UiUtilities.findView(convertView, 2131755806);
        unSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String unsubscribeUrl = item.getUnsubscribeUrl();
                // The row is changed only when openUnsubscribe reports success.
                if (ActivityHelper.openUnsubscribe(context, unsubscribeUrl, item.getDate())) {
                    int removePos = indexOfSame(item);
                    items.remove(removePos);
                    // Drop the account header when it no longer has any sender below it
                    if (removePos - 1 >= 0 && items.get(removePos - 1) instanceof AccountItem) {
                        // For [A, s1, B, s2], removing s1 at 1 leaves B at index 1, so header A is
                        // removed too.
                        if (removePos >= items.size() || items.get(removePos) instanceof AccountItem) {
                            items.remove(removePos - 1);
                        }
                    }
                    // The sender's messages are updated after the rows are removed, and the list
                    // is refreshed after that.
                    item.markUnsubscribed();
                    notifyDataSetChanged();
                }
            }
        });
    }
}
