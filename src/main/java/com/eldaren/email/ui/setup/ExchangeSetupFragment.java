/*
 * Server-settings screen for an account using Protocol.EAS, built on BaseServerSetupFragment. With
 * hideAdvanced true it fills the fields from host.getCurrentConfig() and starts with the advanced
 * section collapsed; otherwise it fills only the email and the login password and shows
 * everything. validateInput checks each field, isDataChanged compares the fields with the stored
 * account, and buildAccount turns them back into an Account2 when done is pressed. A backslash
 * prefix on the username and a default EAS port from PortResolver are applied the same way when
 * loading, comparing and building.
 */
package com.eldaren.email.ui.setup;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.account.Account2;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.flags.FeatureSet;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.convert.PortResolver;
import com.eldaren.email.helper.CommonUtils;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.CertificateSelector;
import com.eldaren.email.widget.CustomScrollView2;
import com.eldaren.email.widget.setting.KeyEmailEditor;
import com.eldaren.email.widget.setting.KeyPwdEditor;
import com.eldaren.email.widget.setting.KeyTextEditor;
import com.eldaren.email.widget.setting.SwitchItem;

/**
 * Also serves the certificate selector's request to pick a client certificate, through
 * openCertificateChooser and onActivityResult.
 */
public class ExchangeSetupFragment extends BaseServerSetupFragment implements CertificateSelector.HostActivityCallback {
    private KeyEmailEditor usernameEditor;
    private KeyEmailEditor emailEditor;
    private KeyPwdEditor passwordEditor;
    private KeyTextEditor serverEditor;
    private KeyTextEditor portEditor;
    private SwitchItem sslSwitch;
    private CertificateSelector certificateSelector;
    private TextView certificateAlias;
    protected boolean advanceShown = false;//永久保持advance的显示与隐藏

    /**
     * Fixed at construction: true means stored settings are loaded and the advanced section starts
     * collapsed.
     */
    private final boolean hideAdvancedInitially;
    private CustomScrollView2 scrollContainer;

    /**
     * The system recreates fragments with the no-argument constructor, so a recreated instance
     * always has hideAdvanced false.
     */
    public ExchangeSetupFragment() {
        this(false);
    }

    public ExchangeSetupFragment(boolean hideAdvanced) {
        className = "CEX";
        hideAdvancedInitially = hideAdvanced;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores whether the advanced section was opened, under the same key
            // onSaveInstanceState writes.
            advanceShown = savedInstanceState.getBoolean("bundle_shown", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bundle_shown", advanceShown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(
                R.layout.setup_exchange_fragment, container, false);

        scrollContainer = (CustomScrollView2) rootView.findViewById(R.id.scroll_container);
        if (scrollContainer != null) {
            // Scrolling closes any open popup on the five editors.
            scrollContainer.setOnScrollListener(new CustomScrollView2.OnScrollListener() {
                @Override
                public void onScrolled() {
                    if (emailEditor.isPopupShowing()){
                        emailEditor.dismissPopup();
                    }
                    if (usernameEditor.isPopupShowing()){
                        usernameEditor.dismissPopup();
                    }
                    if (passwordEditor.isPopupShowing()){
                        passwordEditor.dismissPopup();
                    }
                    if (serverEditor.isPopupShowing()){
                        serverEditor.dismissPopup();
                    }
                    if (portEditor.isPopupShowing()){
                        portEditor.dismissPopup();
                    }
                }
            });
        }

        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(rootView, R.id.toolbar_view);
        // The layout's own toolbar becomes the action bar, so the base onCreateOptionsMenu places
        // done and cancel in it.
        activity.setSupportActionBar(toolbar);

        final LinearLayout layoutContainer = (LinearLayout) ViewUtils.findChildView(rootView, R.id.layout_container);

        // A restricted feature set disables the email, server and port editors and the SSL switch;
        // username and password are not affected here.
        FeatureSet featureSet = FeatureRegistry.getFeatureSet();
        usernameEditor = (KeyEmailEditor) ViewUtils.findChildView(rootView, R.id.account_username);
        emailEditor = (KeyEmailEditor) ViewUtils.findChildView(rootView, R.id.account_email);
        emailEditor.getEditor().setEnabled(!featureSet.isRestricted());

        passwordEditor = (KeyPwdEditor) ViewUtils.findChildView(rootView, R.id.account_password_editor);
        // The password-reveal eye is offered only when the host reports an existing account.
        passwordEditor.setShowEye(!host.isNewAccount());

        serverEditor = (KeyTextEditor) ViewUtils.findChildView(rootView, R.id.account_server);
        serverEditor.getEditor().setEnabled(!featureSet.isRestricted());

        final View advanceContainer = ViewUtils.findChildView(rootView, R.id.advance_container);
        portEditor = (KeyTextEditor) ViewUtils.findChildView(rootView, R.id.account_port);
        portEditor.getEditor().setEnabled(!featureSet.isRestricted());
        sslSwitch = (SwitchItem) ViewUtils.findChildView(rootView, R.id.account_ssl);
        // Toggling SSL overwrites the port with the default EAS port for the new SSL value,
        // discarding any port typed before.
        sslSwitch.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem item) {
                onSslChanged(sslSwitch.getValue());
                int currentPort = PortResolver
                        .getPort(Protocol.EAS, sslSwitch.getValue(), true);
                portEditor.setText(String.valueOf(currentPort));
            }
        });
        sslSwitch.setEnabled(!featureSet.isRestricted());
        // Zeroes the vertical padding of each child of the switch row.
        for (int i = 0; i < sslSwitch.getChildCount(); ++i) {
            View view = sslSwitch.getChildAt(i);
            ViewUtils.setPaddingTop(view, 0);
            ViewUtils.setPaddingBottom(view, 0);
        }
        certificateSelector = (CertificateSelector) ViewUtils.findChildView(rootView, R.id.client_certificate_selector);
        certificateAlias = (TextView) ViewUtils.findChildView(rootView, R.id.certificate_alias);

        final LinearLayout showAdvance = (LinearLayout) ViewUtils.findChildView(rootView, R.id.show_advance);
        Resources resources = getResources();
        int animationDuration = resources.getInteger(android.R.integer.config_longAnimTime);
        // Set on the container so that opening the advanced section fades it in.
        LayoutTransition transition = createLayoutTransition(animationDuration, 0, 0);
        layoutContainer.setLayoutTransition(transition);

        // For a new account the username is read-only, and onActivityCreated moves focus to the
        // password instead.
        if (host.isNewAccount()) {
            setReadOnlyWithError(
                    usernameEditor, getString(R.string.account_setup_username_uneditable_error)
            );
        }
        usernameEditor.addTextWatcher(domainSuffixWatcher);
        // The port accepts digits only, and its editor action hides the keyboard.
        portEditor.setKeyListener(DigitsKeyListener.getInstance());
        portEditor.setOnEditorActionListener(editorActionListener);
        certificateSelector.setHostActivity(this);
        certificateSelector.setFromFragment(this);
        // The section can only be opened here, never closed again; advanceShown then survives
        // recreation through the saved bundle.
        showAdvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceShown = true;
                showAdvance.setVisibility(View.GONE);
                advanceContainer.setVisibility(View.VISIBLE);
            }
        });

        // With hideAdvanced false the section is always shown, whatever the saved flag held; for
        // example, a recreated fragment always shows it.
        if (!hideAdvancedInitially) {
            advanceShown = true;
        }

        if (advanceShown) {
            showAdvance.setVisibility(View.GONE);
        } else {
            advanceContainer.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fields are filled only on first creation; after recreation the restored view state keeps
        // the user's edits.
        if (savedInstanceState == null) {
            loadAccountData();
        }
        // Posted to run later on the main thread; attached is checked because the fragment may
        // have been detached by then.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (attached) {
                    scrollContainer.scrollTo(0, 0);
                    if (host.isNewAccount()) {
                        focusAndShowKeyboard(passwordEditor.getEditor());
                    } else {
                        focusAndShowKeyboard(usernameEditor.getEditor());
                    }
                }
            }
        });
        onSslChanged(sslSwitch.getValue());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached here, after loadAccountData filled the fields in onActivityCreated, so typing
        // and focus changes in each field reach validateInput.
        attachWatchers(usernameEditor);
        attachWatchers(emailEditor);
        attachWatchers(passwordEditor);
        attachWatchers(serverEditor);
        attachWatchers(portEditor);
    }

    @Override
    protected String getEmailText() {
        return emailEditor.getText().toString().trim();
    }

    private void onSslChanged(boolean newValue) {

    }

    // Appends the account's server host after an '@' typed at the end of the username.
    TextWatcher domainSuffixWatcher = new TextWatcher() {

        // Set when an edit inserted exactly one character and it was '@'; afterTextChanged reads
        // it and clears it.
        private boolean atPending = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count == 1 && s.charAt(start) == '@') {
                atPending = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!atPending) {
                return;
            }

            String text = s.toString().trim();
            // True only when the first '@' is the last character. For example, \bob@ (length 5,
            // '@' at index 4) gets the host appended, while \bob@x or a second '@' blocks it.
            boolean endWithAt = text.indexOf('@') == text.length() - 1;
            // The focus check keeps text set from code from triggering the append.
            if (endWithAt && usernameEditor.getEditor().isFocused()) {
                // at is the length before appending, so the selection covers exactly the appended
                // host and typing replaces it.
                int at = usernameEditor.getEditor().length();
                String domain = host.getCurrentConfig().getIncomingHost();
                // The append re-enters this watcher with atPending still true, but the text no
                // longer ends in '@', so nothing more is added.
                usernameEditor.getEditor().append(domain);
                usernameEditor.getEditor().setSelection(at, usernameEditor.getText().length());
            }

            atPending = false;
        }
    };

    /**
     * Fills the fields once, either from the stored account or from the host's login password.
     */
    private void loadAccountData() {
        String emailAddress = host.getEmailAddress();
        String username = null;
        String password = null;
        String hostString = null;
        boolean useSsl = true;
        int portValue = -1;
        String certificate = null;
        if (hideAdvancedInitially) {
            Account2 account = host.getCurrentConfig();
            username = account.getUserName();
            // A name without a backslash is shown with one in front, so bob becomes \bob, while
            // dom\bob stays as is; buildAccount strips a single leading backslash again.
            if (username != null && username.indexOf('\\') < 0) {
                username = "\\" + username;
            }
            // The password field is filled from the account's sender name; isDataChanged and
            // buildAccount use the same pairing.
            password = account.getSenderName();
            hostString = account.getIncomingHost();
            useSsl = account.isSslEnabled();
            portValue = account.getIncomingPort();
            // The certificate alias comes from getOutgoingSecurity, the same field buildAccount
            // writes through withOutgoingSecurity.
            certificate = account.getOutgoingSecurity();
        } else {
            // New setup: only the login password is prefilled, username and server stay empty, and
            // SSL defaults to on.
            password = host.getLoginPassword();
        }

        usernameEditor.setText(username);
        emailEditor.setText(emailAddress);

        passwordEditor.setText(password);
        serverEditor.setText(hostString);

        sslSwitch.setValue(useSsl);

        // -1 means no stored port, so the default EAS port for the chosen SSL setting is used.
        if (portValue == -1) {
            portValue = PortResolver.getPort(Protocol.EAS, useSsl, true);
        }
        portEditor.setText(String.valueOf(portValue));

        if (certificate != null) {
            certificateSelector.setCertificate(certificate);
            certificateAlias.setText(certificate);
        }
    }

    @Override
    protected boolean validateInput() {
        boolean valid = true;
        // A username that is only a backslash counts as empty, since the prefixing leaves just
        // that for a blank name.
        if (!isFieldFilled(usernameEditor.getEditor())) {
            valid = false;
            usernameEditor.setError(getString(R.string.textview_error_empty));
        } else {
            usernameEditor.setError(null);
        }
        String emailString = getEmailText();
        if (TextUtils.isEmpty(emailString)) {
            valid = false;
            emailEditor.setError(getString(R.string.textview_error_empty));
        } else if (!emailString.equals(host.getEmailAddress())) {
            if (!EmailAddress.isValidAddress(emailString, true)) {
                valid = false;
                emailEditor.setError(getString(R.string.textview_error_email));
            } else {
                emailEditor.setError(null);
            }
        } else {
            emailEditor.setError(null);
        }

        if (TextUtils.isEmpty(passwordEditor.getEditor().getText())) {
            valid = false;
            passwordEditor.setError(getString(R.string.textview_error_empty));
        } else {
            passwordEditor.setError(null);
        }

        if (!CommonUtils.isValidUrl(serverEditor.getEditor())) {
            valid = false;
            serverEditor.setError(getString(R.string.textview_error_server_invalid));
        } else {
            serverEditor.setError(null);
        }

        if (!CommonUtils.isValidPort(portEditor.getEditor())) {
            valid = false;
            portEditor.setError(getString(R.string.textview_error_port_invalid));
        } else {
            portEditor.setError(null);
        }

        setDoneEnabled(valid);

        // The password-space check runs on every validation, whatever the result.
        SetupUtils.checkPasswordSpaces(activity, passwordEditor.getEditor());
        return valid;
    }

    private boolean isFieldFilled(EditText field) {
        String text = field.getText().toString().trim();
        return !(TextUtils.isEmpty(text) || text.equals("\\"));
    }

    @Override
    public void openCertificateChooser() {
        AnalyticsTracker.trackEventWithParams(
                activity,
                "setting_certificate_request", new String[0]);
        Intent intent = new Intent("com.eldaren.emailcommon.REQUEST_CERT");
        Uri data = Uri.parse("eas://com.eldaren.emailcommon/certrequest");
        intent.setData(data);
        startActivityForResult(intent, 0);
        activity.pushTrack("{CT}");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only a non-empty alias updates the selector and its label. An empty or missing extra
            // keeps the previous one.
            String certAlias = data.getStringExtra("CertificateRequestor.alias");
            if (!TextUtils.isEmpty(certAlias)) {
                certificateSelector.setCertificate(certAlias);
                certificateAlias.setText(certAlias);
            }
        }
    }

    @Override
    protected boolean isDataChanged() {
        boolean changed = true;
        Account2 account = host.getCurrentConfig();
        boolean useSsl = account.isSslEnabled();
        String userName = account.getUserName();
        if (userName != null && userName.indexOf('\\') < 0) {
            userName = "\\" + userName;
        }

        int storedPort = account.getIncomingPort();
        if (storedPort == -1) {
            storedPort = PortResolver.getPort(Protocol.EAS, useSsl, true);
        }
        try {
            Integer currentPort = Integer.valueOf(portEditor.getText().toString().trim());
            // equals on the boxed Integer compares values, since storedPort is boxed too.
            if (!currentPort.equals(storedPort)) {
                return true;
            }
        } catch (NumberFormatException e) {
            // an unparsable port falls through to the other comparisons
        }

        String senderName = account.getSenderName();
        // An absent sender name then matches an empty password field.
        if (senderName == null) {
            senderName = "";
        }

        // A null stored username or host never equals the field text, so either counts as a
        // change; the XOR is true when the switch and the stored flag differ.
        changed = !usernameEditor.getText().toString().equals(userName) ||
                !getEmailText().equals(host.getEmailAddress()) ||
                !passwordEditor.getText().toString().equals(senderName) ||
                !serverEditor.getText().toString().equals(account.getIncomingHost()) ||
                sslSwitch.getValue() ^ useSsl;

        return changed;
    }

    @Override
    protected Account2 buildAccount() {
        String loginName = usernameEditor.getText().toString().trim();
        // Removes one leading backslash: \bob becomes bob, and dom\bob stays.
        if (loginName.charAt(0) == '\\') {
            loginName = loginName.substring(1);
        }
        String senderEmail = emailEditor.getText().toString().trim();
        // Falls back to the login name when no email is entered.
        if (TextUtils.isEmpty(senderEmail)) {
            senderEmail = loginName;
        }
        // The host goes through CommonUtils.bracketIpv6Host before being used as both incoming
        // host and incoming user.
        String incomingHost = CommonUtils.bracketIpv6Host(serverEditor.getText().toString().trim());
        int incommingPort = Integer.valueOf(portEditor.getText().toString().trim());
        boolean useSsl = sslSwitch.getValue();

        String senderName = passwordEditor.getText().toString();
        Account2.AccountBuilder accountBuilder = new Account2.AccountBuilder();

        // The email text becomes the display name, the login name becomes email and alias, and the
        // password text becomes sender and reply name. The port fills both incoming and outgoing
        // port, SSL on turns on auto fetch while SSL off turns on push, and the chosen certificate
        // is stored as outgoing security.
        accountBuilder.withDisplayName(senderEmail).withEmail(loginName).withSenderName(senderName)
                .withAlias(loginName).withReplyName(senderName)
                .withIncomingHost(incomingHost).withIncomingPort(incommingPort)
                .withIncomingUser(incomingHost).withOutgoingPort(incommingPort)
                .withSslEnabled(useSsl).withTrustAllCerts(false)
                .withAutoFetch(useSsl).withPushEnabled(!useSsl).withProtocol(Protocol.EAS)
                .withOutgoingSecurity(certificateSelector.getCertificate());

        return accountBuilder.build();
    }
}
