/*
 * Click listener for a folder row. It flips the row's activated state, which the adapter first
 * sets from the mailbox's syncable flag, and sets the fragment's foldersChanged flag.
 */
package com.eldaren.email.ui.setting;

import android.view.View;

class SyncFolderFragment$1 implements View.OnClickListener {
    final SyncFolderFragment fragment;
    final View view;

    SyncFolderFragment$1(SyncFolderFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        this.view.setActivated(!this.view.isActivated());
        this.fragment.foldersChanged = true;
    }
}
