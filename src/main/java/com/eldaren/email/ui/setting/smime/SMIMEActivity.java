/*
 * S/MIME options screen that hosts SMIMESettingsFragment and serves as its settings provider. It
 * runs in one of two modes chosen by the caller. In account mode (createIntent), every setter also
 * writes the change through to the account or to AppSettings. In per-message mode
 * (createIntentWithSettings), changes stay only in the working CertificateSelection. That
 * selection is built once in loadData and is returned to the caller when back is pressed.
 */
package com.eldaren.email.ui.setting.smime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.HashAlgorithm;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SMIMEActivity extends BaseActivity implements SMIMESettingsFragment.SMIMESettingsProvider{

    public SMIMEActivity() {
        super();
        className = "SMI";
    }

    /**
     * Per-message mode: nothing is written to the account, and the given selection seeds the
     * working copy.
     */
    public static Intent createIntentWithSettings(Context activity, long account, CertificateSelection settings) {
        Intent intent = new Intent(activity, SMIMEActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, account);
        intent.putExtra(EXTRA_IS_PERSIST_SETTINGS, false);
        intent.putExtra(EXTRA_INIT_SETTINGS, settings);
        return intent;
    }

    /**
     * Account mode: no initial selection, so loadData builds the working copy from the account
     * itself.
     */
    public static Intent createIntent(Context activity, long account) {
        Intent intent = new Intent(activity, SMIMEActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, account);
        intent.putExtra(EXTRA_IS_PERSIST_SETTINGS, true);
        return intent;
    }

    /**
     * The working copy that every getter and setter below uses; it is null until loadData or
     * restoreState sets it.
     */
    private CertificateSelection settings;
    private Folder account;
    private boolean persistSettings;
    /**
     * Only a seed for settings; it is read once in loadData when no restored selection exists.
     */
    private CertificateSelection initSettings;
    private CharSequence settingInfo;
    private boolean encryptionCheckDisabled;
    private boolean signatureCheckDisabled;

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.smime_activity);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        if (null != intent) {
            persistSettings = intent.getBooleanExtra(EXTRA_IS_PERSIST_SETTINGS, false);
            initSettings = (CertificateSelection) intent.getSerializableExtra(EXTRA_INIT_SETTINGS);
            settingInfo = intent.getCharSequenceExtra(EXTRA_SETTING_INFO);
            // Both flags default to true when the caller leaves them out.
            encryptionCheckDisabled = intent.getBooleanExtra(EXTRA_CHECK_DISABLE_ENCRYPT, true);
            signatureCheckDisabled = intent.getBooleanExtra(EXTRA_CHECK_DISABLE_SIGN, true);
            // A missing id reads as -1. A failed lookup only logs, leaving account null, and
            // loadData then finishes the activity.
            long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1);
            try {
                account = MailStore.getInstance().getAccountById(accountId);
            } catch (EntityException e) {
                LogUtils.error(SMIMEActivity.class.getSimpleName(), "Can not resolve account id = %s", accountId);
            }

        }
    }

    @Override
    protected void initFragment() {
        SMIMESettingsFragment fragment = new SMIMESettingsFragment();
        commitFragmentOptions(R.id.account_smime_fragment_container, fragment,
                CertificateDetailsFragment.class.getSimpleName(), true, false);
        pushTrack(fragment.getClassName());
    }

    @Override
    protected void restoreState(Bundle savedInstance) {
        // Unlike resolveIntent, the saved working selection goes straight into settings, so
        // loadData keeps it instead of rebuilding it from initSettings or the account.
        persistSettings = savedInstance.getBoolean(EXTRA_IS_PERSIST_SETTINGS, false);
        long accountId = savedInstance.getLong(EXTRA_ACCOUNT_ID, -1);
        try {
            account = MailStore.getInstance().getAccountById(accountId);
        } catch (EntityException e) {
            LogUtils.error(SMIMEActivity.class.getSimpleName(), "Can not resolve account id = %s", accountId);
        }

         settings = (CertificateSelection) savedInstance.getSerializable(EXTRA_INIT_SETTINGS);
         settingInfo = savedInstance.getCharSequence(EXTRA_SETTING_INFO);
         encryptionCheckDisabled = savedInstance.getBoolean(EXTRA_CHECK_DISABLE_ENCRYPT);
         signatureCheckDisabled = savedInstance.getBoolean(EXTRA_CHECK_DISABLE_SIGN);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return false;
        }
        // The title shows whether the account-wide settings or the settings for one message are
        // being edited.
        int title = persistSettings ? R.string.smime_account_setting_title : R.string.smime_email_setting_title;
        ab.setTitle(title);
        return true;
    }

    @Override
    protected void saveState(Bundle saveInstance) {
        // The account id is saved only when an account exists; otherwise restoreState reads -1 and
        // the lookup fails.
        saveInstance.putBoolean(EXTRA_IS_PERSIST_SETTINGS, persistSettings);
        if (this.account != null) {
            saveInstance.putLong(EXTRA_ACCOUNT_ID, this.account.getId());
        }
        // The working selection is saved under the initial-settings key, which restoreState reads
        // back into settings.
        saveInstance.putSerializable(EXTRA_INIT_SETTINGS, settings);
        saveInstance.putCharSequence(EXTRA_SETTING_INFO, settingInfo);
        saveInstance.putBoolean(EXTRA_CHECK_DISABLE_ENCRYPT, encryptionCheckDisabled);
        saveInstance.putBoolean(EXTRA_CHECK_DISABLE_SIGN, signatureCheckDisabled);
    }

    @Override
    protected void loadData() {
        // finish() does not return early, so a selection is still built below.
        if (this.account == null) {
            finish();
        }
        if (settings == null) {
            // Priority order is restored selection, then a new selection from initSettings, then
            // one from the account, then an empty default.
            if (initSettings != null) {
                settings = new CertificateSelection(initSettings);
            } else if (account != null) {
                settings = new CertificateSelection(account);
            } else {
                settings = new CertificateSelection();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Always returns the working selection, whether or not anything changed. The result code 1
        // equals Activity.RESULT_FIRST_USER.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_SETTINGS, settings);
        setResult(1, intent);
        finish();
    }

    @Override
    public String getAccountAddress() {
        // Empty string when there is no account.
        return account == null ? "" : account.getRemoteId();
    }

    @Override
    public List<HashAlgorithm> getSignAlgorithms() {
        // Without an account the fragment gets an empty list of choices.
        return account == null ? new ArrayList<HashAlgorithm>() : account.getSyncStates();
    }

    @Override
    public HashAlgorithm getSignAlgorithm() {
        // SHA256 is the default when the selection holds no sign algorithm.
        return settings.getSignCert() == null ? HashAlgorithm.SHA256 : settings.getSignCert();
    }

    @Override
    public void setSignAlgorithm(HashAlgorithm algorithm) {
        // Each setter follows the same pattern: it updates the working selection, and only in
        // account mode with a resolved account does it also write to the account.
        settings.setSignCert(algorithm);
        if (persistSettings && account != null) {
            account.setSyncStateValue(algorithm);
        }
    }

    @Override
    public String getSignAlias() {
        return settings.getSignCertName();
    }

    @Override
    public List<EncryptionAlgorithm> getEncryptionAlgorithms() {
        return account == null ? new ArrayList<EncryptionAlgorithm>() : account.getSyncInfos();
    }

    @Override
    public EncryptionAlgorithm getEncryptionAlgorithm() {
        // AES256 is the default when the selection holds none.
        return settings.getEncryptCert() == null ? EncryptionAlgorithm.AES256 : settings.getEncryptCert();
    }

    @Override
    public void setEncryptionAlgorithm(EncryptionAlgorithm algorithm) {
        settings.setEncryptCert(algorithm);
        if (persistSettings && account != null) {
            account.setSyncInfo(algorithm);
        }
    }

    @Override
    public String getEncryptionAlias() {
        return settings.getEncryptCertName();
    }

    @Override
    public void setSignAlias(String signCertName) {
        settings.setSignCertName(signCertName);
        if (persistSettings && account != null) {
            account.setLastError(signCertName);
        }
    }

    @Override
    public void setEncryptionAlias(String encryptCertName) {
        settings.setEncryptCertName(encryptCertName);
        if (persistSettings && account != null) {
            account.setDescription(encryptCertName);
        }
    }

    @Override
    public void setEncryptionNotUsed(boolean notUsed) {
        // In account mode this flag is stored in AppSettings under the account's remote id rather
        // than on the account object.
        settings.setEncryptionDefault(notUsed);
        if (persistSettings && account != null) {
            AppSettings.getInstance().setEncryptionWithoutCertificate(account.getRemoteId(), notUsed);
        }
    }

    @Override
    public boolean isEncryptionNotUsed() {
        return settings.isEncryptionDefault();
    }

    @Override
    public boolean isSignEnabled() {
        return settings.isSigning();
    }

    @Override
    public boolean isEncryptionEnabled() {
        return settings.isEncrypting();
    }

    @Override
    public void setSignEnabled(boolean enabled) {
        settings.setSigning(enabled);
        if (persistSettings && account != null) {
            account.setReadOnly(enabled);
        }
    }

    @Override
    public void setEncryptionEnabled(boolean enabled) {
        settings.setEncrypting(enabled);
        if (persistSettings && account != null) {
            account.setDirty(enabled);
        }
    }

    @Override
    public boolean isSignRequired() {
        // Neither signing nor encryption is ever forced on from this screen.
        return false;
    }

    @Override
    public boolean isEncryptionRequired() {
        return false;
    }

    @Override
    public boolean isEncryptionPromptNeeded() {
        // True only with an account and while the no-encryption-certificate dialog is still
        // enabled for its remote id. suppressEncryptionPrompt turns that off.
        return account != null && AppSettings.getInstance().isShowNoEncryptionCertificateDialog(account.getRemoteId());
    }

    @Override
    public void suppressEncryptionPrompt() {
        // Without an account there is no remote id to store the preference under, so nothing
        // happens.
        if (account != null) {
            AppSettings.getInstance().setShowNoEncryptionCertificateDialog(account.getRemoteId(), false);
        }
    }

    @Override
    public CharSequence getInfoText() {
        return settingInfo;
    }

    @Override
    public boolean isAccountSettings() {
        return persistSettings;
    }

    /**
     * Extra and saved state keys shared by both modes.
     */
    final static String EXTRA_ACCOUNT_ID = "accountId";
    final static String EXTRA_IS_PERSIST_SETTINGS = "isPersistSetting";
    final static String EXTRA_INIT_SETTINGS = "initSettings";
    final static String EXTRA_RESULT_SETTINGS = "resultSettings";
    final static String EXTRA_SETTING_INFO = "settingInfo";
    final static String EXTRA_CHECK_DISABLE_ENCRYPT = "checkDisableEncryption";
    final static String EXTRA_CHECK_DISABLE_SIGN = "checkDisableSignature";
}
