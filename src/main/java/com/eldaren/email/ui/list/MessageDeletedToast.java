/*
 * Shows the deleted-message hint and reports its outcome to an UndoListener. A restore tap calls
 * onUndo at once, and every dismiss then calls exactly one of onRestore or onCommit, depending on
 * whether restore was tapped.
 */
package com.eldaren.email.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import cn.eldaren.himail.R;

public class MessageDeletedToast extends RestoreHintPopup {

    public interface UndoListener {
        void onUndo();
        void onRestore();
        void onCommit();
    }

    private UndoListener listener;

    @SuppressLint("InflateParams")
    public MessageDeletedToast(Context context, UndoListener listener) {
        super(context, R.string.message_deleted_toast);
        this.listener = listener;
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDeletedToast.this.listener.onUndo();
                // Set before dismiss, because the dismiss listener reads it to choose onRestore
                // over onCommit.
                restoreClicked = true;
                dismiss();
            }
        });

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Replaces the base dismiss listener, so its reset of showing and its removal of
                // the timeout are repeated here.
                showing = false;
                if (restoreClicked) {
                    MessageDeletedToast.this.listener.onRestore();
                } else {
                    MessageDeletedToast.this.listener.onCommit();
                }
                handler.removeCallbacks(dismissRunnable);
            }
        });
    }
}
