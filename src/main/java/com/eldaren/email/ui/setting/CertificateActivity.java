/*
 * Hosts a CertificateFragment that shows one certificate in either install or remove mode, chosen
 * by the action extra set by newInstallIntent or newRemoveIntent. The certificate and action come
 * from the intent or from saved state; initData closes the activity if either is missing. The
 * public install and remove methods each log an analytics event, run the manager call on an
 * AsyncTask and invoke the caller's Runnable on the main thread once the call finishes.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.eldaren.himail.R;

import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.platform.security.CertificateManager;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;

public class CertificateActivity extends BaseActivity {
  public static final String INTENT_EXTRA_CERTIFICATE = "certificate";
  public static final String INTENT_EXTRA_CERTIFICATE_ACTION = "action";

  public static final int ACTION_INSTALL = 1;
  public static final int ACTION_REMOVE = 2;

  private CertificateInfo certificateInfo;
  /**
   * 0 means no action was supplied, since the two valid actions are 1 and 2.
   */
  private int action;

  public CertificateActivity() {
    logTag = "CER";
  }

  @Override
  protected void initView() {
    setContentView(R.layout.certificate_activity);
  }

  @Override
  protected void initFragment() {
    CertificateFragment certificateFragment = new CertificateFragment();
    addFragment(R.id.certificate_fragment_container, certificateFragment, CertificateFragment.class.getSimpleName(), true, false);
    setScrollView(certificateFragment.getScrollView());
  }

  public static Intent newInstallIntent(Context context, CertificateInfo info) {
    Intent intent = new Intent(context, CertificateActivity.class);
    intent.putExtra(INTENT_EXTRA_CERTIFICATE, info);
    intent.putExtra(INTENT_EXTRA_CERTIFICATE_ACTION, ACTION_INSTALL);
    return intent;
  }

  public static Intent newRemoveIntent(Context context, CertificateInfo info) {
    Intent intent = new Intent(context, CertificateActivity.class);
    intent.putExtra(INTENT_EXTRA_CERTIFICATE, info);
    intent.putExtra(INTENT_EXTRA_CERTIFICATE_ACTION, ACTION_REMOVE);
    return intent;
  }

  @Override
  protected void initData() {
    // A missing certificate or action, for example a saved state with no certificate, where
    // restoreState reads action as 0, ends the activity immediately.
    if(certificateInfo == null || action == 0) {
      finish();
    }
  }

  public boolean isInstalledCertificate() {
    // Install mode and any unexpected action report true; only remove mode actually asks
    // CertificateManager whether the id is installed.
    switch (action) {
      case ACTION_REMOVE:
        return certificateInfo != null
            && CertificateManager.getInstance().isInstalled(certificateInfo.getId());
      case ACTION_INSTALL:
      default:
        return true;
    }
  }

  @Override
  protected void readIntent(Intent intent) {
    if(intent != null) {
      certificateInfo = (CertificateInfo) intent.getSerializableExtra(
          INTENT_EXTRA_CERTIFICATE);
      action = intent.getIntExtra(INTENT_EXTRA_CERTIFICATE_ACTION, 0);
    }
  }

  @Override
  protected void restoreState(Bundle state) {
    certificateInfo = (CertificateInfo) state.getSerializable(INTENT_EXTRA_CERTIFICATE);
    action = state.getInt(INTENT_EXTRA_CERTIFICATE_ACTION);
  }

  @Override
  protected void saveState(Bundle outState) {
    // Nothing is saved without a certificate, so the restored activity closes itself in initData.
    if(certificateInfo != null) {
      outState.putSerializable(INTENT_EXTRA_CERTIFICATE, certificateInfo);
      outState.putInt(INTENT_EXTRA_CERTIFICATE_ACTION, action);
    }
  }

  public boolean isRemoveMode() {
    switch (action) {
      case ACTION_REMOVE:
        return true;
      default:
        return false;
    }
  }

  public CertificateInfo getCertificate() {
    return certificateInfo;
  }

  public void removePublicCertificate(final Runnable runnable) {
    // The event is tracked even when there is no certificate and the method returns early.
    AnalyticsTracker.trackEvent(this, "certificate_details",
        "view_certificate_details_remove_public");
    if(certificateInfo == null) {
      return;
    }

    // The Boolean result is not inspected; the callback runs on both success and failure, so
    // callers must re-query state themselves, for example through isInstalledCertificate.
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        return CertificateManager.getInstance().removeCertificate((certificateInfo.getId()));
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if(runnable != null) {
          runnable.run();
        }
      }
    }.execute();
  }

  public void installPublicCertificate(final Runnable runnable) {
    AnalyticsTracker.trackEvent(this, "certificate_details",
        "view_certificate_details_install_public");
    if(certificateInfo == null) {
      return;
    }

    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        // Installs the certificate's raw data under its id; as with removal, the callback runs
        // regardless of the returned flag.
        return CertificateManager.getInstance().installCertificate(certificateInfo.getData(), certificateInfo.getId());
      }

      @Override
      protected void onPostExecute(Boolean ok) {
        if(runnable != null) {
          runnable.run();
        }
      }
    }.execute();
  }

  /**
   * Removes the certificate's id through AuthorizedIdManager rather than CertificateManager, and
   * follows the same run-callback-regardless pattern.
   */
  public void removePrivateCertificate(final Runnable run) {
    AnalyticsTracker.trackEvent(this, "certificate_details",
        "view_certificate_details_remove_private");
    if(certificateInfo == null) {
      return;
    }

    new AsyncTask<Void, Void, Boolean>() {

      @Override
      protected Boolean doInBackground(Void... params) {
        return AuthorizedIdManager.getInstance().removeAuthorizedId(certificateInfo.getId());
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if(run != null) {
          run.run();
        }
      }
    }.execute();
  }

}
