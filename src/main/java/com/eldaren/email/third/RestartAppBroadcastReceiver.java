/*
 * Handles a restart broadcast by showing a modal confirm dialog on the current top activity that
 * restarts the app through the welcome screen. When no fragment activity is on top, it only shows
 * the title as a toast.
 */
package com.eldaren.email.third;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.Welcome;
import com.eldaren.email.ui.base.TopActivityHolder;
import com.eldaren.email.ui.dialog.ConfirmDialog;
import com.eldaren.email.ui.dialog.ConfirmDialogBuilder;
import com.eldaren.email.utils.common.ToastManager;

public class RestartAppBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Shared across receiver instances. While it is non-null, further restart broadcasts are
	 * ignored, so only one dialog is shown at a time.
	 */
	private static ConfirmDialog dialog;

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null
				&& action.equalsIgnoreCase("com.eldaren.email.third.RestartAppBroadcastReceiver.ACTION_RESTART_APP")
				&& dialog == null) {
			String title = intent.getStringExtra("title");
			if (title == null ) {
				title =  context.getString(R.string.third_party_restart_app);
			}
			Activity activity = TopActivityHolder.getTopActivity();
			if (activity instanceof FragmentActivity) {
				// Both buttons use this listener, so either choice restarts the app and clears the
				// static guard.
				ConfirmDialog.ConfirmClickListener listener = new ConfirmDialog.ConfirmClickListener() {

					@Override
					public void onClick(ConfirmDialog dialog, int which) {
						Welcome.startWithTrack(activity, "{BC}");
						RestartAppBroadcastReceiver.dialog = null;
					}
				};
				// The dialog is not cancelable and, below, not dismissible by an outside touch, so
				// pressing a button is the only way out.
				ConfirmDialog confirmDialog = new ConfirmDialogBuilder()
						.setTitle(title)
						.setPositiveButton(R.string.dialog_positive_label,
								listener)
						.setNegativeButton(listener)
						.setCancelable(false);
				confirmDialog.setCanceledOnTouchOutside(false);
				confirmDialog.show((FragmentActivity) activity);
				dialog = confirmDialog;
			} else {
				ToastManager.showTextToast(title);
			}
		}
	}
}
