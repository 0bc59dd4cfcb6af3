/*
 * Holder pairing a Folder with a CertificateVerifyException; both are set once in the constructor
 * and only read back through getters.
 */
package com.eldaren.email.notification;

import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.sync.model.Folder;

public class NotificationTarget {
    private Folder account;
    private CertificateVerifyException target;

    public NotificationTarget(Folder account, CertificateVerifyException target) {
        this.account = account;
        this.target = target;
    }

    public Folder getAccount() {
        return account;
    }

    public CertificateVerifyException getTarget(){
        return target;
    }
}
