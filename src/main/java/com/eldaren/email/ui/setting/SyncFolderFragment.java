/*
 * Lets the user choose which folders of an account sync automatically. The adapter builds a folder
 * tree from the host's account and preselects rows whose mailbox already has sync enabled. Taps
 * toggle ids in an in-memory set. Nothing is reported until the view is destroyed; then, if any
 * row was toggled, the checked and unchecked mailboxes go to the host through onSelectionChanged.
 * Each row's expanded flag marks whether it can be toggled.
 */
package com.eldaren.email.ui.setting;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.list2.FolderTreeAdapter;
import com.eldaren.email.ui.list2.MailboxListItem;
import com.eldaren.email.ui.list2.TreeAdapter;
import com.eldaren.email.attachment.FolderIconResolver;
import com.eldaren.email.attachment.ViewUtils;

import java.util.Collection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host supplies the account and receives the final selection.
 */
public class SyncFolderFragment extends BaseFragment<SyncFolderFragment.SyncFolderCallback> {
    private FolderListAdapter folderAdapter;

    public SyncFolderFragment() {
        this.className = "SYC";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.account_settings_syncfolder_fragment, container, false);
        final Toolbar toolbar = (Toolbar)ViewUtils.findChildView(view, R.id.toolbar_view);
        activity.setSupportActionBar(toolbar);

        final ListView folderList = (ListView)ViewUtils.findChildView(view, R.id.folder_list);
        // Built anew with each view, so the checks restart from the stored sync flags whenever the
        // view is recreated.
        folderAdapter = new FolderListAdapter(host.getAccount());
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's visible items; the clicked row view is passed
                // so its activated state changes without a full redraw.
                folderAdapter.toggleSelection(view, position);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.enableHomeUp();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            ViewUtils.resetActionBar(actionBar, menu);
            actionBar.setTitle(R.string.account_settings_sync_folders_label);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "SettingsAutoSyncFolder");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "SettingsAutoSyncFolder");
    }

    @Override
    public void onDestroyView() {
        // This is the only point where choices leave the fragment, and it runs before super tears
        // the view down; leaving without a toggle reports nothing.
        folderAdapter.submitSelection();
        super.onDestroyView();
    }

    interface SyncFolderCallback {
        void onSelectionChanged(List<Message2> selectMailboxes, List<Message2> unselectedMailboxes);
        Folder getAccount();
    }

    /**
     * Stored as the row's tag, so recycled rows skip the child view lookups.
     */
    private class FolderViewHolder {
        final View itemView;
        final ImageView folderIcon;
        final TextView folderName;
        final ImageView syncCheckBox;
        FolderViewHolder(View view) {
            itemView = view;
            folderIcon = (ImageView)ViewUtils.findChildView(view, R.id.folder_icon);
            folderName = (TextView)ViewUtils.findChildView(view, R.id.folder_name);
            syncCheckBox = (ImageView)ViewUtils.findChildView(view, R.id.sync_check_box);
        }
    }

    private class FolderListAdapter extends FolderTreeAdapter {
        private LayoutInflater inflater;
        /**
         * Ids of checked rows; a HashSet makes repeated adds or removes harmless.
         */
        private Set<Long> selectedIds;
        /**
         * Set on the first toggle and never cleared, so toggling a row twice still triggers a
         * report.
         */
        private boolean changed;

        FolderListAdapter(Folder account) {
            changed = false;
            this.inflater = LayoutInflater.from(SyncFolderFragment.this.getContext());

            final Collection<? extends Message2> baseLevel = account.getMessages();
            for(Message2 message : baseLevel) {
                // Adds each top-level mailbox of the account to the tree before any rows are read.
                syncTree(message, null, this);
            }

            selectedIds = new HashSet<>();
            // Only rows visible at construction are preselected or locked.
            List<TreeAdapter.TreeNode> items = getVisibleItems();
            for(TreeAdapter.TreeNode i : items) {
                MailboxListItem item = (MailboxListItem)i;
                if(item.getMailbox().isSyncEnabled()) {
                    setSelected(item, true);
                }

                // The inbox always syncs: its row gets setExpanded(false), so toggleSelection and
                // submitSelection skip it.
                if(item.getMailbox().isInbox()) {
                    item.setExpanded(false);
                }
            }
        }

        @Override
        public boolean matches(Message2 mailbox) {
            // Only mailboxes reporting isUpdatable are accepted by this adapter.
            return mailbox.isUpdatable();
        }

        void toggleSelection(View view, int position) {
            MailboxListItem item = (MailboxListItem)getItemAt(position);
            // Locked rows ignore taps. Example: tapping an unchecked row adds its id, activates
            // the view and sets changed; a second tap removes the id again.
            if(item.isExpanded()) {
                boolean selected = isSelected(item) ? false : true;
                setSelected(item, selected);
                view.setActivated(selected);
                changed = true;
            }
        }

        void submitSelection() {
            if(changed) {
                final List<Message2> selectedFolderList = new ArrayList<>();
                final List<Message2> unselectedFolderList = new ArrayList<>();
                final List<TreeAdapter.TreeNode> visibleItems = getVisibleItems();
                for(TreeAdapter.TreeNode node : visibleItems) {
                    // Only toggleable rows are reported, so the locked inbox appears in neither
                    // list.
                    if(node.isExpanded()) {
                        MailboxListItem item = (MailboxListItem)node;
                        if(isSelected(item)) {
                            selectedFolderList.add(item.getMailbox());
                        } else {
                            unselectedFolderList.add(item.getMailbox());
                        }
                    }
                }
                // The two lists are disjoint and together hold every toggleable visible row.
                host.onSelectionChanged(selectedFolderList, unselectedFolderList);
            }
        }

        boolean isSelected(MailboxListItem item) {
            // Selection is keyed by the tree item's id, not by list position, so it survives
            // scrolling and reordering.
            return selectedIds.contains(item.getId());
        }
        void setSelected(MailboxListItem item, boolean selected) {
            if(selected) {
                selectedIds.add(item.getId());
            } else {
                selectedIds.remove(item.getId());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.account_setting_sync_list_item, parent, false);
                holder = new FolderViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (FolderViewHolder)convertView.getTag();
            }

            final MailboxListItem item = (MailboxListItem)getItemAt(position);

            final int textSize = (int)holder.folderName.getTextSize();
            // Each depth level indents by one text size: at 42 px text and depth 2 the left
            // padding is 84 px.
            ViewUtils.setPaddingLeft(holder.itemView, textSize * item.getDepth());
            holder.folderIcon.setImageResource(FolderIconResolver.getFolderIcon(item.getMailbox()));
            holder.folderName.setText(item.getDisplayName());
            // Activated shows the check state; enabled greys out rows that cannot be toggled.
            holder.itemView.setActivated(isSelected(item));
            holder.itemView.setEnabled(item.isExpanded());
            // The check mark also shows for the inbox row, even though that row is disabled.
            final boolean syncable = item.isExpanded() || item.getMailbox().isInbox();
            holder.syncCheckBox.setVisibility(syncable ? View.VISIBLE : View.GONE);

            return convertView;
        }

    }
}
