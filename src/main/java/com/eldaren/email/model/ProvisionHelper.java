/*
 * Turns the callback-based runProvision of Account2 into a blocking call. provision resets the
 * shared state to pending, starts provisioning, then waits on the lock's condition until a
 * callback method stores success or failure and signals. Every callback outcome other than onReady
 * counts as failure, and most of them also attach an error to the returned result.
 */
package com.eldaren.email.model;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.ParameterException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.SyncException;
import com.eldaren.email.exception.ValidationException;
import com.eldaren.email.sync.model.ProvisionCallback;
import com.eldaren.email.log.Logger2;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ProvisionHelper {
    // 1: pending, 2: success, 3: failure
    private int state = 1;
    ReentrantLock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();
    private final Account2 provisioner;

    public ProvisionHelper(Account2 provisioner) {
        this.provisioner = provisioner;
    }

    public ProvisionResult provision(boolean reprovision) {
        final ProvisionResult result = new ProvisionResult();
        ProvisionCallback callback = new ProvisionCallback() {

            @Override
            public void onReady() {
                complete(true);
            }

            @Override
            public void onProvisionEnforceRequired() {
                result.error = new ValidationException("Need to apply policies from server");
                complete(false);
            }

            @Override
            public void onProvisionFail() {
                result.error = new SyncException("The server is configured to not allow clients that cannot fully apply the policy");
                complete(false);
            }

            @Override
            public void onWipeFinish() {
                result.error = new ParameterException("Fail when execute provision command");
                complete(false);
            }

            @Override
            public void onProvisionError() {
                // Fails without setting an error, so callers see success false and a null
                // getError.
                complete(false);
            }

            @Override
            public void onPasswordError() {
                result.error = new ProtocolException2("Fail when execute provision command");
                complete(false);
            }

            // The state is written before signalling, so the woken waiter's loop sees the final
            // value and exits.
            private void complete(boolean success) {
                setState(success ? 2 : 3);
                signalWaiters();
            }
        };

        // Reset before runProvision, so a callback fired synchronously inside that call leaves a
        // final state and the wait below returns at once.
        state = 1;
        this.provisioner.runProvision(reprovision, callback);
        awaitResult();
        result.success = state == 2;
        return result;
    }

    private void signalWaiters() {
        try {
            lock.lock();
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    private void awaitResult() {
        try {
            lock.lock();
            // Looping on the state covers spurious wakeups and signals sent before this thread
            // began waiting.
            while (state == 1) {
                condition.await();
            }
        } catch (InterruptedException ex) {
            // On interrupt the wait ends early with the flag restored; a state still pending then
            // makes provision report failure.
            Logger2.warn("ProvisionHelper", "current thread is interrupted");
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
    }

    private void setState(int state) {
        try {
            lock.lock();
            this.state = state;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Filled in by the callbacks and by provision; error stays null on success.
     */
    public static class ProvisionResult {
        private boolean success;
        private BaseMailException error;

        public boolean getSuccess() {
            return success;
        }

        public BaseMailException getError() {
            return error;
        }
    }
}
