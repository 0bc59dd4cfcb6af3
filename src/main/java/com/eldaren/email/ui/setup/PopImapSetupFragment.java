/*
 * Backs the manual POP3/IMAP server settings screen: it binds the form's editors, fills them from
 * the host's current Account2, validates them, reports whether anything differs from the stored
 * config and builds a new Account2 from the field values. onCreateView binds the views and wires
 * their listeners, onActivityCreated fills the fields on a fresh start and focuses one editor, and
 * onResume attaches the base-class watchers. The activated state of the SMTP check-box view is
 * shared state that decides whether the outgoing username and password mirror the incoming ones.
 * When the feature set is restricted, the email, both server, both port, both security and the
 * outgoing username controls are disabled.
 */
package com.eldaren.email.ui.setup;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.account.Account2;
import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.flags.FeatureSet;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.convert.PortResolver;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.CommonUtils;
import com.eldaren.email.widget.CustomScrollView2;
import com.eldaren.email.widget.setting.KeyEmailEditor;
import com.eldaren.email.widget.setting.KeyPwdEditor;
import com.eldaren.email.widget.setting.KeyTextEditor;
import com.eldaren.email.widget.setting.SwitchItem;

public class PopImapSetupFragment extends BaseServerSetupFragment {
    private KeyEmailEditor usernameEditor;
    private KeyEmailEditor emailEditor;
    private KeyPwdEditor incomingPasswordEditor;
    private KeyTextEditor incomingServerEditor;
    private KeyTextEditor incomingPortEditor;
    private SwitchItem incomingSecurityItem;
    private KeyEmailEditor outgoingUsernameEditor;
    private KeyPwdEditor outgoingPasswordEditor;
    private KeyTextEditor outgoingServerEditor;
    private KeyTextEditor outgoingPortEditor;
    private SwitchItem outgoingSecurityItem;
    /**
     * Its activated state is the mirroring flag: activated means the outgoing username and
     * password hold copies of the incoming ones and are disabled; the text watchers and focus
     * listeners read it on every event.
     */
    private ImageView smtpCheckBox;

    /**
     * Text colors for the outgoing credential editors: primary while they are editable, tertiary
     * while they mirror the incoming fields.
     */
    private int enabledTextColor;
    private int disabledTextColor;
    private CustomScrollView2 scrollContainer;

    public PopImapSetupFragment() {
        className = "CPI";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Colors are read here, before populateFields can call setSmtpMirroring, which uses both
        // of them.
        enabledTextColor = ThemeColors.getPrimaryTextColor();
        disabledTextColor = ThemeColors.getTertiaryTextColor();
        View root = inflater.inflate(R.layout.setup_pop_imap_fragment, container, false);
        scrollContainer = (CustomScrollView2) root.findViewById(R.id.scroll_container);
        if (scrollContainer != null) {
            // After each scroll, every editor whose hasErrorFocus reports true gets
            // focusEditorOnError called, in the order the fields appear in the form.
            scrollContainer.setOnScrollListener(new CustomScrollView2.OnScrollListener() {
                @Override
                public void onScrolled() {
                    if (emailEditor.hasErrorFocus()) {
                        emailEditor.focusEditorOnError();
                    }
                    if (usernameEditor.hasErrorFocus()) {
                        usernameEditor.focusEditorOnError();
                    }
                    if (incomingPasswordEditor.hasErrorFocus()) {
                        incomingPasswordEditor.focusEditorOnError();
                    }
                    if (incomingServerEditor.hasErrorFocus()) {
                        incomingServerEditor.focusEditorOnError();
                    }
                    if (incomingPortEditor.hasErrorFocus()) {
                        incomingPortEditor.focusEditorOnError();
                    }
                    if (outgoingUsernameEditor.hasErrorFocus()) {
                        outgoingUsernameEditor.focusEditorOnError();
                    }
                    if (outgoingPasswordEditor.hasErrorFocus()) {
                        outgoingPasswordEditor.focusEditorOnError();
                    }
                    if (outgoingServerEditor.hasErrorFocus()) {
                        outgoingServerEditor.focusEditorOnError();
                    }
                    if (outgoingPortEditor.hasErrorFocus()) {
                        outgoingPortEditor.focusEditorOnError();
                    }
                }
            });
        }

        Toolbar toolbar = (Toolbar) ViewUtils.findChildView(root, R.id.toolbar_view);
        activity.setSupportActionBar(toolbar);

        LinearLayout container2 = (LinearLayout) ViewUtils.findChildView(root, R.id.layout_container);
        FeatureSet featureSet = FeatureRegistry.getFeatureSet();
        // Under a restricted feature set, the preset email, server, port, security and outgoing
        // username controls stay fixed; the incoming username and both passwords remain editable.
        usernameEditor = (KeyEmailEditor) ViewUtils.findChildView(root, R.id.account_username);
        emailEditor = (KeyEmailEditor) ViewUtils.findChildView(root, R.id.account_email);
        emailEditor.getEditor().setEnabled(! featureSet.isRestricted());
        incomingPasswordEditor = (KeyPwdEditor) ViewUtils.findChildView(root, R.id.account_password_editor);
        incomingServerEditor = (KeyTextEditor) ViewUtils.findChildView(root, R.id.account_server);
        incomingServerEditor.getEditor().setEnabled(! featureSet.isRestricted());
        incomingPortEditor = (KeyTextEditor) ViewUtils.findChildView(root, R.id.account_port);
        incomingPortEditor.getEditor().setEnabled(! featureSet.isRestricted());
        incomingSecurityItem = (SwitchItem) ViewUtils.findChildView(root, R.id.account_security_type);
        incomingSecurityItem.setEnabled(! featureSet.isRestricted());
        outgoingUsernameEditor = (KeyEmailEditor) ViewUtils.findChildView(root, R.id.account_smtp_username);
        outgoingUsernameEditor.getEditor().setEnabled(! featureSet.isRestricted());
        outgoingPasswordEditor = (KeyPwdEditor) ViewUtils.findChildView(root, R.id.account_smtp_password_editor);
        outgoingServerEditor = (KeyTextEditor) ViewUtils.findChildView(root, R.id.account_server_smtp);
        outgoingServerEditor.getEditor().setEnabled(! featureSet.isRestricted());
        outgoingPortEditor = (KeyTextEditor) ViewUtils.findChildView(root, R.id.account_port_smtp);
        outgoingPortEditor.getEditor().setEnabled(! featureSet.isRestricted());
        outgoingSecurityItem = (SwitchItem) ViewUtils.findChildView(root, R.id.account_security_type_smtp);
        outgoingSecurityItem.setEnabled(! featureSet.isRestricted());
        smtpCheckBox = (ImageView) ViewUtils.findChildView(root, R.id.smtp_check_box);

        // While mirroring is on, each change to the incoming username is copied into the outgoing
        // username; the password watcher below does the same for the two passwords.
        usernameEditor.getEditor().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (smtpCheckBox.isActivated()) {
                    outgoingUsernameEditor.setText(usernameEditor.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        incomingPasswordEditor.getEditor().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (smtpCheckBox.isActivated()) {
                    outgoingPasswordEditor.setText(incomingPasswordEditor.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View saveAsAboveView = ViewUtils.findChildView(root, R.id.smtp_save_as_above);
        // Toggles mirroring: the current activated state is passed on, and setSmtpMirroring turns
        // mirroring off when given true and on when given false.
        saveAsAboveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean shouldMirror = smtpCheckBox.isActivated();
                setSmtpMirroring(shouldMirror);

            }
        });

        // Layout changes inside the container animate using the system long animation time; the
        // middle duration is two-thirds of it by integer division, e.g. 500 ms gives 333 ms.
        int layoutAnimationTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        LayoutTransition lt = createLayoutTransition(layoutAnimationTime, layoutAnimationTime * 2 / 3, layoutAnimationTime);
        container2.setLayoutTransition(lt);

        // For a new account both usernames are made read-only, each carrying the
        // uneditable-username message.
        if (host.isNewAccount()) {
            setReadOnlyWithError(usernameEditor,
                    getString(R.string.account_setup_username_uneditable_error));
            setReadOnlyWithError(outgoingUsernameEditor,
                    getString(R.string.account_setup_username_uneditable_error));
        }
        // The password eye toggle is offered only when editing an existing account.
        incomingPasswordEditor.setShowEye(!host.isNewAccount());
        outgoingPasswordEditor.setShowEye(!host.isNewAccount());

        // Ports accept digits only; CommonUtils.isValidPort in validateInput still checks the
        // value.
        incomingPortEditor.setKeyListener(DigitsKeyListener.getInstance());
        // Flipping incoming security replaces the port with PortResolver's default for the
        // protocol and security state (true selects the incoming side), overwriting any port typed
        // by hand.
        incomingSecurityItem.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem context) {
                int port = PortResolver.getPort(host.getCurrentConfig().getProtocol(), incomingSecurityItem.getValue(), true);
                incomingPortEditor.setText(String.valueOf(port));
            }
        });
        // Vertical padding is removed from the switch's children so the row lines up with the
        // editors; the outgoing switch below gets the same treatment.
        for (int i = 0; i < incomingSecurityItem.getChildCount(); i++) {
            View childView = incomingSecurityItem.getChildAt(i);
            ViewUtils.setPaddingTop(childView, 0);
            ViewUtils.setPaddingBottom(childView, 0);
        }

        outgoingPortEditor.setKeyListener(DigitsKeyListener.getInstance());
        outgoingSecurityItem.setOnSettingItemChangeListener(new SwitchItem.NoOpSwitchListener() {
            @Override
            public void onChanged(SwitchItem context) {
                int port = PortResolver.getPort(host.getCurrentConfig().getProtocol(), outgoingSecurityItem.getValue(), false);
                outgoingPortEditor.setText(String.valueOf(port));
            }
        });
        for (int i = 0; i < outgoingSecurityItem.getChildCount(); i++) {
            View childView = outgoingSecurityItem.getChildAt(i);
            ViewUtils.setPaddingTop(childView, 0);
            ViewUtils.setPaddingBottom(childView, 0);
        }

        // POP3 and IMAP get their own server label; for POP3 the incoming port field takes the
        // base editorActionListener, for IMAP its IME action moves to the next field. Any other
        // protocol keeps the layout's label.
        if (host.getCurrentConfig().getProtocol() == Protocol.POP3) {
            incomingServerEditor.setKey(getResources().getString(R.string.account_setup_incoming_pop_server_label));
            incomingPortEditor.setOnEditorActionListener(editorActionListener);
        } else if (host.getCurrentConfig().getProtocol() == Protocol.IMAP) {
            incomingServerEditor.setKey(getResources().getString(R.string.account_setup_incoming_imap_server_label));
            incomingPortEditor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fields are filled only on first creation, so text present after a recreation is not
        // overwritten by the stored config.
        if (savedInstanceState == null) {
            populateFields();
        }
        // Posted to the activity handler so it runs after the current work finishes; the attached
        // check skips it if the fragment has detached by then.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (attached) {
                    scrollContainer.scrollTo(0, 0);
                    // An existing account focuses the server field; a new account focuses the
                    // password, since its username is read-only.
                    if (!host.isNewAccount()) {
                        focusAndShowKeyboard(incomingServerEditor.getEditor());
                    } else {
                        focusAndShowKeyboard(incomingPasswordEditor.getEditor());
                    }
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        attachWatchers(emailEditor);
        attachWatchers(usernameEditor);
        // On focus the base focusListener runs first; then, while mirroring, the outgoing
        // username's error is cleared, since that field is disabled and follows the incoming one.
        // The password listener below does the same for the passwords.
        usernameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusListener.onFocusChange(v, hasFocus);
                if (hasFocus && smtpCheckBox.isActivated()) {
                    outgoingUsernameEditor.getEditor().setError(null);
                }
            }
        });
        attachWatchers(incomingPasswordEditor);
        incomingPasswordEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusListener.onFocusChange(v, hasFocus);
                if (hasFocus && smtpCheckBox.isActivated()) {
                    outgoingPasswordEditor.getEditor().setError(null);
                }
            }
        });
        attachWatchers(incomingServerEditor);
        attachWatchers(incomingPortEditor);
        attachWatchers(outgoingUsernameEditor);
        attachWatchers(outgoingPasswordEditor);
        attachWatchers(outgoingServerEditor);
        attachWatchers(outgoingPortEditor);
    }

    @Override
    protected String getEmailText() {
        // Trimmed so validation and change detection ignore surrounding spaces.
        return emailEditor.getText().toString().trim();
    }

    /**
     * The argument is the mirroring state being left. True enables the outgoing password, and the
     * outgoing username only for existing, unrestricted accounts, deactivates the check box and
     * restores the eye per account type. False copies the incoming username and password into the
     * outgoing editors, disables both, hides the eye and activates the check box. The text colors
     * follow: primary for true, tertiary for false.
     */
    private void setSmtpMirroring(boolean shouldMirror) {
        if (shouldMirror) {
            if (!host.isNewAccount() && !FeatureRegistry.getFeatureSet().isRestricted()) {
                outgoingUsernameEditor.getEditor().setEnabled(true);
            }
            outgoingPasswordEditor.getEditor().setEnabled(true);
            smtpCheckBox.setActivated(false);
            outgoingPasswordEditor.setShowEye(!host.isNewAccount());
        } else {
            outgoingUsernameEditor.setText(usernameEditor.getText().toString());
            outgoingPasswordEditor.setText(incomingPasswordEditor.getText().toString());
            outgoingUsernameEditor.getEditor().setEnabled(false);
            outgoingPasswordEditor.getEditor().setEnabled(false);
            outgoingPasswordEditor.setShowEye(false);
            smtpCheckBox.setActivated(true);
        }
        outgoingPasswordEditor.getEditor().setTextColor(shouldMirror ? enabledTextColor : disabledTextColor);
        outgoingUsernameEditor.getEditor().setTextColor(shouldMirror ? enabledTextColor : disabledTextColor);
    }

    private void populateFields() { /* Populate the UI fields with data from the account */
        Account2 account = host.getCurrentConfig();
        emailEditor.setText(host.getEmailAddress());
        // Getter-to-field mapping used here and mirrored in isDataChanged: getEmail fills the
        // incoming username, getSenderName the incoming password, getDisplayAddress the outgoing
        // username and getReplyName the outgoing password.
        String incomingUsername = account.getEmail();
        String incomingPassword = account.getSenderName();
        String outgoingUsername = account.getDisplayAddress();
        String outgoingPassword = account.getReplyName();

        // Mirroring applies when each outgoing credential is empty or matches its incoming
        // counterpart; only usernames are compared ignoring case.
        boolean mirror = (TextUtils.isEmpty(outgoingUsername) ||
                outgoingUsername.equalsIgnoreCase(incomingUsername))
                && (TextUtils.isEmpty(outgoingPassword) ||
                outgoingPassword.equals(incomingPassword));

        usernameEditor.setText(incomingUsername);
        incomingPasswordEditor.setText(incomingPassword);
        outgoingUsernameEditor.setText(outgoingUsername);
        outgoingPasswordEditor.setText(outgoingPassword);
        setSmtpMirroring(!mirror);

        // The incoming switch takes isSslEnabled; a stored port of -1 is replaced by
        // PortResolver's default for that protocol and security state. The server field is left as
        // laid out when no host is stored.
        boolean incomingSecure = account.isSslEnabled();
        incomingSecurityItem.setValue(incomingSecure);
        int incomingPort = account.getIncomingPort();
        if (incomingPort == -1) {
            incomingPort = PortResolver.getPort(account.getProtocol(), incomingSecure,
                    true);
        }
        incomingPortEditor.setText(String.valueOf(incomingPort));
        if (account.getIncomingHost() != null) {
            incomingServerEditor.setText(account.getIncomingHost());
        }

        // The outgoing side reads its security state from isAutoFetch and its server from
        // getIncomingUser, matching what buildAccount writes.
        boolean outgoingSecure = account.isAutoFetch();
        outgoingSecurityItem.setValue(outgoingSecure);
        int outgoingPort = account.getOutgoingPort();
        if (outgoingPort == -1) {
            outgoingPort = PortResolver.getPort(account.getProtocol(), outgoingSecure,
                    false);
        }
        outgoingPortEditor.setText(String.valueOf(outgoingPort));
        if (account.getIncomingUser() != null) {
            outgoingServerEditor.setText(account.getIncomingUser());
        }

    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once, and
     * clears the error of each field that passes. Usernames are trimmed before the empty check but
     * passwords are not, so a password of only spaces passes here and is flagged only by the space
     * warning. The result also drives the done button through setDoneEnabled.
     */
    @Override
    protected boolean validateInput() {
        boolean inputsValid = true;
        if (TextUtils.isEmpty(usernameEditor.getEditor().getText().toString().trim())) {
            usernameEditor.setError(getString(R.string.textview_error_empty));
            inputsValid = false;
        } else {
            usernameEditor.setError(null);
        }
        String email = getEmailText();
        if (TextUtils.isEmpty(email)) {
            emailEditor.setError(getString(R.string.textview_error_empty));
            inputsValid = false;
        } else if (email.equals(host.getEmailAddress()) || EmailAddress.isValidAddress(email, true)) {
            emailEditor.setError(null);
        } else {
            emailEditor.setError(getString(R.string.textview_error_email));
            inputsValid = false;
        }
        if (TextUtils.isEmpty(incomingPasswordEditor.getEditor().getText())) {
            incomingPasswordEditor.setError(getString(R.string.textview_error_empty));
            inputsValid = false;
        } else {
            incomingPasswordEditor.setError(null);
        }
        if (TextUtils.isEmpty(outgoingUsernameEditor.getEditor().getText().toString().trim())) {
            outgoingUsernameEditor.setError(getString(R.string.textview_error_empty));
            inputsValid = false;
        } else {
            outgoingUsernameEditor.setError(null);
        }
        if (TextUtils.isEmpty(outgoingPasswordEditor.getEditor().getText())) {
            outgoingPasswordEditor.setError(getString(R.string.textview_error_empty));
            inputsValid = false;
        } else {
            outgoingPasswordEditor.setError(null);
        }

        if (!CommonUtils.isValidUrl(incomingServerEditor.getEditor())) {
            incomingServerEditor.setError(getString(R.string.textview_error_server_invalid));
            inputsValid = false;
        } else {
            incomingServerEditor.setError(null);
        }
        if (!CommonUtils.isValidPort(incomingPortEditor.getEditor())) {
            incomingPortEditor.setError(getString(R.string.textview_error_port_invalid));
            inputsValid = false;
        } else {
            incomingPortEditor.setError(null);
        }

        if (!CommonUtils.isValidUrl(outgoingServerEditor.getEditor())) {
            outgoingServerEditor.setError(getString(R.string.textview_error_server_invalid));
            inputsValid = false;
        } else {
            outgoingServerEditor.setError(null);
        }
        if (!CommonUtils.isValidPort(outgoingPortEditor.getEditor())) {
            outgoingPortEditor.setError(getString(R.string.textview_error_port_invalid));
            inputsValid = false;
        } else {
            outgoingPortEditor.setError(null);
        }
        setDoneEnabled(inputsValid);
        // The space warnings run after the result is fixed: they only set an error text, possibly
        // replacing the null set above, and never change inputsValid.
        SetupUtils.checkPasswordSpaces(activity, incomingPasswordEditor.getEditor());
        SetupUtils.checkPasswordSpaces(activity, outgoingPasswordEditor.getEditor());
        return inputsValid;
    }

    /**
     * Compares the form with the stored config. A stored port of -1 is replaced with the protocol
     * default first, so a form still showing the default that populateFields wrote counts as
     * unchanged. If either port text is not a number, the NumberFormatException skips the port
     * check and comparison goes on with the other fields.
     */
    @Override
    public boolean isDataChanged() {
        Account2 account = host.getCurrentConfig();
        int storedIncomingPort = account.getIncomingPort();
        if (storedIncomingPort == -1) {
            storedIncomingPort = PortResolver.getPort(account.getProtocol(), account.isSslEnabled(), true);
        }
        int storedOutgoingPort = account.getOutgoingPort();
        if (storedOutgoingPort == -1) {
            storedOutgoingPort = PortResolver.getPort(account.getProtocol(), account.isAutoFetch(), false);
        }
        try {
            // check port first
            if (!Integer.valueOf(incomingPortEditor.getText().toString().trim()).equals(storedIncomingPort)
                    || !Integer.valueOf(outgoingPortEditor.getText().toString().trim()).equals(storedOutgoingPort))
                return true;
        } catch (NumberFormatException ignore) {
        }

        // Null stored passwords compare as empty, matching the empty text an editor shows; the
        // security switches count as changed when the XOR with the stored flag is true, i.e. when
        // they differ.
        String incomingPassword = account.getSenderName();
        String outgoingPassword = account.getReplyName();
        incomingPassword = (incomingPassword == null) ? "" : incomingPassword;
        outgoingPassword = (outgoingPassword == null) ? "" : outgoingPassword;
        return !usernameEditor.getText().toString().equals(account.getEmail())
                || !outgoingUsernameEditor.getText().toString().equals(account.getDisplayAddress())
                || !getEmailText().equals(host.getEmailAddress())
                || !incomingPasswordEditor.getText().toString().equals(incomingPassword)
                || !outgoingPasswordEditor.getText().toString().equals(outgoingPassword)
                || !incomingServerEditor.getText().toString().equals(account.getIncomingHost())
                || (incomingSecurityItem.getValue() ^ account.isSslEnabled())
                || !outgoingServerEditor.getText().toString().equals(account.getIncomingUser())
                || (outgoingSecurityItem.getValue() ^ account.isAutoFetch());

    }

    @Override
    protected Account2 buildAccount() {
        // Builds from the current field values. An empty email falls back to the username, and
        // both hosts are trimmed and passed through bracketIpv6Host.
        boolean incomingSecure = incomingSecurityItem.getValue();
        boolean outgoingSecure = outgoingSecurityItem.getValue();

        String username = usernameEditor.getText().toString().trim();
        String email = emailEditor.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            email = username;
        }
        String incomingHost = CommonUtils.bracketIpv6Host(incomingServerEditor.getText().toString().trim());
        String outgoingHost = CommonUtils.bracketIpv6Host(outgoingServerEditor.getText().toString().trim());

        Account2.AccountBuilder builder = new Account2.AccountBuilder();
        // The outgoing username goes to withAlias, the outgoing password to withReplyName and the
        // outgoing host to withIncomingUser. The trust-all-certs and push flags are the inverse of
        // the incoming and outgoing security switches. Integer.valueOf throws on empty or
        // non-numeric port text, so the ports are expected to have passed validateInput.
        builder.withEmail(username)
                    .withDisplayName(email)
                    .withSenderName(incomingPasswordEditor.getText().toString())
                    .withAlias(outgoingUsernameEditor.getText().toString().trim())
                    .withReplyName(outgoingPasswordEditor.getText().toString())
                    .withIncomingHost(incomingHost)
                    .withIncomingPort(Integer.valueOf(incomingPortEditor.getText().toString().trim()))
                    .withIncomingUser(outgoingHost)
                    .withOutgoingPort(Integer.valueOf(outgoingPortEditor.getText().toString().trim()))
                    .withSslEnabled(incomingSecure)
                    .withTrustAllCerts(!incomingSecure)
                    .withAutoFetch(outgoingSecure)
                    .withPushEnabled(!outgoingSecure)
                    .withProtocol(host.getCurrentConfig().getProtocol());

        return builder.build();
    }
}
