/*
 * Shows one attachment of a list item as a single square view inside bottomContainer. The view is
 * built once in the constructor and rebound on each updateState, with this item view passed as its
 * reader delegate. The container is shown only for a swipeable item with exactly one attachment
 * that has a non-null message.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.widget.attachment.AttachmentListSingleView;
import com.eldaren.email.widget.attachment.AttachmentReaderView.AttachmentReaderDelegate;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentDataParams;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentViewParams;

import java.util.List;

/**
 * List item view that shows a message's single attachment.
 */
class EmailAttachmentSingleView extends AbsAttachmentView implements AttachmentReaderDelegate {
    private AttachmentListSingleView attachmentView;

    EmailAttachmentSingleView(Context context) {
        super(context);
        // Builds the view once; later updates only rebind it.
        attachmentView = updateStatusText();
        bottomContainer.addView(attachmentView);
    }

    private AttachmentListSingleView updateStatusText() {
        // Sized from attachment_square_size, not the thumbnail height used by the
        // multiple-attachment list.
        int thumbnailSize = (int)getResources().getDimension(R.dimen.attachment_square_size);
        AttachmentViewParams viewParams = new AttachmentViewParams();
        viewParams.width = thumbnailSize;
        viewParams.height = thumbnailSize;
        viewParams.compact = true;
        return new AttachmentListSingleView(getContext(), viewParams);
    }

    @Override
    public void updateState(boolean isConversation, boolean isRtl) {
        // A message state of 0 or less hides the attachment along with the swipe.
        if(!isSwipeable()) {
            bottomContainer.setVisibility(GONE);
            return;
        }

        List<? extends IAttachment> attachments = displayItem.getAttachments();
        // Each iterator() call starts a new iterator, so every next() here returns the same first
        // element.
        if(attachments == null || attachments.size() != 1
                || attachments.iterator().next() == null || attachments.iterator().next().getMessage() == null) {
            bottomContainer.setVisibility(GONE);
        } else {
            bottomContainer.setVisibility(VISIBLE);
            AttachmentDataParams dataParams = new AttachmentDataParams();
            dataParams.attachment = attachments.iterator().next();
            attachmentView.bind(dataParams, this);
        }
    }
}
