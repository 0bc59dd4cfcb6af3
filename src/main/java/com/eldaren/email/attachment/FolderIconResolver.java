/*
 * Maps a folder to the drawable resource id of its sidebar icon.
 */
package com.eldaren.email.attachment;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Account3;

public class FolderIconResolver {
    /**
     * The checks run in a fixed order and the first match wins, so a folder that reports several
     * kinds gets the earlier icon. Any folder that matches none gets the generic folder icon.
     */
    public static int getFolderIcon(Account3 folder) {
        int iconResId;

        if (folder.isInbox()) {
            iconResId = R.drawable.ic_sidebar_inbox;
        } else if (folder.isDrafts()) {
            iconResId = R.drawable.ic_sidebar_draft;
        } else if (folder.isSent()) {
            iconResId = R.drawable.ic_sidebar_sent;
        } else if (folder.isTrash()) {
            iconResId = R.drawable.ic_sidebar_delete;
        } else if (folder.isSpam()) {
            iconResId = R.drawable.ic_sidebar_junk;
        } else if (folder.isOutbox()) {
            iconResId = R.drawable.ic_sidebar_outbox;
        } else if (folder.isTasks()) {
            iconResId = R.drawable.ic_sidebar_task;
        } else {
            iconResId = R.drawable.ic_sidebar_folder;
        }

        return iconResId;
    }
}
