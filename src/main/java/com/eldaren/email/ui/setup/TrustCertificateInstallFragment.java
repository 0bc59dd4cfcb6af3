/*
 * Shows a certificate and lets the user trust or untrust it under its alias, then leaves the
 * screen on success. The "mode" argument, read in onCreate, picks the store: the app key store
 * when true and the authorized-ID list when false. isTrusted, installTrust and removeTrust each
 * branch on that flag the same way. The click handler queries the store again on every click
 * instead of caching the state. Page start and end are reported to statistics in onResume and
 * onPause.
 */
package com.eldaren.email.ui.setup;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.common.ToastManager;

import java.security.cert.X509Certificate;

public class TrustCertificateInstallFragment extends TrustCertificateFragment {

    /**
     * Key under which the certificate is looked up, added or removed in whichever store
     * useKeyStore selects.
     */
    private String certificateAlias;
    /**
     * True sends trust operations to AppKeyStoreManager and false to AuthorizedIdManager; read
     * from the "mode" argument.
     */
    private boolean useKeyStore;

    /**
     * Bundles the certificate, alias and mode under the keys that onCreate reads back, so a
     * recreated fragment gets the same arguments.
     */
    public static TrustCertificateInstallFragment newInstance(final X509Certificate certificate, final String certificateAlias, final boolean useKeyStore) {
        TrustCertificateInstallFragment fragment = new TrustCertificateInstallFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("certificate", certificate);
        bundle.putString("certificate_alias", certificateAlias);
        bundle.putBoolean("mode", useKeyStore);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Title text and icons go onto views held by the parent class, after the parent's own menu
        // setup has run.
        String titleText = getResources().getString(2131230961);
        titleView.setText(titleText);

        Drawable certificateIcon = getResources().getDrawable(2130837698);
        titleView.setCompoundDrawablesWithIntrinsicBounds(certificateIcon, null, null, null);

        Drawable checkmarkDrawable = getResources().getDrawable(2130837699);
        trustButton.setCompoundDrawablesWithIntrinsicBounds(checkmarkDrawable, null, null, null);

        // Sets the button text from the current trust state, so it offers the right action when
        // the screen opens.
        updateTrustLabel();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupCertificateView(view, certificateAlias);
        return view;
    }

    /**
     * The label names the opposite of the current state: untrust when trusted, trust otherwise.
     */
    private void updateTrustLabel() {
        if (isTrusted()) {
            String untrustThis = getResources().getString(2131230967);
            trustButton.setText(untrustThis);
        } else {
            String trustThis = getResources().getString(2131230964);
            trustButton.setText(trustThis);
        }
    }

    private boolean isTrusted() {
        return useKeyStore ? AppKeyStoreManager.getInstance().isTrusted(certificateAlias): AuthorizedIdManager.getInstance().containsId(certificateAlias);
    }

    /**
     * In key store mode the result of verifying a one-element chain is returned as is. In ID mode
     * an alias that is already present yields false, so a second install is reported as a failure
     * rather than repeated.
     */
    private boolean installTrust() {
        if (useKeyStore) {
            return AppKeyStoreManager.getInstance().verifyChain(java.util.Collections.singletonList(certificate), certificateAlias);
        }
        if (AuthorizedIdManager.getInstance().containsId(certificateAlias)) {
            return false;
        }
        AuthorizedIdManager.getInstance().installId(certificateAlias);
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the alias stays null and the mode defaults to false, which selects the
        // authorized-ID store.
        if (getArguments() != null){
            certificateAlias = getArguments().getString("certificate_alias");
            useKeyStore = getArguments().getBoolean("mode");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengStatistics.onPageStart(getActivity(), "CertificateInstallTrustCertificate");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageEnd(getActivity(), "CertificateInstallTrustCertificate");
    }

    /**
     * Mirrors isTrusted: it removes the alias from the same store and returns that store's success
     * flag.
     */
    private boolean removeTrust() {
        return useKeyStore ? AppKeyStoreManager.getInstance().removeCertificates(certificateAlias): AuthorizedIdManager.getInstance().removeId(certificateAlias);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.trust_or_untrust:
                // Trust state is read at click time, so the action matches the store even if the
                // store changed after the label was set.
                if (isTrusted()) {
                    boolean rc = removeTrust();
                    if (!rc) {
                        ToastManager.showToast(getResources().getString(2131230968));
                    } else {
                        ToastManager.showToast(getResources().getString(2131230969));
                        // The screen is left only on success; after a failed removal it stays open
                        // and shows the failure toast.
                        getActivity().onBackPressed();
                    }
                } else {
                    boolean rc = installTrust();
                    if (rc) {
                        ToastManager.showToast(getResources().getString(2131230966));
                        getActivity().onBackPressed();
                    } else {
                        ToastManager.showToast(getResources().getString(2131230965));
                    }
                }
                break;
            case R.id.certificate_detail:
                // Showing the details is handed to the callback held by the parent class.
                certificateCallback.showCertificateDetail();
                break;
            default:
                // Only the trust toggle and the detail button are handled. Any other view id
                // is ignored.
                break;
        }
    }
}
