/*
 * Wraps a BaseDialog as a confirm dialog. newInstance sets only the title, and
 * ConfirmDialogBuilder adds the buttons. wrap turns each ConfirmClickListener into the
 * DialogClickListener the base class takes, so listeners receive this ConfirmDialog and the button
 * code unchanged.
 */
package com.eldaren.email.ui.dialog;

import android.support.v4.app.FragmentActivity;

/**
 * A title-only BaseDialog with a positive and a negative button that both report to a
 * ConfirmClickListener. Built through ConfirmDialogBuilder.
 */
public class ConfirmDialog extends BaseDialog {
    public interface ConfirmClickListener {
        void onClick(ConfirmDialog dialog, int which);
    }

    public static ConfirmDialog newInstance(CharSequence title) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * Returns this, so the call can be chained before show.
     */
    public ConfirmDialog setCanceledOnTouchOutside(boolean cancel) {
        setCancelOnTouchOutside(cancel);
        return this;
    }

    public void show(FragmentActivity activity) {
        showInActivity(activity);
    }

    /**
     * A null listener gives null rather than a wrapper, so the button setter sees no listener at
     * all.
     */
    DialogClickListener wrap(final ConfirmClickListener listener) {
        if (listener == null) {
            return null;
        }
        return new DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int button) {
                listener.onClick(ConfirmDialog.this, button);
            }
        };
    }
}
