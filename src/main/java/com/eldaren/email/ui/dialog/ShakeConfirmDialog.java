package com.eldaren.email.ui.dialog;

import android.support.v4.app.Fragment;
import android.content.Context;

public class ShakeConfirmDialog extends DialogBase {

    /**
     * Builds the dialog through the shared factory, passing this class's fixed resource id along
     * with the caller's texts.
     */
    public static ShakeConfirmDialog newInstance(Context context, Fragment fragment,
            DialogCallback callback, String title, String message, String positiveText) {
        return (ShakeConfirmDialog) createDialog(context, new ShakeConfirmDialog(), fragment, callback, title,
                2130968657, message, positiveText);
    }
}
