/*
 * Settings screen for S/MIME signing and encryption: two switches, two certificate pickers and a
 * list of installed certificates, with every choice written to the host. In onResume,
 * reloadCertificates reads aliases from AuthorizedIdManager on an AsyncTask and fills
 * certificateMap with null placeholders. fetchCertificateDetails then replaces those nulls with
 * CertificateData and redraws the list. updateViews reconciles host settings against
 * certificateMap and drives the switches and pickers, while syncSelectedCertificates runs after
 * the first details load to auto-pick certificates. Switch changes, dialog buttons and KeyChain
 * alias picks end in host setters followed by updateViews or reloadCertificates.
 */
package com.eldaren.email.ui.setting;

import android.animation.LayoutTransition;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eldaren.email.R;
import android.util.Pair;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.ActionItem;
import com.eldaren.email.widget.OnSettingItemChangedListener;
import com.eldaren.email.widget.SwitchItem;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encryption Setting UI
 */
public class EncryptionSignSettingFragment extends BaseFragment<SMIMEActivity> implements View.OnClickListener{

    public EncryptionSignSettingFragment() {
        this.className = "SES";
    }

    /**
     * The switches are read by the AsyncTask callbacks and dialog handlers to learn the state the
     * user asked for.
     */
    SwitchItem signSwitch;
    private ActionItem signCertItem;
    SwitchItem encryptionSwitch;
    private ActionItem encryptionCertItem;
    private LinearLayout certificateListContainer;

    /**
     * Keys are the authorized aliases and define which host aliases count as existing in
     * updateViews. Values stay null until fetchCertificateDetails loads the X509 data, so readers
     * must expect null values.
     */
    Map<String, CertificateData> certificateMap = new HashMap<>();
    /**
     * Guards certificateMap between the per-alias writes in loadCertificateData on a background
     * thread and the clear-and-refill in applyAuthorizedIds.
     */
    final Object lock = new Object();
    /**
     * While true and host.shouldAutoSelectCertificates() holds, updateViews disables pickers that
     * have no usable choice so syncSelectedCertificates can fill them after the first details
     * load.
     */
    boolean initialLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which sets the toolbar title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_search_sender_setting, container, false);

        Toolbar toolbar = (Toolbar) UiUtilities.findView(v, R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        signSwitch = (SwitchItem) UiUtilities.findView(v, R.id.sign_switch);
        // Both switches start off and both pickers hidden; the real state is applied by
        // updateViews once certificates load after onResume.
        signSwitch.setValue(false);
        signCertItem = (ActionItem) UiUtilities.findView(v, R.id.select_sign_cert);
        signCertItem.setOnClickListener(this);
        signCertItem.setVisibility(View.GONE);
        signSwitch.setOnSettingItemChangeListener(
                new OnSettingItemChangedListener() {
                    @Override
                    public void onSettingChanged(boolean checked) {
                        // The switch value is read after the change, so the event names the new
                        // state.
                        UmengStatistics.trackEvent(activity, "smime_settings", signSwitch.getValue() ? "enable_default_sign" : "disable_default_sign");
                        // The certificate count is queried off the main thread, and the decision
                        // runs in onPostExecute on the UI thread, where touching views and dialogs
                        // is allowed.
                        new AsyncTask<Void, Void, Boolean>(){
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return hasCertificates(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean hasCert) {
                                onSignToggleResult(hasCert);
                            }

                            protected Boolean hasCertificates(Void... params) {
                                // Only the count of authorized ids matters here; the aliases
                                // themselves are not needed to choose between prompting and
                                // picking.
                                final int certCount = AuthorizedIdManager.getInstance().getAuthorizedIdCount();
                                return certCount > 0;
                            }

                            protected void onSignToggleResult(Boolean hasCertificates){
                                // Turning signing on with no alias stored opens the install prompt
                                // when no certificates exist, otherwise the picker. In both cases
                                // the host's sign flag is set later by the dialog callbacks. With
                                // an alias already stored, signing is enabled at once. Turning the
                                // switch off always disables signing.
                                if (signSwitch.getValue()){
                                    if (TextUtils.isEmpty(host.getSignCertificateAlias())) {
                                        if (!hasCertificates){
                                            UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog");
                                            showNoSignCertificateDialog();
                                        }else {
                                            UmengStatistics.trackEvent(activity, "smime_settings", "choose_sign_certificate");
                                            showSelectCertificateDialog(true);
                                        }
                                    }else {
                                        host.setSignEnabled(true);
                                    }
                                }else {
                                    host.setSignEnabled(false);
                                }
                            }
                        }.execute();
                    }
                }
        );
        encryptionSwitch = (SwitchItem) UiUtilities.findView(v, R.id.encryption_switch);
        encryptionSwitch.setValue(false);
        encryptionCertItem = (ActionItem) UiUtilities.findView(v, R.id.select_encryption_cert);
        encryptionCertItem.setOnClickListener(this);
        encryptionCertItem.setVisibility(View.GONE);
        encryptionSwitch.setOnSettingItemChangeListener(
                new OnSettingItemChangedListener() {
                    @Override
                    public void onSettingChanged(boolean checked) {
                        UmengStatistics.trackEvent(activity, "smime_settings", encryptionSwitch.getValue() ? "enable_default_encryption" : "disable_default_encryption");
                        new AsyncTask<Void, Void, Boolean>(){
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return hasCertificates(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean hasCert) {
                                onEncryptionToggleResult(hasCert);
                            }

                            protected Boolean hasCertificates(Void... params) {
                                final int certCount = AuthorizedIdManager.getInstance().getAuthorizedIdCount();
                                return certCount > 0;
                            }

                            protected void onEncryptionToggleResult(Boolean hasCertificates){
                                if (encryptionSwitch.getValue()){
                                    // An empty encryption alias is accepted when the host's
                                    // without-certificate flag is set. Only a missing alias
                                    // without that flag leads to the prompt or the picker.
                                    if (!host.isEncryptWithoutCertificate() && TextUtils.isEmpty(host.getEncryptionCertificateAlias())) {
                                        if (!hasCertificates){
                                            // When the user earlier ticked the don't-ask box,
                                            // encryption is enabled without a certificate straight
                                            // away, skipping the dialog.
                                            if (!host.shouldPromptNoEncryptionCertificate()){
                                                UmengStatistics.trackEvent(activity, "smime_settings", "no_encryption_certificate_without_no_ask");
                                                host.setEncryptionEnabled(true);
                                                host.setEncryptWithoutCertificate(true);
                                                updateViews();
                                            }else {
                                                UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog");
                                                showNoEncryptionCertificateDialog();
                                            }
                                        }else {
                                            UmengStatistics.trackEvent(activity, "smime_settings", "choose_encryption_certificate");
                                            showSelectCertificateDialog(false);
                                        }
                                    }else {
                                        host.setEncryptionEnabled(true);
                                    }
                                }else {
                                    host.setEncryptionEnabled(false);
                                    // With no certificates installed, updateViews also clears a
                                    // leftover without-certificate flag once encryption is off and
                                    // hides its picker.
                                    updateViews();
                                }
                            }
                        }.execute();
                    }
                }
        );
        UiUtilities.findView(v, R.id.install_certificate).setOnClickListener(this);
        final LinearLayout signAndEncryptionRoot = (LinearLayout) UiUtilities.findView(v, R.id.root);
        // LayoutTransition animates the pickers and the certificate list as updateViews and
        // refreshCertificateList show or hide them.
        signAndEncryptionRoot.setLayoutTransition(new LayoutTransition());
        certificateListContainer = (LinearLayout) UiUtilities.findView(v, R.id.certificate_list_container);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (activity.getSupportActionBar() != null) {
            UiUtilities.resetActionBar(activity.getSupportActionBar(), menu);
            activity.getSupportActionBar().setTitle(getResources().getString(R.string.sign_and_encryption));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume rebuilds certificateMap and the list from AuthorizedIdManager,
        // which may have changed while the screen was hidden.
        reloadCertificates();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_sign_cert:
                UmengStatistics.trackEvent(activity, "smime_settings", "choose_sign_certificate");
                showSelectCertificateDialog(true);
                break;
            case R.id.select_encryption_cert:
                UmengStatistics.trackEvent(activity, "smime_settings", "choose_encryption_certificate");
                showSelectCertificateDialog(false);
                break;
            case R.id.install_certificate:
                UmengStatistics.trackEvent(activity, "smime_settings", "install_certificate");
                // Opens the system KeyChain alias picker with no key type, issuer, host or
                // preselected alias and port -1. An empty alias means the user backed out or
                // installation failed. A picked alias is authorized with no follow-up action, so
                // the host's sign and encryption choices stay as they were.
                KeyChain.choosePrivateKeyAlias(getActivity(),
                        new KeyChainAliasCallback() {
                            @Override
                            public void alias(String alias) {
                                if(TextUtils.isEmpty(alias)) {
                                    UmengStatistics.trackEvent(activity, "smime_settings", "install_certificate_fail_or_back");
                                } else {
                                    UmengStatistics.trackEvent(activity, "smime_settings", "install_certificate_success");
                                    authorizeCertificate(alias, null);
                                }
                            }
                        },
                        null,
                        null,
                        null,
                        -1,
                        null);
                break;
        }
    }

    /**
     * Installs the alias in AuthorizedIdManager off the main thread. Back on the UI thread it runs
     * afterAuthorized, if given, before reloadCertificates, so the host aliases set by the
     * runnable are in place when updateViews checks them against the new map. A null alias does
     * nothing.
     */
    private void authorizeCertificate(final String alias, final Runnable afterAuthorized) {
        if (alias != null) {
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    return installAuthorizedId(params);
                }

                @Override
                protected void onPostExecute(Void result) {
                    onAuthorized(result);
                }

                protected Void installAuthorizedId(Void... params) {
                    AuthorizedIdManager.getInstance().installId(alias);
                    return null;
                }

                protected void onAuthorized(Void v) {
                    if (afterAuthorized != null) {
                        afterAuthorized.run();
                    }
                    reloadCertificates();
                }
            }.execute();
        }
    }

    /**
     * Shown when signing is switched on and no certificate is installed; no don't-ask box is
     * offered. Installing a certificate sets it as both the sign and the encryption alias and
     * enables signing. Declining or cancelling turns the sign switch back off.
     */
    final void showNoSignCertificateDialog() {
        EncryptionSignSettingFragment$NoCertificateDialog noCertificateDlg = EncryptionSignSettingFragment$NoCertificateDialog.create(getActivity(), activity.getString(R.string.no_sign_certificate_dialog_title), activity.getString(R.string.no_sign_certificate_dialog_positive_button), false);
        noCertificateDlg.showDialog();
        noCertificateDlg.setCallback(new DialogBase.DialogCallback() {
            @Override
            public void onPositiveClick() {
                UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_install");
                KeyChain.choosePrivateKeyAlias(getActivity(),
                        new KeyChainAliasCallback() {
                            @Override
                            public void alias(final String alias) {
                                if(TextUtils.isEmpty(alias)) {
                                    UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_install_fail_or_back");
                                } else {
                                    UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_install_success");
                                    authorizeCertificate(alias, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs after installId, so the following reload finds
                                            // this alias in certificateMap and updateViews keeps
                                            // it instead of clearing it.
                                            host.setSignEnabled(true);
                                            host.setSignCertificateAlias(alias);
                                            host.setEncryptionCertificateAlias(alias);
                                            host.setEncryptWithoutCertificate(false);
                                        }
                                    });
                                }
                            }
                        },
                        null,
                        null,
                        null,
                        -1,
                        null);
            }

            @Override
            public void onNegativeClick() {
                UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_cancel");
                signSwitch.setValue(false);
            }

            @Override
            public void onCancel() {
                UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_sign_certificate_dialog_cancel");
                signSwitch.setValue(false);
            }
        });
    }

    /**
     * Variant of the sign prompt that offers the don't-ask box. The negative button here means
     * encrypt without a certificate; with the box ticked, the host also stops future prompts,
     * which the encryption switch handler checks through shouldPromptNoEncryptionCertificate. Only
     * cancelling turns the switch back off.
     */
    final void showNoEncryptionCertificateDialog(){
        final EncryptionSignSettingFragment$NoCertificateDialog noCertificateDlg = EncryptionSignSettingFragment$NoCertificateDialog.create(getActivity(), activity.getString(R.string.no_encryption_certificate_dialog_title), activity.getString(R.string.no_encryption_certificate_dialog_positive_button), true);
        noCertificateDlg.showDialog();
        noCertificateDlg.setCallback(new DialogBase.DialogCallback() {
            @Override
            public void onPositiveClick() {
                UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_install");
                KeyChain.choosePrivateKeyAlias(getActivity(),
                        new KeyChainAliasCallback() {
                            @Override
                            public void alias(final String alias) {
                                if(TextUtils.isEmpty(alias)) {
                                    UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_install_fail_or_back");
                                } else {
                                    UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_install_success");
                                    authorizeCertificate(alias, new Runnable() {
                                        @Override
                                        public void run() {
                                            host.setEncryptionEnabled(true);
                                            host.setSignCertificateAlias(alias);
                                            host.setEncryptionCertificateAlias(alias);
                                            host.setEncryptWithoutCertificate(false);
                                        }
                                    });
                                }
                            }
                        },
                        null,
                        null,
                        null,
                        -1,
                        null);
            }

            @Override
            public void onNegativeClick() {
                // The box is read at click time, after the user had the chance to toggle it.
                if (noCertificateDlg.isDontAskChecked()) {
                    UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_without_no_ask");
                    host.disableNoEncryptionCertificatePrompt();
                }else {
                    UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_without");
                }
                // Both flags are set before updateViews, so its check for a missing encryption
                // certificate finds the without-certificate flag and leaves encryption on.
                host.setEncryptWithoutCertificate(true);
                host.setEncryptionEnabled(true);
                updateViews();
            }

            @Override
            public void onCancel() {
                UmengStatistics.trackEvent(activity, "smime_settings", "prompt_no_encryption_certificate_dialog_cancel");
                encryptionSwitch.setValue(false);
            }
        });
    }

    /**
     * signOrEncrypt is true for the sign picker and false for the encryption one. The dialog gets
     * the current alias for that feature and every key of certificateMap. It also gets
     * !signOrEncrypt and, for encryption only, the host's without-certificate flag.
     */
    private void showSelectCertificateDialog(final boolean signOrEncrypt) {
        final String selectedCert = signOrEncrypt ? host.getSignCertificateAlias() : host.getEncryptionCertificateAlias();

        final SelectCertificateDialog dialog = SelectCertificateDialog.newInstance(getActivity(),
                selectedCert,
                certificateMap.keySet(),
                !signOrEncrypt,
                !signOrEncrypt && host.isEncryptWithoutCertificate());
        dialog.showDialog();
        dialog.setCallback(new DialogBase.DialogCallback() {
            @Override
            public void onPositiveClick() {
                // A null result is treated as no certificate: cert is null and noPreferCert false.
                final SelectCertificateDialog.CertificateResult result = dialog.getResult();
                final String cert = result != null ? result.certificate : null;
                final boolean noPreferCert = result != null && result.isNone;
                if (signOrEncrypt){
                    UmengStatistics.trackEvent(activity, "smime_settings", TextUtils.isEmpty(cert) ? "choose_sign_certificate_none" : "choose_sign_certificate_one");
                }else {
                    if (!noPreferCert) {
                        UmengStatistics.trackEvent(activity, "smime_settings", TextUtils.isEmpty(cert) ? "choose_encryption_certificate_none" : "choose_encryption_certificate_one");
                    }else {
                        UmengStatistics.trackEvent(activity, "smime_settings", "choose_encryption_certificate_without_certificate");
                    }
                }
                // The chosen alias is always stored. Enabling only sticks when the switch is on
                // and the choice is usable; otherwise switch and host flag are both turned off.
                // Example: sign switch on, empty choice gives switch off and signing disabled.
                if (signOrEncrypt){
                    host.setSignCertificateAlias(cert);
                    if (signSwitch.getValue()){
                        if (!TextUtils.isEmpty(cert)) {
                            host.setSignEnabled(true);
                        }else {
                            signSwitch.setValue(false);
                            host.setSignEnabled(false);
                        }
                    }else {
                        host.setSignEnabled(false);
                    }
                }else {
                    host.setEncryptionCertificateAlias(cert);
                    // For encryption, the without-certificate choice counts as usable even though
                    // cert may be null.
                    host.setEncryptWithoutCertificate(noPreferCert);
                    if (encryptionSwitch.getValue()){
                        if (noPreferCert || !TextUtils.isEmpty(cert)) {
                            host.setEncryptionEnabled(true);
                        }else {
                            encryptionSwitch.setValue(false);
                            host.setEncryptionEnabled(false);
                        }
                    }else {
                        host.setEncryptionEnabled(false);
                    }
                }
                updateViews();
            }

            @Override
            public void onNegativeClick() {
                UmengStatistics.trackEvent(activity, "smime_settings", signOrEncrypt ? "choose_sign_certificate_install" : "choose_encryption_certificate_install");
                // The negative button installs a new certificate through KeyChain. Once
                // authorized, it becomes both the sign and encryption alias, clears the
                // without-certificate flag and enables only the feature this picker was opened
                // for.
                KeyChain.choosePrivateKeyAlias(getActivity(),
                        new KeyChainAliasCallback() {
                            @Override
                            public void alias(final String alias) {
                                if(TextUtils.isEmpty(alias)) {
                                    UmengStatistics.trackEvent(activity, "smime_settings", signOrEncrypt ? "choose_sign_certificate_install_fail_or_back" : "choose_encryption_certificate_install_fail_or_back");
                                } else {
                                    UmengStatistics.trackEvent(activity, "smime_settings", signOrEncrypt ? "choose_sign_certificate_install_success" : "choose_encryption_certificate_install_success");
                                    authorizeCertificate(alias, new Runnable() {
                                        @Override
                                        public void run() {
                                            host.setSignCertificateAlias(alias);
                                            host.setEncryptionCertificateAlias(alias);
                                            host.setEncryptWithoutCertificate(false);
                                            if (signOrEncrypt) {
                                                host.setSignEnabled(true);
                                            }else {
                                                host.setEncryptionEnabled(true);
                                            }
                                        }
                                    });
                                }

                            }
                        },
                        null,
                        null,
                        null,
                        -1,
                        null);
            }

            @Override
            public void onCancel() {
                UmengStatistics.trackEvent(activity, "smime_settings", signOrEncrypt ? "choose_sign_certificate_cancel" : "choose_encryption_certificate_cancel");
                // updateViews resets the switches from host state, so a switch turned on before
                // the picker opened returns to the host's value.
                updateViews();
            }
        });
    }

    /**
     * Reads the alias list off the main thread. On the UI thread it rebuilds certificateMap with
     * null placeholders, starts the details fetch, redraws the list and updates the views. Results
     * that arrive while activityCreated is false are dropped.
     */
    final void reloadCertificates(){
        new AsyncTask<Void, Void, List<String>>(){
            @Override
            protected List<String> doInBackground(Void... params) {
                return loadAuthorizedIds(params);
            }

            @Override
            protected void onPostExecute(List<String> aliases) {
                applyAuthorizedIds(aliases);
            }

            protected List<String> loadAuthorizedIds(Void... params) {
                return AuthorizedIdManager.getInstance().getAuthorizedIdAliases();
            }

            protected void applyAuthorizedIds(final List<String> aliases){
                if (!activityCreated) {
                    return;
                }
                synchronized(lock) {
                    // Clearing first drops aliases that are no longer authorized; the following
                    // updateViews then clears any host alias missing from the map.
                    certificateMap.clear();
                    if (aliases != null && aliases.size() > 0) {
                        for(String alias : aliases) {
                            // Null values mark aliases whose details are still loading; they
                            // already count as existing in updateViews because only keys are
                            // checked.
                            certificateMap.put(alias, null);
                        }
                        // This only starts another AsyncTask, so holding lock here doesn't wait on
                        // the per-alias locking inside loadCertificateData.
                        fetchCertificateDetails(aliases);
                    }
                }
                // The list is drawn at once with alias names only; overdue icons appear after the
                // details load triggers a second refresh.
                refreshCertificateList(aliases);
                updateViews();
            }

        }.execute();
    }

    private void fetchCertificateDetails(@NonNull final List<String> aliases) {
        // With an empty map there is nothing to fetch, and no second refresh or auto-selection
        // happens.
        if (certificateMap == null || certificateMap.size() == 0)
            return;
        new AsyncTask<Void, Void, List<String>>(){
            @Override
            protected List<String> doInBackground(Void... params) {
                return loadCertificateData(params);
            }

            @Override
            protected void onPostExecute(List<String> names) {
                onCertificatesLoaded(names);
            }

            protected List<String> loadCertificateData(Void... params) {
                // Each entry is written under lock one at a time. Aliases whose certificate comes
                // back null keep their null placeholder, which the adapter and
                // syncSelectedCertificates skip.
                for(String alias: aliases) {
                    X509Certificate x509Certificate = AuthorizedIdManager.getInstance().getCertificate(alias);
                    if (x509Certificate != null) {
                        synchronized(lock) {
                            CertificateData certificateData = new CertificateData(x509Certificate, alias);
                            certificateMap.put(alias, certificateData);
                        }
                    }
                }
                // The result is unused; onCertificatesLoaded redraws from the captured aliases.
                return null;
            }

            protected void onCertificatesLoaded(List<String> names){
                // Auto-selection runs only while initialLoad is still true. updateViews leaves it
                // true only when auto-select is on and a picker still lacks a valid choice, and
                // clearing it first makes the updateViews inside syncSelectedCertificates show the
                // new picks.
                if (initialLoad){
                    initialLoad = false;
                    syncSelectedCertificates();
                }
                refreshCertificateList(aliases);
            }
        }.execute();
    }

    /**
     * An empty or null list hides the container without removing its old rows. Otherwise the rows
     * are rebuilt through a fresh adapter whose getView is called directly, because the container
     * is a plain LinearLayout.
     */
    private void refreshCertificateList(List<String> aliases) {
        if (aliases == null || aliases.size() == 0) {
            certificateListContainer.setVisibility(View.GONE);
        } else {
            certificateListContainer.removeAllViews();
            EncryptionSignSettingFragment$ListItemAdapter adapter = new EncryptionSignSettingFragment$ListItemAdapter(this, getActivity(), aliases);
            for (int i = 0; i < aliases.size(); i++) {
                View v = adapter.getView(i, null, certificateListContainer);
                certificateListContainer.addView(v);
            }
            certificateListContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles host settings with certificateMap, then mirrors them into the switches and
     * pickers. A stored alias not in the map is cleared. A feature whose certificate is gone is
     * disabled, except encryption while the without-certificate flag is on.
     */
    final void updateViews(){
        final String currentSignCert = host.getSignCertificateAlias();
        final boolean currentSignCertExists = !TextUtils.isEmpty(currentSignCert) && certificateMap.keySet().contains(currentSignCert);
        if (!TextUtils.isEmpty(currentSignCert) && !currentSignCertExists) {
            host.setSignCertificateAlias((String) null);
        }
        if (host.isSignEnabled() && TextUtils.isEmpty(host.getSignCertificateAlias())){
            host.setSignEnabled(false);
        }
        final String currentEncryptionCert = host.getEncryptionCertificateAlias();
        final boolean currentNoPreferCert = host.isEncryptWithoutCertificate();
        final boolean currentEncryptionCertExists = !TextUtils.isEmpty(currentEncryptionCert) && certificateMap.keySet().contains(currentEncryptionCert);
        if (!TextUtils.isEmpty(currentEncryptionCert) && !currentEncryptionCertExists) {
            host.setEncryptionCertificateAlias((String) null);
        }
        if (host.isEncryptionEnabled() && !currentEncryptionCertExists && !currentNoPreferCert) {
            host.setEncryptionEnabled(false);
        }
        // With no certificates, signing is forced off and its picker hidden. The encryption picker
        // shows only the without-certificate label when that mode is active, and a leftover flag
        // is cleared once encryption is off.
        if (certificateMap.keySet().size() == 0){
            signSwitch.setValue(false);
            signCertItem.setVisibility(View.GONE);
            encryptionSwitch.setValue(host.isEncryptionEnabled());
            if (currentNoPreferCert && host.isEncryptionEnabled()) {
                encryptionCertItem.setValue(activity.getString(R.string.no_prefer_certificate));
                encryptionCertItem.setVisibility(View.VISIBLE);
            }else {
                if (currentNoPreferCert) {
                    host.setEncryptWithoutCertificate(false);
                }
                encryptionCertItem.setVisibility(View.GONE);
            }
        }else {
            signSwitch.setValue(host.isSignEnabled());
            // With auto-select on, initialLoad true and no stored alias in the map, the picker
            // keeps its old text and is disabled until syncSelectedCertificates fills it. Example:
            // no sign alias stored gives currentSignCertExists false, so signCertValid is false.
            boolean signCertValid = !(host.shouldAutoSelectCertificates() && initialLoad && !currentSignCertExists);
            if (signCertValid) {
                signCertItem.setValue(currentSignCertExists ? currentSignCert : activity.getString(R.string.security_pick));
            }
            signCertItem.setVisibility(View.VISIBLE);
            signCertItem.setEnabled(signCertValid);

            encryptionSwitch.setValue(host.isEncryptionEnabled());
            // The same hold applies to encryption, except that the without-certificate mode
            // already counts as a valid choice.
            boolean encryptionCertValid = !(host.shouldAutoSelectCertificates() && initialLoad && !currentEncryptionCertExists && !currentNoPreferCert);
            if (encryptionCertValid) {
                // Label priority: the without-certificate text, then the stored alias, then the
                // pick prompt.
                String encryptionCertAlias = currentNoPreferCert ? activity.getResources().getString(R.string.no_prefer_certificate) : currentEncryptionCertExists ? currentEncryptionCert : activity.getString(R.string.security_pick);
                encryptionCertItem.setValue(encryptionCertAlias);
            }
            encryptionCertItem.setVisibility(View.VISIBLE);
            encryptionCertItem.setEnabled(encryptionCertValid);
            // initialLoad stays true only while at least one picker is still waiting for
            // auto-selection.
            initialLoad = !signCertValid || !encryptionCertValid;
        }
    }

    /**
     * Picks the certificate matching the host's current certificate name, by alias or by subject
     * CN, ignoring case. Among several matches the latest notBefore wins, and ties keep the first
     * match in HashMap iteration order. Only pickers that updateViews disabled for auto-selection
     * receive the result, which may be null when nothing matches, and both pickers are re-enabled
     * at the end.
     */
    final void syncSelectedCertificates() {
        final List<Pair<Date, CertificateData>> validCerts = new ArrayList<>();
        final String systemCurrent = host.getCurrentCertificateName();
        for (CertificateData data: certificateMap.values()){
            if (data == null) {
                // the certificate of this alias could not be loaded
                continue;
            }
            // The alias is compared before the subject CN, and the else-if adds a certificate
            // matching both only once.
            if (data.getAlias() != null && data.getAlias().equalsIgnoreCase(systemCurrent)){
                validCerts.add(new Pair<Date, CertificateData>(data.getNotBefore(), data));
            }else if (data.getSubjectCn() != null && data.getSubjectCn().equalsIgnoreCase(systemCurrent)){
                validCerts.add(new Pair<Date, CertificateData>(data.getNotBefore(), data));
            }
        }
        String selectedAlias = null;
        if (validCerts.size() > 0){
            if (validCerts.size() == 1){
                selectedAlias = validCerts.get(0).second.getAlias();
            }else {
                CertificateData selected = null;
                for (Pair<Date, CertificateData> pair: validCerts){
                    //Select with latest notBefore
                    if (selected == null || pair.second.getNotBefore().after(selected.getNotBefore())){
                        selected = pair.second;
                    }
                }
                if (selected != null){
                    selectedAlias = selected.getAlias();
                }
            }
        }
        boolean changed = false;
        if (!signCertItem.isEnabled()){
            host.setSignCertificateAlias(selectedAlias);
            changed = true;
        }
        if (!encryptionCertItem.isEnabled()){
            host.setEncryptionCertificateAlias(selectedAlias);
            changed = true;
        }
        // initialLoad is already false here, so this updateViews shows the new choices instead of
        // holding the pickers back again.
        if (changed){
            updateViews();
        }
        // Re-enabling after updateViews leaves both pickers usable even when nothing was changed.
        signCertItem.setEnabled(true);
        encryptionCertItem.setEnabled(true);
    }

}
