/*
 * Base for email list fragments that show the context's shared email adapter in a ListView with a
 * batch selection mode. Subclasses set editMode and swipeSupported. The selection helpers require
 * editMode, and the adapter keeps the selection state itself. Batch actions copy the selected
 * items, clear the selection and hand the copy to the host, which must implement
 * IEmailItemListDelegate. Item clicks either toggle the selection or open the message through the
 * host, first waiting for an open swipe to reset. An edit-mode selection is saved and restored
 * through a bundle flag plus the adapter's own state.
 */
package com.eldaren.email.ui.list;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.context.EffectActivity;
import com.eldaren.email.ui.context.EffectFragment;
import com.eldaren.email.ui.context.IEmailItemListDelegate;
import com.eldaren.email.ui.context.IEmailItemOpsDelegate;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.ui.list.adapter.BaseEmailAdapter;
import com.eldaren.email.ui.list.effect.IEffect;
import com.eldaren.email.ui.list.effect.SwipeEffect;
import com.eldaren.email.ui.list.effect.empty.MessageListEmptyView;
import com.eldaren.email.ui.list.item.EmailItemView;
import com.eldaren.email.utils.concurrent.JadeExecutor;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.ListFooterView;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseMsgListFragment extends EffectFragment {
    protected static final String TAG = BaseMsgListFragment.class.getSimpleName();
    private final String editModeExtraKey = "EXTRA_IS_EDIT_MODE";

    protected ListView listView;
    protected MessageListEmptyView emptyView;
    protected View progressView;
    /**
     * Set by subclasses; every selection helper calls checkEditMode, which throws when this is
     * false.
     */
    protected boolean editMode;
    /**
     * When this is false, resetSwipe only logs a warning.
     */
    protected boolean swipeSupported;
    protected SwipeEffect swipeEffect;

    /**
     * Does nothing until onCreateView has built listView.
     */
    public void setEmailAdapter(BaseEmailAdapter adapter) {
        if (listView != null) {
            ListFooterView footerView = null;
            // A throwaway footer is added before setAdapter when none exists, which makes ListView
            // wrap the adapter with header and footer support; it is then removed right away. This
            // lets footers be added later even on platform versions that accept footers only
            // before setAdapter.
            if (listView.getFooterViewsCount() == 0) {
                footerView = new ListFooterView(getActivity());
                listView.addFooterView(footerView);
            }
            listView.setAdapter(adapter);
            if (footerView != null) {
                listView.removeFooterView(footerView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (isInvalidState()) {
            return null;
        }

        View view = inflater.inflate(2130968694, container, false);
        listView = (ListView) UiUtilities.getView(view, 2131755434);
        listView.setScrollbarFadingEnabled(true);
        emptyView = (MessageListEmptyView) UiUtilities.getView(view, 2131755435);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(clickListener);
        listView.setOnItemLongClickListener(longClickListener);
        // Rows moving to the scrap heap are passed back to the shared adapter; other views, such
        // as footers, are skipped.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof EmailItemView) {
                    EmailItemView emailView = (EmailItemView) view;
                    ContextUtils.getEmailAdapter(context).recycleItemView(emailView);
                }
            }

        });
        progressView = UiUtilities.getView(view, 2131755433);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isInvalidState()) {
            return;
        }
        // The progress view is handed to the adapter before the adapter is attached to the list.
        ContextUtils.getEmailAdapter(context).setProgressView(progressView);
        setEmailAdapter(ContextUtils.getEmailAdapter(context));
        // The flag exists only if the adapter was in edit mode when the state was saved.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(editModeExtraKey)) {
            ContextUtils.getEmailAdapter(context).getSelectionState().restoreState(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The command calls onStart on the effect it receives and returns false.
        ContextUtils.runEffectCommand(context, new EffectActivity.EffectCommand() {
            @Override
            public boolean execute(IEffect effect) {
                effect.onStart();
                return false;
            }
        }, true, false);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when this fragment allows editing and the adapter is in edit mode.
        // An open end drawer is closed first, and the next press clears the selection. Otherwise
        // false lets the caller handle back.
        if (editMode && ContextUtils.getEmailAdapter(context).isInEditMode()) {
            if (ContextUtils.getDrawer(context).isDrawerOpen(Gravity.END)) {
                ContextUtils.getDrawer(context).closeDrawer(Gravity.END);
            } else {
                setSelectionMode(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (ContextUtils.getEmailAdapter(context).isInEditMode()) {
            outState.putBoolean(editModeExtraKey, true);
            ContextUtils.getEmailAdapter(context).getSelectionState().saveState(outState);
        }
    }

    public void scrollToTop() {
        listView.setSelection(0);
    }

    private void checkEditMode() {
        if (!editMode) {
            throw new IllegalStateException("Toggle in a NON edit mode view.");
        }
    }

    /**
     * Throws IllegalStateException before touching the adapter when editMode is false; the click
     * and long-click listeners also reach this check.
     */
    protected void selectItem(int position) {
        checkEditMode();
        ContextUtils.getEmailAdapter(context).toggleSelection(position);
    }

    protected void toggleSelectAll() {
        checkEditMode();
        // If every item is selected this clears the selection, otherwise it selects every item.
        setSelectionMode(!ContextUtils.getEmailAdapter(context).getSelectionState().isAllSelected());
    }

    /* package */final void setSelectionMode(boolean selectionMode) {
        // True selects every item and false clears the selection; the batch actions pass false to
        // leave selection.
        ContextUtils.getEmailAdapter(context).setAllSelected(selectionMode);
    }

    protected void moveSelectedItems(boolean toRead) {
        checkEditMode();
        // The selection is copied before it is cleared, so the host gets a list that
        // setSelectionMode(false) cannot empty.
        Collection selectItems = copyToList(ContextUtils.getEmailAdapter(context).getSelectedItems());
        setSelectionMode(false);
        // Visible rows are reset for batch edit here and in deleteSelectedItems, but not for
        // mark-read or archive.
        clearBatchEditVisibility();
        ((IEmailItemListDelegate) host).moveItems(selectItems, toRead);
    }

    protected void markSelectedRead() {
        checkEditMode();
        Collection selectItems = copyToList(ContextUtils.getEmailAdapter(context)
                .getSelectedItems());
        setSelectionMode(false);
        ((IEmailItemListDelegate) host).markItems(selectItems, false, -1L);
    }

    protected void deleteSelectedItems(boolean moveToRead) {
        checkEditMode();
        Collection selectItems = copyToList(ContextUtils.getEmailAdapter(context).getSelectedItems());
        setSelectionMode(false);
        clearBatchEditVisibility();
        ((IEmailItemListDelegate) host).deleteItems(selectItems, moveToRead, true);
    }

    protected void archiveSelectedItems() {
        checkEditMode();
        Collection selectItems = copyToList(ContextUtils.getEmailAdapter(context).getSelectedItems());
        setSelectionMode(false);
        ((IEmailItemListDelegate) host).archiveItems(selectItems);
    }

    private void moveSelectedToAccount() {
        checkEditMode();
        Collection selectItems = copyToList(ContextUtils.getEmailAdapter(context).getSelectedItems());
        Account selectedAccount;
        // In the united account the target is the first account among the selected items, or null
        // when there is none; otherwise the current account is used.
        if (ContextUtils.getCurrentAccount(context) == UnitedAccount.getInstance()) {
            selectedAccount = ContextUtils.getEmailAdapter(context).getSelectedAccounts().size() == 0 ? null
                    : (Account) ContextUtils.getEmailAdapter(context).getSelectedAccounts().iterator().next();
        } else {
            selectedAccount = (Account) ContextUtils.getCurrentAccount(context);
        }

        // With no target account nothing is sent and the selection stays. Unlike the other batch
        // actions, the selection is cleared only when the host reports the move complete. The
        // host's follow-up runnable, if any, then runs at emergency priority.
        if (selectedAccount != null) {
            ((IEmailItemListDelegate) host).moveItemsToFolder(selectItems, selectedAccount,
                    ContextUtils.getCurrentMailbox(context),
                    new IEmailItemOpsDelegate.IMoveCallback() {
                        @Override
                        public void onMoveComplete(Runnable callback) {
                            setSelectionMode(false);
                            if (callback != null) {
                                JadeExecutor.execute(callback,
                                        Job.Priority.EMERGENCY);
                            }
                        }
                    });
        }
    }

    protected void resetSwipe() {
        if (!swipeSupported) {
            // Reached in a fragment without swipe support; the current stack trace is logged to
            // show the caller.
            LogUtils.warn(
                    LogUtils.LogCategory.EFFECT,
                    "Swipe mode not supported,\n %s",
                    LogUtils.formatStackTrace(Thread.currentThread().getStackTrace()));
            return;
        }
        if (swipeEffect != null) {
            swipeEffect.close();
        }
    }

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            UmengStatistics.onEvent(getActivity(), "long_click_mail_in_listview");
            // For non-item rows or a busy or locked context, false lets the event pass. Otherwise
            // the device vibrates, the row is toggled and true consumes the long click.
            if (!(view instanceof EmailItemView)
                    || ContextUtils.isBusy(context)
                    || ContextUtils.isLocked(context)) {
                return false;
            }
            UiUtilities.vibrate(context);
            selectItem(position);
            return true;
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            UmengStatistics.onEvent(getActivity(), "click_mail_in_listview");
            if (!(view instanceof EmailItemView)) {
                return;
            }
            // In edit mode a tap toggles the selection instead of opening the message.
            if (ContextUtils.getEmailAdapter(context).isInEditMode()) {
                selectItem(position);
                return;
            }

            final EmailItemView emailView = (EmailItemView) view;
            // If a row is swiped open, opening waits until the swipe reports its reset, using the
            // row captured in emailView; otherwise the item opens at once.
            if (swipeEffect != null && swipeEffect.isOpened()) {
                swipeEffect.setResetCallback(new SwipeEffect.ISwipeResetCallback() {
                    @Override
                    public void onReset() {
                        ((IEmailItemListDelegate) host)
                                .openItem(emailView.getEmailItem());
                    }
                });
            } else {
                ((IEmailItemListDelegate) host).openItem(emailView
                        .getEmailItem());
            }
        }
    };

    private void clearBatchEditVisibility() {
        // Only rows currently attached to the list are reached; recycled rows are not touched.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof EmailItemView) {
                EmailItemView emailView = (EmailItemView) child;
                emailView.setVisibleWhileBatchEdit(true);
            }
        }
    }

    /**
     * Builds a new ArrayList with the same elements, independent of the source collection.
     */
    private Collection copyToList(Collection collection) {
        return new ArrayList<Object>(collection);
    }

    protected void chooseMoveTarget() {
        // Items from more than one account trigger a warning instead of a move. For example, items
        // from two accounts give size 2 and show the dialog, while items from one account are
        // moved to that account.
        if (ContextUtils.getEmailAdapter(context).getSelectedAccounts().size() > 1) {
            showEmptySelectionWarning();
        } else {
            moveSelectedToAccount();
        }
    }

    private void showEmptySelectionWarning() {
        // The message comes from a string resource, and the dialog is shown immediately.
        String message = context.getResources().getString(
                2131231134);
        InformationDialog
                .newInstance(context, null, null, message, true, false).showDialog();
    }

}
