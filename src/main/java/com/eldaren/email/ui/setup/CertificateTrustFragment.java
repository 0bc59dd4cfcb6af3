/*
 * Shows a server certificate that failed verification and lets the user accept or reject it.
 * newInstance packs the failure code and certificate into the arguments, and onCreate reads them
 * back. onCreateView then fills in the expiry date, the subject and issuer name fields, and the
 * hint rows that match the failure code. onCreateOptionsMenu replaces the action bar with a custom
 * done/cancel view, and its clicks pass through onClick to the host's TrustDecisionListener.
 * onCreateView reads the certificate without a check, so the fragment must be created through
 * newInstance or given the same arguments.
 */
package com.eldaren.email.ui.setup;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.platform.security.DistinguishedNameParser;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

public class CertificateTrustFragment extends BaseFragment<CertificateTrustFragment.TrustDecisionListener> implements View.OnClickListener {

    protected View doneButton;
    protected TextView doneText;
    protected TextView cancelText;
    /**
     * Raw failure code from the arguments; it stays 0 until onCreate reads them, and onCreateView
     * maps it through CertificateFailure.fromCode.
     */
    private int exceptionReason = 0;
    /**
     * Restored from the arguments Bundle in onCreate, so the same certificate is shown again after
     * the fragment is recreated.
     */
    protected X509Certificate certificate;

    public CertificateTrustFragment(){
        className = "TFR";
    }

    /**
     * The certificate goes into the arguments as a Serializable (X509Certificate is serializable
     * through java.security.cert.Certificate), which lets onCreate rebuild the fragment's state
     * after recreation.
     */
    public static CertificateTrustFragment newInstance(int exReason, X509Certificate certificate) {
        CertificateTrustFragment fragment = new CertificateTrustFragment();

        Bundle args = new Bundle();

        args.putInt("exception_reason", exReason);
        args.putSerializable("certificate", certificate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the accept/deny buttons are never
        // installed.
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        // If there are no arguments, certificate stays null and exceptionReason stays 0.
        if(bundle != null) {
            certificate = (X509Certificate) bundle.getSerializable("certificate");
            exceptionReason = bundle.getInt("exception_reason");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        ViewUtils.resetActionBar(actionBar, menu);
        ViewUtils.setActionBarVisible(activity, true);
        if (actionBar != null) {
            // Setting only DISPLAY_SHOW_CUSTOM turns off the title and home elements, so the
            // inflated done/cancel view takes the whole bar.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            final LayoutInflater inflator = activity.getLayoutInflater();
            final View customView = inflator.inflate(R.layout.actionbar_custom_view_done_cancel, null);
            final ActionBar.LayoutParams customNavLayout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(customView, customNavLayout);

            // onClick dispatches on the ids of these two containers, so the layout ids and the
            // checks in onClick must stay in sync.
            doneButton = customView.findViewById(R.id.actionbar_done);
            doneText = (TextView) customView.findViewById(R.id.actionbar_done_text);
            View cancelButton = customView.findViewById(R.id.actionbar_cancel);
            cancelText = (TextView) ViewUtils.findChildView(customView, R.id.actionbar_cancel_text);
            doneButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            doneText.setText(getResources().getString(R.string.cert_trust_decision_accept));
            cancelText.setText(getResources().getString(R.string.cert_trust_decision_deny));

            Drawable doneDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_action_accept);
            doneText.setCompoundDrawablesWithIntrinsicBounds(doneDrawable, null, null, null);
            Drawable cancelDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_action_refuse);
            cancelText.setCompoundDrawablesWithIntrinsicBounds(cancelDrawable, null, null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_trust_certificate, container, false);

        TextView certExpDate = (TextView) fragment.findViewById(R.id.cert_expiration_time);

        // The expiry time is the certificate's notAfter value, formatted as year-month-day and
        // 24-hour time in the app's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppRuntime.getLocale());
        String expDate = sdf.format(certificate.getNotAfter());
        certExpDate.setText(expDate);

        ViewGroup subjectDN = (ViewGroup) fragment.findViewById(R.id.cert_subject_dn);
        ViewGroup issuerDN = (ViewGroup) fragment.findViewById(R.id.cert_issuer_dn);
        // The subject's common name is returned and shown again as the domain. The issuer's return
        // value is ignored because its fields are already filled inside issuerDN.
        String commonName = fillDistinguishedName(subjectDN, certificate.getSubjectDN());
        fillDistinguishedName(issuerDN, certificate.getIssuerDN());
        TextView domainName = (TextView) fragment.findViewById(R.id.cert_domain_name);
        domainName.setText(commonName);
        View certHost = fragment.findViewById(R.id.cert_not_match_hostname);
        View certExp = fragment.findViewById(R.id.cert_expired_hint);
        // Each hint row is visible only when the decoded reason equals its own constant, so at
        // most one of the two hints shows for a given code. Any other code hides both.
        if(CertificateVerifyException.CertificateFailure.EXCEPTION_REASON_SERVER_MISMATCH
                == CertificateVerifyException.CertificateFailure.fromCode(exceptionReason)){
            certHost.setVisibility(View.VISIBLE);
        } else {
            certHost.setVisibility(View.GONE);
        }

        if(CertificateVerifyException.CertificateFailure.EXCEPTION_REASON_CERTIFICATE_EXPIRED
                == CertificateVerifyException.CertificateFailure.fromCode(exceptionReason)){
            certExp.setVisibility(View.VISIBLE);
        } else {
            certExp.setVisibility(View.GONE);
        }

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageStop in onPause under the same page name, so each visible period is
        // recorded once.
        AnalyticsTracker.onPageStart(getActivity(), "CertificateServerDetail");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "CertificateServerDetail");
    }

    /**
     * Parses the principal into a map keyed by attribute name and writes C, ST, L, O, OU and CN
     * into child views of parent. The subject and issuer layouts must contain the same child ids,
     * because every lookup is relative to parent. Returns the CN value, or "" when the name has
     * none.
     */
    private String fillDistinguishedName(ViewGroup parent, Principal principal) {
        Map<String, String> parseValue = DistinguishedNameParser.parseDnPrincipal(principal);
        TextView country = (TextView) parent.findViewById(R.id.cert_dn_country);
        country.setText(getDnValue(parseValue, "C"));

        TextView state = (TextView) parent.findViewById(R.id.cert_dn_state);
        state.setText(getDnValue(parseValue, "ST"));

        TextView locality = (TextView) parent.findViewById(R.id.cert_dn_locality);
        locality.setText(getDnValue(parseValue, "L"));

        TextView organization = (TextView) parent.findViewById(R.id.cert_dn_organization);
        organization.setText(getDnValue(parseValue, "O"));

        TextView organizationUnity = (TextView) parent.findViewById(R.id.cert_dn_organization_unit);
        organizationUnity.setText(getDnValue(parseValue, "OU"));

        TextView commonName = (TextView) parent.findViewById(R.id.cert_dn_common_name);
        String commonNameTxt = getDnValue(parseValue, "CN");
        commonName.setText(commonNameTxt);

        return commonNameTxt;
    }

    /**
     * Turns a missing attribute into "", so callers always get a non-null string. For example, a
     * name without an OU leaves the unit field blank.
     */
    private String getDnValue(Map<String, String> parsedMap, String key) {
        String value = parsedMap.get(key);
        return (value == null) ? "" : value;
    }
    
    @Override
    public void onClick(View v) {

        // Any view id other than the two action bar buttons throws, so this listener must only be
        // attached to those buttons.
        int id = v.getId();
        if (id == R.id.actionbar_done) {
            host.onTrustAccepted();
        } else if (id == R.id.actionbar_cancel) {
            host.onTrustDenied();
        } else {
            throw new RuntimeException("Clicked Unknown Widget.");
        }
    }

    /**
     * Implemented by the host that receives the user's decision. The fragment only calls these
     * methods and does not close itself.
     */
    public interface TrustDecisionListener {
        void onTrustAccepted();

        void onTrustDenied();
    }
}
