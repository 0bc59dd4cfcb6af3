/*
 * Checks, requests and reports Android runtime permissions. Every check goes through
 * hasPermission, which compares the live grant with the last value stored in AppSettings, logs a
 * revocation and stores the new value. On MIUI with Android M or later, contacts checks also
 * consult app ops, and handleGrantResults re-verifies contacts grants in a background task before
 * choosing a callback. Contacts, location and audio helpers ask a Fragment for one missing
 * permission at a time, using PermissionType ordinals as request codes. ensureExternalStorage
 * shows a dialog that either opens the app's settings page or ends the process.
 */
package com.eldaren.email.accountsetup;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.contact.ContactUtils;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.BaseDialog.DialogClickListener;
import com.eldaren.email.ui.dialog.InfoDialog;

public class Permissions {

    /**
     * Runs exactly one of onGranted or onDenied, and either may be null. The arrays must be the
     * same length or Preconditions throws IllegalStateException. Empty results, as after an
     * interrupted request, count as denied, and one non-granted entry anywhere makes the whole
     * result denied.
     */
    public static void handleGrantResults(String[] permissions, int[] grantResults, Runnable onGranted, Runnable onDenied) {
        boolean allGranted = false;
        Preconditions.checkState(permissions.length == grantResults.length);
        if(grantResults.length != 0) {
            allGranted = true;
            for(int grant : grantResults) {
                if(grant != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        // On MIUI with M or later, a granted result can still be blocked by app ops. So any
        // contacts permission in the request is checked again through isPermissionAllowed.
        if(allGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceUtils.isMiui()) {
            final Context context = AppRuntime.getContext();
            final boolean readNeeded = org.apache.commons.lang3.ArrayUtils.contains(permissions, Manifest.permission.READ_CONTACTS) && !hasReadContacts(context);
            final boolean writeNeeded = org.apache.commons.lang3.ArrayUtils.contains(permissions, Manifest.permission.WRITE_CONTACTS) && !hasWriteContacts(context);
            // Only a contacts permission that still reads as blocked moves the decision to the
            // background task; every other result falls through to the plain dispatch below.
            if(readNeeded || writeNeeded) {
				new BackgroundTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Calls ContactUtils.prepareTestGroup in doInBackground with both flags.
						// The grants are read again afterwards.
						ContactUtils.prepareTestGroup(context, readNeeded, writeNeeded);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// A contacts permission that is still blocked means denied. For example,
						// readNeeded with read still blocked runs onDenied even if write passes.
						if ((readNeeded && !hasReadContacts(context)) ||
							(writeNeeded && !hasWriteContacts(context))) {
							if (onDenied != null) {
								onDenied.run();
							}
						} else {
							if (onGranted != null) {
								onGranted.run();
							}
						}
					}
				}.execute();
                // Returning here makes the callback run only once, from onPostExecute, and not
                // also from the dispatch below.
                return;
            }
        }

        if(allGranted) {
            if(onGranted != null) {
                onGranted.run();
            }
        } else {
            if(onDenied != null) {
                onDenied.run();
            }
        }
    }

    /**
     * Returns true only when both read and write are already held. Otherwise it passes just the
     * missing permissions to fragment.requestPermissions under the EXTERNAL_STORAGE code and returns false.
     */
    public static boolean requestExternalStorage(Fragment fragment, boolean hasRead, boolean hasWrite) {
        boolean hasExternalStoragePermission = true;
        if(!hasRead || !hasWrite) {
            hasExternalStoragePermission = false;
            // The analytics event is sent once for each call that makes a request.
            AnalyticsTracker.trackEvent(fragment.getContext(), "system_permission_request", "external_storage_request");
            if(!hasRead && !hasWrite) {
                fragment.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionType.EXTERNAL_STORAGE.getCode());
            } else if(!hasRead) {
                fragment.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, PermissionType.EXTERNAL_STORAGE.getCode());
            } else {
                fragment.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionType.EXTERNAL_STORAGE.getCode());
            }
        }
        return hasExternalStoragePermission;
    }

    /**
     * Returns null when both storage permissions are held. Otherwise it shows the dialog at once
     * and returns it.
     */
    public static BaseDialog ensureExternalStorage(final FragmentActivity activity) {
        if(hasReadExternalStorage(activity) && hasWriteExternalStorage(activity)) {
            return null;
        }

        AnalyticsTracker.trackEvent(activity, "system_permission_request", "external_storage_force_request");
        // One listener handles both buttons and cancellation, telling them apart by buttonType.
        DialogClickListener listener = new DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int buttonType) {
                switch (buttonType) {
                    case -1:
                        // Open the app's details page in the system settings
                        AnalyticsTracker.trackEvent(activity, "system_permission_request", "external_storage_force_response_setting");
                        Intent intent = new Intent();
                        // The explicit component points at the Settings app's installed-app
                        // screen, and the package: URI names this app.
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", AppRuntime.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        break;
                    case -3:
                        // Without external storage the app cannot run, so the process is ended
                        AnalyticsTracker.trackEvent(activity, "system_permission_request", "external_storage_force_response_cancel");
                        Process.killProcess(Process.myPid());
                        System.exit(1);
                        break;
                    // Handled the same way as -3: the same analytics event is sent, then the
                    // process ends.
                    case -2:
                        AnalyticsTracker.trackEvent(activity, "system_permission_request", "external_storage_force_response_cancel");
                        Process.killProcess(Process.myPid());
                        System.exit(1);
                        break;
                }
            }
        };
        return createPermissionDialog(activity, activity.getString(R.string.permission_external_storage_name),
                activity.getString(R.string.permission_external_storage_explanation), listener);
    }

    /**
     * Storage checks use hasPermission alone, without the app-ops step used for contacts.
     */
    public static boolean hasReadExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasWriteExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasContactsPermissions(Context context) {
        return hasWriteContacts(context) && hasReadContacts(context);
    }

    public static boolean hasWriteContacts(Context context) {
        return isPermissionAllowed(context, Manifest.permission.WRITE_CONTACTS);
    }

    public static boolean hasReadContacts(Context context) {
        return isPermissionAllowed(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Starts from the runtime grant. On MIUI with M or later, a grant becomes false when the
     * matching contacts app op reports MODE_IGNORED or the raw mode 4. Any permission other than
     * READ_CONTACTS is checked against the write-contacts op, so only contacts permissions belong
     * here.
     */
    private static boolean isPermissionAllowed(Context context, String permission) {
        boolean permissionAllowed = hasPermission(context, permission);
        if(permissionAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceUtils.isMiui()) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if(appOpsManager != null) {
                String opStr = Manifest.permission.READ_CONTACTS.equals(permission) ? AppOpsManager.OPSTR_READ_CONTACTS : AppOpsManager.OPSTR_WRITE_CONTACTS;
                int result = appOpsManager.checkOpNoThrow(opStr, Process.myUid(), context.getPackageName());
                if(result == AppOpsManager.MODE_IGNORED || result == 4) {
                    permissionAllowed = false;
                }
            }
        }
        return permissionAllowed;
    }

    /**
     * On M or later this returns true without checking anything. Below M it needs GET_ACCOUNTS to
     * be granted.
     */
    public static boolean hasAccountsPermission(Context context) {
        return AppRuntime.isMarshmallowOrLater() || hasPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Asks for read first, and for write only once read is held, so two rounds may be needed.
     * Returns true only when both are already held, or false after making a request. Each step
     * uses its own request code.
     */
    public static boolean requestContactsPermission(Activity activity, Fragment fragment) {
        if(!hasReadContacts(activity)) {
            AnalyticsTracker.trackEvent(activity, "system_permission_request", "contact_request");
            requestPermission(activity, fragment, Manifest.permission.READ_CONTACTS, PermissionType.READ_CONTACT.getCode(), activity.getString(R.string.permission_contact_explanation));
        } else if(!hasWriteContacts(activity)) {
            AnalyticsTracker.trackEvent(activity, "system_permission_request", "contact_request");
            requestPermission(activity, fragment, Manifest.permission.WRITE_CONTACTS, PermissionType.WRITE_CONTACT.getCode(), activity.getString(R.string.permission_contact_explanation));
        } else {
            return true;
        }
        return false;
    }

    public static boolean hasCalendarPermissions(Context context) {
        return hasReadCalendar(context) && hasWriteCalendar(context);
    }

    public static boolean hasReadCalendar(Context context) {
        return hasPermission(context, Manifest.permission.READ_CALENDAR);
    }

    public static boolean hasWriteCalendar(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_CALENDAR);
    }

    private static boolean hasCoarseLocation(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean hasFineLocation(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Same two-step order as contacts: coarse location first, then fine. Returns true only when
     * both are held.
     */
    public static boolean requestLocationPermission(Activity activity, Fragment fragment) {
        if(!hasCoarseLocation(activity)) {
            AnalyticsTracker.trackEvent(activity, "system_permission_request", "location_request");
            requestPermission(activity, fragment, Manifest.permission.ACCESS_COARSE_LOCATION, PermissionType.ACCESS_COARSE_LOCATION.getCode(), activity.getString(R.string.permission_location_explanation));
        } else if(!hasFineLocation(activity)) {
            AnalyticsTracker.trackEvent(activity, "system_permission_request", "location_request");
            requestPermission(activity, fragment, Manifest.permission.ACCESS_FINE_LOCATION, PermissionType.ACCESS_FINE_LOCATION.getCode(), activity.getString(R.string.permission_location_explanation));
        } else {
            return true;
        }
        return false;
    }

    private static boolean hasRecordAudio(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Returns false after making a request, or true when recording is already granted.
     */
    public static boolean requestRecordAudioPermission(Activity activity, Fragment fragment) {
        if(!hasRecordAudio(activity)) {
            AnalyticsTracker.trackEvent(activity, "system_permission_request", "record_audio_request");
            requestPermission(activity, fragment, Manifest.permission.RECORD_AUDIO, PermissionType.RECORD_AUDIO.getCode(), activity.getString(R.string.permission_record_audio_explanation));
            return false;
        }
        return true;
    }

    public static boolean hasReadPhoneState(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * An empty or null permission returns false without touching AppSettings. Otherwise the live
     * check is both the result and the new stored value. For example, stored true and live false
     * logs a revoked warning and stores false.
     */
    static boolean hasPermission(Context context, String permission) {
        if(!TextUtils.isEmpty(permission)) {
            boolean oldValue = AppSettings.getInstance().hasPermission(permission);

            boolean newValue = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

            if(oldValue && !newValue) {
                Logger2.warn(Logger2.LogEvent.SYSTEM_PERMISSION.name(), "Permissions " + permission + " revoked");
            }
            AppSettings.getInstance().setPermissionValue(permission, newValue);
            return newValue;
        }
        return false;
    }

    private static void requestPermission(Activity activity, Fragment fragment, String permission, int type, String explanation) {
        // The explanation toast appears only when shouldShowRequestPermissionRationale returns true. The request is made either
        // way.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            ToastManager.show(explanation);
        }
        // The result comes back to this fragment's onRequestPermissionsResult, with type as the
        // request code.
        fragment.requestPermissions(new String[]{permission}, type);
    }

    /**
     * The message is the hint, a newline, then the settings description formatted with the
     * permission name. Both buttons and cancel share the listener, touching outside does not
     * cancel, and the dialog is shown before it is returned.
     */
    private static BaseDialog createPermissionDialog(final FragmentActivity hostActivity, String permissionName, String hint, DialogClickListener listener) {
        String message = hint + "\n" + hostActivity.getString(R.string.permission_request_setting_description,
                permissionName);
        BaseDialog infoDialog = new InfoDialog().setTitle(message)
                .setPositiveButton(R.string.permission_request_set, listener)
                .setNegativeButton(R.string.permission_request_cancel, listener)
                .setCancelListener(listener)
                .setCancelOnTouchOutside(false);
        infoDialog.showInActivity(hostActivity);
        return infoDialog;
    }

    /**
     * Request codes come from getCode, which is the ordinal, so the order of the constants fixes
     * each code: EXTERNAL_STORAGE is 0 and RECORD_AUDIO is 9. Inserting or reordering constants
     * changes the codes that result handlers compare against.
     */
    public enum PermissionType {
        EXTERNAL_STORAGE,
        WRITE_CONTACT,
        READ_CONTACT,
        ACCESS_CONTACT,
        WRITE_CALENDAR,
        READ_CALENDAR,
        ACCESS_CALENDAR,
        ACCESS_COARSE_LOCATION,
        ACCESS_FINE_LOCATION,
        RECORD_AUDIO;

        public int getCode() {
            return ordinal();
        }
    }
}
