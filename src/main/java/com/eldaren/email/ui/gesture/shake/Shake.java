/*
 * Gesture that turns a device shake into a confirmation dialog and reports the choice to a
 * delegate. A ShakeDetector runs only while the gesture is enabled. Each detected shake, if the
 * delegate allows it, vibrates and opens the dialog, marking the gesture started. Confirm, cancel
 * or dismiss each notify the delegate, drop the dialog and finish the gesture; touches are never
 * handled.
 */
package com.eldaren.email.ui.gesture.shake;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.eldaren.email.R;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.gesture.AbsGesture;
import com.eldaren.email.utils.email.UiUtilities;

public class Shake extends AbsGesture {
    private final ShakeDetector detector;
    @NonNull
    Context context;
    @NonNull
    IShakeToMarkReadDelegate delegate;
    ShakeConfirmDialog confirmDialog;

    public Shake(@NonNull Context context, @NonNull IShakeToMarkReadDelegate delegate) {
        super(Priority.HIGH);
        this.context = context;
        this.delegate = delegate;
        detector = new ShakeDetector(context, new ShakeDetectorListener(this));
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        if (enable) {
            detector.start();
        } else {
            detector.stop();
        }
    }

    @Override
    public void onCancel() {
        // Only a showing dialog is dismissed and cleared; a reference to a hidden one is kept.
        if (null != confirmDialog && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    protected boolean onTouchAfterFinish(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    final void showConfirmDialog() {
        // A second shake while the dialog is up is ignored, so the delegate sees one start per
        // dialog.
        if (confirmDialog != null && confirmDialog.isShowing()) return;
        delegate.onShakeStarted();
        DialogBase.DialogCallback callback = new DialogBase.DialogCallback() {
            @Override
            public void onConfirm() {
                delegate.onConfirmed();
                // Clearing the field lets the detector listener accept shakes again, since its
                // isEnabled needs a null dialog.
                confirmDialog = null;
                finish();
            }

            @Override
            public void onCancel() {
                delegate.onCancelled();
                confirmDialog = null;
                finish();
            }

            @Override
            public void onDismiss() {
                delegate.onCancelled();
                confirmDialog = null;
                finish();
            }
        };
        String title = context.getResources().getString(R.string.shake_mark_all_as_read_confirm);
        String confirmText = context.getResources().getString(R.string.confirm);
        // The confirm string goes in as the dialog content and the title slot is null.
        confirmDialog = ShakeConfirmDialog.create(context, null, callback, null, title, confirmText);
        confirmDialog.showDialog();

        start();
    }

    class ShakeDetectorListener implements ShakeDetector.ShakeDetectorListener {

        final Shake shake;

        ShakeDetectorListener(Shake shake) {
            this.shake = shake;
        }

        @Override
        public void onShake() {
            if (shake.delegate.isEnabled()) {
                UiUtilities.vibrate(shake.context, UiUtilities.longVibrateMs);
                shake.showConfirmDialog();
            }
        }

        @Override
        public boolean isEnabled() {
            // Shakes are ignored while a dialog reference is held or the gesture is disabled.
            return shake.isEnabled() && shake.confirmDialog == null;
        }
    }
}
