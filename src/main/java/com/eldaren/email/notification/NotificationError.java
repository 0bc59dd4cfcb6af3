/*
 * Pairs a Folder with a Throwable and maps the throwable's type to a string resource id:
 * ServerStatus and PictureStatus each get an account-setup failure string, anything else,
 * including null, gives 0.
 */
package com.eldaren.email.notification;

import cn.eldaren.himail.R;

import com.eldaren.email.eas.status.PictureStatus;
import com.eldaren.email.eas.status.ServerStatus;
import com.eldaren.email.sync.model.Folder;

public class NotificationError {
    private Folder account;
    private Throwable error;

    NotificationError(Folder account, Throwable error) {
        this.account = account;
        this.error = error;
    }

    public Folder getAccount() {
        return account;
    }

    public int getErrorStringId(){
        if (error instanceof ServerStatus){
            return R.string.account_setup_failed_dlg_quota_exceed;
        }else if (error instanceof PictureStatus){
            return R.string.account_setup_failed_eas_177_error_message;
        }else{
            return 0;
        }
    }
}
