/*
 * Hands the system account manager the binder of one authenticator shared by every instance of
 * this service. onCreate builds it under a lock the first time, and onBind returns its binder only
 * for the authenticator action. Adding an account through the authenticator creates nothing here:
 * addAccount answers with an intent for SetupActivity. Of the other calls, editProperties and
 * getAuthToken throw, hasFeatures answers false, and the rest return null.
 */
package com.eldaren.email.accountsetup;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.eldaren.email.ui.setup.SetupActivity;

/**
 * Authenticator for accounts of type "cn.eldaren.himail", which AccountHelper adds with
 * addAccountExplicitly so that the sync adapters can run for them. The app keeps its credentials
 * itself: the system account holds no password and no auth token, so adding an account from the
 * system settings opens the app's own setup screen.
 */
public class AccountAuthenticatorService extends Service {
    /**
     * Guards the first creation of the static authenticator, so that two services created at once
     * still build only one.
     */
    private static final Object lock = new Object();
    /**
     * Static, so it outlives a single service instance and later onCreate calls reuse it; it is
     * null until the first onCreate.
     */
    private static Authenticator authenticator = null;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (authenticator == null) {
                authenticator = new Authenticator(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the account manager's authenticator action gets a binder; any other intent binds to
        // nothing.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            // Android calls onCreate before onBind, so authenticator is set by now.
            return authenticator.getIBinder();
        }
        return null;
    }

    static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // The account manager launches the intent it finds under KEY_INTENT, so the user lands
            // on the setup screen. The response travels in the intent so that screen can answer
            // the caller's request, and "isFirstAccount" is false because this path starts outside
            // the app's first run.
            Intent intent = new Intent(context, SetupActivity.class);
            intent.putExtra("isFirstAccount", false);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Callers of editProperties get an exception rather than a result.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            Bundle result = new Bundle();
            // Answers false for any feature list, even an empty one, since features are never
            // checked.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
