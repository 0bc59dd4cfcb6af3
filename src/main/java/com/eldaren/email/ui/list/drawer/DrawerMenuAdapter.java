/*
 * Builds the drawer's list of account rows and their folder rows from the mail store and keeps it
 * in step with store events. Row clicks become selection callbacks on the listener. setSelection
 * rebuilds the whole tree and registers the observers. Store events are posted to the activity's
 * handler, and are dropped while the activity is finishing, before the tree is changed. A sticky
 * header view, placed by addStickyHeader, shows the account row that owns the first visible row,
 * and indicatorPosition records which row that is. setListView must be called before setSelection,
 * since updateStickyHeader reads listView.
 */
package com.eldaren.email.ui.list.drawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.sync.model.AbstractNodeListener;
import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.StoreListener;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.list2.AccountListItem;
import com.eldaren.email.ui.list2.MailboxListItem;
import com.eldaren.email.ui.list2.TreeAdapter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class DrawerMenuAdapter extends DrawerItemAdapter {
    private ListView listView;
    /**
     * Compared by identity (==) with each row's account and mailbox to decide which rows are drawn
     * as selected.
     */
    private Container selectedAccount;
    private Account3 selectedFolder;
    /**
     * Measured from the first bound row of each kind and reused for every row; both stay 0 until a
     * row of that kind has been bound.
     */
    private int accountItemHeight;
    private int folderItemHeight;
    /**
     * Number of store accounts. A count above 1 adds the extra root built from the store itself
     * and lets rows show their indicators.
     */
    private int accountCount;
    private BaseActivity activity;
    private AccountItemView stickyHeader;
    private HomeDrawerFragment.MenuCallbacks listener;
    /**
     * Adapter position of the account row shown in the sticky header, or INVALID_POSITION while
     * the header is hidden.
     */
    private int indicatorPosition = ListView.INVALID_POSITION;
    private StoreListener accountObserver = new StoreListener() {
        @Override
        public void onAccountAdded(final Folder folder) {
            if (!activity.isFinishing()) {
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips an account that already has a root row, for example one added by
                        // setSelection between the post and this run.
                        if (findRootById(folder.getId2()) == null) {
                            folder.onAdded(folderObserver);
                            // Calls the adapter's own onAccountAdded, not this listener's method
                            // of the same name.
                            DrawerMenuAdapter.this.onAccountAdded(folder);
                        }
                    }
                });
            }
        }

        @Override
        public void onAccountRemoved(final Folder folder) {
            if (!activity.isFinishing()) {
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        DrawerMenuAdapter.this.onAccountRemoved(folder);
                    }
                });
            }
        }
    };
    /**
     * Registered with every account in registerObservers, and with each account that arrives later
     * through onAccountAdded.
     */
    private AbstractNodeListener folderObserver = new AbstractNodeListener(null) {
        @Override
        public void onMailboxAdded(final Message2 msg) {
            if (!activity.isFinishing()) {
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips a folder that already has a row, so a repeated event does not sync
                        // it twice.
                        if (findChildById(msg.getId2()) == null) {
                            onFolderChanged(msg);
                        }
                    }
                });
            }
        }

        @Override
        public void onMailboxesAdded(Collection<Message2> messages) {
            // Each folder goes through onMailboxAdded, so each one gets its own post and duplicate
            // check.
            for (Message2 msg : messages) {
                onMailboxAdded(msg);
            }
        }

        @Override
        public void onMailboxRemoved(final Message2 msg) {
            if (!activity.isFinishing()) {
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Despite its name, onFolderUpdated removes the folder's row from the
                        // tree.
                        onFolderUpdated(msg);
                    }
                });
            }
        }
    };

    DrawerMenuAdapter(BaseActivity activity, HomeDrawerFragment.MenuCallbacks listener) {
        this.activity = activity;
        this.listener = listener;

        // A single view, created once and rebound to whichever account row currently owns the top
        // of the list.
        stickyHeader = new AccountItemView(activity);
        stickyHeader.setBottomDividerVisible(true, false);
        stickyHeader.setShowTopDivider(false);
        stickyHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the header acts like clicking the account row it mirrors.
                onRowClick(indicatorPosition);
            }
        });
        stickyHeader.setOnIndicatorClickListener(new AccountItemView.IndicatorClickListener() {
            @Override
            public void onIndicatorClick(AccountListItem account, boolean checked) {
                setIndicatorState(account, checked);

                if (checked) {
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the scroll runs after the change to the data set has been
                            // notified, which lets the newly expanded folders come into view.
                            scrollToPosition(indicatorPosition);
                        }
                    });
                }
            }
        });
    }

    void setListView(ListView listView) {
        this.listView = listView;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { /* Do Nothing */}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called without force on every scroll: the header is rebound only when the owning
                // account row changes, but its offset is updated each time.
                updateStickyHeader(false);
            }
        });
    }

    void addStickyHeader(ViewGroup header) {
        header.addView(stickyHeader);
    }

    @Override
    public boolean matches(Message2 msg) {
        // Mail folders of the server, synced or not, its Tasks folder (home shows it as the task
        // list) and the inbox are listed; the app's own local mailboxes (e.g. the attachments
        // mailbox of an opened .eml) are not. The selected folder is always kept, even when it
        // would otherwise be filtered out.
        return msg.isUpdatable() || msg.isTasks() || msg.isInbox() || msg == selectedFolder;
    }

    void setSelection(Container selectedAccount, Account3 selectedFolder) {
        // Identity check: reselecting the same account object keeps the user's expanded rows.
        boolean accountChanged = this.selectedAccount != selectedAccount;
        Set<Long> checkedAccounts = new HashSet<>();

        // Before clear() drops the rows, remembers which account rows the user had expanded
        // (checked), so the rebuild can restore them.
        if (!accountChanged) {
            for (TreeAdapter.TreeNode root : getRootItems()) {
                if (root.isChecked() && root instanceof AccountListItem) {
                    checkedAccounts.add(root.getId());
                }
            }
        }

        clear();

        this.selectedAccount = selectedAccount;
        this.selectedFolder = selectedFolder;

        registerObservers();

        Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
        accountCount = accounts.size();
        // With several accounts an extra, unchecked root built from the whole store is added
        // before the account rows.
        if (hasMultipleAccounts()) {
            addRoot(new AccountListItem(MailStore.getInstance()), false);
        }

        for (Folder account : accounts) {
            // Decides whether each account is expanded. A lone account always is. Otherwise an
            // account is expanded if it was expanded before the rebuild, or if it is the newly
            // selected account. Example: with accounts A, B and C and the selection moved to B,
            // only B is expanded.
            addAccount(account, !hasMultipleAccounts() || checkedAccounts.contains(account.getId2()) || (accountChanged && account == this.selectedAccount));
        }

        if (accountChanged) {
            // Posted so the scroll runs after this call has returned and the change to the data
            // set has been notified.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    scrollToSelectedAccount();
                }
            });
        }

        notifyDataSetChanged();

        // Forced, because the rows are new objects even when the header's position is unchanged.
        updateStickyHeader(true);
    }

    private void registerObservers() {
        MailStore.getInstance().addListener(accountObserver);
        for (Folder account : MailStore.getInstance().getAccounts()) {
            account.onAdded(folderObserver);
        }
    }

    void unregisterObservers() {
        MailStore.getInstance().removeListener(accountObserver);
        for (Folder account : MailStore.getInstance().getAccounts()) {
            account.onRemoved(folderObserver);
        }
    }

    boolean hasMultipleAccounts() {
        return accountCount > 1;
    }

    /**
     * Collapses every expanded account row and returns whether any row changed. The |= form
     * evaluates uncheck for each root, so no root is skipped after the first change.
     */
    boolean refreshIndicators() {
        boolean changed = false;
        for (TreeAdapter.TreeNode root : getRootItems()) {
            changed |= (root instanceof AccountListItem) && uncheck(root);
        }
        if (changed) {
            notifyDataSetChanged();
        }
        return changed;
    }

    /**
     * New accounts arrive expanded. The count is raised before the check, so the store-wide root
     * is added exactly when the second account appears.
     */
    private void onAccountAdded(Folder account) {
        addAccount(account, true);
        accountCount++;
        if (accountCount == 2) {
            addRoot(new AccountListItem(MailStore.getInstance()), false);
        }
        notifyDataSetChanged();
    }

    /**
     * The count drops only when the row existed and was removed. At one account the store-wide
     * root goes away and the first remaining row is expanded.
     */
    private void onAccountRemoved(Folder account) {
        AccountListItem accountItem = (AccountListItem) findRootById(account.getId2());
        if (accountItem != null && removeItem(accountItem)) {
            accountCount--;
            if (accountCount == 1) {
                AccountListItem unifiedInbox = (AccountListItem) findRootById(MailStore.getInstance().getId());
                if (unifiedInbox != null) {
                    removeItem(unifiedInbox);
                }
                check(getItemAt(0));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The parent row is the account root for a top-level folder, or else the parent folder's row.
     * If the parent has no row, the event is ignored.
     */
    private void onFolderChanged(Message2 newFolder) {
        Message2 parentFolder = newFolder.getParentMessage();
        TreeAdapter.TreeNode parent;
        if (parentFolder == null) {
            parent = findRootById(newFolder.getContainer().getId());
        } else {
            parent = findChildById(parentFolder.getId2());
        }

        // The list is refreshed only when syncTree reports that it changed the tree.
        if (parent != null && syncTree(newFolder, parent, this)) {
            notifyDataSetChanged();
            updateStickyHeader(true);
        }
    }

    private void onFolderUpdated(Message2 folder) {
        MailboxListItem folderItem = (MailboxListItem) findChildById(folder.getId2());
        if (folderItem != null && removeItem(folderItem)) {
            notifyDataSetChanged();
            updateStickyHeader(true);
        }
    }

    /**
     * A folder row selects that folder. A default account row collapses all accounts and selects
     * the account's fallback folder. Any other account row is expanded, scrolled to the top and
     * has its fallback folder selected. If it has no fallback folder, the account is reloaded
     * instead and nothing is selected.
     */
    private void onRowClick(int position) {
        TreeAdapter.TreeNode item = getItemAt(position);
        if (item instanceof MailboxListItem) {
            Message2 account = ((MailboxListItem) item).getMailbox();
            selectedAccount = account.getContainer();
            selectedFolder = account;
            listener.onFolderSelected(account);
        } else if (item instanceof AccountListItem) {
            AccountListItem accountItem = (AccountListItem) item;

            Container account = accountItem.getAccount();
            Account3 folder = AccountHelper.getFallbackFolder(account);
            if (accountItem.isDefault()) {
                refreshIndicators();
                selectedAccount = account;
                selectedFolder = folder;
                listener.onAccountFolderSelected(account, folder);
            } else {
                if (folder != null) {
                    if (check(accountItem)) {
                        notifyDataSetChanged();
                    }
                    // Puts the clicked account row at the top, so its folders are laid out beneath
                    // it.
                    listView.smoothScrollToPositionFromTop(position, 0, 0);
                    selectedAccount = account;
                    selectedFolder = folder;
                    listener.onAccountFolderSelected(account, folder);
                } else {
                    ((Folder) account).reload();
                }
            }
        }
    }

    private void scrollToSelectedAccount() {
        // Assumes the selected account has a root row. findRootById looks it up by the account's
        // id.
        int position = indexOfItem((AccountListItem) findRootById(selectedAccount.getId()));
        listView.smoothScrollToPositionFromTop(position, 0, 0);
    }

    private void scrollToPosition(int position) {
        // Converts the adapter position into an index among the list's visible child views.
        View indicatorView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        int top = indicatorView.getTop();
        // A row partly above the list's top is scrolled back to the edge by its negative top.
        // Otherwise the heights of the rows from this account onward are added to a negative
        // starting value until the sum reaches top. The scroll is the smaller of top and that sum,
        // so the row never passes the top of the list.
        if (top >= 0) {
            int[] location = new int[2];
            indicatorView.getLocationOnScreen(location);
            int visibleHeight = -(AppRuntime.getScreenWidth() - location[1]);
            Iterator iterator = getVisibleItems().listIterator(position);
            while (iterator.hasNext()) {
                if (iterator.next() instanceof AccountListItem) {
                    visibleHeight += accountItemHeight;
                } else {
                    visibleHeight += folderItemHeight;
                }

                if (visibleHeight >= top) {
                    break;
                }
            }
            int scroll = Math.min(top, visibleHeight);
            if (scroll > 0) {
                listView.smoothScrollBy(scroll, 500);
            }
        } else {
            listView.smoothScrollBy(top, 500);
        }
    }

    /**
     * Ignores a drop on the same position, on a row that is not an account, and on an account that
     * is not a Folder. Example: from 3 to 1 gives an offset of -2, which is passed both to
     * moveItem and to the listener.
     */
    void moveAccount(int from, int to) {
        if (from != to) {
            TreeAdapter.TreeNode item = getItemAt(from);
            if (!(item instanceof AccountListItem)) {
                return;
            }

            Container account = ((AccountListItem) item).getAccount();
            if (!(account instanceof Folder)) {
                return;
            }

            int offset = to - from;
            moveItem(item, offset);
            notifyDataSetChanged();

            listener.onAccountMoved((Folder) account, offset);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TreeAdapter.TreeNode node = getItemAt(position);
        if (node instanceof AccountListItem) {
            // Every row that is not an account row is cast to MailboxListItem.
            return getAccountView(convertView, (AccountListItem) node, position);
        } else {
            return getFolderView(convertView, (MailboxListItem) node);
        }
    }

    private AccountItemView getAccountView(View convertView, AccountListItem node, final int position) {
        AccountItemView accountItem = convertView instanceof AccountItemView
                ? (AccountItemView) convertView : new AccountItemView(activity);
        // A recycled view gets a new indicator listener that captures this position, which
        // replaces the listener for the row it showed before.
        accountItem.setOnIndicatorClickListener(new AccountItemView.IndicatorClickListener() {
            @Override
            public void onIndicatorClick(AccountListItem account, boolean checked) {
                setIndicatorState(account, checked);

                if (checked) {
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToPosition(position);
                        }
                    });
                }
            }
        });
        bindAccountView(accountItem, node);
        // The bottom divider shows only while the account is expanded, and the first row has no
        // top divider.
        accountItem.setBottomDividerVisible(node.isChecked(), true);
        accountItem.setShowTopDivider(position != 0);

        // Measured once, the first time an account row is bound. The result feeds scrollToPosition
        // and the sticky offset.
        if (accountItemHeight == 0) {
            accountItem.measure(
                    View.MeasureSpec.makeMeasureSpec(AppRuntime.getScreenHeight(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            accountItemHeight = accountItem.getMeasuredHeight();
        }
        return accountItem;
    }

    private void bindAccountView(AccountItemView accountItem, AccountListItem node) {
        // The indicator is shown only for rows that are not default, and only while there are
        // several accounts.
        accountItem.bind(node, node.getAccount() == selectedAccount,
                hasMultipleAccounts() && !node.isDefault(), true);
    }

    /**
     * Expands or collapses one account row and always refreshes the list, even if its state did
     * not change.
     */
    private void setIndicatorState(TreeAdapter.TreeNode account, boolean checked) {
        if (checked) {
            check(account);
        } else {
            uncheck(account);
        }
        notifyDataSetChanged();
    }

    private MailboxItemView getFolderView(View convertView, MailboxListItem node) {
        MailboxItemView folderItem = convertView instanceof MailboxItemView
                ? (MailboxItemView) convertView : new MailboxItemView(activity);
        folderItem.bind(node, node.getMailbox() == selectedFolder, true);

        // Measured once, like accountItemHeight, and used by scrollToPosition.
        if (folderItemHeight == 0) {
            folderItem.measure(
                    View.MeasureSpec.makeMeasureSpec(AppRuntime.getScreenHeight(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            folderItemHeight = folderItem.getMeasuredHeight();
        }
        return folderItem;
    }

    private void updateStickyHeader(boolean force) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // Returns when the first visible position is outside either count, which can happen while
        // the data is shrinking.
        if (firstVisiblePosition >= listView.getCount() || firstVisiblePosition >= getCount()) {
            return;
        } else if (firstVisiblePosition == 0) {
            View itemView = listView.getChildAt(0);
            if (itemView == null || itemView.getTop() == 0) {
                hideStickyHeader();
                return;
            }
        }

        int stickyIndex = firstVisiblePosition;
        TreeAdapter.TreeNode item = getItemAt(firstVisiblePosition);
        // For a folder row, indicatorPosition is reused if it still points at that folder's
        // account row. Otherwise the nearest account row above is used. Example: with rows [A, f1,
        // f2, B] and f2 first visible while nothing is recorded, the scan finds 0 and the header
        // shows A.
        if (item instanceof MailboxListItem) {
            MailboxListItem folderItem = (MailboxListItem) item;
            Container account = folderItem.getMailbox().getContainer();
            stickyIndex = indicatorPosition >= 0 && indicatorPosition < getCount()
                    && getItemAt(indicatorPosition) instanceof AccountListItem
                    && ((AccountListItem) getItemAt(indicatorPosition)).getAccount() == account
                    ? indicatorPosition : ListView.INVALID_POSITION;
            if (stickyIndex == ListView.INVALID_POSITION) {
                for (int i = firstVisiblePosition - 1; i >= 0; i--) {
                    if (getItemAt(i) instanceof AccountListItem) {
                        stickyIndex = i;
                        break;
                    }
                }
            }
        }

        if (stickyIndex != ListView.INVALID_POSITION) {
            // Rebinds only when forced or when the owning account changed. The offset below is
            // updated on every call.
            if (force || stickyIndex != indicatorPosition) {
                indicatorPosition = stickyIndex;
                AccountListItem indicatorItem = (AccountListItem) getItemAt(indicatorPosition);
                bindAccountView(stickyHeader, indicatorItem);
                stickyHeader.setVisibility(View.VISIBLE);
            }
            updateStickyOffset(firstVisiblePosition);
        }
    }

    private void hideStickyHeader() {
        stickyHeader.setVisibility(View.GONE);
        indicatorPosition = ListView.INVALID_POSITION;
    }

    /**
     * Looks up to three rows past the first visible one for the next account row. When that row is
     * nearer the top than the header is tall, the header is pushed up by the overlap. Example:
     * with accountItemHeight 60 and the next account row at top 40, translationY becomes -20.
     */
    private void updateStickyOffset(int firstVisiblePosition) {
        int position = 1;
        View nextItem = null;
        int offset = firstVisiblePosition + 1;
        while (position <= 3 && offset < getCount()) {
            if (getItemAt(offset) instanceof AccountListItem) {
                // position counts from the first visible child, so it indexes the list's child
                // views directly.
                nextItem = listView.getChildAt(position);
                break;
            }
            position++;
            offset++;
        }

        float translationY = 0f;
        if (nextItem != null) {
            int diff = nextItem.getTop() - accountItemHeight;
            translationY = diff < 0 ? diff : 0;
        }
        stickyHeader.setTranslationY(translationY);
    }

}
