/*
 * Creates a confirmation dialog by passing a new instance, the host fragment, callback, title,
 * message and positive-button text to DialogBase.createDialog, along with a dedicated layout.
 */
package com.eldaren.email.ui.dialog;

import android.support.v4.app.Fragment;
import android.content.Context;
import cn.eldaren.himail.R;

public class ShakeConfirmDialog extends DialogBase {

    public static ShakeConfirmDialog newInstance(Context context, Fragment fragment,
            DialogCallback callback, String title, String message, String positiveText) {
        return (ShakeConfirmDialog) createDialog(context, new ShakeConfirmDialog(), fragment, callback, title,
                R.layout.shake_confirm_dialog_layout_051, message, positiveText);
    }
}
