/*
 * Keeps the list's MessageListEmptyView in step with the current mailbox and list category. If the
 * mailbox has more messages, the category is ALL_LIST and load-more is supported, updateEmptyView
 * shows the list panel and its footer, otherwise the empty panel with a message. The syncing flag,
 * set by onDestroy and onDetach and cleared on resume and job results, swaps the per-mailbox
 * message for the generic empty text.
 */
package com.eldaren.email.ui.list.effect.empty;

import android.widget.ListView;

import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.list.HomeActivity;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.list.effect.AbstractEffect;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.widget.ListFooterView.LoadState;

public class EmptyViewEffect extends AbstractEffect {
    private MessageListEmptyView emptyView;
    private boolean syncing = false;
    
    public EmptyViewEffect(HomeActivity activity, ListView listView) {
        // Stores the HomeActivity in the inherited activity field, which ContextUtils reads for
        // the mailbox and category.
        this.activity = activity;
        // The ListView's empty view must already be a MessageListEmptyView.
        emptyView  = (MessageListEmptyView)listView.getEmptyView();
        refresh();
    }
    
    @Override
    public int getConflictMask() {
        return 0;
    }

    @Override
    public void init() {
        effectType = 0;
    }
    
    @Override
    public void onResume() {
        syncing = false;
        refresh();
    }
    
    @Override
    public void onDestroy() {
        syncing = true;
        refresh();
    }

    @Override
    public void onJobFinished(FinishResult result) {
        syncing = false;
        refresh();
    }
    
    @Override
    public void onDetach() {
        syncing = true;
        updateEmptyView(LoadState.SYNCING);
    }
    
    @Override
    public void onJobFailed(FinishResult result) {
        syncing = false;
        // Success maps the footer to WAITING, failure to ERROR.
        updateEmptyView(result.isSuccess() ? LoadState.WAITING : LoadState.ERROR);
    }

    @Override
    public void onStop() {
        refresh();
    }
    
    public void refresh() {
        // Passes a null state, so the footer is updated without a specific load state.
        updateEmptyView(null);
    }

    private void updateEmptyView(LoadState state) {
        IMailbox mailbox = ContextUtils.getMailbox(activity);
        ListCategory listCategory = ContextUtils.getListCategory(activity);
        // With no current mailbox nothing changes.
        if(mailbox != null) {
            if (mailbox.hasMore() && ContextUtils.getListCategory(activity) == ListCategory.ALL_LIST &&
                    MailboxUtil.supportsLoadMore(mailbox)) {
                emptyView.setListVisible(true);
                if(emptyView.getListFooter() != null) {
                    emptyView.getListFooter().updateState(state, ContextUtils
                            .getMailbox(activity));
                }
            } else {
                emptyView.setListVisible(false);
                if (syncing) {
                    emptyView.showEmptyMessage();
                } else {
                    emptyView.showMessageFor(mailbox.getType(), listCategory);
                }
            }
        }
    }
}
