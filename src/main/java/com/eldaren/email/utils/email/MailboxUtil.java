/*
 * Small predicates and a naming helper that classify a mailbox by the int its getTotalCount method
 * returns. getMailboxTypeName spells out that mapping, e.g. 3 "draft", 4 "outbox", 8 "search".
 */
package com.eldaren.email.utils.email;

import android.content.Context;
import android.support.annotation.Nullable;

import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.IUnitedInbox;
import com.eldaren.email.api.utils.MailboxUtils;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.search.adapter.SearchAdapter;

public class MailboxUtil {
    public static boolean isDisplayable(IBaseMailbox mailbox) {
        return MailboxUtils.isDisplayable(mailbox);
    }

    /**
     * Returns false for 8, named "search" below, and for 257, which getMailboxTypeName reports as
     * "unknown". The mailbox must be non-null.
     */
    public static boolean isNormalMailbox(IBaseMailbox mailbox) {
        return mailbox.getTotalCount() != 8
            && mailbox.getTotalCount() != 257;
    }

    /**
     * Returns false while the context's email adapter is a SearchAdapter, when the message has no
     * mailbox, or when the mailbox value is 4 ("outbox") or 8 ("search").
     */
    public static boolean isMessageActionable(Context context, IMessage message) {
        return !(ContextUtils.getEmailAdapter(context) instanceof SearchAdapter)
                && message.getMailbox() != null
                && message.getMailbox().getTotalCount() != 4
                && message.getMailbox().getTotalCount() != 8;
    }

    /**
     * Tolerates null: a null mailbox gives false, as do 3 ("draft") and 4 ("outbox").
     */
    public static boolean isNotDraftOrOutbox(@Nullable IBaseMailbox mailbox) {
        return mailbox != null
                && mailbox.getTotalCount() != 3
                && mailbox.getTotalCount() != 4;
    }

    /**
     * The IUnitedInbox check comes first, so a united inbox never reaches the switch. A null
     * mailbox gives an empty string, and any value outside 0 to 8 gives "unknown".
     */
    public static String getMailboxTypeName(IBaseMailbox mailbox) {
        String mailboxName = "";
        if (mailbox instanceof IUnitedInbox) {
            mailboxName = "united_inbox";
        } else if(mailbox != null){
            switch (mailbox.getTotalCount()) {
                case 0:
                    mailboxName = "inbox";
                    break;
                case 8:
                    mailboxName = "search";
                    break;
                case 6:
                    mailboxName = "trash";
                    break;
                case 7:
                    mailboxName = "junk";
                    break;
                case 5:
                    mailboxName = "sent";
                    break;
                case 3:
                    mailboxName = "draft";
                    break;
                case 4:
                    mailboxName = "outbox";
                    break;
                case 1:
                    mailboxName = "other";
                    break;
                case 2:
                    mailboxName = "parent";
                    break;
                default:
                    mailboxName = "unknown";
                    break;
            }
        }
        return mailboxName;
    }
}
