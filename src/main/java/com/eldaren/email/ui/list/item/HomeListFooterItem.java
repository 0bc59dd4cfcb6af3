/*
 * Footer for a mailbox list that decides whether more messages can be loaded and which idle text
 * to show. The idle text depends on whether the mailbox is the united inbox, an IMailbox inbox
 * with a particular pending count, or another mailbox. A mailbox with account id -2 never reports
 * more items and never shows the footer.
 */
package com.eldaren.email.ui.list.item;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.ui.list.ListCategory;

public class HomeListFooterItem extends ListFooterItem {
    private IBaseMailbox mailbox;
    public HomeListFooterItem(IBaseMailbox mailbox) {
        this.mailbox = mailbox;
        // Assigned before setLoadState because setting IDLE calls getIdleTextResId, which reads
        // mailbox.
        this.setLoadState(LoadState.IDLE);
    }

    @Override
    public boolean hasMore() {
        return mailbox.getAccountId() != -2L && mailbox.isInbox();
    }

    @Override
    protected int getIdleTextResId() {
        int resId;
        // Identity check against the united inbox singleton, not equals().
        if (mailbox == UnitedAccount.getInstance().getUnitedInbox()) {
            resId = mailbox.isInbox() ? R.string.loadingMessages : R.string.moreMessages;
        } else if (mailbox instanceof IMailbox){
            IMailbox typedMailbox = (IMailbox) mailbox;
            if (typedMailbox.isInbox()) {
                // getPendingCount() selects the loading string; 1 and any unlisted value fall back
                // to the generic one. Example: 6 selects loadingMessages_gmail.
                switch (typedMailbox.getPendingCount()) {
                    case 2:
                        resId = R.string.loadingMessages_expl;
                        break;
                    case 3:
                        resId = R.string.loadingMessages_exchange;
                        break;
                    case 4:
                        resId = R.string.loadingMessages_n;
                        break;
                    case 5:
                        resId = R.string.loadingMessages_n_old;
                        break;
                    case 6:
                        resId = R.string.loadingMessages_gmail;
                        break;
                    case 7:
                        resId = R.string.loadingMessages_hotmail;
                        break;
                    case 8:
                        resId = R.string.loadingMessages_google_labels;
                        break;
                    case 9:
                        resId = R.string.loadingMessages_google_email;
                        break;
                    case 1:
                    default:
                        resId = R.string.loadingMessages;
                        break;
                }
            } else {
                resId = R.string.moreMessages;
            }
        } else {
            // Mailboxes that are neither the united inbox nor an IMailbox get 0, which makes
            // getText return null.
            return 0;
        }
        return resId;
    }

    @Override
    protected int getErrorTextResId() {
        return R.string.no_more_messages;
    }

    public boolean isVisibleIn(ListCategory category) {
        // Visible only in the ALL_LIST category, for a mailbox MailboxUtils says can load more,
        // and never for account id -2.
        return mailbox.getAccountId() != -2L && MailboxUtils.canLoadMore(mailbox) && category == ListCategory.ALL_LIST;
    }

    public IBaseMailbox getMailbox() {
        return mailbox;
    }
}
