/*
 * Shows a server certificate that failed trust checks and lets the user accept or reject it.
 * newInstance packs the reason code and certificate into arguments, onCreate reads them back, and
 * onCreateView depends on them to render the expiry date, subject and issuer fields, and whichever
 * notice matches the reason. A custom action-bar view carries confirm and discard buttons, and
 * their clicks reach the host's CertificateDelegate through onClick.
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

import com.eldaren.email.R;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.platform.security.X509CertificateUtils;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

public class TrustCertificateFragment extends BaseFragment<TrustCertificateFragment.CertificateDelegate> implements View.OnClickListener {
    protected View confirmButton;
    protected TextView serverTitleView;
    protected TextView serverSubtitleView;
    /**
     * Stays 0 unless arguments supply a code; read through ExceptionReason.fromCode.
     */
    private int exceptionReason;
    /**
     * Null when no arguments were set; onCreateView dereferences it, so the fragment has to come
     * from newInstance.
     */
    protected X509Certificate certificate;

    public TrustCertificateFragment() {
        this.exceptionReason = 0;
        this.simpleName = "TFR";
    }

    /**
     * The reason code and certificate travel in a Bundle under "exception_reason" and
     * "certificate", which onCreate reads back.
     */
    public static TrustCertificateFragment newInstance(int exceptionReason, X509Certificate certificate) {
        TrustCertificateFragment fragment = new TrustCertificateFragment();
        Bundle args = new Bundle();
        args.putInt("exception_reason", exceptionReason);
        args.putSerializable("certificate", certificate);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and builds the action-bar buttons.
        this.setHasOptionsMenu(true);
        if(this.getArguments() != null) {
            this.certificate = (X509Certificate)this.getArguments().getSerializable("certificate");
            this.exceptionReason = this.getArguments().getInt("exception_reason");
        }

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = this.activity.getSupportActionBar();
        UiUtilities.resetActionBar(actionBar, menu);
        UiUtilities.setActionBarVisible(this.activity, true);
        // With no action bar, no buttons are built and no clicks ever arrive.
        if(actionBar != null) {
            actionBar.setDisplayOptions(16);
            View view = this.activity.getLayoutInflater().inflate(R.layout.actionbar_apply_or_discard, (ViewGroup)null);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(-1, -1));
            this.confirmButton = view.findViewById(R.id.apply_changes);
            this.serverTitleView = (TextView)view.findViewById(R.id.apply_title);
            View discardButton = view.findViewById(R.id.discard_changes);
            this.serverSubtitleView = UiUtilities.<TextView>findView(view, R.id.apply_subtitle);
            // Both buttons share this listener; onClick tells them apart by id.
            this.confirmButton.setOnClickListener(this);
            discardButton.setOnClickListener(this);
            this.serverTitleView.setText(this.getResources().getString(R.string.trust_server_certificate));
            this.serverSubtitleView.setText(this.getResources().getString(R.string.trust_account_certificate));
            Drawable drawable = ContextCompat.getDrawable(this.activity, R.drawable.ic_forward_black_24dp);
            this.serverTitleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            drawable = ContextCompat.getDrawable(this.activity, R.drawable.ic_error_black_24dp);
            this.serverSubtitleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.certificate_detail, container, false);
        TextView expiredDate = (TextView)fragmentView.findViewById(R.id.expired_date);
        // Expiry is shown with second precision in the app's locale.
        SimpleDateFormat certificateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", UIEnvironmentUtils.getLocale());
        expiredDate.setText(certificateFormat.format(this.certificate.getNotAfter()));
        ViewGroup subjectGroup = (ViewGroup)fragmentView.findViewById(R.id.subject_group);
        ViewGroup issuerGroup = (ViewGroup)fragmentView.findViewById(R.id.issuer_group);
        // The subject's CN is returned so it can also head the page; the issuer's CN appears only
        // inside its own group.
        String subjectCommonName = this.bindPrincipal(subjectGroup, certificate.getSubjectDN());
        this.bindPrincipal(issuerGroup, this.certificate.getIssuerDN());
        TextView commonName = (TextView)fragmentView.findViewById(R.id.certificate_common_name);
        commonName.setText(subjectCommonName);
        View serverMismatch = fragmentView.findViewById(R.id.server_mismatch);
        View expired = fragmentView.findViewById(R.id.certificate_expired);
        // Each notice is checked on its own; a code that matches neither reason hides both.
        if(CertificateNotTrustException.ExceptionReason.EXCEPTION_REASON_SERVER_MISMATCH == CertificateNotTrustException.ExceptionReason.fromCode(exceptionReason)) {
            serverMismatch.setVisibility(View.VISIBLE);
        } else {
            serverMismatch.setVisibility(View.GONE);
        }

        if(CertificateNotTrustException.ExceptionReason.EXCEPTION_REASON_CERTIFICATE_EXPIRED == CertificateNotTrustException.ExceptionReason.fromCode(exceptionReason)) {
            expired.setVisibility(View.VISIBLE);
        } else {
            expired.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start here pairs with the stop in onPause under the same page name.
        UmengStatistics.onPageStart(this.getActivity(), "CertificateServerDetail");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageStop(this.getActivity(), "CertificateServerDetail");
    }

    /**
     * Parses the distinguished name into a map, fills six fields by attribute key, and returns the
     * CN. For "CN=x, O=y", the domain field shows x, the organization field shows y and the other
     * fields are blank.
     */
    private String bindPrincipal(ViewGroup group, Principal principal) {
        Map<String, String> params = X509CertificateUtils.parseDistinguishedName(principal);
        ((TextView)group.findViewById(R.id.cerficate_country)).setText(this.getCertificateField(params, "C"));
        ((TextView)group.findViewById(R.id.certificate_province)).setText(this.getCertificateField(params, "ST"));
        ((TextView)group.findViewById(R.id.certificate_location)).setText(this.getCertificateField(params, "L"));
        ((TextView)group.findViewById(R.id.certificate_organize)).setText(this.getCertificateField(params, "O"));
        ((TextView)group.findViewById(R.id.certificate_organize_unit)).setText(this.getCertificateField(params, "OU"));
        String commonName = this.getCertificateField(params, "CN");
        ((TextView)group.findViewById(R.id.certificate_domain)).setText(commonName);
        return commonName;
    }

    private String getCertificateField(Map<String, String> params, String key) {
        // Absent attributes become "", so no TextView is ever given null.
        String value = params.get(key);
        if(value == null) {
            value = "";
        }

        return value;
    }

    public void onClick(View view) {
        // The apply button accepts and the discard button rejects; any other id throws a
        // RuntimeException rather than being ignored.
        int id = view.getId();
        if(id == R.id.apply_changes) {
            this.host.onAccept();
        } else {
            if(id != R.id.discard_changes) {
                throw new RuntimeException("Clicked Unknown Widget.");
            }

            this.host.onReject();
        }

    }

    /**
     * Implemented by the host; each tap calls exactly one of these methods.
     */
    public interface CertificateDelegate {
        void onAccept();

        void onReject();
    }
}
