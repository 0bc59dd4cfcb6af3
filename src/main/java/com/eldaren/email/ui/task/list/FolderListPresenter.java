/*
 * Shows one folder's items in a task-list view and keeps that list current while the folder and
 * its items change. Construction registers the presenter with the view and builds two listeners;
 * onConfirm then calls loadConversations, which attaches the folder listener to the folder and the
 * item listener to every current item before the first list is shown. Folder callbacks post view
 * updates for added or removed items and for refresh results, and item callbacks append a fresh
 * TaskItem. onCancel detaches everything and drops the view, and switchFolder moves the listeners
 * to another folder and reloads.
 */
package com.eldaren.email.ui.task.list;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.AttachmentHolder;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.FolderListenerAdapter2;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.TaskState;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.MailboxUtils;
import com.eldaren.email.helper.NetworkStatusMonitor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class FolderListPresenter implements TaskListContract.Presenter{
    private TaskListContract.TaskListView view;
    private AttachmentHolder folder;
    private Container account;
    /**
     * Built for the current folder and rebuilt whenever switchFolder replaces it.
     */
    private FolderListenerAdapter folderListener;
    /**
     * One instance is shared by every item, across folders, so detaching it from one item leaves
     * it attached to all the others.
     */
    private FolderListenerAdapter2 itemListener;

    public FolderListPresenter(AttachmentHolder folder, TaskListContract.TaskListView view){
        this.folder = Preconditions.checkNotNull(folder);
        this.account = Preconditions.checkNotNull(this.folder.getContainer());
        this.view = view;
        view.setPresenter(this);
        this.folderListener = new ConversationLoadListener(this.folder);
        // Created with a null target because this single listener is attached to many items, not
        // bound to one.
        this.itemListener = new ItemChangeListener(null);
    }

    @Override
    public void onConfirm() {
        loadConversations();
    }

    @Override
    public void onCancel() {
        // Detaching comes first because unregisterListeners reads the folder's current items;
        // clearing view afterwards makes loadConversations and onItemClick do nothing from then
        // on.
        unregisterListeners();
        this.view = null;
    }

    @Override
    public String getTitle() {
        return folder.getDisplayName();
    }

    @Override
    public String getSubtitle() {
        return account.getName();
    }

    @Override
    public void onRefresh() {
        AnalyticsTracker.trackEvent(AppRuntime.getContext(), "homelist_pull_to_refresh",
                MailboxUtils.getFolderTypeKey(folder));

        // Resets the stored account error counters and marks the folder read; no view update
        // happens here, since refresh results reach the view through
        // ConversationLoadListener.onRefreshStatus.
        AppSettings.getInstance().resetAccountErrorTimes();
        folder.setRead(true);
    }

    /**
     * Does nothing once the view is cleared. The folder listener is attached before the items are
     * read, so an item added during the read still arrives through onAttachmentAdded. Each item
     * gets the shared item listener and one TaskItem, and the view receives the whole list in one
     * showItems call.
     */
    public void loadConversations(){
        if(this.view != null){
            folder.onAdded(folderListener);
            List<Attachment> conversations = folder.getAttachments();
            List<TaskItem> items = new ArrayList<>(conversations.size());
            for(Attachment item : conversations){
                item.onAdded(itemListener);
                items.add(new TaskItem(item));
            }
            view.showItems(items);
        }
    }

    @Override
    public void onItemClick(TaskItem item) {
        if(this.view != null) {
            this.view.openItem(item);
        }
    }

    @Override
    public void onItemDelete(TaskItem item) {
        item.getTask().remove();
    }

    @Override
    public void onItemComplete(TaskItem item, boolean completed){
        item.getTask().setComplete(completed);
    }

    /**
     * Folders are matched by getId2, so passing the folder already shown does nothing. The old
     * folder is detached before the field changes, because unregisterListeners works on the field.
     */
    public void switchFolder(AttachmentHolder newFolder){
        if(!folder.getId2().equals(newFolder.getId2())) {
            unregisterListeners();
            folder = newFolder;
            account = Preconditions.checkNotNull(folder.getContainer());
            folderListener = new ConversationLoadListener(folder);
            loadConversations();
        }
    }

    /**
     * Detaches only from the items the folder lists now, so an item that has already left the
     * folder keeps the item listener.
     */
    private void unregisterListeners(){
        folder.onRemoved(folderListener);
        List<Attachment> conversations = folder.getAttachments();
        for(Attachment item : conversations){
            item.onRemoved(itemListener);
        }
    }

    private class ItemChangeListener extends FolderListenerAdapter2{

        ItemChangeListener(Attachment target) {
            super(target);
        }

        @Override
        public void onAdded(Observable2 observable) {
            // The cast assumes every observable reaching this listener is an Attachment, which
            // holds for the items it is attached to here.
            onConversationChanged((Attachment) observable);
        }

        private void onConversationChanged(final Attachment conversation){
         // The view is copied to a local so the posted Runnable keeps the view that existed at
         // callback time, even if onCancel clears the field before it runs.
         final TaskListContract.TaskListView listView = view;
            if(listView != null) {
                AndroidPlatform.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        listView.appendItems(Lists.newArrayList(new TaskItem(conversation)));
                    }
                });
            }
        }
    }

    private class ConversationLoadListener extends FolderListenerAdapter{
        ConversationLoadListener(Account3 account){
            super(account);
        }

        @Override
        public void onRefreshStatus(TaskState state, final Throwable error) {
            final TaskListContract.TaskListView listView = view;
            // The check runs both here and inside the Runnable, because switchFolder can replace
            // folder between posting and running; a listener whose getValue() is not the current
            // folder has its result dropped.
            if(listView != null && folder == getValue()) {
                final TaskState loadState = state;
                AndroidPlatform.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (folder == getValue()) {
                            switch (loadState) {
                                // CANCEL falls through to SUCCESS, so a cancelled refresh is shown
                                // to the view as a successful one.
                                case CANCEL:

                                case SUCCESS:
                                    listView.showRefreshResult(true, null);
                                    break;

                                case FAIL:
                                    TaskListContract.ErrorType errorType;
                                    // Connectivity is checked first, so with no network the result
                                    // is NO_INTERNET even when the error is an
                                    // UnknownHostException.
                                    if (!NetworkStatusMonitor.getInstance().refresh()) {
                                        errorType = TaskListContract.ErrorType.NO_INTERNET;
                                    } else if (error instanceof UnknownHostException) {
                                        errorType = TaskListContract.ErrorType.NETWORK_ERROR;
                                    } else {
                                        errorType = TaskListContract.ErrorType.FAIL_TO_FRESH;
                                    }
                                    listView.showRefreshResult(false, errorType);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onAttachmentAdded(final Attachment conversation) {
            final TaskListContract.TaskListView listView = view;
            if(listView != null) {
                // The item listener is attached right away rather than in the posted Runnable, so
                // changes to the new item are heard before the view shows it.
                conversation.onAdded(itemListener);
                AndroidPlatform.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (folder == getValue()) {
                            listView.updateItems(Lists.newArrayList(new TaskItem(conversation)));
                        }
                    }
                });
            }
        }

        @Override
        public void onAttachmentRemoved(final Attachment conversation){
            final TaskListContract.TaskListView listView = view;
            if(listView != null) {
                AndroidPlatform.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (folder == getValue()) {
                            listView.removeItems(Lists.newArrayList(new TaskItem(conversation)));
                            // The item listener is detached only when the folder still matches, so
                            // an item removed from a folder that has since been switched away
                            // keeps its listener.
                            conversation.onRemoved(itemListener);
                        }
                    }
                });
            }
        }
    }
}
