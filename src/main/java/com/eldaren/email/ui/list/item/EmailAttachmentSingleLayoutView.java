/*
 * Shows a single attachment preview in the secondary layout of a reduced list item and acts as its
 * own reader delegate. bind shows the layout only when the item has exactly one attachment with a
 * file name. getAttachments then reports whatever the preview view currently holds.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.widget.attachment.AttachmentListSingleView;
import com.eldaren.email.widget.attachment.AttachmentReaderView;
import com.eldaren.email.widget.attachment.AttachmentView;

import java.util.Collections;
import java.util.List;

class EmailAttachmentSingleLayoutView extends ReducibleEmailItemView implements AttachmentReaderView.AttachmentReaderDelegate {
    private AttachmentListSingleView attachmentView;

    EmailAttachmentSingleLayoutView(Context context) {
        super(context);
        this.context = context;
        attachmentView = createAttachmentView();
        secondaryLayout.addView(attachmentView);
    }

    private AttachmentListSingleView createAttachmentView() {
        int dimen = (int) context.getResources().getDimension(R.dimen.reduced_list_item_single_view_size);
        AttachmentView.AttachmentViewParams params = new AttachmentView.AttachmentViewParams();
        params.width = dimen;
        params.height = dimen;
        return new AttachmentListSingleView(context, params);
    }

    @Override
    public void bind(EmailItem item) {
        List list = item.getAttachments();
        // A list with two or more attachments also hides the layout; this view does not show
        // those.
        if (list != null && list.size() == 1) {
            Attachment attachment = (Attachment) list.iterator().next();
            if (attachment == null || attachment.getFileName() == null) {
                secondaryLayout.setVisibility(View.GONE);
            } else {
                secondaryLayout.setVisibility(View.VISIBLE);
                AttachmentView.AttachmentDataParams params = new AttachmentView.AttachmentDataParams();
                params.attachment = attachment;
                // Passing this as the delegate lets the reader call getAttachments below to get
                // the bound attachment.
                attachmentView.bindData(params, this);
            }
        } else {
            secondaryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected View getContainerView() {
        return secondaryLayout;
    }

    @Override
    public List getAttachments() {
        // Returns an empty list when the preview has no attachment and a one-element list
        // otherwise, so readers never receive null.
        if (attachmentView.getAttachment() == null) {
            return Collections.EMPTY_LIST;
        }
        return Collections.singletonList(attachmentView.getAttachment());
    }
}
