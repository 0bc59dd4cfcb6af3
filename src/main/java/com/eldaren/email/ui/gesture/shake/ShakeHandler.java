/*
 * Links a ShakeDetector to a ShakeCallback through a confirmation dialog. The owner's lifecycle
 * drives it: onResumed starts sensing and onPaused stops it. A detected shake goes through
 * ShakeListener. If the callback can confirm, the device vibrates, onShakeDetected is called and a
 * dialog is shown. The positive button calls onConfirm, while the negative button, the neutral
 * button or cancelling calls onCancel. While the dialog is showing, the listener reports itself
 * disabled, so the detector ignores readings until the dialog is gone.
 */
package com.eldaren.email.ui.gesture.shake;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.message.ListenerFragment;

public class ShakeHandler implements ListenerFragment.LifecycleListener{
    private Context context;
    private final ShakeDetector detector;
    private ShakeCallback callback;

    private ShakeConfirmDialog confirmDialog;

    /**
     * The context must be a FragmentActivity, because showConfirmDialog casts it to show the
     * dialog.
     */
    public ShakeHandler(Context context, ShakeCallback callback) {
        this.context = context;
        this.callback = callback;
        detector = new ShakeDetector(context, new ShakeListener());
    }

    @Override
    public void onResumed() {
        detector.start();
    }

    @Override
    public void onPaused() {
        detector.stop();
    }

    private void showConfirmDialog() {
        // Keeps a second dialog from stacking on one already showing; onShakeDetected runs before
        // the dialog is built.
        if (confirmDialog == null || !confirmDialog.isShowingDialog()) {
            callback.onShakeDetected();
            BaseDialog.DialogClickListener clickListener = new BaseDialog.DialogClickListener() {
                @Override
                public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            callback.onConfirm();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            callback.onCancel();
                            break;
                        // The neutral button is treated the same as cancel.
                        case DialogInterface.BUTTON_NEUTRAL:
                            callback.onCancel();
                            break;
                    }
                }
            };
            confirmDialog = (ShakeConfirmDialog)new ShakeConfirmDialog()
                    .setPositiveButton(R.string.message_list_shake_action_confirm_mark, clickListener)
                    .setNegativeButton(R.string.message_list_shake_action_confirm_cancel, clickListener)
                    .setCancelListener(clickListener);
            // Replaces any earlier dialog reference, so later showing checks look only at this
            // newest dialog.
            confirmDialog.showInActivity((FragmentActivity)context);
        }
    }


    private class ShakeListener implements ShakeDetector.ShakeDetectorListener {
        @Override
        public void onShake() {
            // The gate comes before the vibration, so nothing happens at all when there is nothing
            // to confirm.
            if (callback.canConfirm()) {
                ViewUtils.vibrate(context, ViewUtils.LONG_VIBRATE_MS);
                showConfirmDialog();
            }
        }

        @Override
        public boolean isEnabled() {
            // Uses the same condition as the guard in showConfirmDialog; returning false here
            // makes the detector drop sensor readings while the dialog is up.
            return confirmDialog == null || !confirmDialog.isShowingDialog();
        }
    }

    /**
     * Supplies only the dialog body, inflated from dialog_shake_confirm; its buttons come from the
     * BaseDialog setters in showConfirmDialog.
     */
    public static class ShakeConfirmDialog extends BaseDialog {
        @Override
        protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
            return inflater.inflate(R.layout.dialog_shake_confirm, container, false);
        }
    }
}
