/*
 * Image attachment view whose menu actions are logged under the composer's "writer_ops" category.
 * A tap opens the attachment. With a listener present, the open runs through listener.runGuarded
 * and is then posted to the main thread. A long press always shows a menu with delete, plus save
 * on platforms before Nougat when AttachmentUtils accepts the attachment. Menu actions forward to
 * the listener. With no listener, a tap opens the attachment directly and menu actions only log
 * the event.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.accountsetup.AppRuntime;

public class ImageAttachmentActions extends AttachmentView{
    private ListDialog menuDialog;
    private ImageActionListener listener;

    /**
     * runGuarded receives the open action. Because the open itself is posted to the main thread,
     * it works whichever thread runGuarded runs it on.
     */
    public interface ImageActionListener {
        void runGuarded(Runnable runnable);
        void onDeleteAttachment(EmailSummary mail);
        void onSaveAttachment(EmailSummary mail);
    }

    public ImageAttachmentActions(Context context, ViewSpec spec, ImageActionListener listener){
        super(context,spec,true);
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
    public void onClick(View view) {
        if(listener != null){
            listener.runGuarded(new Runnable() {
                @Override
                public void run() {
                    // The open action touches views, so it is moved onto the main thread.
                    AndroidPlatform.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onAttachmentClick();
                        }
                    });
                }
            });
        } else {
            onAttachmentClick();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        showMenu();
        // The press is always consumed, even when the listener is null, so no tap follows it.
        return true;
    }

    protected void showMenu(){
        // Replaces any earlier menu still showing, so two menus never stack.
        if(menuDialog != null && menuDialog.isShowingDialog()){
            menuDialog.dismiss();
        }
        menuDialog = new ListDialog().addAction(
            1, R.string.context_menu_delete_img_title, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                AnalyticsTracker.trackEvent(getContext(),
                    "writer_ops", "remove_attachment");
                if(listener != null){
                    listener.onDeleteAttachment(attachment);
                }
            }
        });

        // The save action needs two things at once: a platform older than Nougat and an attachment
        // that AttachmentUtils reports as saveable.
        if(!AppRuntime.isNougatOrLater() && AttachmentUtils.isSaveable(attachment)){
            menuDialog.addAction(2, R.string.attachment_action_save,
                new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    AnalyticsTracker.trackEvent(getContext(), "writer_ops", "save_attachment");
                    if(listener != null){
                        listener.onSaveAttachment(attachment);
                    }
                }
            });
        }

        // Cancel gets no listener, so cancelling logs nothing here.
        menuDialog.setNegativeButton(R.string.dialog_negative_label, null)
            .showInActivity((FragmentActivity)getContext());
    }
}
