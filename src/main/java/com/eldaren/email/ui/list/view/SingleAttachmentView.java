/*
 * Shows one compact attachment view inside attachmentDetails when the item has exactly one
 * attachment with an id, and hides the block in every other case. The widget is built once in the
 * constructor through updateSendStatus and rebound on each bindContent.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.widget.attachment.AttachmentMenuView;
import com.eldaren.email.widget.attachment.AttachmentView;

import java.util.List;

class SingleAttachmentView extends AttachmentListBaseView implements AttachmentMenuView.AttachmentListProvider {
    /**
     * Created once and added to attachmentDetails; bindContent only rebinds it.
     */
    private com.eldaren.email.widget.attachment.SingleAttachmentView singleAttachmentView;

    SingleAttachmentView(Context context) {
        super(context);
        singleAttachmentView = updateSendStatus();
        attachmentDetails.addView(singleAttachmentView);
    }

    private com.eldaren.email.widget.attachment.SingleAttachmentView updateSendStatus() {
        // Width and height both take the single-attachment dimension, so the widget is square.
        int attachmentSize = (int) getResources().getDimension(R.dimen.message_list_item_single_attachment_size);
        AttachmentView.ViewSpec spec = new AttachmentView.ViewSpec();
        spec.width = attachmentSize;
        spec.height = attachmentSize;
        spec.compact = true;
        return new com.eldaren.email.widget.attachment.SingleAttachmentView(getContext(), spec);
    }

    @Override
    public void bindContent(boolean open, boolean updateState) {
        // When settleOpen returns false, the block is hidden before the attachment list is even
        // read.
        if(!settleOpen()) {
            attachmentDetails.setVisibility(View.GONE);
            return ;
        }
        List<EmailSummary> attachments = item.getAudioItems();
        // A null list, an empty list or more than one attachment all hide the attachmentDetails. This view
        // only handles the one-attachment case.
        if(attachments == null || 1 != attachments.size()) {
            attachmentDetails.setVisibility(View.GONE);
            return ;
        }

        EmailSummary attachment = attachments.iterator().next();
        // A null entry, or one without an id, is hidden instead of bound.
        if(null == attachment || null == attachment.getId()) {
            attachmentDetails.setVisibility(View.GONE);
            return ;
        }

        attachmentDetails.setVisibility(View.VISIBLE);
        AttachmentView.AttachmentInfo info = new AttachmentView.AttachmentInfo();
        info.attachment = attachment;
        // This view, as an AttachmentMenuView.AttachmentListProvider, is passed along with the
        // info.
        singleAttachmentView.setAttachment(info, this);
    }
}
