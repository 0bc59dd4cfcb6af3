/*
 * List adapter for the sync folder screen. It shows each mailbox item with an indent based on its
 * depth. The row's activated state starts from the mailbox's syncable flag, and each row is tagged
 * with its mailbox.
 */
package com.eldaren.email.ui.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.ui.list.drawer.TransferMenuItem;

import java.util.List;

class SyncFolderFragment$FolderAdapter extends BaseAdapter {
    final SyncFolderFragment fragment;
    private LayoutInflater inflater;
    private List<TransferMenuItem> folders;

    public SyncFolderFragment$FolderAdapter(SyncFolderFragment fragment, List folders) {
        super();
        this.fragment = fragment;
        // The inflater is taken from the fragment's activity, so the activity must be set before
        // the adapter is built.
        this.inflater = (LayoutInflater)fragment.activity.getSystemService("layout_inflater");
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return this.folders.size();
    }

    @Override
    public Object getItem(int i) {
        return this.folders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long)i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View retView = view;
        if(view == null) {
            // A recycled row is reused as it is and only its contents are reset below.
            retView = this.inflater.inflate(2130968605, viewGroup, false);
        }

        TransferMenuItem menuItem = (TransferMenuItem)this.folders.get(i);
        // Only mailbox items whose total count is not -2 get a filled row; any other item makes
        // this method return null.
        if(menuItem.isMailbox() && menuItem.getMailbox().getTotalCount() != -2L) {
            IMailbox mailbox = (IMailbox)menuItem.getMailbox();
            TextView folderName = (TextView)retView.findViewById(2131755224);
            View indent = retView.findViewById(2131755223);
            // The indent view gets the computed width and -1 (match parent) height, which shifts
            // the folder name by its depth.
            indent.setLayoutParams(new LinearLayout.LayoutParams(this.getIndent(menuItem), -1));
            folderName.setText(mailbox.getFolderPath());
            // The activated state mirrors the mailbox's syncable flag, and the tag keeps the
            // mailbox with its row.
            retView.setActivated(mailbox.isSyncable());
            retView.setTag(mailbox);
        } else {
            retView = null;
        }

        return retView;
    }

    private int getIndent(TransferMenuItem item) {
        // Depth 1 or lower gets no indent; for example, depth 3 gives 2 * indentWidth.
        int level = Math.max(0, item.getDepth() - 1);
        return level * this.fragment.indentWidth;
    }
}
