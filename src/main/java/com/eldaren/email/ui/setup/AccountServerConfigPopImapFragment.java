/*
 * Shows and edits POP3 or IMAP account settings: incoming server, email, password, user name,
 * incoming port and SSL, and the outgoing SMTP server, port and SSL. The protocol type comes from
 * the host Config and picks the user name label, the port field's keyboard action and the default
 * ports. On first creation, loadConfig fills the editors from the host Config, or blanks them for
 * a read-only host. validateInputs enables the next step, hasChanges compares the editors with the
 * Config, and buildConfig builds a Config that keeps the host's protocol type.
 */
package com.eldaren.email.ui.setup;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.eldaren.email.R;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.HostAuthUtils;
import com.eldaren.email.utils.common.Utility;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.KeyEmailEditor;
import com.eldaren.email.widget.KeyPwdEditor;
import com.eldaren.email.widget.KeyTextEditor;
import com.eldaren.email.widget.OnSettingItemChangedListener;
import com.eldaren.email.widget.SwitchItem;

public class AccountServerConfigPopImapFragment extends AccountServerConfigFragment {
    private KeyEmailEditor serverEditor, emailEditor;
    private KeyTextEditor smtpServerEditor;
    /**
     * Incoming and outgoing ports, each paired with its own SSL switch below.
     */
    KeyTextEditor smtpPortEditor, incomingPortEditor;
    private KeyPwdEditor passwordEditor;
    /**
     * Its text is stored as the Config domain in loadConfig, hasChanges and buildConfig.
     */
    private KeyTextEditor usernameEditor;
    SwitchItem incomingSslSwitch;
    SwitchItem smtpSslSwitch;

    public AccountServerConfigPopImapFragment() {
        super();
        tag = "CPI";
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.account_server_config_pop_imap, container, false);
        Toolbar toolbar = (Toolbar) UiUtilities.findView(view, R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        LinearLayout root = UiUtilities.findView(view, R.id.root);
        serverEditor = UiUtilities.findView(view, R.id.server_setting);
        emailEditor = UiUtilities.findView(view, R.id.email_setting);
        passwordEditor = UiUtilities.findView(view, R.id.password_setting);
        final View usernameView = UiUtilities.findView(view, R.id.username_setting_view);
        usernameEditor = UiUtilities.findView(view, R.id.username_setting);
        final View portView = UiUtilities.findView(view, R.id.incoming_port_view);
        incomingPortEditor = UiUtilities.findView(view, R.id.incoming_port_setting);
        incomingSslSwitch = UiUtilities.findView(view, R.id.incoming_security_setting);
        final View hideView = UiUtilities.findView(view, R.id.outgoing_server_view);
        smtpServerEditor = UiUtilities.findView(view, R.id.smtp_server_setting);
        final View smtpPortView = UiUtilities.findView(view, R.id.outgoing_port_view);
        smtpPortEditor = UiUtilities.findView(view, R.id.outgoing_port_setting);
        smtpSslSwitch = UiUtilities.findView(view, R.id.smtp_security_setting);
        final View expandButton = UiUtilities.findView(view, R.id.advanced_expansion);

        int duration = getResources().getInteger(android.R.integer.config_longAnimTime);
        // Appearing children, disappearing children and their delay are timed from the long
        // animation time; with 500 ms that gives 500, 333 (integer division) and 500.
        LayoutTransition trans = createLayoutTransition(duration, duration * 2 / 3, duration);
        root.setLayoutTransition(trans);

        if(host.isEditingAccount()) {
            // While editing, the server editor shows the user name label as its hint.
            serverEditor.getEditor().setHint(getString(R.string.account_settings_username_label));
        }
        passwordEditor.setShowEye(!host.isEditingAccount());
        incomingPortEditor.setKeyListener(DigitsKeyListener.getInstance());
        incomingSslSwitch.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {

            @Override
            public void onSettingChanged(boolean checked) {
                ProtocolType type = ((AccountServerConfigDelegate)host).getConfig().getProtocolType();
                // Turning incoming SSL on or off replaces the incoming port with the protocol's
                // default; true selects the incoming default.
                int port = HostAuthUtils.getPort(type, incomingSslSwitch.getValue() , true);
                incomingPortEditor.setText(String.valueOf(port));
            }
        });
        smtpPortEditor.setKeyListener(DigitsKeyListener.getInstance());
        smtpSslSwitch.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {

            @Override
            public void onSettingChanged(boolean checked) {
                ProtocolType type = ((AccountServerConfigDelegate)host).getConfig().getProtocolType();
                // Same as for incoming, with false selecting the outgoing SMTP default.
                int port = HostAuthUtils.getPort(type, smtpSslSwitch.getValue() , false);
                smtpPortEditor.setText(String.valueOf(port));
            }
        });

        // For POP3, the incoming port editor's keyboard action goes to editorActionListener; for
        // IMAP it moves to the next field. Any other type keeps the label and action from the
        // layout.
        if (host.getConfig().getProtocolType() == ProtocolType.POP3) {
            usernameEditor.setKey(getResources().getString(R.string.account_settings_label_pop_username));
            incomingPortEditor.setOnEditorActionListener(editorActionListener);
        } else if (host.getConfig().getProtocolType() == ProtocolType.IMAP) {
            usernameEditor.setKey(getResources().getString(R.string.account_settings_label_imap_username));
            incomingPortEditor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Shows the four advanced rows; advancedExpanded keeps them shown if the view is
                // built again.
                advancedExpanded = true;
                expandButton.setVisibility(View.GONE);
                usernameView.setVisibility(View.VISIBLE);
                portView.setVisibility(View.VISIBLE);
                hideView.setVisibility(View.VISIBLE);
                smtpPortView.setVisibility(View.VISIBLE);
            }
        });

        // This fragment has no constructor option, so the advanced rows start hidden unless
        // advancedExpanded is already set.
        if (advancedExpanded) {
            expandButton.setVisibility(View.GONE);
        } else {
            usernameView.setVisibility(View.GONE);
            portView.setVisibility(View.GONE);
            hideView.setVisibility(View.GONE);
            smtpPortView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fresh start reads the host Config; a restored fragment keeps its restored text.
        if (savedInstanceState == null) {
            loadConfig();
        }
        // New accounts put focus on the user name editor, and edited accounts on the password.
        if (!host.isEditingAccount()) {
            focusEditor(usernameEditor.getEditor());
        } else {
            focusEditor(passwordEditor.getEditor());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Brings error marks and the next button in line with the restored text.
        validateInputs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // releaseEditor is called on every start for each of the seven editors.
        releaseEditor(serverEditor);
        releaseEditor(emailEditor);
        releaseEditor(passwordEditor);
        releaseEditor(usernameEditor);
        releaseEditor(incomingPortEditor);
        releaseEditor(smtpServerEditor);
        releaseEditor(smtpPortEditor);

    }

    @Override
    protected String getUserEmail(){
        return emailEditor.getText().toString().trim();
    }

    private void loadConfig() {
        Config config = host.getConfig();
        // A read-only host gets all seven editors blanked and both SSL switches disabled.
        if (host.isReadOnly()) {
            setEditorValue(serverEditor, "");
            setEditorValue(emailEditor, "");
            setEditorValue(passwordEditor, "");
            setEditorValue(usernameEditor, "");
            setEditorValue(incomingPortEditor, "");
            setEditorValue(smtpPortEditor, "");
            setEditorValue(smtpServerEditor, "");

            incomingSslSwitch.setEnabled(false);
            smtpSslSwitch.setEnabled(false);
        } else {
            // Null Config values leave the editor text from the layout unchanged.
            if (config.getServer() != null) {
                serverEditor.setText(config.getServer());
            }
            emailEditor.setText(host.getEmailAddress());
            if (config.getPassword() != null) {
                passwordEditor.setText(config.getPassword());
            }
            boolean ssl = config.isSsl();
            incomingSslSwitch.setValue(ssl);
            int port = config.getPort();
            // -1 means no port is set; the default incoming port for the protocol type and SSL is
            // used instead, and the same applies to SMTP below with false.
            if (port == -1) {
                port = HostAuthUtils.getPort(config.getProtocolType(), ssl, true);
            }
            incomingPortEditor.setText(String.valueOf(port));
            if (config.getDomain() != null) {
                usernameEditor.setText(config.getDomain());
            }
            boolean smtpSsl = config.isSmtpSsl();
            smtpSslSwitch.setValue(smtpSsl);
            port = config.getSmtpPort();
            if (port == -1) {
                port = HostAuthUtils.getPort(config.getProtocolType(), smtpSsl, false);
            }
            smtpPortEditor.setText(String.valueOf(port));
            if (config.getSmtpServer() != null) {
                smtpServerEditor.setText(config.getSmtpServer());
            }
        }
    }

    @Override
    protected boolean validateInputs() {
        // Every check runs even after one fails, so all bad fields are marked together.
        boolean isValid = true;
        // The server needs only some text here; no backslash prefix is involved.
        if (TextUtils.isEmpty(serverEditor.getEditor().getText())) {
            serverEditor.getEditor().setError(getString(R.string.account_setup_username_error));
            isValid = false;
        } else {
            serverEditor.getEditor().setError(null);
        }

        String email = getUserEmail();
        // The host's own address is accepted even if the format check would reject it.
        if (email.equals(host.getEmailAddress()) || Address.isValidAddressFormat(email, true)) {
            emailEditor.getEditor().setError(null);
        } else {
            emailEditor.getEditor().setError(getString(R.string.account_setup_email_error));
            isValid = false;
        }

        if (TextUtils.isEmpty(passwordEditor.getEditor().getText())) {
            passwordEditor.getEditor().setError(getString(R.string.account_setup_username_error));
            isValid = false;
        } else {
            passwordEditor.getEditor().setError(null);
        }

        if (!Utility.isValidUrlView(usernameEditor.getEditor())) {
            usernameEditor.getEditor().setError(getString(R.string.account_settings_authentication_error));
            isValid = false;
        } else {
            usernameEditor.getEditor().setError(null);
        }

        if (!Utility.isValidPort(incomingPortEditor.getEditor())) {
            incomingPortEditor.getEditor().setError(getString(R.string.account_settings_port_error));
            isValid = false;
        } else {
            incomingPortEditor.getEditor().setError(null);
        }

        if (!Utility.isValidUrlView(smtpServerEditor.getEditor())) {
            smtpServerEditor.getEditor().setError(getString(R.string.account_settings_authentication_error));
            isValid = false;
        } else {
            smtpServerEditor.getEditor().setError(null);
        }

        if (!Utility.isValidPort(smtpPortEditor.getEditor())) {
            smtpPortEditor.getEditor().setError(getString(R.string.account_settings_port_error));
            isValid = false;
        } else {
            smtpPortEditor.getEditor().setError(null);
        }
        setNextEnabled(isValid);
        AccountSettingsUtils.applyEditorStyle(activity, passwordEditor.getEditor());
        return isValid;
    }

    @Override
    public boolean hasChanges() {
        Config config = host.getConfig();
        try{
            // Either port differing counts as a change. If the incoming text is not a number, the
            // exception skips the SMTP port comparison too; for example, "abc" leaves both ports
            // uncompared.
            if(!Integer.valueOf(incomingPortEditor.getText().toString().trim()).equals(config.getPort()) ||
                    !Integer.valueOf(smtpPortEditor.getText().toString().trim()).equals(config.getSmtpPort())){
                return true;
            }
        }
        catch (NumberFormatException e) { //ignore wrong port
        }
        String password = config.getPassword();
        if(password == null){
            password = "";
        }
        // Null Config values compare as empty text, and each XOR is true only when a switch
        // differs from its Config flag.
        return !serverEditor.getText().toString().equals(config.getServer() == null ? "" : config.getServer()) ||
                !getUserEmail().equals(host.getEmailAddress()) ||
                !passwordEditor.getText().toString().equals(password) ||
                !usernameEditor.getText().toString().equals(config.getDomain() == null ? "" : config.getDomain()) ||
                incomingSslSwitch.getValue() ^ config.isSsl() ||
                !smtpServerEditor.getText().toString().equals(config.getSmtpServer() == null ? "" : config.getSmtpServer()) ||
                smtpSslSwitch.getValue() ^ config.isSmtpSsl();
    }

    protected Config buildConfig() {
        boolean incomingSsl = incomingSslSwitch.getValue();
        boolean smtpSsl = smtpSslSwitch.getValue();
        String server = serverEditor.getText().toString().trim();
        String email = emailEditor.getText().toString().trim();
        // With no email typed, the server text is also used as the user name.
        if(TextUtils.isEmpty(email)){
            email = server;
        }

        Config.Builder builder = new Config.Builder();
        // Integer.valueOf throws on empty port text, so validateInputs has to pass first. TLS is
        // the opposite of SSL in each direction, and the protocol type is copied from the host
        // Config so POP3 stays POP3 and IMAP stays IMAP.
        builder.setServer(server)
                .setUsername(email)
                .setPassword(passwordEditor.getText().toString())
                .setDomain(usernameEditor.getText().toString().trim())
                .setPort(Integer.valueOf(incomingPortEditor.getText().toString().trim()))
                .setSmtpServer(smtpServerEditor.getText().toString().trim())
                .setSmtpPort(Integer.valueOf(smtpPortEditor.getText().toString().trim()))
                .setSsl(incomingSsl)
                .setTls(!incomingSsl)
                .setSmtpSsl(smtpSsl)
                .setSmtpTls(!smtpSsl)
                .setProtocolType(host.getConfig().getProtocolType());
        return builder.build();
    }
}
