package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.SyncException;
import com.eldaren.email.exception.ValidationException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.SecurityPolicy;
import com.eldaren.email.platform.policy.PolicyManager;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.provision.PolicyAckStatus;
import com.eldaren.email.eas.provision.RemoteWipeStatus;
import com.eldaren.email.eas.status.DeviceStatus;
import com.eldaren.email.eas.status.SearchStatus;
import com.eldaren.email.send.dto.AccountSettings;
import com.eldaren.email.sync.SyncJobFactory;
import com.eldaren.email.sync.model.ProvisionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs provisioning for one account and reports the outcome once to every registered callback. The
 * list is cleared after each report, so callbacks added later wait for the next run.
 */
public class ProvisionEnforcer {
    private final Account2 account;
    private List<ProvisionCallback> callbacks = new ArrayList<>();

    public ProvisionEnforcer(Account2 account) {
        this.account = account;
    }

    /**
     * Stops the worker's sync and clears its queues, then fetches, checks and acknowledges the
     * server policy. On failure it sets provision state 1 if the local check fails and 2 if the
     * acknowledgement is refused; on success it sets 0.
     */
    public void enforceProvision() {
        Exception finishException = null;
        SearchStatus searchStatus = null;
        boolean lockViaProvisioning = false;
        try {
            account.getWorker().stopAllSync();
            account.getWorker().clearQueues();
            // Read before anything changes, so the restart decision below knows whether provisioning
            // started from state 0.
            int provisionState = account.getAttempts();
            // Runs before the first request is built, so the account's policy key is already "0"
            // when the request parameters are created.
            resetPolicyKey();
            EasClient client = new EasClient(createProvisionRequest());
            AccountSettings accountSetting = client.getInitialPolicy();
            SecurityPolicy policy = new SecurityPolicy(accountSetting);
            account.setConfig(policy);
            account.applyPolicy(policy);
            if(!PolicyManager.getInstance().checkPolicy(policy, account) ) {
                account.setCount(1);
                throw new ValidationException("need to apply policies from server");
            }

            PolicyAckStatus ackStatus = TextUtils2.isEmpty(policy.getProtocolPoliciesUnsupported()) ? PolicyAckStatus.SUCCESS : PolicyAckStatus.PARTIAL_SUCCESS;
            // Rebuilt after the policy was stored and applied, so the acknowledgement request
            // reflects the updated account.
            client.setAccount(createProvisionRequest());
            try {
                String securityKey = client.acknowledgePolicy(policy.getSecuritySyncKey(), ackStatus);
                account.getSecurityPolicy().setSecuritySyncKey(securityKey);
            } catch (DeviceStatus deviceStatus) {
                // The server refused a partially applied policy. The SyncException raised here
                // reaches the callbacks as onProvisionFail.
                account.setCount(2);
                throw new SyncException("The server is configured to not allow clients that cannot fully apply the policy.");
            }
            // Sync is restarted in the finally block only when provisioning started at state 0
            // and reached this line. On every other path it stays stopped.
            lockViaProvisioning = provisionState == 0 ? true : false;
            account.setCount(0);
        } catch (SearchStatus status) {
            // The error is kept as the callback argument because finishException stays null.
            // Callbacks therefore get onWipeFinish, and the device step below is skipped.
            searchStatus = status;
            confirmProvisioned();
            return;
        } catch (Exception e) {
            // Every other failure also returns early and skips the device step. The callback is
            // chosen by the exception type.
            finishException = e;
            return;
        } finally {
            // Runs on every path, including both early returns, so callbacks fire exactly once per
            // call. onReady fires only when both values are null.
            notifyCallbacks(finishException == null ? searchStatus : finishException);
            // Checked after the outcome is known, so the queues are cleared again whenever the state
            // ends at 0.
            if(account.getAttempts() == 0) {
                account.getWorker().clearQueues();
            }

            if(lockViaProvisioning) {
                account.getWorker().refreshSyncFrequency();
            }
        }

        // only these protocol versions get the device information sent after provisioning
        try {
            // Reached only after success, once callbacks have already fired. A failure here is
            // logged and does not change the reported outcome.
            int protocolVersion = ProtocolVersion.parse(account.getProtocolVersion());
            if (protocolVersion == 140 || 121 == protocolVersion ) {
                EasClient client = new EasClient(createProvisionRequest());
                client.setDeviceInfo();
            }
        } catch (Exception e){
            Logger2.error("EasProvisionEnforcer", e, "set device information fail after provision");
        }
    }

    /**
     * Always ends with finishProvision, which reports onWipeFinish whether or not verification
     * passed.
     */
    public void recheckProvision() {
        try {
            resetPolicyKey();
            EasClient client = new EasClient(createProvisionRequest());
            if(client.verifyAccount()) {
                confirmProvisioned();
            }
        } catch (Exception e) {
            Logger2.error("EasProvisionEnforcer", e, e.getMessage());
        } finally {
            finishProvision();
        }
    }

    /**
     * State 3 is set only when the server accepts the remote wipe acknowledgement. Errors are
     * logged and swallowed, so the caller continues either way.
     */
    private void confirmProvisioned() {
        try {
            EasClient client = new EasClient(createProvisionRequest());
            if(client.acknowledgeRemoteWipe(RemoteWipeStatus.SUCCESS)){
                account.setCount(3);
                PolicyManager.getInstance().isEnabled();
            }
        } catch (Exception e) {
            Logger2.error("EasProvisionEnforcer", e, e.getMessage());
        }
    }

    /**
     * The key is written only when the account has a policy; a null policy is left as it is.
     */
    private void resetPolicyKey() {
        SecurityPolicy policy = account.getSecurityPolicy();
        if(policy != null) {
            policy.setSecuritySyncKey("0");
        }
    }

    private Command.CommandParams createProvisionRequest() {
        return SyncJobFactory.buildRequest(account);
    }

    /**
     * Null callbacks are dropped. Synchronized with dispatch, so an addition cannot interleave
     * with iteration or clear.
     */
    public synchronized void addCallback(ProvisionCallback callback) {
        if(callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * The first matching type wins, in this order. Each callback's failure is caught, so one
     * throwing callback never stops the rest.
     */
    private synchronized void notifyCallbacks(Exception e) {
        if(e != null) {
            Logger2.warn("EasProvisionEnforcer", "Provision fail, exception: " + e.toString());
            if( e instanceof ValidationException) {
                for(ProvisionCallback callback : callbacks) {
                    try {
                        callback.onProvisionEnforceRequired();
                    } catch (Throwable throwable) {
                        Logger2.error("EasProvisionEnforcer", throwable, "callback fail");
                    }
                }
            } else if(e instanceof SyncException) {
                for(ProvisionCallback callback : callbacks) {
                    try {
                        callback.onProvisionFail();
                    } catch (Throwable throwable) {
                        Logger2.error("EasProvisionEnforcer", throwable, "callback fail");
                    }
                }
            } else if(e instanceof SearchStatus) {
                for(ProvisionCallback callback : callbacks) {
                    try {
                        callback.onWipeFinish();
                    } catch (Throwable throwable) {
                        Logger2.error("EasProvisionEnforcer", throwable, "callback fail");
                    }
                }
            } else if(e instanceof ProtocolException2 ) {
                for(ProvisionCallback callback : callbacks) {
                    try {
                        callback.onPasswordError();
                    } catch (Throwable throwable) {
                        Logger2.error("EasProvisionEnforcer", throwable, "callback fail");
                    }
                }
            } else {
                for(ProvisionCallback callback : callbacks) {
                    try {
                        callback.onProvisionError();
                    } catch (Throwable throwable) {
                        Logger2.error("EasProvisionEnforcer", throwable, "callback fail");
                    }
                }
            }
        } else {
            for(ProvisionCallback callback : callbacks) {
                try {
                    callback.onReady();
                } catch (Throwable throwable) {
                    Logger2.error("EasProvisionEnforcer", throwable, "callback fail");
                }
            }
        }

        callbacks.clear();
        account.finishSync();
    }

    /**
     * Every pending callback gets onWipeFinish, then the list is cleared and the account's sync
     * is finished.
     */
    private synchronized void finishProvision() {
        for(ProvisionCallback callback : callbacks) {
            try {
                callback.onWipeFinish();
            } catch (Throwable throwable) {
                Logger2.error("EasProvisionEnforcer", throwable, "callback fail");
            }
        }
        callbacks.clear();
        account.finishSync();
    }
}
