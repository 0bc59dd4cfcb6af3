/*
 * Runs a settings screen where the user picks S/MIME signing and encryption certificates and
 * algorithms. Every setting is read from and written to a provider object, host, and the fragment
 * keeps no copy of those values. Installed certificate aliases are read in the background into
 * certificateMap, first as keys with null values, and a second background task then fills in
 * parsed certificate details; lock guards that map across these threads. Accepted switch toggles,
 * chooser picks and KeyChain installs write to the provider and then redraw both sections through
 * refreshViews, either directly or through a reload. Every onResume reloads the list, and a
 * key-store error listener is registered in onActivityCreated and removed in onDestroyView.
 */
package com.eldaren.email.ui.setting.smime;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.platform.security.SmimeProcessor;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.HashAlgorithm;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.setting.ActionItem;
import com.eldaren.email.widget.setting.ListSettingItem;
import com.eldaren.email.widget.setting.NoOpSettingListener;
import com.eldaren.email.widget.setting.SettingItemListener;
import com.eldaren.email.widget.setting.SwitchItem;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance handles the identity and install rows as a View.OnClickListener and both switches
 * as a SettingItemListener, telling the sources apart by view id.
 */
public class SMIMESettingsFragment extends BaseFragment<SMIMESettingsFragment.SMIMESettingsProvider> implements
    View.OnClickListener, SettingItemListener<SwitchItem, Boolean>
{
    private SwitchItem signSwitch;
    private ActionItem signIdentityItem;
    private ListSettingItem signAlgorithmItem;
    private SwitchItem encryptionSwitch;
    private ActionItem encryptionIdentityItem;
    private ListSettingItem encryptionAlgorithmItem;
    private LinearLayout certificateListContainer;
    private TextView infoView;
    private ProgressDialog progressDialog;
    /**
     * Keys are the aliases listed by the last reload. A value stays null until
     * loadCertificateInfos has parsed that alias's certificate, so every reader must handle null
     * entries.
     */
    private Map<String, CertificateInfo> certificateMap = new HashMap<String, CertificateInfo>();
    /**
     * Kept in a field so that the same instance can be removed in onDestroyView.
     */
    private SmimeProcessor.SmimeErrorListener keyStoreListener;
    /**
     * Guards certificateMap between the UI thread and the background task in loadCertificateInfos.
     */
    private final Object lock = new Object();

    public SMIMESettingsFragment()
    {
        className = "SES";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, and that is where the toolbar title is set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.encryption_sign_setting_fragment, container, false);
        Toolbar toolbar = ViewUtils.findChildView(rootView, R.id.toolbar_view);
        activity.setToolbar(toolbar);

        TextView categoryTitle = ViewUtils.findChildView(rootView, R.id.setting_category_title);
        // The title uses the account variant or the email variant, depending on what the provider
        // reports it is editing.
        categoryTitle.setText(host.isAccountSettings() ? R.string.smime_section_account_choose_certificates : R.string.smime_section_email_choose_certificates);

        infoView = ViewUtils.findChildView(rootView, R.id.smime_settings_info);

        signSwitch = ViewUtils.findChildView(rootView, R.id.sign_switch);
        // Both switches start on and hidden. updateSignViews and updateEncryptionViews make them
        // visible with the provider's real values the first time refreshViews runs, which follows
        // the certificate reload started in onResume.
        signSwitch.setValue(true);
        signSwitch.setVisibility(View.GONE);
        // Changes to either switch pass through onValueChange and then onChanged.
        signSwitch.setOnSettingItemChangeListener(this);

        signIdentityItem = ViewUtils.findChildView(rootView, R.id.sign_identity);
        signIdentityItem.setOnClickListener(this);

        signAlgorithmItem = ViewUtils.findChildView(rootView, R.id.sign_algorithm);

        encryptionSwitch = ViewUtils
            .findChildView(rootView, R.id.encryption_switch);
        encryptionSwitch.setValue(true);
        encryptionSwitch.setVisibility(View.GONE);
        encryptionSwitch.setOnSettingItemChangeListener(this);

        encryptionIdentityItem = ViewUtils.findChildView(rootView, R.id.encryption_identity);
        encryptionIdentityItem.setOnClickListener(this);
        encryptionAlgorithmItem = ViewUtils.findChildView(rootView, R.id.encryption_algorithm);

        // The install row opens the KeyChain picker and installs the result without selecting it
        // for signing or encryption.
        ViewUtils.findChildView(rootView, R.id.install_identity).setOnClickListener(this);

        LinearLayout panel = ViewUtils.findChildView(rootView, R.id.certificate_status_panel);
        // Animates layout changes inside the certificate status panel when rows are shown or
        // hidden.
        panel.setLayoutTransition(new LayoutTransition());
        certificateListContainer = ViewUtils.findChildView(rootView, R.id.installed_certificates_list_container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        infoView.setText(host.getInfoText());
        // The info row is hidden when the provider returns empty or null text.
        infoView.setVisibility(TextUtils.isEmpty(host.getInfoText()) ? View.GONE : View.VISIBLE);
        List<HashAlgorithm> signAlgorithms = host.getSignAlgorithms();
        // Names and codes are built from the same list in the same order, so entry i shows the
        // name of the algorithm whose code is value i. The listener below turns the selected code
        // back into an algorithm with fromValue.
        signAlgorithmItem.setEntriesAndValues(signAlgorithmNames(signAlgorithms), signAlgorithmCodes(signAlgorithms));
        signAlgorithmItem.setOnSettingItemChangedListener(new NoOpSettingListener()
        {
            @Override
            public void onChanged(View widget)
            {
                HashAlgorithm algorithm = HashAlgorithm.fromValue(signAlgorithmItem.getValue());
                host.setSignAlgorithm(algorithm);
                // Redraws so that the algorithm row and the other rows match the stored choice.
                refreshViews();
            }
        });

        List<EncryptionAlgorithm> encryptionAlgorithms = host.getEncryptionAlgorithms();
        encryptionAlgorithmItem.setEntriesAndValues(encryptionAlgorithmNames(encryptionAlgorithms), encryptionAlgorithmCodes(encryptionAlgorithms));
        encryptionAlgorithmItem.setOnSettingItemChangedListener(new NoOpSettingListener()
        {
            @Override
            public void onChanged(View widget)
            {
                // Encryption algorithms are keyed by getCode rather than getValue, which matches
                // encryptionAlgorithmCodes and updateEncryptionViews.
                EncryptionAlgorithm algorithm = EncryptionAlgorithm.fromCode(encryptionAlgorithmItem.getValue());
                host.setEncryptionAlgorithm(algorithm);
                refreshViews();
            }
        });

        // Each message from the key-store manager is compared with both stored aliases, and a
        // message equal to the encryption or sign alias turns that feature off in the provider.
        // Nothing is redrawn here, so the switches keep their shown state until the next
        // refreshViews.
        keyStoreListener = new SmimeProcessor.SmimeErrorListener()
        {
            @Override
            public void onMessage(String msg)
            {
                if (msg.equals(host.getEncryptionAlias()))
                {
                    host.setEncryptionEnabled(false);
                }

                if(msg.equals(host.getSignAlias()))
                {
                    host.setSignEnabled(false);
                }
            }

            @Override
            public void onDone()
            {
            }
        };
        AuthorizedIdManager.getInstance().setErrorListener(keyStoreListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Without a host the title cannot be chosen, so the method logs and returns.
        if(host == null)
        {
            Logger2.d("SMIME", "delegate is null");
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null)
        {
            return;
        }
        // Resets the action bar for this menu before the screen-specific title is set.
        ViewUtils.resetActionBar(actionBar, menu);
        actionBar.setTitle(host.isAccountSettings() ? R.string.smime_account_setting_title: R.string.smime_email_setting_title);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A null callback makes the reload show a progress dialog, so every return to this screen
        // shows one while the aliases are read.
        reloadCertificates(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes a progress dialog left open by a reload that is still running when the fragment
        // pauses.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unregisters the listener set in onActivityCreated, so it stops changing provider state
        // on behalf of a view that no longer exists.
        AuthorizedIdManager.getInstance().removeListener(keyStoreListener);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.sign_identity:
                AnalyticsTracker.trackEvent(activity, "smime_settings", "choose_sign_certificate");
                // With no installed certificates there is nothing to choose for signing, so the
                // user is offered an install instead.
                if (certificateMap.isEmpty())
                {
                    showNoSignCertificateDialog();
                }
                else
                {
                    showCertificateChooser(true /* sign */, false /* not promote */);
                }
                break;
            case R.id.encryption_identity:
                AnalyticsTracker.trackEvent(activity, "smime_settings", "choose_encryption_certificate");
                // Encryption always opens the chooser, even when the map is empty, because its
                // chooser offers a none item.
                showCertificateChooser(false /* encrypt */, false/* not promote */);
                break;
            case R.id.install_identity:
                AnalyticsTracker.trackEvent(activity, "smime_settings", "install_certificate");
                // Opens the system KeyChain picker with no key-type, issuer, host, port (-1) or
                // preselected alias filter. An empty or null alias is logged as a failed or
                // abandoned pick and ignored.
                KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainAliasCallback()
                {
                    @Override
                    public void alias(final String alias)
                    {
                        if(TextUtils.isEmpty(alias))
                        {
                            AnalyticsTracker.trackEvent(activity, "smime_settings", "install_certificate_fail_or_back");
                            return;
                        }

                        AnalyticsTracker.trackEvent(activity, "smime_settings", "install_certificate_success");
                        // No callback is passed, so the list reloads without a progress dialog and
                        // the new alias is not selected for anything.
                        installCertificate(alias, null);
                    }
                }, null, null, null, -1, null);
                break;
            default:
                break;
        }
    }

    /**
     * Checks a switch change before it is applied. It returns false on every path that shows a
     * toast or opens a dialog or chooser instead, and it returns true only when none of the checks
     * fire; onChanged is where an accepted value reaches the provider. All reads of certificateMap
     * here happen under lock.
     */
    @Override
    public boolean onValueChange(SwitchItem item, Boolean newValue)
    {
        synchronized (lock)
        {
            if (item.getId() == R.id.sign_switch)
            {
                // When signing is required, any change away from a switch that is currently on is
                // refused with a toast. The test reads the switch's current value, so a required
                // switch that is off can still be turned on.
                if (host.isSignRequired() && signSwitch.getValue())
                {
                    ToastManager.show(R.string.settings_cannot_disable_sign);
                    return false;
                }

                // Turning signing on with no certificate installed opens the install prompt in
                // place of the switch change.
                if (newValue && certificateMap.isEmpty())
                {
                    AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog");
                    showNoSignCertificateDialog();
                    return false;
                }

                String oldAlias = host.getSignAlias();
                // For example, a stored alias "work" counts as existing only if the last reload
                // listed "work". Otherwise turning the switch on opens the chooser with a positive
                // button, and the switch then changes only through the chooser's result and the
                // redraw that follows.
                boolean isOldAliasExisting = !TextUtils.isEmpty(oldAlias) && certificateMap.containsKey(oldAlias);

                // For user enable and old is not existing, will require user to select one certificate
                if(newValue && !isOldAliasExisting)
                {
                    showCertificateChooser(true /* sign */, true /* promote */);
                    return false;
                }
            }
            else if (item.getId() == R.id.encryption_switch)
            {
                // Same rule as for signing: a required encryption switch that is currently on
                // cannot be changed.
                if (host.isEncryptionRequired() && encryptionSwitch.getValue())
                {
                    ToastManager.show(R.string.settings_cannot_disable_encryption);
                    return false;
                }

                // With no certificates, encryption not yet set to go without one, and the prompt
                // still enabled, the user gets the install-or-continue dialog instead of the
                // switch change.
                if (newValue && certificateMap.isEmpty() && !host.isEncryptionNotUsed() && host.isEncryptionPromptNeeded())
                {
                    if(host.isEncryptionPromptNeeded())
                    {
                        AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog");
                        showNoEncryptionCertificateDialog();
                        return false;
                    }
                    else
                    {
                        AnalyticsTracker.trackEvent(activity, "smime_settings", "no_encryption_certificate_without_no_ask");
                    }
                }

                String oldAlias = host.getEncryptionAlias();
                // Choosing to encrypt without a certificate counts as a valid existing choice, so
                // in that case the switch can turn on even when the map is empty.
                boolean isOldAliasExisting = host.isEncryptionNotUsed() || (oldAlias != null && certificateMap.containsKey(oldAlias));

                // For user enable and old is not existing, will require user to select one certificate
                if(newValue && !isOldAliasExisting)
                {
                    showCertificateChooser(false /* encrypt */, true /* promote */);
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void onChanged(SwitchItem item)
    {
        // Receives accepted changes only. It copies the switch's new value into the provider and
        // redraws, so the identity and algorithm rows appear or disappear with the switch.
        if (item.getId() == R.id.sign_switch)
        {
            AnalyticsTracker.trackEvent(activity, "smime_settings", signSwitch.getValue() ? "enable_default_sign" : "disable_default_sign");
            host.setSignEnabled(item.getValue());
            refreshViews();
        }
        else if(item.getId() == R.id.encryption_switch)
        {
            AnalyticsTracker.trackEvent(activity, "smime_settings", encryptionSwitch.getValue() ? "enable_default_encryption" : "disable_default_encryption");
            host.setEncryptionEnabled(item.getValue());
            refreshViews();
        }
    }

    /**
     * Installs the KeyChain alias on a background task, then reloads the list on the activity side
     * and passes callback along. The callback therefore runs after the map holds the new alias and
     * before the views are redrawn. A null alias does nothing.
     */
    private void installCertificate(final String newAlias, final Runnable callback)
    {
        if(newAlias != null)
        {
            new ActivityTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... unused)
                {
                    AuthorizedIdManager.getInstance().installId(newAlias);
                    return null;
                }

                @Override
                protected void onActivityPostExecute(Void unused)
                {
                    reloadCertificates(callback);
                }
            }.execute(activity, new Void[0]);
        }
    }

    /**
     * Opens the certificate chooser for signing or encryption with the stored alias preselected.
     * With promote set, a positive button confirms the pick; otherwise the listener is attached
     * through setListener. Both modes have an install button that leads to the KeyChain picker and
     * installCertificate.
     */
    private void showCertificateChooser(final boolean sign, boolean promote)
    {
        // When encryption is set to go without a certificate, the empty string is passed as the
        // current choice. Null occurs only when no alias is stored, and then an alias matching the
        // account address is looked up.
        String alias = sign ? host.getSignAlias() : (host.isEncryptionNotUsed() ? "" : host.getEncryptionAlias());
        if(alias == null)
        {
            alias = findMatchingAlias(host.getAccountAddress());
        }
        CertificateChooserDialog certificatesChooserDialog = new CertificateChooserDialog()
            .setCertificates(alias, certificateMap.keySet(), !sign/*Show none item for encryption certificate*/);

        BaseDialog.DialogClickListener certificateChooserClickListener = new BaseDialog.DialogClickListener()
        {
            @Override
            public void onButtonClick(BaseDialog baseDialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "smime_settings", sign ? "choose_sign_certificate_cancel" : "choose_encryption_certificate_cancel");
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    // Code -4 is handled the same as the positive button, so the dialog's current
                    // selection is stored.
                    case -4:
                        String certificateName = ((CertificateChooserDialog) baseDialog).getSelectedCertificate();
                        if(sign)
                        {
                            AnalyticsTracker.trackEvent(activity, "smime_settings", "choose_sign_certificate_one");
                            host.setSignEnabled(true);
                            host.setSignAlias(certificateName);
                            refreshViews();
                        }
                        else
                        {
                            AnalyticsTracker.trackEvent(activity, "smime_settings", "choose_encryption_certificate_one");
                            host.setEncryptionEnabled(true);
                            // An empty selected name clears the alias and marks encryption as not
                            // using a certificate; any other name stores that alias and clears the
                            // mark.
                            host.setEncryptionAlias(certificateName.isEmpty() ? null : certificateName);
                            host.setEncryptionNotUsed(certificateName.isEmpty());
                            refreshViews();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.trackEvent(activity, "smime_settings", sign ? "choose_sign_certificate_install" : "choose_encryption_certificate_install");
                        KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainAliasCallback()
                        {
                            @Override
                            public void alias(final String alias)
                            {
                                if(TextUtils.isEmpty(alias))
                                {
                                    AnalyticsTracker.trackEvent(activity, "smime_settings", sign ? "choose_sign_certificate_install_fail_or_back" : "choose_encryption_certificate_install_fail_or_back");
                                    return;
                                }

                                AnalyticsTracker.trackEvent(activity, "smime_settings", sign ? "choose_sign_certificate_install_success" : "choose_encryption_certificate_install_success");
                                // The callback runs after the reload has added the new alias to
                                // the map, so the redraw that follows shows it as existing rather
                                // than not found.
                                installCertificate(alias, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(sign)
                                        {
                                            host.setSignEnabled(true);
                                            host.setSignAlias(alias);
                                        }
                                        else
                                        {
                                            host.setEncryptionEnabled(true);
                                            host.setEncryptionNotUsed(false);
                                            host.setEncryptionAlias(alias);
                                        }
                                    }
                                });
                            }
                        }, null, null, null, -1, null);
                        break;
                }
            }
        };


        if(promote)
        {
            certificatesChooserDialog.setPositiveButton(R.string.dialog_positive_label, certificateChooserClickListener);
        }
        else
        {
            certificatesChooserDialog.setListener(certificateChooserClickListener);
        }
        certificatesChooserDialog.setNegativeButton(R.string.install_certificates_dialog, certificateChooserClickListener)
            .setCancelListener(certificateChooserClickListener)
            .showInActivity(activity);
    }

    /**
     * Picks an installed alias for the account address. A certificate matches when its alias or
     * subject name equals the address ignoring case, and when several match, the one with the
     * latest notBefore wins. Returns null when the map is empty or nothing matches. Entries whose
     * details are not loaded yet are null and skipped.
     */
    private String findMatchingAlias(String address)
    {
        String alias = null;
        if(!certificateMap.isEmpty())
        {
            List<Pair2<Date, CertificateInfo>> matchedCandidate = new ArrayList<>();
            synchronized (lock)
            {
            for (CertificateInfo certificate : certificateMap.values())
            {
                if (certificate != null && ((certificate.getAlias() != null && certificate.getAlias().equalsIgnoreCase(address)) || (certificate.getSubjectName() != null && certificate.getSubjectName().equalsIgnoreCase(address))))
                {
                    matchedCandidate.add(new Pair2<Date, CertificateInfo>(certificate.getNotBefore(), certificate));
                }
            }
            }

            if (matchedCandidate.size() > 0)
            {
                if (matchedCandidate.size() == 1)
                {
                    alias = matchedCandidate.get(0).value.getAlias();
                }
                else
                {
                    CertificateInfo latestCertificateInfo = null;
                    for (Pair2<Date, CertificateInfo> candidate : matchedCandidate)
                    {
                        // Example: matches A with notBefore t1 and B with t2, where t2 is later
                        // than t1. A is taken first, then B replaces it because t2 is after t1, so
                        // B's alias is returned. With equal dates the one visited first is kept.
                        if (latestCertificateInfo == null || candidate.value.getNotBefore().after(latestCertificateInfo.getNotBefore()))
                        {
                            latestCertificateInfo = candidate.value;
                        }
                    }
                    if (latestCertificateInfo != null)
                    {
                        alias = latestCertificateInfo.getAlias();
                    }
                }
            }
        }

        return alias;
    }

    /**
     * Offers to install a signing certificate when none is installed. After a successful install
     * the new alias becomes the signing alias and signing is turned on; cancel and back only
     * record analytics.
     */
    private void showNoSignCertificateDialog()
    {
        BaseDialog.DialogClickListener noCertificateLeftListener = new BaseDialog.DialogClickListener()
        {
            @Override
            public void onButtonClick(BaseDialog baseDialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_install");
                        KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainAliasCallback()
                        {
                            @Override
                            public void alias(final String alias)
                            {
                                if(TextUtils.isEmpty(alias))
                                {
                                    AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_install_fail_or_back");
                                    return;
                                }

                                AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_install_success");
                                installCertificate(alias, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // No refreshViews call is needed here because
                                        // reloadCertificates redraws right after running this
                                        // callback.
                                        host.setSignAlias(alias);
                                        host.setSignEnabled(true);
                                    }
                                });
                            }
                        }, null, null, null, -1, null);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                       AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_cancel");
                       break;
                }
            }
        };
        new InfoDialog()
            .setMessageResId(R.string.no_sign_certificate_dialog_message)
            .setPositiveButton(R.string.no_certificate_dialog_install, noCertificateLeftListener)
            .setNegativeButton(R.string.no_certificate_dialog_cancel, noCertificateLeftListener)
            .setCancelListener(noCertificateLeftListener)
            .showInActivity(activity);
    }

    /**
     * Offers to install an encryption certificate or to continue without one. Continuing stores
     * encryption as on without a certificate, and if the checkbox was ticked it also tells the
     * provider to stop showing this prompt.
     */
    private void showNoEncryptionCertificateDialog()
    {
        BaseDialog.DialogClickListener noCertificateLeftListener = new BaseDialog.DialogClickListener()
        {
            @Override
            public void onButtonClick(BaseDialog baseDialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        if(((InfoDialog)baseDialog).isCheckboxChecked())
                        {
                            AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_without_no_ask");
                            host.suppressEncryptionPrompt();
                        }
                        else
                        {
                            AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_without");
                        }
                        // Both flags are set before refreshViews, so the encryption row shows the
                        // no-certificate label rather than a not-found error.
                        host.setEncryptionNotUsed(true);
                        host.setEncryptionEnabled(true);
                        refreshViews();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_install");
                        KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainAliasCallback()
                        {
                            @Override
                            public void alias(final String alias)
                            {
                                if(TextUtils.isEmpty(alias))
                                {
                                    AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_install_fail_or_back");
                                    return;
                                }

                                AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_install_success");
                                installCertificate(alias, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        host.setEncryptionAlias(alias);
                                        host.setEncryptionNotUsed(false);
                                        host.setEncryptionEnabled(true);
                                        refreshViews();
                                    }
                                });
                            }
                        }, null, null, null, -1, null);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_cancel");
                        break;
                }
            }
        };
        new InfoDialog()
            .setMessageResId(R.string.no_encryption_certificate_dialog_message)
            .setCheckbox(getString(R.string.no_certificate_dialog_no_more_ask), false)
            .setPositiveButton(R.string.no_certificate_dialog_install, noCertificateLeftListener)
            .setNegativeButton(R.string.no_certificate_dialog_continue, noCertificateLeftListener)
            .setCancelListener(noCertificateLeftListener)
            .showInActivity(activity);
    }

    /**
     * Reads the installed aliases on a background task and rebuilds certificateMap from them on
     * the activity side. It then shows the list, runs callback and redraws. Any earlier progress
     * dialog is closed first, so two are never stacked.
     */
    private void reloadCertificates(final Runnable callback)
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // A progress dialog is shown only when no callback is given and isAdded() holds. Install flows,
        // which always pass a callback, reload without one.
        if(isAdded() && callback == null)
        {
            progressDialog = new ProgressDialog();
            progressDialog.showInActivity(activity);
        }

        new ActivityTask<Void, Void, List<String>>()
        {
            @Override
            protected List<String> doInBackground(Void... unused)
            {
                return AuthorizedIdManager.getInstance().reloadAndListIds();
            }

            @Override
            protected void onActivityPostExecute(final List<String> certificates)
            {
                // When activityCreated is false the results are dropped and the callback does not
                // run.
                if (activityCreated)
                {
                    synchronized (lock)
                    {
                        // The map is rebuilt from scratch, so aliases that were removed disappear.
                        // Each key starts with a null value that loadCertificateInfos fills in
                        // later.
                        certificateMap.clear();
                        if (certificates != null && certificates.size() > 0)
                        {
                            for (String alias : certificates)
                            {
                                certificateMap.put(alias, null);
                            }

                            // Called while holding lock. It only starts another background task,
                            // which takes lock itself when it writes.
                            loadCertificateInfos(certificates);
                        }
                    }

                    // Drawn now with only the aliases known, so overdue markers stay hidden until
                    // loadCertificateInfos draws the list again.
                    showCertificateList(certificates);
                    if(callback != null)
                    {
                        // Runs before refreshViews so that provider changes made by the install
                        // callbacks appear in this redraw.
                        callback.run();
                    }
                    refreshViews();

                    if(getView() != null && progressDialog != null)
                    {
                        // Keep the progress dialog up briefly before dismissing it.
                        getView().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Checked again because a newer reload may already have dismissed
                                // and cleared the dialog before the delay ends.
                                if(progressDialog != null)
                                {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        }, 500);
                    }
                }
            }
        }.execute(activity, new Void[0]);
    }

    /**
     * Redraws both sections from the provider. It is called after every change to provider state
     * or to the certificate map.
     */
    private void refreshViews()
    {
        updateSignViews();
        updateEncryptionViews();
    }

    /**
     * The algorithm and identity rows are shown only while signing is on. The identity row shows
     * the alias when the last reload listed it; otherwise it shows the not-found text followed by
     * the alias and enters the error state.
     */
    private void updateSignViews()
    {
        signSwitch.setValue(host.isSignEnabled());
        signSwitch.setVisibility(View.VISIBLE);
        signAlgorithmItem.setValue(host.getSignAlgorithm().getValue());

        if (host.isSignEnabled())
        {
            String signAlias = host.getSignAlias();
            boolean isAliasExisting = !TextUtils.isEmpty(signAlias) && certificateMap.containsKey(signAlias);

            signIdentityItem.setVisibility(View.VISIBLE);
            if (isAliasExisting)
            {
                signIdentityItem.setValue(signAlias);
            }
            else
            {
                // Example: a stored alias "work" that is missing from the map shows the not-found
                // string, a space, and then "work".
                signIdentityItem.setValue(getString(R.string.smime_not_found) + " " + signAlias);
            }

            signIdentityItem.setErrorState(isAliasExisting ? false : true);
            signAlgorithmItem.setVisibility(View.VISIBLE);
        }
        else
        {
            signAlgorithmItem.setVisibility(View.GONE);
            signIdentityItem.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same rules as updateSignViews, except that going without a certificate shows its
     * own label and never counts as an error.
     */
    private void updateEncryptionViews()
    {
        encryptionSwitch.setValue(host.isEncryptionEnabled());
        encryptionSwitch.setVisibility(View.VISIBLE);
        encryptionAlgorithmItem.setValue(host.getEncryptionAlgorithm().getCode());

        if (host.isEncryptionEnabled())
        {
            String encryptionAlias;
            if (host.isEncryptionNotUsed())
            {
                encryptionAlias = getString(R.string.not_use_certificate_encryption);
            }
            else
            {
                encryptionAlias = host.getEncryptionAlias();
            }

            // The not-used label is display text and not a map key, so the not-used flag is tested
            // first.
            boolean isAliasExisting = host.isEncryptionNotUsed() || certificateMap.keySet().contains(encryptionAlias);
            encryptionIdentityItem.setErrorState(isAliasExisting ? false : true);

            if (isAliasExisting)
            {
                encryptionIdentityItem.setValue(encryptionAlias);
            }
            else
            {
                encryptionIdentityItem.setValue(getString(R.string.smime_not_found) + " " + encryptionAlias);
            }

            encryptionIdentityItem.setVisibility(View.VISIBLE);
            encryptionAlgorithmItem.setVisibility(View.VISIBLE);
        }
        else
        {
            encryptionIdentityItem.setVisibility(View.GONE);
            encryptionAlgorithmItem.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches each alias's X509Certificate in the background and wraps it in a CertificateInfo. It
     * then redraws the list so the overdue markers can appear. It runs only when the map has
     * entries.
     */
    private void loadCertificateInfos(final List<String> certificates)
    {
        if (certificateMap.size() != 0)
        {
            new ActivityTask<Void, Void, List<String>>()
            {
                @Override
                protected List<String> doInBackground(Void... unused)
                {
                    for (String alias : certificates)
                    {
                        X509Certificate certificate = AuthorizedIdManager.getInstance().getCertificate(alias);
                        if(certificate != null)
                        {
                            synchronized (lock)
                            {
                                // The single certificate is wrapped as a one-element chain.
                                CertificateInfo certificateInfo = new CertificateInfo(new X509Certificate[]{certificate}, alias, null);
                                // Only aliases still in the map are filled in, so a later reload's
                                // removals stay removed and the map's key set never changes here.
                                if (certificateMap.containsKey(alias))
                                {
                                    certificateMap.put(alias, certificateInfo);
                                }
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onActivityPostExecute(final List<String> unused)
                {
                    if(activityCreated)
                    {
                        // Drawn again from the same alias list, so the rows now find filled
                        // entries and can show expiry.
                        showCertificateList(certificates);
                    }
                }
            }.execute(activity, new Void[0]);
        }
    }

    /**
     * An empty or null list hides the container. Otherwise every old row is removed and one row
     * per alias is added in list order.
     */
    private void showCertificateList(List<String> certificates)
    {
        if(certificates == null || certificates.size() == 0)
        {
            certificateListContainer.setVisibility(View.GONE);
        }
        else
        {
            certificateListContainer.removeAllViews();
            // The adapter only builds rows. The views are added straight to the container rather
            // than bound to a list view, so every alias gets a row at once.
            CertificateAdapter adapter = new CertificateAdapter(getActivity(), certificates);
            for (int i = 0; i < certificates.size(); i++)
            {
                certificateListContainer.addView(adapter.getView(i, null, certificateListContainer));
            }
            certificateListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps each algorithm to its display string in input order, matching encryptionAlgorithmCodes
     * index by index.
     */
    private List<String> encryptionAlgorithmNames(List<EncryptionAlgorithm> encryptionAlgorithms)
    {
        List<String> result = new ArrayList<String>();
        for(EncryptionAlgorithm algorithm : encryptionAlgorithms)
        {
            int nameId;
            switch (algorithm)
            {
                case AES256:
                    nameId = R.string.encryption_algorithm_aes256;
                    break;
                case AES192:
                    nameId = R.string.encryption_algorithm_aes192;
                    break;
                case AES128:
                    nameId = R.string.encryption_algorithm_aes128;
                    break;
                case TRIPLE_DES:
                    nameId = R.string.encryption_algorithm_3des;
                    break;
                case RC2_128:
                    nameId = R.string.encryption_algorithm_rc2_128;
                    break;
                case RC2_64:
                    nameId = R.string.encryption_algorithm_rc2_64;
                    break;
                case DES:
                    nameId = R.string.encryption_algorithm_des;
                    break;
                case RC2_40:
                    nameId = R.string.encryption_algorithm_rc2_40bit;
                    break;
                default:
                    nameId = -1;
            }

            result.add(getString(nameId));
        }
        return result;
    }

    /**
     * Codes come from getCode, in the same order as the names.
     */
    private List<Integer> encryptionAlgorithmCodes(List<EncryptionAlgorithm> algorithms)
    {
        List<Integer> codes = new ArrayList<Integer>();
        for(EncryptionAlgorithm algorithm : algorithms)
        {
            codes.add(algorithm.getCode());
        }
        return codes;
    }

    /**
     * Like encryptionAlgorithmNames but for hash algorithms; the order matches signAlgorithmCodes.
     */
    private List<String> signAlgorithmNames(List<HashAlgorithm> algorithms)
    {
        List<String> result = new ArrayList<String>();
        for(HashAlgorithm algorithm : algorithms)
        {
            int nameId;
            switch (algorithm)
            {
                case SHA1:
                    nameId = R.string.signature_algorithm_sha1;
                    break;
                case MD5:
                    nameId = R.string.signature_algorithm_md5;
                    break;
                case SHA224:
                    nameId = R.string.signature_algorithm_sha224;
                    break;
                case SHA256:
                    nameId = R.string.signature_algorithm_sha256;
                    break;
                case SHA384:
                    nameId = R.string.signature_algorithm_sha384;
                    break;
                case SHA512:
                    nameId = R.string.signature_algorithm_sha512;
                    break;
                default:
                    nameId = -1;
            }

            result.add(getString(nameId));
        }
        return result;
    }

    /**
     * Values come from getValue, the same accessor that updateSignViews and
     * HashAlgorithm.fromValue use.
     */
    private List<Integer> signAlgorithmCodes(List<HashAlgorithm> algorithms)
    {
        List<Integer> codes = new ArrayList<Integer>();
        for(HashAlgorithm algorithm : algorithms)
        {
            codes.add(algorithm.getValue());
        }
        return codes;
    }

    /**
     * Builds one row per alias for the installed-certificates list. Each row is tagged with its
     * position so that a click can find the alias again.
     */
    private class CertificateAdapter extends ArrayAdapter<String> implements View.OnClickListener
    {
        CertificateAdapter(Context context, List<String> certificateList)
        {
            super(context, R.layout.certificate_list_item, R.id.certificate_alias_name, certificateList);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            String alias = getItem(position);
            View result = super.getView(position, view, parent);
            result.setTag(position);

            TextView titleView = ViewUtils.findChildView(result, R.id.certificate_alias_name);
            titleView.setText(alias);

            View overDueView = ViewUtils.findChildView(result, R.id.certificate_over_due);
            CertificateInfo certificateInfo = certificateMap.get(alias);
            // The overdue marker is shown only once the details are loaded and report the
            // certificate as expired; a null entry hides it.
            overDueView.setVisibility(certificateInfo != null && certificateInfo.isExpired() ? View.VISIBLE : View.GONE);

            result.setOnClickListener(this);
            return result;
        }

        /**
         * Opens the certificate details screen only when the alias's details are loaded. A click
         * on a row still waiting on loadCertificateInfos does nothing.
         */
        @Override
        public void onClick(View v)
        {
            Object tag = v.getTag();
            if (tag instanceof Integer)
            {
                int position = (Integer)tag;
                String alias = getItem(position);
                if (alias != null)
                {
                    CertificateInfo certificateInfo = certificateMap.get(alias);
                    if (certificateInfo != null)
                    {
                        AnalyticsTracker.trackEvent(activity, "certificate_details", certificateInfo.isExpired() ? "view_certificate_details_over_due_date" : "view_certificate_details_settings");
                        Intent intent = CertificateActivity.createInstallIntent(activity,
                            certificateInfo);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Provider that owns every S/MIME setting this screen edits. For encryption that is on/off,
     * whether it goes without a certificate, its alias and algorithm; for signing, on/off, alias
     * and algorithm; plus whether each is required and the encryption prompt flag. It also
     * supplies the offered algorithm lists, the info text, the account address used to find a
     * default alias, and whether account or email settings are being edited. The fragment reads
     * these values again on each redraw.
     */
    interface SMIMESettingsProvider
    {
        boolean isEncryptionEnabled();

        boolean isEncryptionNotUsed();

        String getEncryptionAlias();

        EncryptionAlgorithm getEncryptionAlgorithm();

        List<EncryptionAlgorithm> getEncryptionAlgorithms();

        void setEncryptionNotUsed(boolean yes);

        void setEncryptionAlias(String alias);

        void setEncryptionEnabled(boolean yes);

        void setEncryptionAlgorithm(EncryptionAlgorithm algorithm);

        boolean isEncryptionRequired();

        boolean isEncryptionPromptNeeded();

        void suppressEncryptionPrompt();

        boolean isSignEnabled();

        boolean isSignRequired();

        HashAlgorithm getSignAlgorithm();

        List<HashAlgorithm> getSignAlgorithms();

        void setSignAlgorithm(HashAlgorithm algorithm);

        void setSignAlias(String alias);

        void setSignEnabled(boolean enable);

        String getSignAlias();

        CharSequence getInfoText();

        String getAccountAddress();

        boolean isAccountSettings();
    }
}
