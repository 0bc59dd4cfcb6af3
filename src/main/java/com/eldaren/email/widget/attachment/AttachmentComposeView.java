/*
 * Attachment tile for the compose screen: a tap runs the base handleClick, and a long press opens
 * a one-item action list whose only choice asks the owner, through AttachmentComposeCallback, to
 * remove this view. The dialog is held in actionDialog while it is open and is cleared on confirm,
 * cancel or dismiss, so the next long press after closing builds a fresh list.
 */
package com.eldaren.email.widget.attachment;

import com.eldaren.email.ui.dialog.DialogBase;
import android.content.Context;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.ActionListDialog;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;

import java.util.ArrayList;

public class AttachmentComposeView extends AttachmentView {
    @Override
    boolean isEditable() {
        return true;
    }

    @Override
    boolean isClickEnabled() {
        return true;
    }

    private AttachmentComposeCallback callback;
    /**
     * Static, so every instance shares this one code; it is both the single item value put in the
     * list and what onConfirm compares the selection against with equals.
     */
    static Integer removeActionType = 1;
    /**
     * Set by showActionDialog and reset to null by each of the dialog's callbacks once it closes.
     */
    ActionListDialog actionDialog = null;

    public AttachmentComposeView(Context context, AttachmentView.AttachmentViewParams params,
                                 AttachmentComposeCallback callback) {
        super(context, params, true);
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        handleClick();
    }

    @Override
    public boolean onLongClick(View v) {
        showActionDialog();
        return true;
    }

    /**
     * The callback given to the constructor must be non-null; the owner decides how the view is
     * actually dropped.
     */
    protected void requestRemove() {
        this.callback.onRemoveRequested(this);
    }

    protected void showActionDialog() {
        if (actionDialog == null) {
            ArrayList<CharSequence> popupItemLabels = new ArrayList<>(1);
            popupItemLabels.add(this.getResources().getString(R.string.remove));
            ArrayList<Integer> popupItemValues = new ArrayList<>(1);
            popupItemValues.add(removeActionType);
            actionDialog = ActionListDialog.newInstance(getContext(), null, new DialogBase.DialogCallback() {
                @Override
                public void onConfirm() {
                    Integer value = ActionListDialog.getSelectedValue();
                    if (value != null) {
                        if (removeActionType.equals(value)) {
                            UmengStatistics.trackEvent(getContext(), "writer_ops", "remove_attachment");
                            requestRemove();
                        }
                    }
                    actionDialog = null;
                }

                @Override
                public void onCancel() {
                    actionDialog = null;
                }

                @Override
                public void onDismiss() {
                    onCancel();
                }
            }, popupItemLabels, popupItemValues);
            actionDialog.showDialog();
        }else{
            actionDialog.showDialog();
        }
    }

    public interface AttachmentComposeCallback{
        void onRemoveRequested(AttachmentView view);
    }
}
