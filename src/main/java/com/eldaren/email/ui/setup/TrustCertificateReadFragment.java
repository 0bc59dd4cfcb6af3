/*
 * Read-only certificate screen that shows the certificate under its alias, with no menu actions,
 * and ignores clicks. The alias comes from the arguments that newInstance sets. onCreate enables
 * the options menu, so onPrepareOptionsMenu runs and sets the action bar title. Page start and end
 * are reported in onResume and onPause.
 */
package com.eldaren.email.ui.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.ui.UmengStatistics;

import java.security.cert.X509Certificate;

public class TrustCertificateReadFragment extends TrustCertificateFragment {
    private String certificateAlias;

    public static TrustCertificateReadFragment newInstance(final X509Certificate certificate, final String certificateAlias) {
        TrustCertificateReadFragment fragment = new TrustCertificateReadFragment();
        Bundle bundle = new Bundle();
        bundle.putString("certificate_alias", certificateAlias);
        bundle.putSerializable("certificate", certificate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops every menu item, so this screen shows no actions.
        menu.clear();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        activity.getActionBar().setTitle(2131231529);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Assumes arguments are present, so the fragment must be created through newInstance.
        certificateAlias = getArguments().getString("certificate_alias");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupCertificateView(view, certificateAlias);
        return view;
    }

    /**
     * Read-only: clicks on the certificate view take no action.
     */
    @Override
    public void onClick(final View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
        UmengStatistics.onPageStart(getActivity(), "CertificatePrivateCertificateDetail");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageEnd(getActivity(), "CertificatePrivateCertificateDetail");
    }
}
