/*
 * Shows the details of one certificate and lets the user trust, distrust or install it.
 * onCreateView caches the detail views, onActivityCreated fills them from
 * host.getCertificateData() and sets the status panel, and the options-menu callbacks place a
 * custom action bar whose action label follows host.isTrusted(). A tap on that action calls back
 * into host, and the callback either refreshes the menu and status or finishes the activity. The
 * views are read in these later callbacks, so onCreateView must have run first.
 */
package com.eldaren.email.ui.setting;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.email.UiUtilities;

public class CertificateDetailsFragment extends BaseFragment<CertificateActivity> implements View.OnClickListener {

    private ImageView statusIcon;
    private TextView statusText;
    private TextView versionText;
    private TextView serialNumberText;
    private TextView algNameText;
    private TextView hashAlgNameText;
    private TextView issuerText;
    private TextView startDateText;
    private TextView endDateText;
    private TextView subjectText;
    private TextView publicKeyText;
    private View statusPanel;
    private View warningView;
    private TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment, and the custom action bar with its trust action would not appear.
        setHasOptionsMenu(true);
    }

    {
        // This instance initializer assigns className during construction, before any lifecycle
        // callback runs.
        className = "CDF";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_certificate_details, container, false);

        Toolbar toolbar = (Toolbar) UiUtilities.findView(view, R.id.toolbar);
        // The toolbar becomes the activity's support action bar here, and that is what
        // getSupportActionBar returns later in the options-menu callbacks.
        activity.setSupportActionBar(toolbar);
        // Each view is cached in a field because onActivityCreated, updateStatus and the click
        // callbacks update them after this method returns.
        statusPanel = UiUtilities.findView(view, R.id.status_pannel);
        statusIcon = (ImageView) UiUtilities.findView(view, R.id.certificate_statu_icon);
        statusText = (TextView) UiUtilities.findView(view, R.id.certificate_status_text);
        warningView = UiUtilities.findView(view, R.id.certificate_warning_pannel_stub);
        titleText = (TextView) UiUtilities.findView(view, R.id.certificate_title_text);
        versionText = (TextView) UiUtilities.findView(view, R.id.version_info);
        serialNumberText = (TextView) UiUtilities.findView(view, R.id.serial_number_info);
        algNameText = (TextView) UiUtilities.findView(view, R.id.algorithm_info);
        hashAlgNameText = (TextView) UiUtilities.findView(view, R.id.hash_algorithm_info);
        issuerText = (TextView) UiUtilities.findView(view, R.id.issuer_info);
        startDateText = (TextView) UiUtilities.findView(view, R.id.start_date_info);
        endDateText = (TextView) UiUtilities.findView(view, R.id.end_date_info);
        subjectText = (TextView) UiUtilities.findView(view, R.id.subject_info);
        publicKeyText = (TextView) UiUtilities.findView(view, R.id.public_key_info);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CertificateData certificateData = host.getCertificateData();
        // With no certificate data, the fields keep their layout defaults and updateStatus is not
        // run, so the status panel also keeps its layout visibility.
        if (certificateData != null) {
            versionText.setText(String.valueOf(certificateData.getVersion()));
            serialNumberText.setText(certificateData.getSerialNumber());
            algNameText.setText(certificateData.getSigAlgName());
            hashAlgNameText.setText(certificateData.getHashAlgName());
            issuerText.setText(certificateData.getIssuerCn());
            startDateText.setText(certificateData.getNotBeforeString());
            // An expired certificate gets the end-date hint appended after two spaces and the
            // attention colour. A current or not-yet-valid one shows the plain date in the
            // secondary text colour, which also resets any earlier attention colour.
            if (certificateData.isExpired()) {
                endDateText.setText(certificateData.getNotAfterString() + "  "
                        + activity.getString(R.string.certificate_end_date_hint));
                endDateText.setTextColor(activity.getResources().getColor(R.color.attention_color));
            } else {
                endDateText.setText(certificateData.getNotAfterString());
                endDateText.setTextColor(activity.getResources().getColor(R.color.secondary_text));
            }
            subjectText.setText(certificateData.getSubjectCn());
            publicKeyText.setText(certificateData.getPublicKeyAlgorithm());

            updateStatus();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // 16 is ActionBar.DISPLAY_SHOW_CUSTOM. Passing it alone turns on the custom view and
            // turns off the other display options, such as the title and home button.
            actionBar.setDisplayOptions(16);
            View navigationAction = activity.getLayoutInflater().inflate(R.layout.action_bar_navigation_view, null);
            actionBar.setCustomView(navigationAction, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                    ActionBar.LayoutParams.FILL_PARENT));
            // Both the up arrow and the action item route to onClick, which tells them apart by
            // view id.
            UiUtilities.findView(navigationAction, R.id.navigation_up).setOnClickListener(this);
            UiUtilities.findView(navigationAction, R.id.navigation_menu_finish).setOnClickListener(this);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            // The custom view exists only after onCreateOptionsMenu has set it, hence the null
            // check.
            if (view != null) {
                TextView actionText = (TextView) UiUtilities.findView(view, R.id.navigation_menu_text);
                // The label and icon describe the next action: a trusted certificate offers
                // uninstall and distrust with a cross, and an untrusted one offers install and
                // trust with a tick. This runs again after each invalidateOptionsMenu in onClick,
                // so the label stays in step with the trust state.
                if (host.isTrusted()) {
                    actionText.setText(activity.getString(R.string.certificate_unistall_and_distrust));
                    actionText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
                            activity, R.drawable.email_drop_down_icon_action_cross), null, null, null);
                } else {
                    actionText.setText(activity.getString(R.string.certificate_install_and_trust));
                    actionText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
                            activity, R.drawable.email_drop_down_icon_action_tick), null, null, null);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.navigation_up) {
            UmengStatistics.trackEvent(activity, "certificate_details", "view_certificate_details_cancel");
            activity.onBackPressed();
        } else if (v.getId() == R.id.navigation_menu_finish) {
            // There are three cases. A valid, untrusted certificate calls trustCertificate, a
            // valid, trusted one calls removeCertificate, and anything not valid calls
            // installCertificate. The first two callbacks redraw the menu label and the status
            // panel in place, while the install callback closes the activity.
            if (host.isValid()) {
                if (!host.isTrusted()) {
                    host.trustCertificate(new Runnable() {
                        @Override
                        public void run() {
                            activity.invalidateOptionsMenu();
                            updateStatus();
                        }
                    });
                } else {
                    host.removeCertificate(new Runnable() {
                        @Override
                        public void run() {
                            activity.invalidateOptionsMenu();
                            updateStatus();
                        }
                    });
                }
            } else {
                host.installCertificate(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }
    }

    void updateStatus() {
        // A valid certificate shows the status panel and hides the warning view. The panel has a
        // green success line when the certificate is trusted, or an attention-coloured
        // not-associated line otherwise. An invalid certificate hides only the status panel and
        // leaves the warning view as it was.
        if (host.isValid()) {
            if (host.isTrusted()) {
                statusIcon.setImageResource(R.drawable.select_encrypt_ok_image);
                statusText.setText(activity.getString(R.string.certificate_status_success));
                statusText.setTextColor(activity.getResources().getColor(R.color.dropdown_green));
            } else {
                statusIcon.setImageResource(R.drawable.select_encrypt_fail_image);
                statusText.setText(activity.getString(R.string.certificate_status_unasociated));
                statusText.setTextColor(activity.getResources().getColor(R.color.attention_color));
            }
            warningView.setVisibility(View.GONE);
            statusPanel.setVisibility(View.VISIBLE);
        } else {
            statusPanel.setVisibility(View.GONE);
        }
    }

    interface CertificateDetailDelegate {
    }
}
