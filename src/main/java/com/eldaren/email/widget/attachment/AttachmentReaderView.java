/*
 * Attachment tile for reading a message: taps go to the base handleClick and a long press opens
 * one of two action lists chosen by the attachment state. A DOWNLOADED attachment gets share, save
 * and possibly a bulk item; any other state gets download and possibly download-all. Each list
 * pairs labels with integer codes, 1 share, 2 save one, 3 save all, 4 download all, 5 download
 * one, and the dialog's onConfirm maps the selected code back to an action. The attachment list
 * comes from the delegate set in bindData, which must run before a long press.
 */
package com.eldaren.email.widget.attachment;

import com.eldaren.email.ui.dialog.DialogBase;
import android.content.Context;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.ActionListDialog;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class AttachmentReaderView extends AttachmentView {
    /**
     * Supplies the full attachment list for the bulk items; set only by bindData.
     */
    protected AttachmentReaderDelegate delegate;
    /**
     * Kept so a list still showing can be dismissed before a new one is built.
     */
    private ActionListDialog saveDialog;
    private ActionListDialog downloadDialog;

    public AttachmentReaderView(Context context, final AttachmentView.AttachmentViewParams params) {
        super(context, params, true);
    }

    public AttachmentReaderView(Context context, final AttachmentView.AttachmentViewParams params, boolean initLayout){
        super(context, params, initLayout);
    }

    /**
     * Stores both the data and the delegate that later long presses read their attachment list
     * from.
     */
    public void bindData(AttachmentView.AttachmentDataParams dataParams, AttachmentReaderDelegate delegate){
        super.setData(dataParams);
        this.delegate = delegate;
    }

    @Override
    boolean isEditable() {
        return true;
    }

    @Override
    boolean isClickEnabled() {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // With long presses disabled the event is returned unconsumed, so no vibration or dialog
        // happens.
        boolean shouldConsume = true;
        if(longClickDisabled) {
            shouldConsume = false;
        }else{
            UiUtilities.vibrateShort(getContext());
            if (AttachmentView.AttachmentState.DOWNLOADED == attachmentState) {
                showSaveDialog();
            } else {
                showDownloadDialog();
            }
        }
        return shouldConsume;
    }

    @Override
    public void onClick(View v) {
        handleClick();
    }

    private void showSaveDialog(){
        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "show_save_dialog");
        // A list left open from an earlier long press is closed first, so two save lists from this
        // view do not stack.
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismissDialog();
        }
        ArrayList<CharSequence> popupItemLabels = new ArrayList<>(3);
        ArrayList<Integer> popupItemValues = new ArrayList<>(3);
        popupItemLabels.add(this.getResources().getString(R.string.share));
        popupItemValues.add(1);
        popupItemLabels.add(this.getResources().getString(R.string.save));
        popupItemValues.add(2);
        final List<? extends IAttachment> allAttachments = delegate.getAllAttachments();
        // Bulk items appear only with more than one attachment. Example: four attachments, two not
        // read-only of 100 and 200 bytes, give item 4 with count 2 and 300 formatted; if the
        // non-read-only sizes sum to 0, including when all are read-only, item 3 is offered with
        // count 4 instead.
        if (allAttachments.size() > 1) {
            List<IAttachment> notDownloaded = filterNotDownloaded(allAttachments);
            long totalSize = getTotalSize(notDownloaded);
            if (totalSize > 0) {
                String sizeStr = UiUtilities.formatFileSize(getContext(), totalSize);
                popupItemLabels.add(this.getResources().getString(R.string.save_download_other_all_attachments
                        , notDownloaded.size(), sizeStr));
                popupItemValues.add(4);
            } else {
                popupItemLabels.add(this.getResources().getString(R.string.save_all_attachments, allAttachments.size()));
                popupItemValues.add(3);
            }
        }

        // allAttachments is final so the callback acts on the same list whose counts appear in the
        // labels.
        saveDialog = ActionListDialog.newInstance(getContext(), null, new DialogBase.DialogCallback() {
            @Override
            public void onConfirm() {
                Integer value = ActionListDialog.getSelectedValue();
                if (value != null) {
                    if (1 == value) {
                        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "send_attachment");
                        AttachmentUtilities.sendAttachment(getContext(), attachment);
                    } else if (2 == value) {
                        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "save_one_attachment");
                        AttachmentUtilities.saveAttachment(attachment);
                    } else if (3 == value) {
                        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "save_all_attachments");
                        AttachmentUtilities.saveAttachments(allAttachments);
                    } else if (4 == value) {
                        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "save_download_other_all_attachments");
                        requestDownloadAll(allAttachments);
                    }
                }
            }

            @Override
            public void onCancel() {
                UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "save_cancel");
            }

            @Override
            public void onDismiss() {
                onCancel();
            }
        }, popupItemLabels, popupItemValues);
        saveDialog.showDialog();
    }

    private void showDownloadDialog(){
        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "show_download_dialog");
        // Closes a download list still showing from an earlier long press before building another.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismissDialog();
        }
        ArrayList<CharSequence> popupItemLabels = new ArrayList<>(2);
        ArrayList<Integer> popupItemValues = new ArrayList<>(2);
        popupItemLabels.add(this.getResources().getString(R.string.download));
        popupItemValues.add(5);
        final List<? extends IAttachment> allAttachments = delegate.getAllAttachments();
        List<IAttachment> notDownloaded = filterNotDownloaded(allAttachments);
        // The tapped attachment is taken out so the total covers only the others, then added back
        // into the label's count and size. Example: current 50 bytes, two others of 100 and 200
        // give count 3 and 350 formatted; with no others of nonzero size only the download item is
        // shown.
        notDownloaded.remove(attachment);
        long totalSize = getTotalSize(notDownloaded);
        if (totalSize > 0) {
            String sizeStr = UiUtilities.formatFileSize(getContext(), totalSize + attachment.getSize());
            popupItemLabels.add(this.getResources().getString(R.string.save_download_other_all_attachments
                    , notDownloaded.size() + 1, sizeStr));
            popupItemValues.add(4);
        }

        downloadDialog = ActionListDialog.newInstance(getContext(), null, new DialogBase.DialogCallback() {
            @Override
            public void onConfirm() {
                Integer value = ActionListDialog.getSelectedValue();
                if (value != null) {
                    // Code 5 acts on this attachment alone with setHidden(true), the same call
                    // requestDownloadAll makes per attachment.
                    if (5 == value) {
                        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "download_one_attachment");
                        attachment.setHidden(true);
                    } else if (4 == value) {
                        UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "download_all_attachments");
                        // Passes the full list, so requestDownloadAll also covers this attachment
                        // and skips read-only ones itself.
                        requestDownloadAll(allAttachments);
                    }
                }
            }

            @Override
            public void onCancel() {
                UmengStatistics.trackEvent(getContext(), "reader_attachment_long_click", "download_cancel");
            }

            @Override
            public void onDismiss() {
                onCancel();
            }
        }, popupItemLabels, popupItemValues);
        downloadDialog.showDialog();
    }

    /**
     * Keeps, in order, each attachment whose isReadOnly() is false; an empty input gives an empty
     * list.
     */
    private List<IAttachment> filterNotDownloaded(List<? extends IAttachment> attachments){
        List<IAttachment> results = new ArrayList<>();
        for(IAttachment attachment: attachments){
            if(!attachment.isReadOnly()){
                results.add(attachment);
            }
        }
        return results;
    }

    /**
     * Sums getSize() into a long, so an empty list gives 0.
     */
    private long getTotalSize(List<? extends IAttachment> attachments){
        long size = 0;
        for(IAttachment attachment : attachments){
            size += attachment.getSize();
        }
        return size;
    }

    /**
     * Calls setHidden(true) on each attachment that is not read-only and leaves read-only ones
     * untouched.
     */
    final void requestDownloadAll(List<? extends IAttachment> attachments) {
        for (IAttachment attachment : attachments) {
            if (!attachment.isReadOnly()) {
                attachment.setHidden(true);
            }
        }
    }

    /**
     * Gives the full list of attachments that the bulk items count, size and act on.
     */
    public interface AttachmentReaderDelegate{
        List<? extends IAttachment> getAllAttachments();
    }
}
