/*
 * Runs one location request behind a cancelable progress dialog and turns the result into a toast,
 * a prompt to enable location, or a call to the caller's callback. checkLocation shows the dialog,
 * then registers a listener with LocationProvider; cancelling unregisters it. promptEnableLocation
 * offers to open the system location settings, or only shows a toast when nothing can open them.
 */
package com.eldaren.email.ui.writer.attachment;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;

public class LocationChecker {
  public void checkLocation(final BaseActivity activity, final LocationCallback callback) {
    final ProgressDialog progressDialog = new ProgressDialog();
    final LocationProvider.LocationCallback locationCallback = new LocationProvider.LocationCallback() {
      @Override
      public void onLocationResult(LocationProvider.LocationResult result) {
        // A result is handled only while the dialog is still showing and the activity is not
        // finishing; the dialog is dismissed before any branch runs.
        if (progressDialog.isShowingDialog() && !activity.isFinishing()) {
          progressDialog.dismiss();
          switch (result.getStatus()) {
            case NO_PERMISSION:
              ToastManager.show(R.string.location_no_permission);
              break;
            case DISABLED:
              promptEnableLocation(activity);
              break;
            case SUCCEED:
              if (callback != null) {
                callback.onLocationResult(result);
              }
              break;
            case TIME_OUT:
              ToastManager.show(R.string.location_timeout);
              break;
            default:
              // Other statuses are blamed on the network when a fresh check finds none, otherwise
              // a generic location error is shown.
              if (!NetworkStatusMonitor.getInstance().refresh()) {
                ToastManager.show(R.string.available_network_not_found_message);
              } else {
                ToastManager.show(R.string.location_access_err);
              }
          }
        }
      }
    };
    progressDialog.setCancelable(true);
    progressDialog.setCancelListener(new BaseDialog.DialogClickListener() {
      @Override
      public void onButtonClick(BaseDialog dialog, int which) {
        LocationProvider.getInstance().removeCallback(locationCallback);
      }
    });
    // Showing the dialog before registering matters, because a result that arrives while it is not
    // showing is dropped.
    progressDialog.showInActivity(activity);
    LocationProvider.getInstance().addCallback(locationCallback);
  }

  public static void promptEnableLocation(final BaseActivity activity) {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    // The flag removes the settings screen from the task when the task is reset.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    if (!ViewUtils.hasActivityFor(intent)) {
      ToastManager.show(R.string.location_disabled);
    } else {
      final Intent finalIntent = intent;
      BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
        @Override
        public void onButtonClick(BaseDialog dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.startActivity(finalIntent);
          }
        }
      };
      new InfoDialog().setTitleRes(R.string.location_disabled)
          .setPositiveButton(R.string.location_enable_service, listener)
          .setNegativeButton(R.string.dialog_negative_label, null)
          .setCancelOnTouchOutside(true)
          .showInActivity(activity);
    }
  }

  public interface LocationCallback {
    /**
     * Called only for SUCCEED results, and only when checkLocation was given a callback.
     */
    void onLocationResult(LocationProvider.LocationResult locationResult);
  }
}
