/*
 * Chains runtime-permission requests and runs them one at a time. Each request method appends a
 * PermissionItem and its caller callback to two parallel lists. requestNext then walks them with
 * currentIndex: it asks the current item, forwards the grant result to the matching callback,
 * advances the index and recurses. When the lists are exhausted, it runs the completion Runnable.
 * An item whose permissions are all held answers at once, so already-granted items are passed
 * through synchronously in one call chain.
 */
package com.eldaren.email.accountsetup;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import cn.eldaren.himail.R;

import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.ui.base.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {
    /**
     * Parallel to callbacks: index i of each describes the same request, and addRequest always
     * appends to both.
     */
    private List<PermissionItem> requests;
    private List<PermissionResultCallback> callbacks;
    private Runnable completion;
    /**
     * Advances only after a result arrives; it is never reset, so once all items are done, further
     * requestNext calls only rerun the completion.
     */
    private int currentIndex = 0;

    public interface PermissionResultCallback {
        void onResult(boolean granted);
    }

    public PermissionRequester() {
        this.requests = new ArrayList<>();
        this.callbacks = new ArrayList<>();
    }

    /**
     * Asks for calendar read and write together under the calendar request code.
     */
    public PermissionRequester requestCalendarPermission(PermissionActivity activity,
                                                    PermissionResultCallback callback) {
        return addRequest(Permissions.PermissionType.ACCESS_CALENDAR.getCode(), activity,
                new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                activity.getString(R.string.permission_calendar_explanation), callback);
    }

    public PermissionRequester requestContactPermission(PermissionActivity activity,
                                                     PermissionResultCallback callback) {
        return addRequest(Permissions.PermissionType.ACCESS_CONTACT.getCode(), activity,
                new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                activity.getString(R.string.permission_calendar_explanation), callback);
    }

    /**
     * A null argument is ignored, so a previously set completion is kept.
     */
    public PermissionRequester setCompletionListener(Runnable completion) {
        if (completion != null) {
            this.completion = completion;
        }
        return this;
    }

    private PermissionRequester addRequest(int code, PermissionActivity activity, String[] permissions,
                                         String rationale, PermissionResultCallback callback) {
        PermissionRequester.PermissionItem requestItem = new PermissionRequester.PermissionItem(code,
                activity, permissions, rationale);
        requests.add(requestItem);
        callbacks.add(callback);
        return this;
    }

    /**
     * Starts or resumes the chain at currentIndex; call it once after queuing requests.
     */
    public final void requestNext() {
        if (currentIndex < requests.size() && currentIndex < callbacks.size()) {
            requests.get(currentIndex).request(new PermissionResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    // currentIndex is read when the result arrives, which is still this item's
                    // index because it is incremented only afterwards.
                    PermissionResultCallback callback = callbacks.get(currentIndex);
                    if (callback != null) {
                        callback.onResult(granted);
                    }
                    currentIndex++;
                    // Recursion moves to the next item; for example, with two already-granted
                    // items both callbacks and then the completion run before the first
                    // requestNext returns.
                    requestNext();
                }
            });
        } else if (completion != null) {
            // Without a completion, reaching the end does nothing.
            completion.run();
        }
    }

    /**
     * One permission group with its request code and host activity; it holds the callback for the
     * result it is waiting on.
     */
    private static class PermissionItem {
        private int requestCode;
        private PermissionActivity activity;
        private String[] permissions;
        private String rationale;
        private PermissionResultCallback callback;
        /**
         * Registered with the activity under requestCode only while a request is outstanding.
         * Permissions.handleGrantResults picks the grant or deny runnable, and the listener then
         * unregisters itself.
         */
        private PermissionActivity.PermissionCallback resultListener = new PermissionActivity.PermissionCallback() {
            @Override
            public void onPermissionResult(String[] permissions, int[] grantResults) {
                if (callback != null) {
                    Permissions.handleGrantResults(permissions, grantResults,
                            new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(true);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(false);
                                }
                            });
                }
                activity.unregisterPermissionCallback(requestCode);
            }
        };

        PermissionItem(int requestCode, PermissionActivity activity, String[] permissions,
                       String rationale) {
            this.requestCode = requestCode;
            this.activity = activity;
            this.permissions = permissions;
            this.rationale = rationale;
        }

        /**
         * If nothing is denied, the callback fires immediately and no listener is registered.
         * Otherwise the callback is stored, the listener is registered before the system dialog is
         * requested, and the result later arrives through resultListener.
         */
        public void request(PermissionResultCallback callback) {
            List<String> deniedPermissions = getDeniedPermissions();
            if (deniedPermissions.size() == 0) {
                callback.onResult(true);
            } else {
                this.callback = callback;
                activity.registerPermissionCallback(requestCode, resultListener);
                // The rationale toast is shown just as the system dialog is launched, not as a
                // separate step before it.
                showRationale();
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }

        /**
         * Contacts read and write are checked through dedicated Permissions helpers; every other
         * permission goes through the generic hasPermission check.
         */
        private List<String> getDeniedPermissions() {
            List<String> deniedPermissions = new ArrayList<>(permissions.length);
            for (String permission : permissions) {
                if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                    if (!Permissions.hasReadContacts(activity)) {
                        deniedPermissions.add(permission);
                    }
                } else if (Manifest.permission.WRITE_CONTACTS.equals(permission)) {
                    if (!Permissions.hasWriteContacts(activity)) {
                        deniedPermissions.add(permission);
                    }
                } else if (!Permissions.hasPermission(activity, permission)) {
                    deniedPermissions.add(permission);
                }
            }
            return deniedPermissions;
        }

        // Shows the explanation only if one of the permissions was denied before.
        private void showRationale() {
            // Items built without a rationale never show a toast.
            if (rationale == null) {
                return;
            }
            boolean deniedBefore = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    deniedBefore = true;
                    break;
                }
            }
            if (deniedBefore) {
                ToastManager.show(rationale);
            }
        }
    }
}
