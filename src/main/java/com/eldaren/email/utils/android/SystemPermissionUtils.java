/*
 * Checks runtime permissions, asks the user for the missing ones, and routes permission results to
 * caller callbacks. Every check goes through checkAndRecordPermission, which compares the live
 * grant state with the state saved in Preferences by the previous check, reports a revocation when
 * a grant disappears, and then saves the new state. The request helpers return false as soon as
 * they have started a system request. They return true only when nothing is missing, so callers
 * proceed only on true and retry from their permission-result handler. Each request records a
 * statistics event before asking, and a rationale toast is shown when the platform says one is
 * due.
 */
package com.eldaren.email.utils.android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.eldaren.email.R;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.ClientLogUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.utils.common.ToastManager;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Utils for system permission.
 */
public class SystemPermissionUtils {

    /**
     * Forwards a system permission result to one of two optional callbacks. Only grantResults[0]
     * decides the outcome, so for a request of several permissions the later entries are ignored.
     * A null or empty array, which the platform delivers when a request is interrupted, runs the
     * rejection callback. Either callback may be null, in which case nothing runs for that
     * outcome.
     */
    public static void runOnPermissionResult(final String[] permissions, final int[] grantResults,
            final Runnable onPermissionAllowed, final Runnable onPermissionRejected) {
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if  (onPermissionAllowed != null) {
                onPermissionAllowed.run();
            }
        } else {
            if (onPermissionRejected != null) {
                onPermissionRejected.run();
            }
        }
    }

    public static boolean isReadExternalStorageGranted(final Context context) {
        return checkAndRecordPermission(context, READ_EXTERNAL_STORAGE);
    }

    public static boolean isWriteExternalStorageGranted(final Context context) {
        return checkAndRecordPermission(context, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The caller passes in the grant states it already knows, so no permission is checked here.
     * The method returns true without side effects when both are granted. Otherwise it asks only
     * for what is missing, always under request code 1, and returns false. The answer arrives
     * later through the activity's permission-result callback.
     */
    public static boolean requestExternalStoragePermission(final Activity activity, final boolean isReadGranted, final boolean isWriteGranted) {
        if (isReadGranted && isWriteGranted) {
            return true;
        }

        UmengStatistics.trackEvent(activity, "system_permission_request", "external_storage_request");

        // Example: read granted and write not granted skips the first two branches and asks only
        // for WRITE_EXTERNAL_STORAGE.
        if (!isReadGranted && !isWriteGranted) {
            requestPermissionsCompat(activity, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, 1);
        } else if (!isReadGranted) {
            requestPermissionsCompat(activity, new String[]{READ_EXTERNAL_STORAGE}, 1);
        } else {
            requestPermissionsCompat(activity, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
        }

        return false;
    }

    /**
     * Returns null when both storage permissions are already held. Otherwise it shows a blocking
     * dialog and returns it, leaving the user two ways out: open this app's system settings page
     * to grant access, or end the process.
     */
    public static DialogBase ensureExternalStorageAccess(final Activity activity) {
        DialogBase dialog = null;

        if (!isReadExternalStorageGranted(activity) || !isWriteExternalStorageGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "external_storage_force_request");

            final DialogBase.DialogCallback dialogCallback = new DialogBase.DialogCallback() {
                @Override
                public void onNegative() {
                    UmengStatistics.trackEvent(activity, "system_permission_request", "external_storage_force_response_setting");

                    final Intent intent = new Intent();
                    // Targets the system Settings app-details screen explicitly and passes this
                    // app's package as a package: URI, so the page opens on this app's own
                    // permissions.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", UIEnvironmentUtils.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }

                @Override
                public void onPositive() {
                    UmengStatistics.trackEvent(activity, "system_permission_request", "external_storage_force_response_cancel");
                    // The positive and cancel paths both end the app. They kill this process by
                    // its own pid and then call System.exit with status 1.
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                }

                @Override
                public void onCancel() {
                    UmengStatistics.trackEvent(activity, "system_permission_request", "external_storage_force_response_cancel");
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                }
            };
            dialog = SystemPermissionUtils.showPermissionDialog(activity, activity.getString(R.string.read_contact_permission_app_name), activity.getString(R.string.read_external_storage_permission_description), dialogCallback);
        }

        return dialog;
    }

    public static boolean isWriteContactsGranted(final Context context) {
        return checkAndRecordPermission(context, Manifest.permission.WRITE_CONTACTS);
    }

    public static boolean isReadContactsGranted(final Context context) {
        return checkAndRecordPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Because of the short-circuit, on API 23 and later checkAndRecordPermission is never called
     * here, so the saved state for GET_ACCOUNTS is neither read nor updated.
     */
    public static boolean isGetAccountsGranted(final Context context) {
        // From API 23 on, GET_ACCOUNTS is treated as granted without checking.
        return UIEnvironmentUtils.supportsMarshmallow() || checkAndRecordPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Requests at most one permission per call: WRITE_CONTACTS first (request code 2), then
     * READ_CONTACTS (code 3). If both are missing, the caller must call again after the first
     * result to reach the second. The result goes to the activity.
     */
    public static boolean requestContactsPermission(final Activity activity) {
        if (!isWriteContactsGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "contact_request");

            requestSinglePermission(activity, WRITE_CONTACTS, 2,
                    activity.getString(R.string.request_contact_permission_summary));
            return false;
        } else if (!isReadContactsGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "contact_request");

            requestSinglePermission(activity, READ_CONTACTS, 3,
                    activity.getString(R.string.request_contact_permission_summary));
            return false;
        }
        return true;
    }

    /**
     * Same as requestContactsPermission, except that READ_CONTACTS is checked before
     * WRITE_CONTACTS. The request is issued through the fragment, so the result is delivered to
     * the fragment's permission-result callback rather than the activity's.
     */
    public static boolean requestContactsPermissionForFragment(final Activity activity, final Fragment fragment) {
        if (!isReadContactsGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "contact_request");

            requestSinglePermissionFromFragment(activity, fragment, READ_CONTACTS, 3,
                    activity.getString(R.string.request_contact_permission_summary));
            return false;
        } else if (!isWriteContactsGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "contact_request");

            requestSinglePermissionFromFragment(activity, fragment, WRITE_CONTACTS, 2,
                    activity.getString(R.string.request_contact_permission_summary));
            return false;
        }
        return true;
    }

    public static boolean isReadCalendarGranted(final Context context) {
        return checkAndRecordPermission(context, READ_CALENDAR);
    }

    public static boolean isWriteCalendarGranted(final Context context) {
        return checkAndRecordPermission(context, WRITE_CALENDAR);
    }

    /**
     * Asks for READ_CALENDAR (code 5) before WRITE_CALENDAR (code 4), one per call, through the
     * fragment. It returns true only when both are already held.
     */
    public static boolean requestCalendarPermission(final Activity activity, final Fragment fragment) {
        if (!isReadCalendarGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "calendar_request");

            requestSinglePermissionFromFragment(activity, fragment, READ_CALENDAR, 5,
                    activity.getString(R.string.calendar_permission_request_description));
            return false;
        } else if (!isWriteCalendarGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "calendar_request");

            requestSinglePermissionFromFragment(activity, fragment, WRITE_CALENDAR, 4,
                    activity.getString(R.string.calendar_permission_request_description));
            return false;
        }
        return true;
    }

    private static boolean isCoarseLocationGranted(final Context context) {
        return checkAndRecordPermission(context, ACCESS_COARSE_LOCATION);
    }

    private static boolean isFineLocationGranted(final Context context) {
        return checkAndRecordPermission(context, ACCESS_FINE_LOCATION);
    }

    /**
     * Coarse location (code 6) is requested before fine location (code 7), one per call. A caller
     * holding only coarse gets false and a request for fine.
     */
    public static boolean requestLocationPermission(final Activity activity, final Fragment fragment) {
        if (!isCoarseLocationGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "location_request");

            requestSinglePermissionFromFragment(activity, fragment, ACCESS_COARSE_LOCATION, 6,
                    activity.getString(R.string.location_permission_request_description));
            return false;
        } else if (!isFineLocationGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "location_request");

            requestSinglePermissionFromFragment(activity, fragment, ACCESS_FINE_LOCATION, 7,
                    activity.getString(R.string.location_permission_request_description));
            return false;
        }
        return true;
    }

    private static boolean isRecordAudioGranted(final Context context) {
        return checkAndRecordPermission(context, RECORD_AUDIO);
    }

    /**
     * A single-permission check. It returns true when RECORD_AUDIO is already held; otherwise it
     * requests it under code 8 through the fragment and returns false.
     */
    public static boolean requestRecordAudioPermission(final Activity activity, final Fragment fragment) {
        if (!isRecordAudioGranted(activity)) {
            UmengStatistics.trackEvent(activity, "system_permission_request", "record_audio_request");

            requestSinglePermissionFromFragment(activity, fragment, RECORD_AUDIO, 8,
                    activity.getString(R.string.record_audio_permission_request_description));
            return false;
        }
        return true;
    }

    public static boolean isReadPhoneStateGranted(final Context context) {
        return checkAndRecordPermission(context, READ_PHONE_STATE);
    }

    /**
     * Returns false for a null or empty permission name without touching Preferences. Otherwise it
     * reads the previous saved state before overwriting it, so that it can tell when the
     * permission has been revoked since the last check.
     */
    private static boolean checkAndRecordPermission(final Context context, final String permission) {
        boolean granted = false;
        if (!TextUtils.isEmpty(permission)) {
            final boolean pastState = Preferences.isPermissionValueGranted(context, permission);
            if (ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }

            // Example: READ_CONTACTS was saved as granted by an earlier check and is now denied,
            // so one revocation event is reported and false is saved. The next check sees false as
            // the past state and does not report again.
            if (pastState && !granted) {
                ClientLogUtils.reportEvent("permission " + permission + " revoked", LogUtils.EventCategory.SYSTEM_PERMISSION.name());
            }

            // The current state is always written back, including grants, so that a later
            // revocation can be detected.
            Preferences.setPermissionValue(context, permission, granted);
        }
        return granted;
    }

    /**
     * Requests every listed permission under one request code in a single system prompt.
     */
    private static void requestPermissionsCompat(final Activity activity, final String[] permissions, final int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static void requestSinglePermission(final Activity activity, final String permission,
            final int requestCode,
            final String rationale) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The user has denied this permission before, so show a justification toast.
            ToastManager.showTextToast(rationale);
        }
        // The request is made whether or not the rationale toast appeared. The toast only adds
        // text; it does not gate or delay the prompt.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    private static void requestSinglePermissionFromFragment(final Activity activity, final Fragment fragment,
            final String permission, final int requestCode,
            final String rationale) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The user has denied this permission before, so show a justification toast.
            ToastManager.showTextToast(rationale);
        }
        // The rationale check uses the activity, but the request goes through the fragment. The
        // fragment must be attached, and its own result callback receives the request code.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Builds the message from the caller's text plus an instructions line formatted with the
     * title. It shows an InformationDialog that cannot be dismissed by back or an outside tap, so
     * the user must choose one of its two buttons. The dialog is returned so that the caller can
     * hold or dismiss it.
     */
    private static DialogBase showPermissionDialog(final Activity activity,
            String title, String message, final DialogBase.DialogCallback callback) {
        message += "\n" + activity.getString(R.string.read_external_storage_permission_instructions, title);
        String ok = activity.getString(R.string.read_external_storage_permission_cancel);
        String no = activity.getString(R.string.read_external_storage_permission_grant);
        // The cancel-named string is passed as the first button text and the grant-named string as
        // the second, in the order showWithTexts receives them.
        final InformationDialog dialog = InformationDialog.showWithTexts(activity, null, callback, message, ok, no);
        dialog.setCancelable(false);
        dialog.showDialog();
        return dialog;
    }
}
