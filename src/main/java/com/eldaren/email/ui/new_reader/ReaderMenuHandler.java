/*
 * Holds the reader's action-bar menu items and sets their visibility, enablement, icons and titles
 * for the message being shown. The constructor looks up every item once in the inflated menu, so
 * that menu must already contain those ids, because findItem returns null for a missing id.
 * updateMenu is then called with each message and derives all its flags from the message's folder
 * entity, the message itself and the account. flagState holds the last attendance status index and
 * is read only by the switch that picks the star item's icon and title.
 */
package com.eldaren.email.ui.new_reader;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.textbinding.EntityUtils;

class ReaderMenuHandler {
    private final MenuItem toggleStarItem;
    private final MenuItem moveItem;
    private final MenuItem deleteItem;
    private final MenuItem restoreItem;
    private final MenuItem resendItem;
    private final MenuItem moreItem;
    private final MenuItem rescheduleItem;
    private final MenuItem unsendItem;
    private final ActionBar actionBar;
    private int flagState = -1;

    ReaderMenuHandler(ActionBar actionBar, Menu menu){
        this.actionBar = actionBar;
        toggleStarItem = menu.findItem(R.id.list_selection_toggle_star);
        moveItem = menu.findItem(R.id.list_selection_move);
        deleteItem = menu.findItem(R.id.list_selection_delete);
        restoreItem = menu.findItem(R.id.list_selection_restore);
        resendItem = menu.findItem(R.id.list_selection_resend);
        moreItem = menu.findItem(R.id.more);
        rescheduleItem = menu.findItem(R.id.list_selection_reschedule);
        unsendItem = menu.findItem(R.id.list_selection_unsend);
    }

    /**
     * Returns without touching any item when either entity can't be found, which leaves the menu
     * as it was last set. Resend and reschedule apply only to a MessageItem; for other messages
     * both stay hidden. needUpdate is true while the scheduled time is still in the future, e.g. a
     * time one minute from now shows the reschedule item.
     */
    void updateMenu(Account3 account, MessageDetails message){
        Folder accountEntity = EntityUtils.getAccount(message);
        Message2 folderEntity = EntityUtils.getFolder(message);
        if(accountEntity == null || folderEntity == null) {
            return;
        }
        // Each flag gates one item's visibility: editable for star, syncable for move, user folder
        // for delete, awaiting reply for restore, and completed for unsend.
        boolean editable = MessageStates.isEditable(folderEntity);
        boolean enableExtendedFolderAccess = MailboxUtils.isSyncableFolder(folderEntity);
        boolean userFolder = MailboxUtils.isUserFolder(folderEntity);
        boolean scheduleSend = MessageStates.isAwaitingReply(folderEntity);
        boolean completed = MessageStates.isCompleted(folderEntity);
        boolean readyToSend;
        boolean needUpdate;
        if(message instanceof MessageItem){
            readyToSend = MailUtils.isReadyToSend((MessageItem)message);
            needUpdate = ((MessageItem)message).getScheduledTime() > System.currentTimeMillis();
        } else {
            readyToSend = false;
            needUpdate = false;
        }
        // A null account takes the else branch, the same as a non-eml account. An eml file is
        // shown in the account's mailbox of type 0x101 (ReaderActivity.createEmlIntent).
        if(account != null && account.isDeletedItems()){
            actionBar.setDisplayHomeAsUpEnabled(true);
            Context context = AppRuntime.getContext();
            actionBar.setTitle(context.getResources().getString(R.string.eml_view_title));
        }
        else{
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        getToggleStarItem().setEnabled(true);
        getToggleStarItem().setVisible(editable);
        // The index picks the icon and title: 0 and 3 offer removing the flag, 1 offers
        // completing, and 2 and 4 offer marking. Any other value leaves the item's previous icon
        // and title in place.
        int state = MeetingTextFormatter.getAttendanceStatusIndex(message);

        setFlagState(state);
        switch(getFlagState()) {
            case 0:
                getToggleStarItem().setIcon(R.drawable.message_list_item_unmark);
                getToggleStarItem().setTitle(R.string.remove_flag_action);
                break;
            case 1:
                getToggleStarItem().setIcon(R.drawable.message_list_item_complete);
                getToggleStarItem().setTitle(R.string.complete_action);
                break;
            case 2:
                getToggleStarItem().setIcon(R.drawable.message_list_item_mark);
                getToggleStarItem().setTitle(R.string.mark_flag_action);
                break;
            case 3:
                getToggleStarItem().setIcon(R.drawable.message_list_item_unmark);
                getToggleStarItem().setTitle(R.string.remove_flag_action);
                break;
            case 4:
                getToggleStarItem().setTitle(R.string.mark_flag_action);
                getToggleStarItem().setIcon(R.drawable.message_list_item_mark);
        }
        getMoveItem().setEnabled(true);
        getMoveItem().setVisible(enableExtendedFolderAccess);
        getRestoreItem().setVisible(scheduleSend);
        getResendItem().setVisible(readyToSend);

        getDeleteItem().setVisible(userFolder);
        getDeleteItem().setEnabled(true);
        // More is shown for every folder except outbox, drafts, outbox-type and trash ones.
        boolean extendedFolder = folderEntity.isOutbox()
                || folderEntity.isDrafts()
                || folderEntity.isOutboxType()
                || folderEntity.isTrash();
        getMoreItem().setVisible(!extendedFolder);

        getRescheduleItem().setVisible(needUpdate);
        getUnsendItem().setVisible(completed);
    }

    private MenuItem getUnsendItem() {
        return unsendItem;
    }

    private MenuItem getToggleStarItem() {
        return toggleStarItem;
    }

    private MenuItem getMoveItem() {
        return moveItem;
    }

    private MenuItem getDeleteItem() {
        return deleteItem;
    }

    private MenuItem getRestoreItem() {
        return restoreItem;
    }

    private MenuItem getResendItem() {
        return resendItem;
    }

    private MenuItem getMoreItem() {
        return moreItem;
    }

    private int getFlagState() {
        return flagState;
    }

    private void setFlagState(int flagState) {
        this.flagState = flagState;
    }

    private MenuItem getRescheduleItem() {
        return rescheduleItem;
    }
}
