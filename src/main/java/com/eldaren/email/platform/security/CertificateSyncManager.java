/*
 * Fetches pre-installed certificates from the cloud service and hands each host's chain to the app
 * key store. A version number ensures a batch is applied only when it is newer than the version
 * stored in settings. sync reloads the stored version, then starts the fetch with it.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.cloud.PreInstallCert;
import com.eldaren.email.device.AppSettings;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CertificateSyncManager {
  private static CertificateSyncManager instance;

  /**
   * Highest version applied so far; it is reset from the stored setting on each sync and only
   * rises inside the callback.
   */
  private AtomicInteger syncVersion = new AtomicInteger(0);

  public static synchronized CertificateSyncManager getInstance() {
    if (instance == null) {
      instance = new CertificateSyncManager();
    }
    return instance;
  }

  private CertificateSyncManager() {

  }

  public void sync() {
    syncVersion.set(AppSettings.getInstance().getPreInstallCertsVersion());
    fetchCertificates();
  }

  private void fetchCertificates() {
    PreInstallCert.fetchAndInstallCerts(syncVersion.get(), new PreInstallCert.PreInstallCertCallback() {

      @Override
      public void onCertsReceived(int version, Map<String, List<X509Certificate>> certs) {
        // Older or equal versions are ignored entirely. Example: with 3 stored, a callback with
        // version 5 installs the certificates and saves 5, while a callback with 3 does nothing. A
        // null map still advances and saves the version.
        if (version > syncVersion.get()) {
          syncVersion.set(version);
          if (certs != null) {
            for (Map.Entry<String, List<X509Certificate>> entry : certs.entrySet()) {
              AppKeyStoreManager.getInstance().verifyChain(entry.getValue(), entry.getKey());
            }
          }
          AppSettings.getInstance().setPreInstallCertsVersion(syncVersion.get());
        }
      }
    });
  }

}
