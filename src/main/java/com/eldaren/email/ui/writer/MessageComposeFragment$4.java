/*
 * Receives the result of a location lookup started by the compose fragment and turns it into UI
 * feedback. A result only counts while the fragment's location dialog is still open and the
 * activity is not finishing. That dialog is then closed and cleared, and the result type picks one
 * outcome: forward the location, show the location-disabled prompt, or show a toast.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.ToastManager;

class MessageComposeFragment$4 implements JadeLocationManager.JadeLocationListener {
    final MessageComposeFragment fragment;

    MessageComposeFragment$4(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLocationResolved(JadeLocationManager.JadeLocation location) {
        if(this.fragment.locationDialog != null && this.fragment.activity != null && !this.fragment.activity.isFinishing()) {
            // Clearing the field after dismissing means a second result for the same lookup fails
            // the null check above and is ignored.
            this.fragment.locationDialog.dismiss();
            this.fragment.locationDialog = null;
            switch(location.getType()) {
                case SUCCEED:
                    this.fragment.locationHandler.onLocationResolved(location);
                    break;
                case DISABLED:
                    this.fragment.showLocationDisabled();
                    break;
                case NO_PERMISSION:
                    ToastManager.showToast(2131296739);
                    break;
                case TIME_OUT:
                    ToastManager.showToast(2131296740);
                    break;
                // Any other result type shows one of two toasts, chosen by whether the device
                // currently reports a network connection.
                default:
                    if(!ConnectivityUtils.getInstance().isConnected()) {
                        ToastManager.showToast(2131296495);
                    } else {
                        ToastManager.showToast(2131296735);
                    }
            }

        }
    }
}
