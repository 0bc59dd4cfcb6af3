/*
 * Shows an email's attachments as a row of small icons in the secondary layout of a reduced list
 * item. The constructor works out how many icons fit across the screen, creates that many icon
 * views plus one extra view for the overflow slot, and adds them all once; bind only toggles
 * visibility and rebinds data. When there are more attachments than slots, the last visible slot
 * is the extra view, which shows the next attachment together with the total count.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.widget.attachment.AttachmentListMultiView;
import com.eldaren.email.widget.attachment.AttachmentReaderView;
import com.eldaren.email.widget.attachment.AttachmentView;

import java.util.ArrayList;
import java.util.List;

class EmailAttachmentMultipleLayoutView extends ReducibleEmailItemView {
    AttachmentReaderView.AttachmentReaderDelegate readerDelegate;
    private int collapsedCount = 0;
    private int expandedCount = 0;
    private List attachmentViews = new ArrayList();
    private AttachmentListMultiView moreAttachmentView;

    EmailAttachmentMultipleLayoutView(Context context) {
        super(context);
        this.context = context;
        // There are two capacities. toVisibility(true) reserves extra padding, so expandedCount is
        // at most collapsedCount whenever that padding is non-negative.
        collapsedCount = toVisibility(false);
        expandedCount = toVisibility(true);
        int size = (int) this.context.getResources().getDimension(R.dimen.reduced_list_item_multi_view_icon_size);
        // One icon view is created per collapsed slot. bind never creates views, so this count
        // bounds how many regular icons a row can show.
        for (int i = 0; i < collapsedCount; i++) {
            AttachmentListMultiView view = createAttachmentView(size, true);
            attachmentViews.add(view);
            secondaryLayout.addView(view);
        }
        moreAttachmentView = createAttachmentView(size, false);
        secondaryLayout.addView(moreAttachmentView);
        secondaryLayout.setVisibility(View.VISIBLE);
    }

    private AttachmentListMultiView createAttachmentView(int size, boolean viewMode) {
        AttachmentView.AttachmentViewParams params = new AttachmentView.AttachmentViewParams();
        params.viewMode = viewMode;
        params.width = size;
        params.height = size;
        return new AttachmentListMultiView(context, params);
    }


    @Override
    public void bind(EmailItem item) {
        final List list = item.getAttachments();

        // A new delegate is built on each bind, so a reader opened from any icon sees this item's
        // list, not one bound earlier.
        readerDelegate = new AttachmentReaderView.AttachmentReaderDelegate() {
            @Override
            public List getAttachments() {
                return list;
            }
        };

        if (list != null && list.size() > 0) {
            int attachmentSize = list.size();
            int maxSize = checkable ? expandedCount : collapsedCount;
            // When not all attachments fit, the last slot shows the total count
            boolean showSurplus = attachmentSize > maxSize;
            // One slot is given up to the overflow view. For example, 5 attachments with maxSize 3
            // show icons for indexes 0 and 1, and the overflow view shows index 2 with a total of
            // 5.
            int showAttachmentSize = showSurplus ? maxSize - 1 : attachmentSize;

            for (int i = 0; i < collapsedCount; i++) {
                AttachmentListMultiView view = (AttachmentListMultiView) attachmentViews.get(i);
                if (i >= list.size()) {
                    view.setVisibility(View.GONE);
                } else {
                    Attachment attachment = (Attachment) list.get(i);
                    // A null attachment, or one without a file name, leaves its slot hidden; later
                    // attachments do not shift forward to fill it.
                    if (attachment == null || attachment.getFileName() == null) {
                        view.setVisibility(View.GONE);
                    } else {
                        if (i < showAttachmentSize) {
                            view.setVisibility(View.VISIBLE);
                            AttachmentView.AttachmentDataParams paramsData = new AttachmentView.AttachmentDataParams();
                            paramsData.attachment = attachment;
                            view.bindData(paramsData, readerDelegate);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
            if (showSurplus) {
                // Hidden first so it stays hidden when the attachment in the overflow slot has no
                // file name.
                moreAttachmentView.setVisibility(View.GONE);
                if (maxSize - 1 < list.size()) {
                    Attachment lastAttachment = (Attachment) list.get(maxSize - 1);
                    if (lastAttachment != null && lastAttachment.getFileName() != null) {
                        moreAttachmentView.setVisibility(View.VISIBLE);
                        AttachmentView.AttachmentDataParams paramsData = new AttachmentView.AttachmentDataParams();
                        paramsData.attachment = lastAttachment;
                        paramsData.totalCount = attachmentSize;
                        moreAttachmentView.bindData(paramsData, readerDelegate);
                    }
                }
            } else {
                moreAttachmentView.setVisibility(View.GONE);
            }
            secondaryLayout.setVisibility(View.VISIBLE);
        } else {
            secondaryLayout.setVisibility(View.GONE);
        }
    }

    @Override protected View getContainerView() {
        return secondaryLayout;
    }

    private int toVisibility(boolean reduceDeletionControl) {
        float listPadding = getContext().getResources().getDimension(R.dimen.message_item_padding);
        float leftMargin = getContext().getResources().getDimension(R.dimen.line_left_margin);
        float itemLeftMargin
                = getContext().getResources().getDimension(R.dimen.eighth_padding);
        float usedWidth = listPadding + leftMargin + itemLeftMargin;
        if (reduceDeletionControl) {
            usedWidth += getContext().getResources().getDimension(R.dimen.default_padding);
        }

        float right = getContext().getResources().getDimension(R.dimen.attachment_padding_right);
        float itemWidth = getContext().getResources().getDimension(R.dimen.reduced_list_item_multi_view_width);
        float itemHorizontalMargin = getContext().getResources().getDimension(R.dimen.half_dp);
        float scrollWidth = getContext().getResources().getDimension(R.dimen.scrollbar_measured_width);
        float screenWidth = EnvironmentUtils.getScreenWidth();
        // Adding one margin to the free width reflects that n icons need n widths but only n - 1
        // gaps. For example, 300 free pixels with 40-pixel icons and 2-pixel margins give (300 +
        // 2) / 42 = 7.19, truncated to 7.
        return (int) ((screenWidth - usedWidth - right - scrollWidth + itemHorizontalMargin)
                / (itemWidth + itemHorizontalMargin));
    }
}
