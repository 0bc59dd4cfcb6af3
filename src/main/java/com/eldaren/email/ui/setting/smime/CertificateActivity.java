/*
 * Hosts the certificate details fragment for one CertificateInfo, together with an install or
 * uninstall action taken from intent extras or saved state. The fragment calls back into this
 * activity to read the certificate, ask whether it is installed, check its chain against the
 * server, and install or remove it. Those operations run on background tasks and report back
 * through callbacks or a state listener. loadData closes the activity when the certificate or
 * action did not arrive.
 */
package com.eldaren.email.ui.setting.smime;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account2;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.sync.SyncJobFactory;
import com.eldaren.email.sync.eas.EasAccountUtils;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.async.ActivityTask;

public class CertificateActivity extends BaseActivity{

    public CertificateActivity() {
        super();
        className = "CER";
    }

    /**
     * The certificate travels as a Serializable extra. With ACTION_INSTALL, isInstalled reports
     * true at once and isRemoveAction reports false.
     */
    public static Intent createInstallIntent(Context activity, CertificateInfo certInfo) {
        Intent intent = new Intent(activity, CertificateActivity.class);
        intent.putExtra(EXTRA_CERT_INFO, certInfo);
        intent.putExtra(EXTRA_ACTION, ACTION_INSTALL);
        return intent;
    }

    /**
     * With ACTION_UNINSTALL, isRemoveAction is true, so verifyChain's background work returns null
     * and never updates the certificate or the listener.
     */
    public static Intent createUninstallIntent(Context activity, CertificateInfo certInfo) {
        Intent intent = new Intent(activity, CertificateActivity.class);
        intent.putExtra(EXTRA_CERT_INFO, certInfo);
        intent.putExtra(EXTRA_ACTION, ACTION_UNINSTALL);
        return intent;
    }

    /**
     * Null until resolveIntent or restoreState fills it; most methods below dereference it and
     * rely on loadData having closed the activity otherwise.
     */
    private CertificateInfo certificate;
    /**
     * Stays ACTION_NONE (0) when the extra or saved key is absent.
     */
    private int action;
    /**
     * Kept in a field so onStop can cancel a check that is still running.
     */
    private ActivityTask<Void, Void, Boolean> verifyTask;

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.certificate_activity);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        if (null != intent) {
            this.certificate = (CertificateInfo) intent.getSerializableExtra(EXTRA_CERT_INFO);
            this.action = intent.getIntExtra(EXTRA_ACTION, ACTION_NONE);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstance) {
        // If saveState skipped writing because the certificate was null, this reads null and
        // getInt gives 0, which is ACTION_NONE, so loadData finishes the activity.
        this.certificate = (CertificateInfo) savedInstance.getSerializable(EXTRA_CERT_INFO);
        this.action = savedInstance.getInt(EXTRA_ACTION);
    }

    @Override
    protected void saveState(Bundle saveInstance) {
        // Both values are written only together, so a restored state has either both or neither.
        if (this.certificate != null) {
            saveInstance.putSerializable(EXTRA_CERT_INFO, this.certificate);
            saveInstance.putInt(EXTRA_ACTION, this.action);
        }
    }

    @Override
    protected void initFragment() {
        CertificateDetailsFragment fragment = new CertificateDetailsFragment();
        commitFragmentOptions(R.id.certificate_fragment_container, fragment,
                CertificateDetailsFragment.class.getSimpleName(), true, false);
        pushTrack(fragment.getClassName());
    }

    @Override
    protected void loadData() {
        // With no certificate, or an action that is neither install nor uninstall, there is
        // nothing to show.
        if (this.certificate == null || this.action == ACTION_NONE) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the latest task is held; a task started by an earlier verifyChain call is not
        // cancelled here.
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }
    }

    public CertificateInfo getCertificate() {
        return this.certificate;
    }

    public boolean isRemoveAction() {
        // Only ACTION_UNINSTALL counts as removal; ACTION_NONE falls through to false.
        switch (action) {
            case ACTION_UNINSTALL:
                return true;
            case ACTION_INSTALL:
                return false;
            default:
                return false;
        }
    }

    /**
     * Null means no server result has been stored yet by verifyChain.
     */
    public Boolean getValidity() {
        return certificate.getValid();
    }

    /**
     * Looks up the certificate's account. If the lookup throws, it returns without calling the
     * listener, so the listener hears nothing. For an EAS account it checks the chain on a
     * background task. For any other account it marks the certificate invalid and calls the
     * listener at once.
     */
    public void verifyChain(final CertificateDetailsFragment.CertificateStateListener listener) {
        final Account2 account;
        try {
            account = (Account2) MailStore.getInstance().getAccountById(this.certificate.getAccountId());
        } catch (EntityException e) {
            return;
        }
        if (account instanceof Account2.EasAccount) {
            verifyTask = new ActivityTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Null is the "no result" signal that onActivityPostExecute below skips.
                    if (isRemoveAction()) return null;
                    // Builds a sync job for the account and asks the server whether the full
                    // chain, not just the leaf, is valid.
                    boolean isValid = EasAccountUtils.isCertChainValid(
                            (EasClient) SyncJobFactory.createSyncJob(account, false),
                            (Account2.EasAccount) account,
                            certificate.getCertificateChain());
                    if (LogUtils.DEBUG) {
                        LogUtils.debug("EasAccount", "isCertChainValid() server auth result:" + isValid);
                    }
                    return isValid;
                }

                @Override
                protected void onActivityPostExecute(Boolean isValid) {
                    // A null result comes only from the removal branch above; in both cases the
                    // stored validity and the listener are left untouched.
                    if (isRemoveAction() || isValid == null) {
                        return;
                    }
                    // Stores the result so later getValidity calls return it. The first listener
                    // argument is true on this path and false on the non-EAS path.
                    certificate.setValid(isValid);
                    listener.onStateChanged(true, isValid);
                }
            };
            verifyTask.execute(this);
        } else {
            // No server round trip here; the certificate is simply treated as not valid.
            this.certificate.setValid(false);
            listener.onStateChanged(false, false);
        }
    }

    public boolean isInstalled() {
        // For install, the certificate is not yet in the store, so true is reported. For
        // uninstall, the answer comes from whether the key store trusts the alias, and false when
        // there is no certificate.
        switch (action) {
            case ACTION_INSTALL:
                return true;
            case ACTION_UNINSTALL:
                return certificate != null && AppKeyStoreManager.getInstance().isTrusted(certificate.getAlias());
            default:
                return true;
        }
    }

    /**
     * Removes the key store entries under the certificate's alias in the background. The callback
     * runs on the main thread afterwards unless the activity is finishing. The Boolean result is
     * ignored, and with no certificate nothing runs and the callback is never called.
     */
    public void removePublicCertificate(final Runnable callback) {
        AnalyticsTracker.trackEvent(this,"certificate_details", "view_certificate_details_remove_public");
        if (this.certificate != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return AppKeyStoreManager.getInstance().removeCertificates(
                            certificate.getAlias());
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if (!isFinishing() && callback != null) {
                        callback.run();
                    }
                }
            }.execute();
        }
    }

    /**
     * Same flow as removePublicCertificate, but it removes the identity held under the alias. The
     * callback runs even while the activity is finishing.
     */
    public void removePrivateCertificate(final Runnable callback) {
        AnalyticsTracker.trackEvent(this,"certificate_details", "view_certificate_details_remove_private");
        if (this.certificate != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return AuthorizedIdManager.getInstance().removeId(
                            certificate.getAlias());
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if (callback != null) {
                        callback.run();
                    }
                }
            }.execute();
        }
    }

    /**
     * Passes only the leaf certificate (a one-element list from getCertificates), not the whole
     * chain, with the alias. The callback is skipped while finishing, and the returned Boolean is
     * ignored.
     */
    public void installPublicCertificate(final Runnable callback) {
        AnalyticsTracker.trackEvent(this,"certificate_details", "view_certificate_details_install_public");
        if (this.certificate != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return AppKeyStoreManager.getInstance().verifyChain(certificate.getCertificates(), certificate.getAlias());
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if (!isFinishing() && callback != null) {
                        callback.run();
                    }
                }
            }.execute();
        }
    }

    final static String EXTRA_CERT_INFO = "certificate";
    final static String EXTRA_ACTION = "action";
    /**
     * The value 0 matches the default that getInt returns in restoreState, so a missing key reads
     * as ACTION_NONE.
     */
    final static int ACTION_NONE = 0;
    final static int ACTION_INSTALL = 1;
    final static int ACTION_UNINSTALL = 2;
}
