/*
 * Adapts the attachments of a Container, either a single folder or every account folder of a mail
 * store, into a RecyclerView grid with multi-select. setDataSource keeps only attachments that are
 * ready to send, sorts them and subscribes to add and remove events; clearAttachments unsubscribes
 * and resets the selection. Selection is held in a HomeListFilterItem keyed by attachment id. A
 * long click starts a selection and plain clicks toggle items while one exists. Visible child
 * views of gridView are updated at once, and others pick up their state when attached. setGridView
 * must be called before any selection change, because those methods walk gridView's children.
 */
package com.eldaren.email.ui.home;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eldaren.email.sync.model.AbstractNodeListener;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.ui.grid.adapter.AttachmentAdapter;
import com.eldaren.email.ui.grid.view.AttachmentGridView;
import com.eldaren.email.ui.list.adapter.SelectionState;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.widget.attachment.AttachmentView;
import com.eldaren.email.widget.attachment.ClickableAttachmentView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttachmentGridAdapter extends AttachmentAdapter {
    protected Activity activity;
    protected ClickableAttachmentView.AttachmentClickListener itemListener;
    /**
     * Holds the ids of the selected attachments, and measures its counts against this adapter's
     * item count.
     */
    protected HomeListFilterItem selectionState;
    protected SelectionListener selectAllListener;
    protected Container dataSource;
    protected AttachmentGridView gridView;
    /**
     * Changed only from onCheckValueChanged and reported by isSelectMode; onAttachmentAdded uses
     * it to decide whether to invalidate the options menu.
     */
    protected boolean selectMode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast: every holder comes from createItemView, so it always wraps a
        // ClickableAttachmentView.
        bindItemView((ViewHolder<ClickableAttachmentView>) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // refreshItemState calls the super implementation itself, so the base behaviour still
        // runs.
        refreshItemState((ViewHolder<ClickableAttachmentView>) holder);
    }

    interface SelectionListener {
        void onSelectAllChanged(boolean isSelected);
    }

    public AttachmentGridAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
        itemListener = new ClickableAttachmentView.AttachmentClickListener() {
            @Override
            public boolean onItemLongClick(ClickableAttachmentView attachmentView, EmailSummary attachment) {
                boolean consumed = true;
                if (!selectionState.hasSelection()){
                    setAttachmentSelected(attachment, true);
                } else {
                    consumed = false;
                }
                return consumed;
            }

            @Override
            public boolean onItemClick(ClickableAttachmentView attachmentView, EmailSummary attachment) {
                boolean consumed;
                if(selectionState.hasSelection()) {
                    toggleAttachment(attachment);
                    consumed = true;
                } else {
                    consumed = false;
                }
                return consumed;
            }
        };

        selectionState = new HomeListFilterItem(this);
        selectionState.setListener(new SelectionState.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                ContextLookup.refreshEditMode(AttachmentGridAdapter.this.activity);
            }

            // Outside select mode, any change switches select mode on. Once it is on, only a value
            // of 0 switches it off. Either way the edit mode is refreshed and the options menu is
            // rebuilt.
            @Override
            public void onCheckValueChanged(int checkValue) {
                if(!selectMode){
                    selectMode = true;
                }else if(checkValue == 0){
                    selectMode = false;
                }
                ContextLookup.refreshEditMode(AttachmentGridAdapter.this.activity);
                AttachmentGridAdapter.this.activity.invalidateOptionsMenu();
            }
        });
    }

    void setSelectAllListener(SelectionListener listener){
        selectAllListener = listener;
    }

    /**
     * Subscribes to the new container before filling the list. unregisterObserver only sees the
     * current dataSource, so call clearAttachments before switching sources, or the old source's
     * listener stays registered.
     */
    public void setDataSource(Container container){
        dataSource = container;
        registerObserver();

        ArrayList<EmailSummary> attachments = new ArrayList<>();
        for(EmailSummary attachment : dataSource.getAttachments()) {
            // The same isReadyForSend test is applied to later additions in onAttachmentAdded, so
            // the grid never shows an attachment that fails it.
            if(AttachmentUtils.isReadyForSend(attachment)) {
                attachments.add(attachment);
            }
        }
        AttachmentUtils.sortAttachments(attachments);
        setAttachments(attachments);
    }

    public void setGridView(AttachmentGridView gridView) {
        this.gridView = gridView;
    }

    /**
     * Unsubscribes and resets the selection before the base list is cleared, so stale ids don't
     * carry over to the next data source.
     */
    @Override
    public void clearAttachments() {
        unregisterObserver();
        selectionState.reset();
        super.clearAttachments();
    }

    public void onAttachmentAdded(EmailSummary attachment) {
        // The checks short-circuit: nothing happens for an attachment that isn't ready, is already
        // present, or that addAttachment rejects with a negative index. The menu is refreshed only
        // when the add succeeds in select mode.
        if(AttachmentUtils.isReadyForSend(attachment)
                && !containsAttachment(attachment)
                && addAttachment(attachment) >= 0 && isSelectMode()) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Passes true to the listener when the adapter has no items and false otherwise, whatever the
     * listener's parameter name says.
     */
    @Override
    protected void onDataChanged() {
        if(selectAllListener != null){
            boolean empty = (getItemCount() == 0);
            selectAllListener.onSelectAllChanged(empty);
        }
    }

    /**
     * Each cell fills its column's width and wraps its height; all cells share the single
     * itemListener.
     */
    public ViewHolder<ClickableAttachmentView> createItemView(ViewGroup parent, int viewType) {
        AttachmentView.ViewSpec spec = new AttachmentView.ViewSpec();
        spec.width = ViewGroup.LayoutParams.MATCH_PARENT;
        spec.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ClickableAttachmentView attachmentView = new ClickableAttachmentView(context, spec, itemListener);
        return new ViewHolder<>(attachmentView);
    }

    /**
     * A null attachment at the position leaves the holder with whatever it showed before. Every
     * cell gets the container's id as its messageId.
     */
    public void bindItemView(ViewHolder<ClickableAttachmentView> holder, int position) {
        EmailSummary attachment = getAttachment(position);
        if(attachment != null) {
            AttachmentView.AttachmentInfo info = new AttachmentView.AttachmentInfo();
            info.attachment = attachment;
            info.messageId = dataSource.getId();
            holder.view.bind(info);
        }
    }

    /**
     * Applies the stored selection without animation (false), since the view is only now
     * appearing; this is how off-screen items reflect selection changes.
     */
    public void refreshItemState(ViewHolder<ClickableAttachmentView> holder) {
        super.onViewAttachedToWindow(holder);
        ClickableAttachmentView attachmentView = holder.view;
        attachmentView.setSelectedState(selectionState.isSelected(attachmentView.getAttachment().getId()), false);
    }

    /**
     * Walks the adapter's own list rather than the visible views, so off-screen selected
     * attachments are included.
     */
    public List<EmailSummary> getSelectedAttachments() {
        return filterAttachments(new AttachmentFilter() {
            @Override
            public boolean accept(EmailSummary attachment) {
                return selectionState.isSelected(attachment.getId());
            }
        });
    }

    public boolean isSelectMode(){return this.selectMode;}
    public HomeListFilterItem getSelectionState() {
        return selectionState;
    }

    private void toggleAttachment(EmailSummary attachment) {
        setAttachmentSelected(attachment, !selectionState.isSelected(attachment.getId()));
    }

    /**
     * Updates the stored state first, then animates only the visible child bound to this exact
     * instance (reference equality). A non-visible item gets its state later in refreshItemState.
     */
    private void setAttachmentSelected(EmailSummary attachment, boolean isSelected) {
        selectionState.setSelected(attachment.getId(), isSelected);
        for(int i = 0 ; i < gridView.getChildCount(); i ++) {
            AttachmentView attachmentView = (AttachmentView) gridView.getChildAt(i);
            if(attachmentView.getAttachment() == attachment) {
                attachmentView.setSelectedState(isSelected, true);
                break;
            }
        }
    }

    public void selectAll(boolean isSelected) {
        applySelectAll(isSelected, true);
    }

    /**
     * Visible views are compared against the state before it changes; updating the state first
     * would leave no view differing, so none would animate. For example, with three visible items
     * of which one is selected, selecting all animates two views and then writes all item ids.
     */
    public void applySelectAll(boolean isSelected, boolean needAni) {
        for(int i = 0 ; i < gridView.getChildCount(); i ++) {
            AttachmentView attachmentView = (AttachmentView) gridView.getChildAt(i);
            if(attachmentView.getAttachment() != null) {
                if(isSelected != selectionState.isSelected(attachmentView.getAttachment().getId())) {
                    attachmentView.setSelectedState(isSelected, needAni);
                }
            }
        }
        for(int i = 0 ; i < getItemCount() ; i ++) {
            EmailSummary attachment = getAttachment(i);
            selectionState.setSelected(attachment.getId(), isSelected);
        }
    }

    /**
     * Reads the grid passed in, not the gridView field, and returns only children currently laid
     * out.
     */
    public List<AttachmentView> getSelectedViews(AttachmentGridView gridView) {
        List<AttachmentView> views = new ArrayList<AttachmentView>();
        for(int i = 0 ; i < gridView.getChildCount(); i++){
            AttachmentView attachmentView = (AttachmentView) gridView.getChildAt(i);
            if(selectionState.isSelected(attachmentView.getAttachment().getId())) {
                views.add(attachmentView);
            }
        }
        return views;
    }

    // True when every selected attachment has been downloaded
    public boolean isAllSelected() {
        // Starts true, so an empty adapter or an empty selection yields true. The loop stops at
        // the first selected attachment that isn't downloaded.
        boolean isAllSelected = true;
        for(int i = 0 ; i < getItemCount(); i ++) {
            EmailSummary attachment = getAttachment(i);
            if(selectionState.isSelected(attachment.getId())
                   && !attachment.isDownloaded()) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

    /**
     * Each callback posts its work to the UI thread and drops it if the activity is finishing.
     * Additions go through onAttachmentAdded and its readiness filter, while removals call
     * deleteAttachment directly.
     */
    private AbstractNodeListener dataObserver = new AbstractNodeListener(null) {
        @Override
        public void onSummaryAdded(final EmailSummary attachment) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!activity.isFinishing()) {
                        onAttachmentAdded(attachment);
                    }
                }
            });
        }

        @Override
        public void onSummariesAdded(final Collection<EmailSummary> attachments) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()) {
                        return;
                    }
                    for(EmailSummary attachment : attachments) {
                        onAttachmentAdded(attachment);
                    }
                }
            });
        }

        @Override
        public void onSummaryRemoved(final EmailSummary attachment) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()) {
                        return;
                    }
                    deleteAttachment(attachment);
                }
            });
        }

        @Override
        public void onSummariesRemoved(final Collection<EmailSummary> attachments) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()) {
                        return;
                    }
                    for(EmailSummary attachment : attachments) {
                        deleteAttachment(attachment);
                    }
                }
            });
        }
    };

    /**
     * A folder gets one listener. A mail store gets one on each folder that getAccounts returns at
     * this moment, so folders it returns later are not covered. Any other container type gets
     * none.
     */
    private void registerObserver() {
        if(dataSource instanceof Folder) {
            Folder folder = (Folder) dataSource;
            folder.onAdded(dataObserver);
        } else if(dataSource instanceof MailStore){
            Collection<? extends Folder> folders = ((MailStore) dataSource).getAccounts();
            for(Folder folder : folders) {
                folder.onAdded(dataObserver);
            }
        }
    }

    /**
     * Mirrors registerObserver, using getAccounts as it stands at removal time.
     */
    private void unregisterObserver() {
        if(dataSource instanceof Folder) {
            Folder folder = (Folder) dataSource;
            folder.onRemoved(dataObserver);
        } else if(dataSource instanceof MailStore){
            Collection<? extends Folder> folders = ((MailStore) dataSource).getAccounts();
            for(Folder folder : folders) {
                folder.onRemoved(dataObserver);
            }
        }
    }

}
