/*
 * Keeps a table of permission-result callbacks keyed by request code and asks for calendar and
 * contact access for a folder, turning on auto-sync when access is granted. Android delivers
 * results to onRequestPermissionsResult, which forwards them to the callback registered under that
 * code. The class builds on the screen-capture guard of its secure base activity.
 */
package com.eldaren.email.ui.base;

import com.google.common.base.Preconditions;
import com.eldaren.email.accountsetup.PermissionRequester;
import com.eldaren.email.accountsetup.SyncSettings;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.Folder;

import java.util.HashMap;
import java.util.Map;

public abstract class PermissionActivity extends SecureActivity{
    /**
     * One callback per request code; registering the same key again replaces the earlier callback.
     */
    private Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The superclass always sees the result first; codes with no registered callback stop
        // there.
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        if(callback != null){
            callback.onPermissionResult(permissions, grantResults);
        }
    }

    public void registerPermissionCallback(int key, PermissionCallback callback){
        Preconditions.checkNotNull(callback);
        permissionCallbacks.put(key, callback);
    }

    public void unregisterPermissionCallback(int key){
        permissionCallbacks.remove(key);
    }

    public interface PermissionCallback{
        void onPermissionResult(String[] permissions, int[] grantResults);
    }

    /**
     * Each request is added only when its folder condition holds, and its grant handler runs
     * later, setting auto-sync for the folder's remote id and updating the folder. requestNext is
     * called once after both, with no completion listener. Task auto-sync is set at once, without
     * any permission prompt, when the folder is syncable and supports tasks.
     */
    protected void requestCalendarPermissions(final Folder folder){
        PermissionRequester requester = new PermissionRequester();
        if(folder.isEmptyState() && folder.isBusy()){
            requester.requestCalendarPermission(this, new PermissionRequester.PermissionResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    if(granted) {
                        SyncSettings.setCalendarAutoSync(PermissionActivity.this, folder.getRemoteId(), true);
                        folder.setVisible(true);
                    }else{
                        Logger2.d("GRANTED", "Can not get permission to access calendar");
                    }
                }
            });
        }
        if(folder.isLocal() && folder.isOpen()){
            requester.requestContactPermission(this, new PermissionRequester.PermissionResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    if(granted){
                        SyncSettings.setContactAutoSync(PermissionActivity.this, folder.getRemoteId(), true);
                        folder.setEnabled(true);
                    }else{
                        Logger2.d("GRANTED", "Can not get permission to access calendar");
                    }
                }
            });
        }
        requester.setCompletionListener(null).requestNext();
        if(folder.isSyncable() && folder.isTaskSyncSupported()){
            SyncSettings.setTaskAutoSync(this, folder.getRemoteId(), true);
        }
    }
}
