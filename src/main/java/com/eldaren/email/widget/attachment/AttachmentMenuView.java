/*
 * Attachment view for message lists that shows an action menu when the user long-presses an
 * attachment. A long press vibrates and then picks a menu: isStateChanged for an attachment that
 * is already downloaded, and needsCoverLoad for one that is not. Each menu replaces any earlier
 * one that is still showing and always offers forwarding through loadCover. Bulk actions rely on
 * the full attachment list from the AttachmentListProvider, so setAttachment must be called before
 * the view can handle a long press. A short click goes to the base onAttachmentClick.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ShareAttachmentHelper;
import com.eldaren.email.attachment.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentMenuView extends AttachmentView {
    /**
     * Supplies every attachment of the message. It is stored by setAttachment and read again on
     * each long press, so bulk actions reflect the current list.
     */
    protected AttachmentListProvider listener;
    /**
     * Kept so that a menu still on screen can be dismissed before a new one replaces it.
     */
    private ListDialog menuDialog;
    private ListDialog downloadDialog;

    public interface AttachmentListProvider {
        List<? extends EmailSummary> getAllAttachments();
    }

    public AttachmentMenuView(Context context, ViewSpec spec) {
        super(context, spec, true);
    }

    public AttachmentMenuView(Context context, ViewSpec spec, boolean fill) {
        super(context, spec, fill);
    }

    /**
     * Binds the attachment through the base class and stores the provider. The long-press menus
     * need both, since they call listener.getAllAttachments without a null check.
     */
    public void setAttachment(AttachmentInfo info, AttachmentListProvider listener){
        super.bind(info);
        this.listener = listener;
    }

    @Override
    boolean isAsync() {
        return true;
    }

    @Override
    boolean isInRecyclerView() {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // A cancelled view or one with no bound attachment returns false, so the long press is not
        // consumed and no menu appears.
        if(!cancelled && attachment != null){
            ViewUtils.vibrateShort(getContext());
            // A downloaded file gets the share/save menu. Anything else gets the download menu.
            if(DownloadState.DOWNLOADED == downloadState){
                isStateChanged();
            } else {
                needsCoverLoad();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        onAttachmentClick();
    }

    private void isStateChanged() {
        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "show_save_dialog");
        // Dismissing first keeps two menus from stacking when long presses repeat.
        if(menuDialog != null && menuDialog.isShowingDialog()){
            menuDialog.dismiss();
        }
        menuDialog = new ListDialog()
            .addAction(6, R.string.attachment_action_forward, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    loadCover();
                }
            });

        // Share and single save are added only when the capability registry allows exporting
        // attachments. The same flag later decides whether save-all can be offered.
        boolean isShareable = FeatureRegistry.getCapabilities().canExportAttachments();
        if(isShareable){
            menuDialog.addAction(1, R.string.attachment_action_share, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "share_attachment");
                    ShareAttachmentHelper.shareAttachment(getContext(), attachment);
                }
            });

            menuDialog.addAction(2, R.string.attachment_action_save, new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "save_one_attachment");
                    AttachmentUtils.saveAttachmentsWithChooser(getContext(), Collections.singletonList(attachment));
                }
            });
        }

        final List<? extends EmailSummary> attachments = listener.getAllAttachments();
        // Bulk actions appear only when the message has more than one attachment.
        if(attachments.size() > 1){
            List<EmailSummary> mails = filterPending(attachments);
            // The label counts only files not yet downloaded. For example, A (downloaded), B 3 MB
            // and C 1 MB give two pending files totalling 4 MB, so the action reads "download all"
            // with 2 and 4 MB. If the pending total is 0, save-all is offered instead, but only
            // when export is allowed.
            final long cachedBytes = totalSize(mails);
            if(cachedBytes > 0){
                String byteStr = ViewUtils.formatFileSize(getContext(), cachedBytes);
                String action = getResources().getString(R.string.attachment_action_download_all, mails.size(), byteStr);
                menuDialog.addAction(4, action, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click",
                            "save_download_other_all_attachments");
                        // The whole attachment list is passed here, not just the filtered pending
                        // list.
                        AttachmentUtils.requestDownloadAll(attachments);
                    }
                });
            } else if(isShareable){
                String action = getResources().getString(R.string.attachment_action_save_all, attachments.size());
                menuDialog.addAction(3, action, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "save_all_attachments");
                        AttachmentUtils.saveAttachmentsWithChooser(getContext(), attachments);
                    }
                });
            }
        }

        // One listener serves both the Cancel button and dismissing the dialog, so both record the
        // same "save_cancel" event.
        final    BaseDialog.DialogClickListener clickListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "save_cancel");
            }
        };

        // The view's context must be a FragmentActivity, because the cast here has no fallback.
        menuDialog.setNegativeButton(R.string.dialog_negative_label, clickListener)
            .setCancelListener(clickListener)
            .showInActivity((FragmentActivity)getContext());
    }

    private void needsCoverLoad() {
        if(downloadDialog != null && downloadDialog.isShowingDialog()){
            downloadDialog.dismiss();
        }
        // Built fresh on every call, with forwarding as the first action, the same as in the save
        // menu.
        downloadDialog = new ListDialog().addAction(6,
            R.string.attachment_action_forward, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                loadCover();
            }
        });

        // Single download is offered only when the attachment reports that it can be downloaded.
        if(attachment.canDownload()){
            downloadDialog.addAction(5, R.string.attachment_action_download,
                new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "download_one_attachment");
                        attachment.download(true);
                    }
                });
        }

        final List<? extends EmailSummary> attachments = listener.getAllAttachments();
        List<EmailSummary> mails = filterPending(attachments);
        // The current attachment is removed from the pending list and added back into the label,
        // so it is counted once. For example, current 2 MB plus others at 3 MB and 1 MB gives
        // cachedBytes 4, a count of 3 and a size of 6 MB. With no other pending file, no
        // download-all action is added.
        mails.remove(attachment);
        long cachedBytes = totalSize(mails);
        if(cachedBytes > 0){
            String byteStr = ViewUtils.formatFileSize(getContext(), cachedBytes + attachment.getSize());
            String action = getResources().getString(
                R.string.attachment_action_download_all, mails.size() + 1, byteStr);
            downloadDialog.addAction(4,
                action, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "download_all_attachments");
                        AttachmentUtils.requestDownloadAll(attachments);
                    }
                });
        }

        // When the dialog reports no actions, no menu is shown. Instead checkDownloadAllowed runs,
        // and the event records whether a policy denial or a size limit applies.
        if(downloadDialog.getActionCount() == 0){
            AttachmentUtils.checkDownloadAllowed(getContext(), attachment);
            AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click",
                attachment.isDeniedByPolicy() ? "show_policy_deny_dialog" : "show_size_limit_dialog");
        } else {
            AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "show_download_dialog");
            final BaseDialog.DialogClickListener clickListener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "download_cancel");
                }
            };

            downloadDialog.setNegativeButton(R.string.dialog_negative_label, clickListener)
                .setCancelListener(clickListener)
                .showInActivity((FragmentActivity)getContext());
        }
    }

    /**
     * Both menus share this method. It opens the composer with only this attachment so it can be
     * forwarded.
     */
    private void loadCover(){
        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "forward_attachment");
        ComposeLauncher.startSendAttachments(getContext(), Collections.singletonList(attachment));
    }

    /**
     * Builds a new list of the entries not yet downloaded, keeping source order and leaving the
     * source unchanged. An empty source gives an empty list.
     */
    private List<EmailSummary> filterPending(List<? extends EmailSummary> source){
        List<EmailSummary> mails = new ArrayList<>();
        for(EmailSummary mail : source){
            if(!mail.isDownloaded()){
                mails.add(mail);
            }
        }

        return mails;
    }

    /**
     * Adds up the sizes into a long. An empty list gives 0, which both callers treat as nothing to
     * download.
     */
    private long totalSize(List<? extends EmailSummary> list){
        long total = 0;
        for(EmailSummary mail : list){
            total += mail.getSize();
        }
        return total;
    }
}
