/*
 * Footer row that offers to load more mail, and that reports how far a folder's sync window
 * reaches once it cannot grow further. Its label is worked out in getTextResId, but only when
 * StatusItem.setState runs with IDLE, so the label reflects the mailbox at that moment until the
 * state is set again. A mailbox whose id is -2 is never enabled or visible. Only the all-messages
 * list shows the row.
 */
package com.eldaren.email.ui.list.info;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.list.ListType;

public class LoadMoreItem extends StatusItem {
    private Account3 mailbox;

    /**
     * mailbox is assigned before setState, because setState(IDLE) calls getTextResId, which reads
     * it. StatusItem's constructor alone leaves textResId at 0.
     */
    public LoadMoreItem(Account3 folder) {
        this.mailbox = folder;
        this.setState(StatusItem.State.IDLE);
    }

    @Override
    public boolean isEnabled() {
        // Unlike the label, hasMore is read again on every call.
        return this.mailbox.getId2().longValue() != -2L && this.mailbox.hasMore();
    }

    @Override
    protected int getTextResId() {
        int textResId;
        // The unified inbox is found by reference comparison with the store's instance. Its label
        // switches to the no-more text once hasMore is false.
        if(this.mailbox == MailStore.getInstance().getUnifiedInbox()) {
            textResId = R.string.message_list_load_more_messages_action;
            if(!this.mailbox.hasMore()) {
                textResId = R.string.status_loading_nomore;
            }
        } else if(this.mailbox instanceof Message2) {
            Message2 instance = (Message2)this.mailbox;
            if(instance.canExtendSyncWindow()) {
                // When the window can still grow, the label names the next window. For example,
                // code 4 picks message_list_load_more_2weeks, and codes outside 2 to 9 fall back
                // to the generic action.
                switch(instance.getNextSyncWindow()) {
                    case 2:
                        textResId = R.string.message_list_load_more_3days;
                        break;
                    case 3:
                        textResId = R.string.message_list_load_more_1week;
                        break;
                    case 4:
                        textResId = R.string.message_list_load_more_2weeks;
                        break;
                    case 5:
                        textResId = R.string.message_list_load_more_1month;
                        break;
                    case 6:
                        textResId = R.string.message_list_load_more_3month;
                        break;
                    case 7:
                        textResId = R.string.message_list_load_more_6month;
                        break;
                    case 8:
                        textResId = R.string.message_list_load_more_1year;
                        break;
                    case 9:
                        textResId = R.string.message_list_load_more_all;
                        break;
                    default:
                        textResId = R.string.message_list_load_more_messages_action;
                }
            } else {
                // When the window cannot grow, the label names the current window. Codes outside 1
                // to 8 give the no-more text.
                switch(instance.getSyncWindow()) {
                    case 1:
                        textResId = R.string.message_list_loaded_1day;
                        break;
                    case 2:
                        textResId = R.string.message_list_loaded_3days;
                        break;
                    case 3:
                        textResId = R.string.message_list_loaded_1week;
                        break;
                    case 4:
                        textResId = R.string.message_list_loaded_2weeks;
                        break;
                    case 5:
                        textResId = R.string.message_list_loaded_1month;
                        break;
                    case 6:
                        textResId = R.string.message_list_loaded_3month;
                        break;
                    case 7:
                        textResId = R.string.message_list_loaded_6month;
                        break;
                    case 8:
                        textResId = R.string.message_list_loaded_1year;
                        break;
                    default:
                        textResId = R.string.status_loading_nomore;
                }
            }
        } else {
            // 0 makes getLabel return null, so the row shows no text for other mailbox types.
            textResId = 0;
        }

        return textResId;
    }

    @Override
    protected int getErrorResId() {
        return R.string.status_loading_error;
    }

    public boolean isVisibleIn(ListType list) {
        // True only for ALL_LIST, and only when the id is not -2 and MessageStates.shouldDisplay
        // accepts the mailbox.
        return this.mailbox.getId2().longValue() != -2L && MessageStates.shouldDisplay(this.mailbox)?list == ListType.ALL_LIST:false;
    }

    public Account3 getMailbox() {
        return this.mailbox;
    }
}
