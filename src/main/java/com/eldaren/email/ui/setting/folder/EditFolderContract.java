/*
 * Defines the two halves of the folder-editing screen. The presenter takes create, rename, delete
 * and move requests from the view. It answers through the view's result callbacks, each carrying a
 * success flag, a Folder.FolderError and a server message, while folder changes reach the view
 * through addFolder, removeFolder and updateFolder.
 */
package com.eldaren.email.ui.setting.folder;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.base.Binder2;
import com.eldaren.email.ui.base.Callback;
import com.eldaren.email.ui.list2.MailboxListItem;

public interface EditFolderContract {
    interface EditFolderView extends Binder2<EditFolderPresenter> {
        void showAccount(Folder account);

        void addFolder(Message2 folder);

        void removeFolder(Message2 folder);

        void updateFolder(Message2 folder);

        void onCreateFolderResult(boolean success, Folder.FolderError error, String message);

        void onRenameFolderResult(boolean success, Folder.FolderError error, String message);

        void onSoftDeleteResult(boolean success, MailboxListItem item, Folder.FolderError error, String message);

        void onDeleteFolderResult(boolean success, Folder.FolderError error, String message);

        void setProgressVisible(boolean visible);
    }

    interface EditFolderPresenter extends Callback {
        void createFolder(String folderName, MailboxListItem parent);

        void renameFolder(MailboxListItem item, String newName);

        void deleteFolder(MailboxListItem item);

        /**
         * The fragment's move-to-trash confirmation calls this; the implementation renames the
         * folder when its name is taken in the trash folder, then moves it there.
         */
        void createSubFolder(MailboxListItem item);

        String getTitle();
    }
}
