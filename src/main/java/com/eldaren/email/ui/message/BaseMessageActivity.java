/*
 * Base screen for message lists. It holds the chosen account and the edit-mode flag, saves and
 * restores edit mode, and carries out the MessageListCallbacks actions by passing them to the
 * selection adapter from getSelectionState and to the inherited drawer. Deletion happens in two
 * phases: filterDeletable marks items as pending and shows an undo toast, and the toast's listener
 * either applies the pending removal or requests removal. releaseSync, called from onStop,
 * dismisses any toast still showing. An optional broadcast receiver reruns a refresh on update
 * broadcasts and is unregistered in onDestroy.
 */
package com.eldaren.email.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import cn.eldaren.himail.R;

import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.BaseDrawerActivity;
import com.eldaren.email.ui.datastore.DataStoreSnapshot;
import com.eldaren.email.ui.home.HomeOverflowMenu;
import com.eldaren.email.ui.list.ListAction;
import com.eldaren.email.ui.list.MessageDeletedToast;
import com.eldaren.email.ui.list.drawer.ActionListFragment;
import com.eldaren.email.ui.list.drawer.TransferMenuFragment;
import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.ui.writer.ComposeLauncher;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseMessageActivity extends BaseDrawerActivity implements MessageListCallbacks{
    private UpdateReceiver updateReceiver;
    /**
     * Null until selectAccount succeeds; then it holds either the whole MailStore or one of its
     * accounts.
     */
    protected Container account = null;
    protected boolean editMode = false;
    /**
     * The one undo toast for the latest deletion; each toast outcome sets this back to null.
     */
    private MessageDeletedToast undoBar = null;

    /**
     * Any undo toast still on screen is dismissed after the superclass release.
     */
    @Override
    protected void releaseSync() {
        super.releaseSync();
        if (undoBar != null && undoBar.isShowing()) {
            undoBar.dismiss();
        }
    }

    /**
     * MailStore.INVALID_ID selects the combined store, -1 leaves account unchanged, and any other
     * id loads that single account. The analytics event is sent before the lookup, so a failing id
     * is still tracked. On EntityException the activity finishes and account keeps its earlier
     * value.
     */
    protected void selectAccount(long id) {
        if (id == MailStore.INVALID_ID) {
            AnalyticsTracker.trackEvent(this, "search_account_type", "united_account");
            account = MailStore.getInstance();
        } else if (id != -1) {
            try {
                AnalyticsTracker.trackEvent(this, "search_account_type", "single_account");
                account = MailStore.getInstance().getAccount(id);
            } catch (EntityException e) {
                finish();
            }
        }
    }

    protected void onItemsDeleting(Collection<MessageDetails> items) {

    }

    protected void initToolbarAndStatus() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadData() {
        super.loadData();
    }

    @Override
    protected void saveState(Bundle outState) {
        // Edit mode is saved only when a selection adapter exists. Otherwise the key is absent,
        // and restoreState reads false, Bundle.getBoolean's default.
        if (getSelectionState() != null) {
            outState.putBoolean("EXTRA_IS_EDIT_MODE", getSelectionState().isSelectionMode());
        }
    }

    @Override
    protected void restoreState(Bundle savedState) {
        editMode = savedState.getBoolean("EXTRA_IS_EDIT_MODE");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onRestoreState() {
        super.onRestoreState();
        // Applies the restored editMode once the superclass restore has finished.
        refreshEditMode();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        // Releasing first dismisses the undo toast before the superclass stops the activity.
        releaseSync();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, edit mode is refreshed and the adapter rereads its to/cc icon and
        // subject preferences from AppSettings, so changes made elsewhere take effect on return.
        refreshEditMode();
        if (getSelectionState() != null) {
            getSelectionState().setPreferences(AppSettings.getInstance().isShowToCcIcon(),
                    AppSettings.getInstance().isShowSubjectFirstLine());
        }
    }

    @Override
    protected void onDestroy() {
        unregisterUpdateReceiver();
        super.onDestroy();
    }

    /**
     * If the superclass still needs init, this returns true at once. Otherwise the home overflow
     * menu is created on the first such call and reused afterwards.
     */
    @Override
    protected boolean isInitRequired() {
        if (super.isInitRequired()) {
            return true;
        } else {
            if (overflowMenu == null) {
                overflowMenu = new HomeOverflowMenu(this);
            }
            return false;
        }
    }

    @Override
    public void resend(Collection<MessageDetails> messages) {
        // Empty input returns at once. Only MessageItems in the outbox are queued again; other
        // entries are skipped.
        if (messages.size() == 0) {
            return;
        }
        for (MessageDetails item : messages) {
            if (item instanceof MessageItem) {
                MessageItem messageItem = (MessageItem) item;
                Message2 message = messageItem.getMailbox();
                if (message != null && message.isOutbox()) {
                    messageItem.setQueued(true);
                }
            }
        }
    }

    /**
     * Unlike resend, every MessageItem is unqueued whatever its mailbox; other MessageDetails are
     * skipped.
     */
    @Override
    public void cancelSending(Collection<MessageDetails> messages) {
        if (messages.size() == 0) {
            return;
        }
        for (MessageDetails item : messages) {
            if (item instanceof MessageItem) {
                MessageItem messageItem = (MessageItem) item;
                messageItem.setQueued(false);
            }
        }
    }

    /**
     * Drafts reopen in the composer. Other messages open in the reader only when the adapter has a
     * folder snapshot, along with prepareData's folder, which is null unless a subclass overrides
     * it. An EntityException from the lookup leaves the screen as it is.
     */
    @Override
    public void openMessageById(Long id) {
        try {
            if (MailStore.getInstance().getMessage(id).isDraft()) {
                ComposeLauncher.startComposeForMessage(this, id);
            } else {
                DataStoreSnapshot folder = getSelectionState().getFolder();
                if (folder != null) {
                    Account3 currentFolder = prepareData();
                    ReaderActivity.start(this, folder, currentFolder, id);
                }
            }
        } catch (EntityException e) {
            // ignore
        }
    }

    /**
     * Only MessageItem entries open the timer screen; other kinds do nothing.
     */
    @Override
    public void openTimer(MessageDetails message) {
        if (message instanceof MessageItem) {
            startActivity(TimerActivity.createIntent(this, message.getId2()));
        }
    }

    @Override
    public void setFlagged(Collection<MessageDetails> messages, boolean flag) {
        getSelectionState().setReadAll(messages, flag);
    }

    /**
     * Codes 0 to 2 are passed to setFolderAll as the same number, 3 clears the flag and 4 sets it,
     * and any other code does nothing.
     */
    @Override
    public void applyBulkAction(Collection<MessageDetails> messages, int action) {
        switch (action) {
            case 0:
                getSelectionState().setFolderAll(messages, 0);
                break;
            case 1:
                getSelectionState().setFolderAll(messages, 1);
                break;
            case 2:
                getSelectionState().setFolderAll(messages, 2);
                break;
            case 3:
                getSelectionState().setFlaggedAll(messages, false);
                break;
            case 4:
                getSelectionState().setFlaggedAll(messages, true);
                break;
            default:
                break;
        }
    }

    /**
     * The user picks the target mailbox in the drawer's transfer menu, and the drawer closes
     * before the move. The move is wrapped in a Runnable so a non-null callback decides when it
     * runs; with a null callback it runs at once.
     */
    @Override
    public void moveToFolder(final Collection<MessageDetails> messages, Folder folder, Account3 currentFolder, final CompletionCallback callback) {
       drawer.showTransferMenu(folder, currentFolder,new TransferMenuFragment.TransferTargetListener() {
           @Override
           public void onMailboxSelected(final Message2 mailbox) {
               AnalyticsTracker.trackEvent(BaseMessageActivity.this, "move_to_folder",
                       MailboxUtils.getFolderTypeKey(mailbox));
               drawer.closeDrawer(Gravity.END);
               Runnable command = new Runnable() {
                   @Override
                   public void run() {
                       getSelectionState().applyAction(messages, mailbox);
                   }
               };
               if (callback != null) {
                   callback.onComplete(command);
               } else {
                   command.run();
               }
           }
       });
    }

    @Override
    public Collection<MessageDetails> filterSelection(Collection<MessageDetails> selection) {
        return null;
    }

    /**
     * Items whose task is RUNNING or CANCELLING are counted and skipped. For example, with three
     * items where one is sending, one toast uses the plural string for a count of 1 and the other
     * two continue. The items left are marked pending in the adapter, and then the onItemsDeleting
     * hook runs.
     */
    @Override
    public Collection<MessageDetails> filterDeletable(Collection<MessageDetails> selection, boolean junk,long folderId) {
        Collection<MessageDetails> deletion = new ArrayList<>();
        int sendingMessage = 0;
        for (MessageDetails item : selection) {
            if (item instanceof MessageItem) {
                TaskHolder task = ((MessageItem) item).getTask();
                if (task != null && (task.getStatus() == TaskState2.RUNNING || task.getStatus() == TaskState2.CANCELLING)) {
                    sendingMessage++;
                    continue;
                }
            }
            deletion.add(item);
        }
        if (sendingMessage > 0) {
            ToastManager.showWithIcon(R.drawable.ic_toast_error,
                    getResources().getQuantityString(R.plurals.sending_message_cannot_be_deleted_toast, sendingMessage));
        }
        // Null, not an empty list, tells the caller that nothing was deleted; no pending removal
        // or toast is created.
        if (deletion.isEmpty()) {
            return null;
        }
        // A toast still showing from an earlier deletion is dismissed before the new items become
        // pending.
        if (undoBar != null && undoBar.isShowing()) {
            undoBar.dismiss();
        }
        getSelectionState().addPendingRemoval(deletion);
        onItemsDeleting(deletion);
        if (!isFinishing()) {
            undoBar = new MessageDeletedToast(this, new MessageDeletedToast.UndoListener() {
                @Override
                public void onUndo() {
                }

                @Override
                public void onRestore() {
                    // Restore rebuilds the toolbar and status and then applies the pending
                    // removal, while commit requests the removal. Both clear undoBar first, so
                    // later calls see no toast.
                    undoBar = null;
                    BaseMessageActivity.this.initToolbarAndStatus();
                    BaseMessageActivity.this.getSelectionState().applyPendingRemoval();
                    AnalyticsTracker.trackEvent(BaseMessageActivity.this, "delete_restore_toast", "restore");
                }

                @Override
                public void onCommit() {
                    undoBar = null;
                    BaseMessageActivity.this.getSelectionState().requestRemoval();
                    AnalyticsTracker.trackEvent(BaseMessageActivity.this, "delete_restore_toast", "dismiss");
                }
            });
            undoBar.showHint();
        } else {
            // A finishing activity shows no toast, so removal is requested at once.
            getSelectionState().requestRemoval();
        }

        return deletion;
    }

    /**
     * A null message shows nothing and the listener is never called. Every action except move
     * closes the drawer before the listener is told; for move the drawer stays open.
     */
    @Override
    public void resolveMessage(MessageDetails message, Account3 currentFolder, final MessageSelectListener listener) {
        if (message != null) {
            drawer.showActionList(message, currentFolder, new ActionListFragment.ActionSelectListener() {
                @Override
                public void onActionSelected(ListAction action, MessageDetails item) {
                    if (action != ListAction.move) {
                        drawer.closeDrawer(Gravity.END);
                    }
                    if (listener != null) {
                        listener.onAction(action, item);
                    }
                }
            });
        }
    }

    public Account3 prepareData() {
        return null;
    }

    @Override
    protected void onDrawerClosed(int status) {
    }

    protected void registerUpdateReceiver(Runnable r) {
        // Any earlier receiver is unregistered first, so repeated calls leave only the newest one
        // listening for "com.eldaren.email.filter.update".
        unregisterUpdateReceiver();
        updateReceiver = new UpdateReceiver(r);
        registerReceiver(updateReceiver, new IntentFilter("com.eldaren.email.filter.update"));
    }

    protected void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. This can happen when this runs again after an earlier unregister,
            // because updateReceiver keeps its value; the exception is swallowed.
            try {
                unregisterReceiver(updateReceiver);
            } catch (IllegalArgumentException ex) {
                // ignore
            }
        }
    }

    protected class UpdateReceiver extends BroadcastReceiver {
        private Runnable callback;

        protected UpdateReceiver(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The refresh runs only while a selection adapter exists.
            if (callback != null && getSelectionState() != null) {
                callback.run();
            }
            // getResultExtras(true) creates the result bundle if none exists. This activity's
            // simple class name is appended to the "crumb" entry, so "A" becomes "A -> " plus the
            // name, and later receivers of an ordered broadcast see the longer crumb.
            Bundle results = getResultExtras(true);
            String crumb = results.getString("crumb") + " -> " + BaseMessageActivity.this.getClass().getSimpleName();
            results.putString("crumb", crumb);
        }
    }
}
