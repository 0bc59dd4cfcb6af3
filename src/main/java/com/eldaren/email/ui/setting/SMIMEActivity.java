/*
 * Edits one account's S/MIME signing and encryption choices in an SMIMEFragment, keeping a working
 * copy in settings. In persistent mode, from newPersistentIntent, each setter also writes through
 * to the Account or AppSettings. In temporary mode, from newTemporaryIntent, changes stay in the
 * working copy, which is seeded from the caller's SMIMESettings. initData seeds the copy, from
 * those initial settings or else from the account, only when none was restored. Back press returns
 * the working copy as "resultSettings" with result code 1.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.eldaren.himail.R;

import com.eldaren.email.data.model.Account;
import com.eldaren.email.data.model.AccountException;
import com.eldaren.email.data.model.AccountManager;
import com.eldaren.email.log.AppLogger;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.ui.base.BaseActivity;

import java.io.Serializable;

public class SMIMEActivity extends BaseActivity implements SMIMEFragment.SMIMEFragmentListener {
  private static final String INTENT_EXTRA_ACCOUNT_ID = "accountId";
  private static final String INTENT_EXTRA_IS_PERSIST_SETTING = "isPersistSetting";
  private static final String INTENT_EXTRA_INIT_SETTING = "initSettings";
  private Account account;
  private boolean persistSettings;
  /**
   * Working copy read by every getter and updated by every setter, so it must be non-null, which
   * initData guarantees, before any of them is called.
   */
  private SMIMESettings settings;
  private SMIMESettings initialSettings;
  private CharSequence settingInfo;
  private boolean checkDisableEncryption;
  private boolean checkDisableSignature;
  /**
   * True only when initData seeded settings from the account; stays false when seeding from
   * initialSettings or when settings came back from saved state.
   */
  private boolean defaultsApplied;

  public SMIMEActivity() {
    this.logTag = "SMI";
  }

  protected void initView() {
    this.setContentView(R.layout.smime_activity);
  }

  protected void initFragment() {
    SMIMEFragment certificateFragment = new SMIMEFragment();
    this.addFragment(R.id.account_smime_fragment_container, certificateFragment,
        CertificateFragment.class.getSimpleName(), true, false);
    this.setScrollView(certificateFragment.getScrollView());
  }

  public boolean isDefaultsApplied() {
    return defaultsApplied;
  }

  protected void initData() {
    // An account that could not be resolved in readIntent or restoreState ends the activity.
    if(this.account == null) {
      this.finish();
    }

    // Restored state already supplies settings, so seeding runs only on a fresh start.
    if(settings == null) {
      settings = new SMIMESettings();
      if(initialSettings != null) {
        settings.signCertificate = initialSettings.signCertificate;
        settings.signChecked = initialSettings.signChecked;
        settings.encryptionCertificate = initialSettings.encryptionCertificate;
        settings.encryptionChecked = initialSettings.encryptionChecked;
        settings.encryptionDefault = initialSettings.encryptionDefault;
      } else {
        defaultsApplied = true;
        settings.signCertificate = account == null? null: account.getSignCertificate();
        settings.signChecked = account != null && account.isSignEnabled();
        settings.encryptionCertificate = account == null ? null : account.getEncryptionCertificate();
        settings.encryptionChecked = account == null? false: account.isEncryptionEnabled();
        settings.encryptionDefault = account != null && AppSettings.getInstance().isEncryptionDefault(account.getEmail());
      }
    }
  }

  public boolean isSignEnabled() {
    // Reads the stored per-email flag in AppSettings, not settings.signChecked, so it can differ
    // from isSignChecked during editing.
    return account != null && AppSettings.getInstance().isSignEnabled(account.getEmail());
  }

  public boolean isSignLocked() {
    return false;
  }

  public boolean isEncryptionLocked() {
    return false;
  }

  public CharSequence getSettingInfo() {
    return settingInfo;
  }

  public String getAccountEmail() {
    return account == null ? "" : account.getEmail();
  }

  public static Intent newPersistentIntent(Context context, long accountId) {
    Intent intent = new Intent(context, SMIMEActivity.class);
    intent.putExtra(INTENT_EXTRA_ACCOUNT_ID, accountId);
    intent.putExtra(INTENT_EXTRA_IS_PERSIST_SETTING, true);
    return intent;
  }

  public static Intent newTemporaryIntent(Context context, long accountId, SMIMESettings initSetting) {
    Intent intent = new Intent(context, SMIMEActivity.class);
    intent.putExtra(INTENT_EXTRA_ACCOUNT_ID, accountId);
    intent.putExtra(INTENT_EXTRA_IS_PERSIST_SETTING, false);
    intent.putExtra(INTENT_EXTRA_INIT_SETTING, initSetting);
    return intent;
  }

  public void setSignCertificate(String cert) {
    settings.signCertificate = cert;
    // Every setter follows this pattern: it always updates the working copy and writes to the
    // account only in persistent mode with a resolved account.
    if(persistSettings && account != null) {
      account.setSignCertificate(cert);
    }
  }

  public void setSignChecked(boolean check) {
    settings.signChecked = check;

    if(persistSettings && account != null) {
      account.setSignEnabled(check);
    }
  }

  public void resetSignSetting() {
    // Clears the stored sign flag in AppSettings regardless of persistent or temporary mode.
    if(account != null) {
      AppSettings.getInstance().setSignEnabled(account.getEmail(), false);
    }
  }

  public void setEncryptionCertificate(String cert) {
    settings.encryptionCertificate = cert;
    if(persistSettings && account != null) {
      account.setEncryptionCertificate(cert);
    }
  }

  public void setEncryptionChecked(boolean check) {
    settings.encryptionChecked = check;
    if(persistSettings && account != null) {
      account.setEncryptionEnabled(check);
    }
  }

  public void setEncryptionDefault(boolean encryptionDefault) {
    settings.encryptionDefault = encryptionDefault;
    if(persistSettings && account != null) {
      // The encryption default is stored per email address in AppSettings rather than on the
      // Account.
      AppSettings.getInstance().setEncryptionDefault(account.getEmail(), encryptionDefault);
    }
  }

  protected void readIntent(Intent intent) {
    if(intent != null) {
      persistSettings = intent.getBooleanExtra(INTENT_EXTRA_IS_PERSIST_SETTING, false);
      initialSettings = (SMIMESettings) intent.getSerializableExtra(INTENT_EXTRA_INIT_SETTING);
      settingInfo = intent.getCharSequenceExtra("settingInfo");
      // Neither factory method adds settingInfo or these two flags, so they keep their defaults
      // (null, true, true) unless the caller adds the extras itself.
      checkDisableEncryption = intent.getBooleanExtra("checkDisableEncryption", true);
      checkDisableSignature = intent.getBooleanExtra("checkDisableSignature", true);

      long accountId = intent.getLongExtra(INTENT_EXTRA_ACCOUNT_ID, -1);
      try {
        // On failure the account stays null and initData then closes the activity.
        account = AccountManager.getInstance().getAccount(accountId);
      } catch (AccountException e) {
        AppLogger.error(SMIMEActivity.class.getSimpleName(),
            "Can not resolve account id = %s", accountId);
      }
    }
  }

  protected void restoreState(Bundle state) {
    persistSettings = state.getBoolean(INTENT_EXTRA_IS_PERSIST_SETTING, false);
    long accountId = state.getLong(INTENT_EXTRA_ACCOUNT_ID, -1);
    try {
      account = AccountManager.getInstance().getAccount(accountId);
    } catch (AccountException e) {
      AppLogger.error(SMIMEActivity.class.getSimpleName(),
          "Can not resolve account id = %s", accountId);
    }

    // The working copy is saved under the initial-settings key and restored directly into
    // settings, not initialSettings, so edits survive recreation and initData skips reseeding.
    settings = (SMIMESettings) state.getSerializable(INTENT_EXTRA_INIT_SETTING);
    settingInfo = state.getCharSequence("settingInfo");
    checkDisableEncryption = state.getBoolean("checkDisableEncryption");
    checkDisableSignature = state.getBoolean("checkDisableSignature");
  }

  protected void saveState(Bundle outState) {
    outState.putBoolean(INTENT_EXTRA_IS_PERSIST_SETTING, persistSettings);
    if(account != null) {
      outState.putLong(INTENT_EXTRA_ACCOUNT_ID, account.getId());
    }

    outState.putSerializable(INTENT_EXTRA_INIT_SETTING, settings);
    outState.putCharSequence("settingInfo", settingInfo);
    outState.putBoolean("checkDisableEncryption", checkDisableEncryption);
    outState.putBoolean("checkDisableSignature", checkDisableSignature);
  }

  public void onBackPressed() {
    Intent intent = new Intent();
    // The current working copy is returned in both modes; in persistent mode the account has
    // already been updated by the setters.
    intent.putExtra("resultSettings", settings);
    this.setResult(1, intent);
    this.finish();
  }

  public String getSignCertificate() {
    return settings.signCertificate;
  }

  public boolean isSignChecked() {
    return settings.signChecked;
  }

  public String getEncryptionCertificate() {
    return settings.encryptionCertificate;
  }

  public boolean isEncryptionChecked() {
    return settings.encryptionChecked;
  }

  public boolean isEncryptionDefault() {
    return settings.encryptionDefault;
  }

  /**
   * Serializable so one instance can travel as an intent extra in both directions and in the saved
   * Bundle.
   */
  public static class SMIMESettings implements Serializable {
    public boolean signChecked;
    public String signCertificate;
    public boolean encryptionChecked;
    public String encryptionCertificate;
    public boolean encryptionDefault;
    public String toString() {
      return "Sign cert : "
          + signChecked
          + ", "
          + signCertificate
          + "; Encryption cert: "
          + encryptionChecked
          + ", "
          + encryptionCertificate
          + ", "
          + encryptionDefault;
    }
  }
}
