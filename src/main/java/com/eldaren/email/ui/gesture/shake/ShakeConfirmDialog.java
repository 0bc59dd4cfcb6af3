/*
 * Single-confirm dialog used by the shake gesture; the factory hands its arguments and a
 * single-confirm layout to the base newInstance and casts the result.
 */
package com.eldaren.email.ui.gesture.shake;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.eldaren.email.R;
import com.eldaren.email.ui.dialog.DialogBase;

public class ShakeConfirmDialog extends DialogBase {

    public static ShakeConfirmDialog create(Context context, Fragment fragment, DialogBase.DialogCallback callback,
                                            String title, String content, String confirmText) {
        return (ShakeConfirmDialog) newInstance(context, new ShakeConfirmDialog(), fragment, callback, title,
                R.layout.dialog_single_confirm, content, confirmText);
    }
}
