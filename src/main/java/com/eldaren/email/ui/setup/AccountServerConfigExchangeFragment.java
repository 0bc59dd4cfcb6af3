/*
 * Shows and edits Exchange (EAS) account settings: user name, email, password, domain, port, SSL
 * and a client certificate. On first creation, loadConfig fills the editors, copying the host's
 * Config when startCollapsed is set and otherwise taking only the host password and defaults.
 * validateInputs marks each bad field and enables the next step, hasChanges compares the editors
 * with the host Config, and buildConfig turns the editors into an EAS Config. The inherited host,
 * activity and advancedExpanded fields are shared with the base fragment, and a certificate is
 * picked through another activity whose result comes back to onActivityResult.
 */
package com.eldaren.email.ui.setup;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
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

import com.eldaren.email.R;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.autoconfig.Config;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.HostAuthUtils;
import com.eldaren.email.utils.common.Utility;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.CertificateSelector;
import com.eldaren.email.widget.KeyEmailEditor;
import com.eldaren.email.widget.KeyPwdEditor;
import com.eldaren.email.widget.KeyTextEditor;
import com.eldaren.email.widget.OnSettingItemChangedListener;
import com.eldaren.email.widget.SwitchItem;

public class AccountServerConfigExchangeFragment extends AccountServerConfigFragment implements
        CertificateSelector.HostCallback {
    KeyEmailEditor usernameEditor;
    KeyTextEditor portEditor;
    SwitchItem sslSwitch;

    private KeyEmailEditor emailEditor;
    private KeyPwdEditor passwordEditor;
    private KeyTextEditor domainEditor;
    private CertificateSelector certificateSelector;
    private TextView certificateAliasView;

    /**
     * When true, loadConfig copies the host Config into the editors and the advanced section can
     * start hidden; when false, the advanced section is always expanded and only the password
     * comes from the host.
     */
    private final boolean startCollapsed;

    public AccountServerConfigExchangeFragment(boolean startCollapsed) {
        super();
        tag = "CEX";
        this.startCollapsed = startCollapsed;
    }

    /**
     * Same as passing false: advanced section expanded, editors mostly filled with defaults.
     */
    public AccountServerConfigExchangeFragment() {
        this(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.account_server_config_exchange, container, false);
        Toolbar toolbar = UiUtilities.findView(view, R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        LinearLayout root = UiUtilities.findView(view, R.id.root);
        usernameEditor = UiUtilities.findView(view, R.id.server_setting);
        emailEditor = UiUtilities.findView(view, R.id.email_setting);
        passwordEditor = UiUtilities.findView(view, R.id.password_setting);
        // The show-password eye is offered only while setting up a new account, not while editing
        // one.
        passwordEditor.setShowEye(!host.isEditingAccount());
        
        domainEditor = UiUtilities.findView(view, R.id.username_setting);
        final View advancedView = UiUtilities.findView(view, R.id.eax_advanced_view);
        portEditor = UiUtilities.findView(view, R.id.incoming_port_setting);
        sslSwitch = UiUtilities.findView(view, R.id.eax_ssl_switch);
        sslSwitch.setOnSettingItemChangeListener(new OnSettingItemChangedListener() {

            @Override
            public void onSettingChanged(boolean checked) {
                onSslChanged(sslSwitch.getValue());
                // Turning SSL on or off replaces whatever port was typed with the default incoming
                // EAS port for the new security setting.
                int port = HostAuthUtils.getPort(ProtocolType.EAS, sslSwitch.getValue(), true);
                portEditor.setText(String.valueOf(port));
            }
        });
        certificateSelector = UiUtilities.findView(view, R.id.eax_certificate_selector);
        certificateAliasView = UiUtilities.findView(view, R.id.eax_certificate_alias);
        final LinearLayout expandButton = UiUtilities.findView(view, R.id.advanced_expansion);

        // The root animates children appearing and disappearing, such as the advanced section when
        // it expands.
        LayoutTransition trans = createLayoutTransition(getResources().getInteger(
                android.R.integer.config_longAnimTime), 0, 0);
        root.setLayoutTransition(trans);

        // While editing an account, the user name editor starts with the user name label string.
        if(host.isEditingAccount()) {
            setEditorValue(usernameEditor, getString(R.string.account_settings_username_label));
        }
        // Watches the user name editor so a typed '@' can be completed with the configured domain.
        usernameEditor.addTextWatcher(textWatcher);

        // Port accepts digits only, so Integer.valueOf in buildConfig sees no letters.
        portEditor.setKeyListener(DigitsKeyListener.getInstance());
        portEditor.setOnEditorActionListener(editorActionListener);

        certificateSelector.setHostActivity(this);
        certificateSelector.setFromFragment(this);

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Setting advancedExpanded makes a view built again later for this fragment start
                // expanded, since the checks below read it.
                advancedExpanded = true;
                expandButton.setVisibility(View.GONE);
                advancedView.setVisibility(View.VISIBLE);
            }
        });
        if (!startCollapsed) {
            advancedExpanded = true;
        }

        if (advancedExpanded) {
            expandButton.setVisibility(View.GONE);
        } else {
            advancedView.setVisibility(View.GONE);
        }
        return view;
    }

    TextWatcher textWatcher = new TextWatcher() {
        private boolean atSignPending = false;
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only a single typed character arms the completion; pasting several characters at
            // once never does.
            if (count == 1) {
                char c = s.charAt(start);
                if (c == '@') {
                    atSignPending = true;
                }
            }
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }
        
        public void afterTextChanged(Editable s) {
            // if we're waiting for a complete email address, check and add the domain
            if (atSignPending) {
                String name = s.toString().trim();
                // Appends only when the first '@' is the last character, so "a@b@" or text already
                // holding a domain stays untouched.
                boolean appendDomain = (name.indexOf('@') == name.length() - 1);
                // The focus check keeps text set from code while the editor is unfocused from
                // triggering completion.
                if (appendDomain && usernameEditor.getEditor().isFocused()) {
                    int position = usernameEditor.getEditor().length();
                    usernameEditor.getEditor().append(((AccountServerConfigDelegate)host).getConfig().getDomain());
                    usernameEditor.getEditor().setSelection(position, usernameEditor.getText().length());
                }
                // Cleared on every pass so one '@' triggers at most one completion.
                atSignPending = false;
            }
        }
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored fragment keeps the editor text the system restored instead of reloading it
        // from the host.
        if (savedInstanceState == null) {
            loadConfig();
        }
        if (!host.isEditingAccount()) {
            focusEditor(usernameEditor.getEditor());
        } else {
            focusEditor(passwordEditor.getEditor());
        }
        onSslChanged(sslSwitch.getValue());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Rechecks the fields after restore so error marks and the next button match the restored
        // text.
        validateInputs();
    }

    @Override
    public void onStart() {
        super.onStart();
        releaseEditor(usernameEditor);
        releaseEditor(emailEditor);
        releaseEditor(passwordEditor);
        releaseEditor(domainEditor);
        releaseEditor(portEditor);
    }

    @Override
    protected String getUserEmail(){
        // Trimmed email text, used by validateInputs and hasChanges.
        return emailEditor.getText().toString().trim();
    }

    final void onSslChanged(boolean ssl) {
        return;
    }

    private void loadConfig() {
        final String email = host.getEmailAddress();
        String username = null, password, domain = null;
        boolean ssl = true;
        // -1 means no port is set; it is replaced below by the default EAS port.
        int port = -1;
        String certificateAlias = null;

        if (startCollapsed) {
            Config config = host.getConfig();

            username = config.getServer();
            // The user name is shown with a leading backslash.
            if (username != null && username.indexOf('\\') < 0) {
                username = "\\" + username;
            }
            password = config.getPassword();
            domain = config.getDomain();
            ssl = config.isSsl();
            port = config.getPort();
            certificateAlias = config.getCertificateAlias();
        } else {
            // Without startCollapsed, user name and domain stay null, SSL defaults to true and the
            // port falls to the default secure EAS port.
            password = host.getPassword();
        }

        usernameEditor.setText(username);
        emailEditor.setText(email);
        passwordEditor.setText(password);
        domainEditor.setText(domain);
        sslSwitch.setValue(ssl);

        if (port == -1) {
            port = HostAuthUtils.getPort(ProtocolType.EAS, ssl, true);
        }
        portEditor.setText(String.valueOf(port));
        // The certificate widgets change only when the Config holds an alias.
        if (certificateAlias != null) {
            certificateSelector.setCertificate(certificateAlias);
            certificateAliasView.setText(certificateAlias);
        }
    }

    @Override
    protected boolean validateInputs() {
        // Every check runs even after one fails, so all bad fields show their errors at once.
        boolean isValid = true;
        if (!isValidServer(usernameEditor.getEditor())) {
            usernameEditor.getEditor().setError(getString(R.string.account_setup_username_error));
            isValid = false;
        } else {
            usernameEditor.getEditor().setError(null);
        }

        String email = getUserEmail();
        // The host's own address is accepted as is, even if the format check would reject it.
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

        if (!Utility.isValidUrlView(domainEditor.getEditor())) {
            domainEditor.getEditor().setError(getString(R.string.account_settings_authentication_error));
            isValid = false;
        } else {
            domainEditor.getEditor().setError(null);
        }

        if (!Utility.isValidPort(portEditor.getEditor())) {
            portEditor.getEditor().setError(getString(R.string.account_settings_port_error));
            isValid = false;
        } else {
            portEditor.getEditor().setError(null);
        }

        setNextEnabled(isValid);
        AccountSettingsUtils.applyEditorStyle(activity, passwordEditor.getEditor());
        return isValid;
    }

    /**
     * The lone backslash prefix counts as empty, so "\" fails just like blank text.
     */
    private boolean isValidServer(EditText editText){
        return Utility.hasText(editText) && !editText.getText().toString().equals("\\");
    }

    @Override
    public void onCertificateRequest() {
        UmengStatistics.trackEventMap(activity, "setting_certificate_request");
        // Request code 0; onActivityResult handles any OK result without checking the code.
        final Intent i = new Intent("com.eldaren.emailcommon.REQUEST_CERT");
        i.setData(Uri.parse("eas://com.eldaren.emailcommon/certrequest"));
        startActivityForResult(i, 0);
        activity.logEvent("{CT}");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final String alias = data.getStringExtra("CertificateRequestor.alias");
            if (!TextUtils.isEmpty(alias)) {
                // The selector and the shown alias take it; an empty or missing alias keeps the
                // previous one.
                certificateSelector.setCertificate(alias);
                certificateAliasView.setText(alias);
            }
        }
    }

    @Override
    protected boolean hasChanges() {
        // Any difference between the editors and the host Config counts as a change.
        Config config = host.getConfig();
        boolean origSecurity = config.isSsl();
        String username = config.getServer();
        // The user name is shown with a leading backslash.
        if (username != null && username.indexOf('\\') < 0) {
            username = "\\" + username;
        }
        try{
            // For example, text "443" against a Config port of 443 is no change. Text that is not
            // a number skips the port check and falls through to the other fields.
            if(!Integer.valueOf(portEditor.getText().toString().trim()).equals(config.getPort())){
                return true;
            }
        }
        catch (NumberFormatException e) { //ignore wrong port
        }

        String password = config.getPassword();
        if(password == null){
            password = "";
        }
        // Null Config password and domain compare as empty text, and XOR of the two SSL flags is
        // true only when they differ.
        return !usernameEditor.getText().toString().equals(username) ||
                !getUserEmail().equals(host.getEmailAddress()) ||
                !passwordEditor.getText().toString().equals(password) ||
                !domainEditor.getText().toString().equals(config.getDomain() == null ? "" : config.getDomain()) ||
                sslSwitch.getValue() ^ origSecurity;
    }

    @Override
    protected Config buildConfig(){
        String username = usernameEditor.getText().toString().trim();
        // Strip the leading backslash shown in the editor.
        if (username.charAt(0) == '\\') {
            username = username.substring(1);
        }
        String emailAddress = emailEditor.getText().toString().trim();
        // With no email typed, the user name also serves as the account user name.
        if(TextUtils.isEmpty(emailAddress)){
            emailAddress = username;
        }
        String domain = domainEditor.getText().toString().trim();
        // Throws NumberFormatException on empty or too-large text, so validateInputs has to pass
        // first.
        int port = Integer.valueOf(portEditor.getText().toString().trim());
        boolean ssl = sslSwitch.getValue();

        Config.Builder builder = new Config.Builder();
        // The domain and port are also used for SMTP, and TLS is set to the opposite of SSL for
        // both directions.
        builder.setServer(username)
                .setUsername(emailAddress)
                .setPassword(passwordEditor.getText().toString())
                .setDomain(domain)
                .setPort(port)
                .setSmtpServer(domain)
                .setSmtpPort(port)
                .setSsl(ssl)
                .setTls(!ssl)
                .setSmtpSsl(ssl)
                .setSmtpTls(!ssl)
                .setCertificateAlias(certificateSelector.getCertificate())
        .setProtocolType(ProtocolType.EAS);
        return builder.build();
    }
}
