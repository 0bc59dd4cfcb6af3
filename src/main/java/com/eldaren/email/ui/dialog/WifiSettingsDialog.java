/*
 * Tells the user that no network is available, and closes itself once one appears. newInstance
 * sets the title and a positive button, and optionally a negative button that opens the system
 * Wi-Fi settings; the buttons and the cancel action all report to one listener. Between onStart
 * and onStop the dialog listens to the shared network monitor and cancels itself when a connection
 * arrives. If the device is already connected when the dialog starts, it cancels at once.
 */
package com.eldaren.email.ui.dialog;

import android.content.Intent;
import android.provider.Settings;

import cn.eldaren.himail.R;
import com.eldaren.email.helper.NetworkStatusMonitor;

public class WifiSettingsDialog extends InfoDialog implements NetworkStatusMonitor.NetworkStateListener {
    public static WifiSettingsDialog newInstance(boolean withSettingsButton,
            DialogClickListener dialogClickListener) {
        WifiSettingsDialog dialog = new WifiSettingsDialog();
        dialog.setTitleRes(R.string.available_network_not_found_message);
        dialog.setPositiveButton(R.string.dialog_negative_label, dialogClickListener);
        if(withSettingsButton) {
            dialog.setNegativeButton(R.string.dialog_network_setting_label,
                    dialogClickListener);
        }
        dialog.setCancelListener(dialogClickListener);
        return dialog;
    }

    @Override
    protected void onNegativeClick() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // This flag lets the settings screen be cleared from this task when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        this.startActivity(intent);
        super.onNegativeClick();
    }

    @Override
    public void onStart() {
        super.onStart();
        NetworkStatusMonitor.getInstance().addListener(this);
        if(NetworkStatusMonitor.getInstance().isConnected()) {
            cancelDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with addListener in onStart(), so the monitor stops calling a hidden dialog.
        NetworkStatusMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onNetworkStateChanged(boolean connected, boolean metered) {
        if(connected) {
            cancelDialog();
        }
    }

    private void cancelDialog() {
        // getDialog can be null, for example before the dialog is created, so cancel is called
        // only when a dialog exists.
        if(this.getDialog() != null) {
            this.getDialog().cancel();
        }
    }
}
