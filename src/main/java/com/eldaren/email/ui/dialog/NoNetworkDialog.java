/*
 * Shows a no-network message that offers the Wi-Fi settings and closes itself once connectivity
 * returns. The factory wraps the caller's NoNetworkDialogCallback in a DialogCallback for button
 * and dismiss events. showDialog registers the dialog as a ConnectivityUtils listener and
 * onDialogDismissed removes it, so registration is paired with dismissal. A connection reported by
 * the listener, or already present when the dialog is shown, dismisses the dialog and reports
 * onNetworkAvailable.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.eldaren.email.R;
import com.eldaren.email.platform.environment.IConnectivity;
import com.eldaren.email.utils.common.ConnectivityUtils;

public class NoNetworkDialog extends InformationDialog implements IConnectivity.OnConnectivityChangeListener {
    public static NoNetworkDialog showNoNetworkDialog(final Context context, boolean hasCancelButton,
            final NoNetworkDialogCallback callback){
        DialogCallback listener = new DialogCallback() {
            @Override
            public void onNegative() {
                if (null != callback) {
                    callback.onCancelled();
                }
            }
            
            @Override
            public void onPositive() {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // onSettingsReturned fires as soon as startActivity returns, not when the user
                // later comes back from the settings screen.
                context.startActivity(intent);
                if (null != callback) {
                    callback.onSettingsReturned();
                }
            }
            
            @Override
            public void onDismiss() {
                if (null != callback) {
                    callback.onDismissed();
                }
            }
        };

        ParamsBuilder builder = new ParamsBuilder(context);
        builder.setMessage(context.getString(R.string.common_no_network_message)).setCallback(listener)
                .setPositiveText(context.getString(R.string.common_settings_title)).setAutoDismiss(true).setLayout(R.layout.info_dialog);
        if (hasCancelButton) {
            builder.setNegativeText(context.getString(R.string.common_cancel_title));
        }
        return new NoNetworkDialog(builder.build(), callback);
    }

    private NoNetworkDialogCallback callback;

    protected NoNetworkDialog(DialogParams p, NoNetworkDialogCallback callback) {
        super(p);
        this.callback = callback;
    }

    @Override
    public void showDialog() {
        super.showDialog();
        // Registering before checking means a connection that appears between the two steps is
        // caught by the listener, and one already up is caught by the check.
        ConnectivityUtils.getInstance().addListener(this);
        if (ConnectivityUtils.getInstance().isConnected()) {
            notifyConnectedAndDismiss();
        }
    }

    @Override
    protected void onDialogDismissed() {
        super.onDialogDismissed();
        ConnectivityUtils.getInstance().removeListener(this);
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            notifyConnectedAndDismiss();
        }
    }
    
    /**
     * Dismisses the dialog first and only then reports onNetworkAvailable; a null callback just
     * skips the report.
     */
    private void notifyConnectedAndDismiss(){
        dismissDialog();
        if (null != callback) {
            callback.onNetworkAvailable();
        }
    }
    
    public interface NoNetworkDialogCallback{
        void onSettingsReturned();
        void onCancelled();
        void onDismissed();
        void onNetworkAvailable();
    }
}
