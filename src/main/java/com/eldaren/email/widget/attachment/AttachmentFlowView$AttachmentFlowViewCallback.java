package com.eldaren.email.widget.attachment;

import com.eldaren.email.api.model.IAttachment;

public interface AttachmentFlowView$AttachmentFlowViewCallback{
    /**
     * Returning true consumes the click and skips the view's own handleClick.
     */
    boolean onAttachmentClick(AttachmentFlowView view, IAttachment attachment);
    boolean onAttachmentLongClick(AttachmentFlowView view, IAttachment attachment);
}
