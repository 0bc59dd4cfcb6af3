/*
 * Shows an account's attachments as grid tiles whose checked state comes from the inherited
 * edit-mode helper. A tap toggles a tile only while nothing is selected, and a long press only
 * while a selection exists. The helper's callback disables a drawer while a selection exists or
 * has been restored, enables it when the selection ends, and rebuilds the options menu on each
 * count change. Rows are typed first, middle or last so edge rows get extra padding, and
 * setAccount must run before views are drawn.
 */
package com.eldaren.email.ui.list.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.model.Attachment;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.widget.attachment.AttachmentFlowView;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentDataParams;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentViewParams;

public class AttachmentFlowAdapter extends GridViewAdapter {
    protected Activity activity;
    protected IAccount account;
    protected AttachmentFlowView.AttachmentFlowViewCallback viewCallback;
    private final int topPadding;
    private final int bottomPadding;

    public AttachmentFlowAdapter(Activity activity) {
        // context is a field of the base adapter, set here for the tile views.
        this.context = activity;
        this.activity = activity;
        // Extra space for first-row and last-row tiles, read once as pixel dimensions.
        this.topPadding = (int) activity.getResources().getDimension(2131296332);
        this.bottomPadding = (int) activity.getResources().getDimension(2131296331);
        this.viewCallback = new AttachmentFlowView.AttachmentFlowViewCallback() {
            @Override
            public boolean onAttachmentClick(AttachmentFlowView view, Attachment attachment) {
                boolean consumed = false;
                if (!editModeHelper.hasSelection()) {
                    // The tile shows the new state that toggleSelection returns.
                    view.setChecked(toggleSelection(attachment), true);
                    consumed = true;
                }

                return consumed;
            }

            @Override
            public boolean onAttachmentLongClick(AttachmentFlowView view, Attachment attachment) {
                boolean consumed = false;
                if (editModeHelper.hasSelection()) {
                    view.setChecked(toggleSelection(attachment), true);
                    consumed = true;
                }

                return consumed;
            }
        };
        // The helper comes from the base class and must exist before this constructor body runs.
        this.editModeHelper.setSelectCallback(new IEditModeHelper.ISelectCallback() {
            @Override
            public void onStateRestored() {
                ContextUtils.getDrawer(activity).setDrawerEnabled(8388611, false);
            }

            @Override
            public void onSelectionCountChanged(int count) {
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onSelectionStarted() {
                ContextUtils.getDrawer(activity).setDrawerEnabled(8388611, false);
            }

            @Override
            public void onSelectionEnded() {
                ContextUtils.getDrawer(activity).setDrawerEnabled(8388611, true);
            }
        });
    }

    public void setAccount(IAccount account) {
        this.account = account;
        this.updateRows();
    }

    public void updateRows() {
        // Needs a non-null account; the list is rebuilt from its attachments on each call.
        this.setAttachments(AttachmentUtilities.collectAttachments(this.account.getAttachments()));
    }

    @Override
    public int getViewTypeCount() {
        // Three view types keep recycled tiles within the same row kind, so padding set at
        // creation stays correct.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with columns 3 and getCount 10: the last row index is ceil(10/3)-1 = 3.
        // Positions 0–2 are type 0, 3–8 type 1, and 9 (row 3) type 2.
        int currentRow = position / this.columns;
        // When everything fits in one row, row 0 is also the last row but gets type 0, so it has
        // top padding only.
        return currentRow == 0 ? 0 : (currentRow == (int) Math.ceil((double) this.getCount() / (double) this.columns) - 1 ? 2 : 1);
    }

    @Override
    public int getCount() {
        return this.attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return this.attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Attachment attachmentViewInfo = (Attachment) this.attachments.get(position);
        AttachmentFlowView attachmentView;
        if (convertView == null) {
            // New tiles are built with the padding for this position's type; a reused tile already
            // has matching padding because it shares that type.
            attachmentView = this.createItemView(position);
        } else {
            attachmentView = (AttachmentFlowView) convertView;
        }

        AttachmentDataParams dataParams = new AttachmentDataParams();
        dataParams.attachment = attachmentViewInfo;
        // Binding reads the account, so setAccount must have been called first.
        dataParams.accountKey = this.account.getAccountKey();
        attachmentView.bind(dataParams);
        // The checked state is set from the helper on every bind, so a recycled tile does not keep
        // the previous item's state.
        attachmentView.setChecked(this.editModeHelper.isSelected(attachmentViewInfo.getId().longValue()), false);
        return attachmentView;
    }

    public AttachmentFlowView createItemView(int position) {
        int viewRow = this.getItemViewType(position);
        int topMargin = viewRow == 0 ? this.topPadding : 0;
        int bottomMargin = viewRow == 2 ? this.bottomPadding : 0;
        AttachmentViewParams attachmentParams = new AttachmentViewParams();
        // Example: with getMode() at 120 and topPadding at 16, a first-row tile is 120 wide and
        // 136 high, the extra height taken up by the top padding.
        attachmentParams.width = this.getMode();
        attachmentParams.height = this.getMode() + topMargin + bottomMargin;
        AttachmentFlowView attachmentView = new AttachmentFlowView(this.context, attachmentParams, this.viewCallback);
        attachmentView.setPadding(0, topMargin, 0, bottomMargin);
        // Only first-row and last-row tiles get this background; middle tiles keep the default.
        if (bottomMargin + topMargin > 0) {
            attachmentView.setBackgroundResource(2131689587);
        }

        return attachmentView;
    }
}
