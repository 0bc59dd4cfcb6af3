/*
 * Stores the title, the positive text and the two listeners, and builds nothing until
 * setCancelable. setCancelable ends the chain by creating the ConfirmDialog from whatever the
 * fields hold then, so setters called after it do not reach the returned dialog.
 */
package com.eldaren.email.ui.dialog;

/**
 * Collects the title and buttons of a ConfirmDialog; setCancelable ends the chain and returns the
 * dialog.
 */
public class ConfirmDialogBuilder {
    private CharSequence title;
    private int positiveTextRes;
    private ConfirmDialog.ConfirmClickListener positiveListener;
    private ConfirmDialog.ConfirmClickListener negativeListener;

    public ConfirmDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public ConfirmDialogBuilder setPositiveButton(int textRes, ConfirmDialog.ConfirmClickListener listener) {
        this.positiveTextRes = textRes;
        this.positiveListener = listener;
        return this;
    }

    public ConfirmDialogBuilder setNegativeButton(ConfirmDialog.ConfirmClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    /**
     * Each call creates a new dialog. The negative button always uses the platform cancel text,
     * and positiveTextRes is still 0 if setPositiveButton was never called. Both listeners are
     * wrapped by the new dialog so that they receive that dialog.
     */
    public ConfirmDialog setCancelable(boolean cancelable) {
        ConfirmDialog dialog = ConfirmDialog.newInstance(title);
        dialog.setPositiveButton(positiveTextRes, dialog.wrap(positiveListener));
        dialog.setNegativeButton(android.R.string.cancel, dialog.wrap(negativeListener));
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
