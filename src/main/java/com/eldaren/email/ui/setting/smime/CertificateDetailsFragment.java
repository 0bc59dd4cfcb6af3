/*
 * Shows the fields of the host's certificate and lets the user act on it from the action bar.
 * Views are found in onCreateView and filled from the host's certificate in onActivityCreated. For
 * a remove-action host, each resume puts the header into a verifying state until the host's chain
 * check reports back. Menu invalidation drives the action bar: onCreateOptionsMenu picks either a
 * custom cancel/action bar or a plain titled bar, and onPrepareOptionsMenu labels the action as
 * remove or install from the host's installed state. Clicks go to the host's install and remove
 * calls, whose callbacks refresh the menu and header.
 */
package com.eldaren.email.ui.setting.smime;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;

public class CertificateDetailsFragment extends BaseFragment<CertificateActivity> implements View.OnClickListener {
    private TextView versionView;
    private TextView serialNumberView;
    private TextView signatureAlgView;
    private TextView signatureHashView;
    private TextView issuerView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView issuedToView;
    private TextView publicKeyView;
    private CertificateDetailsHeaderView headerView;
    public CertificateDetailsFragment() {
        className = "CDF";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the
        // action bar set up there would never be configured.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.certificate_details_fragment, container, false);
        Toolbar toolbar = (Toolbar)ViewUtils.findChildView(view, R.id.toolbar_view);
        // The toolbar from this layout becomes the activity's action bar, which the options-menu
        // callbacks configure later.
        activity.setSupportActionBar(toolbar);
        headerView = (CertificateDetailsHeaderView) ViewUtils.findChildView(view, R.id.certificate_header);
        versionView = (TextView)ViewUtils.findChildView(view, R.id.certificate_version);
        serialNumberView = (TextView)ViewUtils.findChildView(view, R.id.certificate_sn);
        signatureAlgView = (TextView)ViewUtils.findChildView(view, R.id.certificate_sigalgname);
        signatureHashView = (TextView)ViewUtils.findChildView(view, R.id.certificate_sighashalgname);
        issuerView = (TextView)ViewUtils.findChildView(view, R.id.certificate_issuer);
        startDateView = (TextView)ViewUtils.findChildView(view, R.id.certificate_date_start);
        endDateView = (TextView)ViewUtils.findChildView(view, R.id.certificate_date_end);
        issuedToView = (TextView)ViewUtils.findChildView(view, R.id.certificate_issue_to);
        publicKeyView = (TextView)ViewUtils.findChildView(view, R.id.certificate_public_key);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null certificate leaves every field blank, and no error is shown.
        CertificateInfo certificate = host.getCertificate();

        if (certificate != null) {
            versionView.setText(String.valueOf(certificate.getVersion()));
            serialNumberView.setText(certificate.getSerialNumber());
            signatureAlgView.setText(certificate.getSignatureAlgorithm());
            signatureHashView.setText(certificate.getHashAlgorithmName());
            issuerView.setText(certificate.getIssuerName());
            startDateView.setText(certificate.getNotBeforeString());
            // An expired certificate gets the overdue label after its end date and the hint color.
            // The other branch sets the secondary color explicitly, so the color is defined in
            // both cases.
            if (certificate.isExpired()) {
                endDateView.setText(certificate.getNotAfterString() + "  " + activity.getString(R.string.certificate_over_due_date));
                endDateView.setTextColor(ThemeColors.getHintTextColor());
            } else {
                endDateView.setText(certificate.getNotAfterString());
                endDateView.setTextColor(ThemeColors.getSecondaryTextColor());
            }
            issuedToView.setText(certificate.getSubjectName());
            publicKeyView.setText(certificate.getPublicKeyAlgorithm());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the chain is checked again each time the screen returns.
        // Without the remove action, the status header is hidden and no check starts.
        if (host.isRemoveAction()) {
            headerView.setVerifying(true);
            host.verifyChain(new CertificateStateListener() {
                @Override
                public void onStateChanged(boolean optionMenuChanged, boolean valid) {
                    if (optionMenuChanged) {
                        activity.invalidateOptionsMenu();
                    }
                    headerView.updateStatus(host.isInstalled(), valid);
                }
            });
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // getValidity is a Boolean and null means no result yet. A contact's certificate gets
            // the custom bar only after an invalid result has been reported; the user's own
            // identity always has it, as its action removes the identity.
            if (!host.isRemoveAction() || host.getValidity() != null && (!host.getValidity())) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                View actionBarView = activity.getLayoutInflater().inflate(R.layout.actionbar_certificate_details, null);
                actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
                View cancel = ViewUtils.findChildView(actionBarView, R.id.actionbar_cancel);
                cancel.setOnClickListener(this);
                View action = ViewUtils.findChildView(actionBarView, R.id.actionbar_action);
                action.setOnClickListener(this);
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setTitle(R.string.certificate_detail_actionbar_title);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Only the custom bar holds the action text; when no custom view is set, nothing is
            // relabeled.
            View view = actionBar.getCustomView();
            if (view != null) {
                TextView actionView = (TextView)ViewUtils.findChildView(view, R.id.actionbar_action_text);
                // The label and icon follow the host's current installed state, so each
                // invalidateOptionsMenu after an install or removal flips the action between
                // remove and install.
                if (host.isInstalled()) {
                    actionView.setText(activity.getString(R.string.remove));
                    actionView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_action_remove), null, null, null);
                } else {
                    actionView.setText(activity.getString(R.string.certificate_detail_action_install));
                    actionView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_action_trust), null, null, null);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionbar_cancel) {
            AnalyticsTracker.trackEvent(activity, "certificate_details", "view_certificate_details_cancel");
            activity.onBackPressed();
        } else if (view.getId() == R.id.actionbar_action) {
            // For a remove-action host, the button toggles the public certificate: it removes it
            // when installed and installs it otherwise. Both callbacks rebuild the menu so the
            // label flips, and both pass false as validity to the header. Without the remove
            // action, the button removes the private certificate and closes the activity when
            // done.
            if (host.isRemoveAction()) {
                if (host.isInstalled()) {
                    host.removePublicCertificate(new Runnable() {
                        @Override
                        public void run() {
                            activity.invalidateOptionsMenu();
                            headerView.updateStatus(host.isInstalled(), false);
                        }
                    });
                } else {
                    host.installPublicCertificate(new Runnable() {
                        @Override
                        public void run() {
                            activity.invalidateOptionsMenu();
                            headerView.updateStatus(host.isInstalled(), false);
                        }
                    });
                }
            } else {
                host.removePrivateCertificate(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }
    }

    /**
     * Callback from the host's chain check: optionMenuChanged asks for a menu rebuild, and valid
     * is the outcome of the check.
     */
    interface CertificateStateListener {
        void onStateChanged(boolean optionMenuChanged, boolean valid);
    }

}
