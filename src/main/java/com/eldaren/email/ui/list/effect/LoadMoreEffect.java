/*
 * Manages the load-more footer of the message list and starts mailbox loading or syncing.
 * Lifecycle and job callbacks move loadState between WAITING, SYNCING, ERROR and NOMORE.
 * updateFooter uses needsFooter to add or remove a footer row on the ListView, and applyState
 * pushes the state to that row and to the footer inside the list's empty view. checkAndSync runs
 * on start and resume and picks loadMore or sync, while syncRequested and SYNCING stop it from
 * asking for a second sync.
 */
package com.eldaren.email.ui.list.effect;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.list.HomeActivity;
import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.ui.list.effect.empty.MessageListEmptyView;
import com.eldaren.email.utils.email.MailboxUtil;
import com.eldaren.email.widget.ListFooterView;
import com.eldaren.email.widget.ListFooterView.LoadState;

public class LoadMoreEffect extends AbstractEffect {
    private ListView listView;
    /**
     * Any value other than WAITING makes needsFooter return true whatever the mailbox conditions.
     */
    LoadState loadState = LoadState.WAITING;
    /**
     * Created lazily in setFooterVisible and set back to null on removal, so applyState skips it
     * while hidden.
     */
    private ListFooterView footerView;
    /**
     * Starts true, so setFooterVisible runs only once needsFooter disagrees with this flag.
     */
    private boolean footerShown = true;
    private boolean syncRequested = false;
    Activity hostActivity;
    private ListFooterView listFooter;
    
    public LoadMoreEffect(HomeActivity activity, ListView listView ) {
        this.listView = listView;
        this.hostActivity = activity;
        // The ListView's empty view must already be set and be a MessageListEmptyView, or this
        // cast fails.
        listFooter = ((MessageListEmptyView)listView.getEmptyView()).getListFooter();
        listFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true only when the last load ended in ERROR, false otherwise.
                ContextUtils.getMailbox(hostActivity).loadMore(LoadState.ERROR == loadState);
            }
        });
        updateFooter();
    }
    
    @Override
    public void onDetach() {
        // applyState stores SYNCING even when no footer is drawn, so isSyncing sees it.
        applyState(LoadState.SYNCING);
    }
    
    @Override
    public void onJobFailed(FinishResult result) {
        // Handles both outcomes: success gives WAITING if the mailbox has more and NOMORE if not,
        // failure gives ERROR.
        applyState(result.isSuccess() ? (ContextUtils.getMailbox(hostActivity).hasMore() ? LoadState.WAITING : LoadState.NOMORE) : LoadState.ERROR);
    }
    
    private void createFooter() {
        footerView = new ListFooterView(hostActivity);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextUtils.getMailbox(hostActivity).loadMore(LoadState.ERROR == loadState);
            }});
    }
    
    @Override
    public int getConflictMask() {
        return 32;
    }
    
    @Override
    public void init() {
        effectType = 0;
    }
    
    @Override
    public void onResume() {
        // Resume drops any earlier ERROR or SYNCING and any pending sync before the footer is
        // recomputed and checkAndSync runs.
        loadState = LoadState.WAITING;
        syncRequested = false;
        updateFooter();
        checkAndSync();
    }
    
    @Override
    public void onStop() {
        updateFooter();
    }
    
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        updateFooter();
    }
    
    private boolean needsFooter() {
        // In WAITING the footer is needed only outside search mode, while active, with more
        // messages, an id other than -2, and canLoadMore true.
        return LoadState.WAITING != loadState ||
                (!ContextUtils.isSearchMode(hostActivity) &&
                 isActive() &&
                 ContextUtils.getMailbox(hostActivity).hasMore() &&
                 ContextUtils.getMailbox(hostActivity).getId() != -2 &&
                 canLoadMore());
    }
    
    private void setFooterVisible(boolean visible) {
        // The footer-count checks keep a second footer from being added and make removal a no-op
        // when none is attached.
        if(visible && listView.getFooterViewsCount() == 0) {
            createFooter();
            listView.addFooterView(footerView);
        }
        if(!visible && listView.getFooterViewsCount() != 0) {
            footerView.setLoading(false);
            listView.removeFooterView(footerView);
            footerView = null;
        }
    }
    
    private void updateFooter() {
        boolean show = needsFooter();
        // XOR is true only when the wanted visibility differs; e.g. shown true and needsFooter
        // false removes the footer.
        if(footerShown ^ show) {
            footerShown = show;
            setFooterVisible(footerShown);
        }
        if(show) {
            applyState(loadState);
        }
    }
    
    private void applyState(LoadState state) {
        // The state is kept even when inactive or hidden so a later updateFooter can apply it.
        loadState = state;
        if(isActive() && footerView != null) {
            footerView.updateState(loadState, ContextUtils.getMailbox(hostActivity));
            listFooter.updateState(loadState, ContextUtils.getMailbox(hostActivity));
        }
    }
    
    private boolean canLoadMore() {
        return MailboxUtil.supportsLoadMore(ContextUtils.getMailbox(hostActivity)) && ContextUtils.getListCategory(hostActivity) == ListCategory.ALL_LIST;
    }
    
    private boolean isLoadComplete() {
        // Reports loading still due (false) only when the id is not -2, the sync status equals -2
        // and the state is WAITING.
        return ContextUtils.getMailbox(hostActivity).getId() == -2 ||
               ((Mailbox)ContextUtils.getMailbox(hostActivity)).getSyncStatus() != -2 ||
               !LoadState.WAITING.equals(loadState);
    }
    
    private void checkAndSync() {
        // Example: ERROR, id 5, sync status -2, needsSync true enters via needsSync; the reset to
        // WAITING makes isLoadComplete false, so loadMore(false) runs.
        if(canLoadMore() && (!isLoadComplete() || ContextUtils.getMailbox(hostActivity).needsSync())) {
            if(loadState == LoadState.ERROR) {
                loadState = LoadState.WAITING;
                updateFooter();
            }
            // Mailbox id -2 never takes the loadMore path; it can only sync.
            if(ContextUtils.getMailbox(hostActivity).getId() == -2) {
                if(shouldRequestSync()) {
                    ContextUtils.getMailbox(hostActivity).sync(false);
                }
            } else if(!isLoadComplete()){
                ContextUtils.getMailbox(hostActivity).loadMore(false);
            } else if(shouldRequestSync()) {
                ContextUtils.getMailbox(hostActivity).sync(false);
            }
        }
    }

    private boolean shouldRequestSync() {
        // Same checks as canLoadMore plus no sync pending, so repeated starts or resumes do not
        // stack sync requests.
        return  MailboxUtil.supportsLoadMore(ContextUtils.getMailbox(hostActivity)) && ContextUtils.getListCategory(hostActivity) == ListCategory.ALL_LIST && !isSyncing();
    }
    
    @Override
    public void onStart() {
        checkAndSync();
    }

    private boolean isSyncing() {
                return loadState == LoadState.SYNCING || syncRequested;
    }
        
    @Override
    public void onDestroy() {
        syncRequested = true;
    }
    
    @Override
    public void onJobFinished(FinishResult result) {
        syncRequested = false;
    }  
    
    @Override
    public void onPause() {
        super.onPause();
        updateFooter();
    }
}
