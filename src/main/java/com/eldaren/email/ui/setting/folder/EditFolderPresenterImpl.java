/*
 * Carries out folder edits for one account and keeps the view in step with the account's folder
 * tree. Listeners on the account and its folders turn add, remove and change events into view
 * calls. Every asynchronous result is posted through AndroidPlatform and dropped once onCancel has
 * cleared the view. Creation, rename and deletion each show the progress dialog, run one request
 * and report one result callback. Moving a folder to the trash first looks for a free name there,
 * renames the folder when needed, then moves it with loadFrom.
 */
package com.eldaren.email.ui.setting.folder;

import com.google.common.base.Preconditions;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.AbstractNodeListener;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.FolderListenerAdapter;
import com.eldaren.email.sync.model.Loadable;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.Observable2;
import com.eldaren.email.sync.model.Result;
import com.eldaren.email.ui.list2.MailboxListItem;

import java.util.Collection;

public class EditFolderPresenterImpl implements EditFolderContract.EditFolderPresenter {
    /**
     * Set in the constructor and cleared by onCancel; every callback tests it for null, so nothing
     * reaches a view that has been destroyed.
     */
    private EditFolderContract.EditFolderView view;
    private Folder account;
    /**
     * Target of moveToSystemFolder, and the set of names that uniqueFolderName searches.
     */
    private Message2 systemFolder;

    public EditFolderPresenterImpl(Folder account, EditFolderContract.EditFolderView view) {
        this.account = Preconditions.checkNotNull(account, "account can not be null");
        // The first account subfolder that reports isTrash becomes the target for moved
        // folders. It is looked up once and stays null when there is none.
        systemFolder = null;
        for (Message2 child : this.account.getSubfolders()) {
            if (child.isTrash()) {
                systemFolder = child;
                break;
            }
        }
        this.view = Preconditions.checkNotNull(view, "view can not be null");
    }

    /**
     * Field initializers run before the constructor body, so both listeners exist before onConfirm
     * can register them.
     */
    private AbstractNodeListener accountListener = new AbstractNodeListener(null) {
        @Override
        public void onMailboxAdded(final Message2 message) {
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        // A new folder gets folderListener before it is shown, so its later
                        // changes redraw the list and unregisterListeners can detach it on cancel.
                        message.onAdded(folderListener);
                        view.addFolder(message);
                    }
                }
            });
        }

        @Override
        public void onMailboxesAdded(Collection<Message2> nodes) {
            // Each node goes through onMailboxAdded, which posts one runnable per folder.
            for (Message2 node : nodes) {
                onMailboxAdded(node);
            }
        }

        @Override
        public void onMailboxRemoved(final Message2 message) {
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        // The listener is detached before the row is removed, so the removed
                        // folder no longer triggers list updates.
                        message.onRemoved(folderListener);
                        view.removeFolder(message);
                    }
                }
            });
        }
    };

    /**
     * Only onAdded is overridden; it forwards each notification as an update, and the view then
     * redraws the whole list.
     */
    private FolderListenerAdapter folderListener = new FolderListenerAdapter(null) {
        private void onMessageUpdated(final Message2 msg) {
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.updateFolder(msg);
                    }
                }
            });
        }

        @Override
        public void onAdded(Observable2 v) {
            // The cast holds because this class attaches the listener only to Message2 instances.
            onMessageUpdated((Message2) v);
        }
    };

    @Override
    public void onConfirm() {
        // After onCancel this does nothing, since view is null.
        if (view != null) {
            registerListeners();
            view.showAccount(account);
        }
    }

    private void registerListeners() {
        // addListener here and removeListener in unregisterListeners must stay paired, and so must
        // the per-folder add and remove.
        account.onAdded(accountListener);
        for (Message2 folder : account.getSubfolders()) {
            folder.onAdded(folderListener);
        }
    }

    @Override
    public void onCancel() {
        // Listeners are removed before the view is cleared; runnables that are still posted see a
        // null view and do nothing.
        unregisterListeners();
        view = null;
    }

    private void unregisterListeners() {
        account.onRemoved(accountListener);
        for (Message2 folder : account.getSubfolders()) {
            folder.onRemoved(folderListener);
        }
    }

    @Override
    public void createFolder(String folderName, final MailboxListItem parentItem) {
       // A null name throws before anything is shown; the fragment always passes the dialog's
       // text.
       Preconditions.checkNotNull(folderName);
       if (view != null) {
           // Validation failures are reported at once, without the progress dialog and without a
           // server message.
           Folder.FolderError error = validateFolderName(folderName, parentItem);
           if (error != null) {
               view.onCreateFolderResult(false, error, null);
           } else {
               view.setProgressVisible(true);
               // A null parent item means the folder goes directly under the account.
               Message2 parentFolder = null;
               if (parentItem != null) {
                   parentFolder = parentItem.getMailbox();
               }
               // fetchMessages gets the name, the parent folder and the callback, and its result
               // is reported as the outcome of the creation.
               account.fetchMessages(folderName, parentFolder, new Loadable<Folder.FolderError>() {
                   @Override
                   public void onResult(final Result<Folder.FolderError> result) {
                       AndroidPlatform.getInstance().post(new Runnable() {
                           @Override
                           public void run() {
                               // The view is touched only inside the posted runnable, after
                               // checking that it is still set.
                               if (view != null) {
                                   view.setProgressVisible(false);
                                   switch (result.getStatus()) {
                                       case SUCCESS:
                                           view.onCreateFolderResult(true, null, null);
                                           break;
                                       case FAIL:
                                           // On failure getData holds the Folder.FolderError and
                                           // getMessage holds the server's text.
                                           view.onCreateFolderResult(false, result.getData(), result.getMessage());
                                           break;
                                       // Other statuses hide the progress dialog but report no
                                       // result.
                                       default:
                                           break;
                                   }
                               }
                           }
                       });
                   }
               });
           }
       }
    }

    @Override
    public void deleteFolder(final MailboxListItem item) {
        // Deletion has no name to check, so it goes straight to load on the item's Message2, whose
        // result is reported as the deletion.
        if (view != null) {
            view.setProgressVisible(true);
            item.getMailbox().load(new Loadable<Folder.FolderError>() {
                @Override
                public void onResult(final Result<Folder.FolderError> result) {

                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setProgressVisible(false);
                                switch (result.getStatus()) {
                                    case SUCCESS:
                                        view.onDeleteFolderResult(true, null, null);
                                        break;
                                    case FAIL:
                                        view.onDeleteFolderResult(false, result.getData(), result.getMessage());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void renameFolder(final MailboxListItem item, String newName) {
        Preconditions.checkNotNull(newName);
        if (view != null) {
            // The new name is checked against the siblings under the item's parent; a null parent
            // means the account's top-level messages are checked.
            Folder.FolderError error = validateFolderName(newName, (MailboxListItem)item.getParent());
            if (error != null) {
                view.onRenameFolderResult(false, error, null);
            } else {
                view.setProgressVisible(true);
                // loadByKey with the new name carries out the rename, the same call that
                // createChildFolder uses.
                item.getMailbox().loadByKey(newName, new Loadable<Folder.FolderError>() {
                    @Override
                    public void onResult(final Result<Folder.FolderError> result) {
                        AndroidPlatform.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setProgressVisible(false);
                                    switch (result.getStatus()) {
                                        case SUCCESS:
                                            view.onRenameFolderResult(true, null, null);
                                            break;
                                        case FAIL:
                                            view.onRenameFolderResult(false, result.getData(), result.getMessage());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    // Checks a new folder name against empty input, the length limit and its future siblings.
    private Folder.FolderError validateFolderName(String folderName, MailboxListItem parentItem) {
        if (folderName.isEmpty()) {
            return Folder.FolderError.EMPTY_NAME;
        }
        // The limit counts chars: a 200-character name passes, a 201-character one fails with
        // TOO_LONG_NAME.
        if (folderName.length() > 200) {
            return Folder.FolderError.TOO_LONG_NAME;
        }
        // The comparison is exact and case-sensitive, so "Work" and "work" do not clash.
        for (Message2 sibling : parentItem == null
                ? account.getMessages() : parentItem.getMailbox().getChildren()) {
            if (folderName.equals(sibling.getName())) {
                return Folder.FolderError.FOLDER_ALREADY_EXIST;
            }
        }
        return null;
    }

    @Override
    public String getTitle() {
        return account.getDisplayName();
    }

    @Override
    public void createSubFolder(final MailboxListItem item) {
        // Example: with "Work" already in the trash, the folder is renamed to "Work(2)" and then
        // moved. With no clash, or with no trash folder at all, null comes back and the move runs
        // directly.
        String uniqueName = uniqueFolderName(item);
        if (uniqueName == null) {
            moveToSystemFolder(item);
        } else {
            createChildFolder(item, uniqueName);
        }
    }

    private void moveToSystemFolder(final MailboxListItem item) {
        if (view != null) {
            view.setProgressVisible(true);
            // Without a trash folder the move is refused with REFUSED_BY_SERVER and no request is
            // sent; the fragment turns this into an offer to delete outright.
            if (systemFolder == null) {
                if (view != null) {
                    view.setProgressVisible(false);
                    view.onSoftDeleteResult(false, item, Folder.FolderError.REFUSED_BY_SERVER, null);
                }
            } else {
                // loadFrom with the trash folder performs the move, whose result is reported as a
                // soft-delete result.
                item.getMailbox().loadFrom(systemFolder, new Loadable<Folder.FolderError>() {
                    @Override
                    public void onResult(final Result<Folder.FolderError> result) {
                        AndroidPlatform.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setProgressVisible(false);
                                    switch (result.getStatus()) {
                                        case SUCCESS:
                                            view.onSoftDeleteResult(true, item, null, null);
                                            break;
                                        case FAIL:
                                            view.onSoftDeleteResult(false, item, result.getData(), result.getMessage());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    // Renames the folder first so that it does not clash with a folder already in the system folder.
    private void createChildFolder(final MailboxListItem item, String uniqueName) {
        if (view != null) {
            view.setProgressVisible(true);
            // The progress dialog shown here stays up through the rename and the move that
            // follows. moveToSystemFolder asks for it again, which the fragment ignores while it
            // is showing.
            item.getMailbox().loadByKey(uniqueName, new Loadable<Folder.FolderError>() {
                @Override
                public void onResult(final Result<Folder.FolderError> result) {
                    switch (result.getStatus()) {
                        case SUCCESS:
                            AndroidPlatform.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    // moveToSystemFolder checks the view itself, so no check is
                                    // needed here.
                                    moveToSystemFolder(item);
                                }
                            });
                            break;
                        case FAIL:
                            AndroidPlatform.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null) {
                                        view.setProgressVisible(false);
                                        // A failed rename is reported as a failed deletion, so the
                                        // fragment applies its delete-failed handling.
                                        view.onDeleteFolderResult(false, result.getData(), result.getMessage());
                                    }
                                }
                            });
                            break;
                    }
                }
            });
        }
    }

    // Returns a name not yet used in the system folder, or null when the current name is free.
    private String uniqueFolderName(MailboxListItem item) {
        String uniqueName = item.getDisplayName();
        // Suffixes start at 2, so the first clash gives the name with "(2)" appended.
        int version = 2;
        if (systemFolder != null) {
            boolean notUnique = false;
            // Each pass scans the trash folder's children for the current candidate, and a clash
            // makes the next pass try the display name with the next number. Example: with Work
            // and Work(2) taken, Work is tried, then Work(2), then Work(3), which is returned.
            do {
                if (notUnique) {
                    uniqueName = item.getDisplayName() + "(" + version + ")";
                    version++;
                    notUnique = false;
                }
                for (Message2 child : systemFolder.getChildren()) {
                    if (uniqueName.equals(child.getName())) {
                        notUnique = true;
                        break;
                    }
                }
            } while (notUnique);
            return item.getDisplayName().equals(uniqueName) ? null : uniqueName;
        }

        // With no trash folder null is returned, so createSubFolder calls moveToSystemFolder,
        // which reports the refusal.
        return null;
    }
}
