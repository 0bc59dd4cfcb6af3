/*
 * Out-of-office write job. After the same Settings check as the read job, it stores oofInfo as the
 * job's result before sending it with setOutOfOffice. The stored value is therefore the requested
 * one even when the send throws. Returns false when cancelled.
 */
package com.eldaren.email.model;

import com.eldaren.email.eas.EasException;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.settings.OOFInfo;
import com.eldaren.email.job.AbsOOFJob;
import com.eldaren.email.protocol.CancelException;

import java.io.IOException;

class Account$EasAccount$4 extends AbsOOFJob{
    @Override
    protected boolean runJob() throws EasException, CancelException, IOException {
        if(!account.supportsSettings()) {
            throw new EasException("Command 'Settings(OOF)' is unsupported");
        }
        setOofInfo(oofInfo);
        ((JadeEasClient)getClient()).setOutOfOffice(oofInfo);
        return !isCanceled();
    }

    /**
     * Must be assigned before runJob; account is dereferenced there without a null check.
     */
    OOFInfo oofInfo;
    Account.EasAccount account;
}
