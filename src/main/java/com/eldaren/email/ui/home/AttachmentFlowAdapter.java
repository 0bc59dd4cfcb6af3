/*
 * Shows an account's displayable attachments in a grid and layers a multi-select edit mode over
 * them. loadAccount filters and sorts the account's attachments, hands them to the base adapter
 * and registers an observer so changed attachments are merged in on the UI thread. Clicks and long
 * clicks from each AttachmentFlowView go through one shared callback into
 * AttachmentEditModeHelper, which holds the selected ids. The visible child views are then updated
 * to match. Selection changes flip editMode and refresh the activity's menu. setGridView and
 * loadAccount must run before views are bound or selected.
 */
package com.eldaren.email.ui.home;

import android.app.Activity;
import android.view.ViewGroup;

import com.eldaren.email.api.model.AccountObserver;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter.AttachmentViewHolder;
import com.eldaren.email.ui.grid.view.AttachmentGridView;
import com.eldaren.email.ui.list.adapter.IEditModeHelper;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.widget.attachment.AttachmentFlowView;
import com.eldaren.email.widget.attachment.AttachmentFlowView.AttachmentFlowViewCallback;
import com.eldaren.email.widget.attachment.AttachmentView;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentDataParams;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentViewParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttachmentFlowAdapter extends AttachmentGridViewAdapter {

    protected AttachmentFlowViewCallback callback;
    protected AttachmentEditModeHelper editModeHelper;
    protected Activity activity;
    protected IBaseAccount account;
    protected AttachmentGridView gridView;
    /**
     * Set only from the selection callback below; read by isEditMode and onAttachmentAdded.
     */
    protected boolean editMode;


    public AttachmentFlowAdapter(final Activity activity) {
        super(activity);

        this.activity = activity;
        this.callback = new AttachmentFlowViewCallback() {
            @Override
            public boolean onAttachmentLongClick(AttachmentFlowView view, IAttachment attachment) {
                // A long click starts a selection only when nothing is selected yet, and consumes
                // the event; once a selection exists it returns false.
                if (!editModeHelper.hasSelection()) {
                    setAttachmentSelected(attachment, true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onAttachmentClick(AttachmentFlowView view, IAttachment attachment) {
                // While a selection exists, a plain click toggles that item instead of being left
                // unconsumed.
                if (editModeHelper.hasSelection()) {
                    toggleSelection(attachment);
                    return true;
                } else {
                    return false;
                }
            }
        };

        this.editModeHelper = new AttachmentEditModeHelper(AttachmentFlowAdapter.this);
        editModeHelper.setSelectCallback(new IEditModeHelper.ISelectCallback() {
            @Override
            public void onSelectionCountChanged(int selectionCount) {
                // The first count change turns edit mode on; later it turns off only when the
                // count reaches zero, so counts 1, 2, 0 give true, true, false.
                if (!editMode) {
                    editMode = true;
                } else if (selectionCount == 0) {
                    editMode = false;
                }
                ContextUtils.updateEmailActivity(activity);
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onSelectionRestored() {
                ContextUtils.updateEmailActivity(activity);
            }
        });
    }

    /**
     * Registers the observer before building the list; only attachments passing isDisplayable are
     * kept, in the order given by AttachmentUtilities.sort.
     */
    public void loadAccount(IBaseAccount account) {
        this.account = account;
        registerObserver();
        List<IAttachment> list = new ArrayList<IAttachment>();
        for (IAttachment attachment : this.account.getAttachments()) {
            if (AttachmentUtilities.isDisplayable(attachment)) {
                list.add(attachment);
            }
        }
        AttachmentUtilities.sort(list);
        setAttachments(list);
    }

    public void setGridView(AttachmentGridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public void clearAttachments() {
        // Unregisters from whatever account is current, so this must run while the old account is
        // still set, before a different one is loaded.
        unregisterObserver();
        editModeHelper.reset();
        super.clearAttachments();
    }

    /**
     * Only attachment changes are acted on; the other callbacks are empty.
     */
    private AccountObserver accountObserver = new AccountObserver(null) {

        @Override
        public void onAccountRemoved(final IAccount account) {

        }

        @Override
        public void onAccountChanged(final IAccount account) {

        }

        @Override
        public void onMailboxAdded(final IMailbox mailbox) {

        }

        @Override
        public void onMailboxesAdded(final Collection<IMailbox> mailboxes) {

        }

        @Override
        public void onMailboxRemoved(final IMailbox mailbox) {

        }

        @Override
        public void onAttachmentChanged(final IAttachment attachment) {
            // Observer callbacks are marshalled to the UI thread, and dropped if the activity is
            // finishing by the time they run.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        // A changed attachment goes through the add path, which ignores it if it
                        // is already listed or not displayable.
                        onAttachmentAdded(attachment);
                    }
                }
            });
        }

        @Override
        public void onAttachmentRemoved(final IAttachment attachment) {

        }

        @Override
        public void onEntityChanged(IEntityBase entityBase) {
            onAccountRemoved((IAccount) entityBase);
        }

        @Override
        public void onEntityRemoved(IEntityBase entityBase) {
            onAccountChanged((IAccount) entityBase);
        }
    };

    public void onAttachmentAdded(IAttachment attachment) {
        // Prevents duplicates: an attachment already in the adapter is not added twice.
        if (!AttachmentUtilities.isDisplayable(attachment) || containsAttachment(attachment)) {
            return;
        }

        int position = addAttachment(attachment);
        // A negative position from addAttachment ends here without touching the menu.
        if (position < 0) {
            return;
        }
        // In edit mode the options menu is refreshed so it reflects the new item.
        if (isEditMode()) {
            activity.invalidateOptionsMenu();
        }
    }

    // Creates the view holder for an attachment item.
    @Override
    public AttachmentViewHolder<AttachmentFlowView> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every item view fills the grid's width and sizes its height to content, and all views
        // share the one click callback.
        AttachmentViewParams params = new AttachmentViewParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        AttachmentFlowView view = new AttachmentFlowView(context, params, callback);
        return new AttachmentViewHolder<AttachmentFlowView>(view);
    }

    // Binds the attachment at the given position to the view holder.
    @Override
    public void onBindViewHolder(AttachmentViewHolder<AttachmentFlowView> holder, final int position) {
        IAttachment attachment = getAttachment(position);
        // A null attachment leaves the holder showing whatever it was bound to before; the account
        // id comes from the account set by loadAccount.
        if (attachment != null) {
            AttachmentDataParams params = new AttachmentDataParams();
            params.attachment = attachment;
            params.accountId = account.getAccountId();

            holder.contentView.setData(params);
        }
    }

    // Restores the selection state of a recycled view without animation.
    @Override
    public void onViewAttachedToWindow(AttachmentViewHolder<AttachmentFlowView> holder) {
        super.onViewAttachedToWindow(holder);
        AttachmentFlowView contentView = holder.contentView;
        contentView.setSelected(editModeHelper.isSelected(contentView.getAttachment().getId()), false);
    }

    private void toggleSelection(IAttachment attachment) {
        setAttachmentSelected(attachment, !editModeHelper.isSelected(attachment.getId()));
    }

    /**
     * Updates the helper first, then animates the matching on-screen view, matched by reference;
     * an off-screen item only changes helper state and gets its look back in
     * onViewAttachedToWindow.
     */
    private void setAttachmentSelected(IAttachment attachment, boolean selected) {
        editModeHelper.setSelected(attachment.getId(), selected);
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            AttachmentView child = (AttachmentView) gridView.getChildAt(i);
            if (child.getAttachment() == attachment) {
                child.setSelected(selected, true);
                break;
            }
        }
    }

    public void selectAll(boolean selected) {
        selectAllAnimated(selected, true);
    }

    /**
     * Visible views are updated before the helper, because the skip test compares against the
     * helper's old state; reversing the loops would skip every view. The second loop then writes
     * every item, including off-screen ones.
     */
    public void selectAllAnimated(boolean selected, boolean animated) {
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            AttachmentView view = (AttachmentView) gridView.getChildAt(i);
            if (view.getAttachment() == null || selected == editModeHelper.isSelected(view.getAttachment().getId())) {
                continue;
            }
            view.setSelected(selected, animated);
        }

        for (int i = 0; i < getItemCount(); ++i) {
            IAttachment attachment = getAttachment(i);
            editModeHelper.setSelected(attachment.getId(), selected);
        }
    }

    /**
     * Only children currently in the given grid are checked, so selected items scrolled off screen
     * are not returned.
     */
    public List<AttachmentView> getSelectedViews(AttachmentGridView gridView) {
        List<AttachmentView> list = new ArrayList<AttachmentView>();
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            AttachmentView child = (AttachmentView) gridView.getChildAt(i);
            if (editModeHelper.isSelected(child.getAttachment().getId())) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * Unlike getSelectedViews, this covers every attachment in the adapter, visible or not.
     */
    public List<IAttachment> getSelectedAttachments() {
        return filterAttachments(new IFilter() {
            @Override
            public boolean accept(IAttachment attachment) {
                return editModeHelper.isSelected(attachment.getId());
            }
        });
    }

    /**
     * Returns true when nothing is selected, and false on the first selected attachment not yet
     * downloaded.
     */
    public boolean allSelectedDownloaded() {
        for (int i = 0; i < getItemCount(); ++i) {
            IAttachment attachment = getAttachment(i);
            if (editModeHelper.isSelected(attachment.getId()) && !attachment.isDownloaded()) {
                return false;
            }
        }
        return true;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public IEditModeHelper getEditModeHelper() {
        return editModeHelper;
    }

    /**
     * A single account gets one observer; a UnitedAccount gets the same observer added to each
     * member account. Any other account type is not observed.
     */
    private void registerObserver() {
        if (account instanceof IAccount) {
            ((IAccount) account).addObserver(accountObserver);
        } else if (account instanceof UnitedAccount) {
            for (IAccount pop : ((UnitedAccount) account).getAccounts()) {
                pop.addObserver(accountObserver);
            }
        }
    }

    private void unregisterObserver() {
        if (account instanceof IAccount) {
            ((IAccount) account).removeObserver(accountObserver);
        } else if (account instanceof UnitedAccount) {
            for (IAccount pop : ((UnitedAccount) account).getAccounts()) {
                pop.removeObserver(accountObserver);
            }
        }
    }
}
