/*
 * Extends Account2 to carry four extra values and to produce a Rule whose shape depends on whether
 * an OAuth authenticator is registered under the account's displayName. The constructor copies the
 * server fields of a defaults account, and the four setters or readFrom fill the extra fields.
 * toRule and getProtocol look the authenticator up again through AccountLookup on every call.
 */
package com.eldaren.email.account;

import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.registry.AccountLookup;

public class AccountSettingsBuilder extends Account2 {
    private String address;
    private String security;
    private int port;
    private String loginName;

    public AccountSettingsBuilder(Account2 defaults) {
        // With null defaults, every inherited field keeps its Account2 initial value; even with
        // defaults, email, sender, alias, reply and display names are not copied.
        if (defaults != null) {
            protocol = defaults.protocol;
            incomingHost = defaults.incomingHost;
            incomingPort = defaults.incomingPort;
            incomingUser = defaults.incomingUser;
            outgoingPort = defaults.outgoingPort;
            sslEnabled = defaults.sslEnabled;
            trustAllCerts = defaults.trustAllCerts;
            autoFetch = defaults.autoFetch;
            pushEnabled = defaults.pushEnabled;
            outgoingSecurity = defaults.outgoingSecurity;
        }
    }

    /**
     * The setters store into fields named differently from themselves: access token into address,
     * refresh token into security, expiry into port, and token type into loginName. toRule passes
     * these on in that same order.
     */
    public void setOAuthAccessToken(String address) {
        this.address = address;
    }

    public void setOAuthRefreshToken(String security) {
        this.security = security;
    }

    public void setOAuthExpiresIn(int port) {
        this.port = port;
    }

    public void setOAuthTokenType(String loginName) {
        this.loginName = loginName;
    }

    @Override
    public Rule toRule() {
        // The authenticator is looked up by displayName. Without one, or without a session, the
        // full field set is used. Otherwise only the email, login, server fields, authenticator
        // and whether the session goes through its proxy are passed.
        final OAuthAuthenticator authenticator = findAccountProvider();
        if (authenticator == null || authenticator.getSession() == null)
            return ModelFactory.getInstance().createRemoteMessage(email, protocol, incomingHost, incomingPort, incomingUser,
                    outgoingPort, sslEnabled, trustAllCerts, autoFetch, pushEnabled, loginName,
                    address, security, port, authenticator);
        return ModelFactory.getInstance().createMessage(
                    email,
                    loginName,
                    address,
                    security,
                    port,
                    authenticator,
                    authenticator.getSession().usesProxy());
    }

    public AccountSettingsBuilder readFrom(Rule rule) {
        // Maps username to email, password to senderName, send username to alias and send password
        // to replyName; name, value, priority and key fill the four extra fields. displayName is
        // left as it was, so the authenticator lookup keeps using the earlier value.
        email = rule.getUsername();
        senderName = rule.getPassword();
        alias = rule.getSendUsername();
        replyName = rule.getSendPassword();
        address = rule.getName();
        security = rule.getValue();
        port = rule.getPriority();
        loginName = rule.getKey();
        return this;
    }

    @Override
    public Account2 copyFrom(Rule rule) {
        return readFrom(rule);
    }

    private OAuthAuthenticator findAccountProvider() {
        return AccountLookup.findAuthenticator(displayName);
    }

    @Override
    public Protocol getProtocol() {
        // Ignores the inherited protocol field: the result is the authenticator's protocol, or
        // null when no authenticator is found for displayName.
        OAuthAuthenticator authenticator = findAccountProvider();
        return authenticator != null ? authenticator.getProtocol() : null;
    }
}
