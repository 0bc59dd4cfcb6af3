/*
 * Holds one mail account's configuration: identity (userId, token, displayName), addresses and
 * names, incoming and outgoing server values, security flags and on/off switches. AccountBuilder
 * fills a new instance, copyFrom(Rule) and toRule move the server fields to and from a Rule, and
 * copy, clone and copyConfig duplicate it. To keep an older config's values, a caller pairs a
 * getXSettings call on the old config with the matching copyX on the new one. Each copyX fills
 * only the new config's empty fields.
 */
package com.eldaren.email.account;

import android.text.TextUtils;

import com.eldaren.email.sync.event.AccountConfig;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.d.protocol.Protocol;

public class Account2 implements AccountConfig {
    /**
     * Set only by the two-argument builder constructor, setUserId or copyFrom(Account2); toRule
     * leaves it out, so it never reaches a Rule.
     */
    private String userId;

    private String token;

    protected String displayName;

    String email;

    String senderName;

    String alias;

    String replyName;

    protected Protocol protocol;

    String incomingHost;

    String incomingUser;

    /**
     * incomingPort and outgoingPort of 0 count as unset: copyIncoming and copyOutgoing replace a 0
     * with the other config's port.
     */
    int incomingPort;

    int outgoingPort;

    boolean sslEnabled;

    boolean trustAllCerts;

    boolean autoFetch;

    boolean pushEnabled;

    String outgoingSecurity;

    /**
     * A new account starts enabled, while sync, push and notify-on-receive start false;
     * copyFrom(Rule) and toRule leave all four switches out.
     */
    private boolean enabled = true;

    private boolean syncEnabled = false;

    private boolean pushAllowed = false;

    private boolean notifyOnReceive = false;

    /**
     * clone and copyConfig both return copy(), so all three give the same copy and differ only in
     * return type: Object, AccountConfig and Account2.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public AccountConfig copyConfig() {
        return copy();
    }

    /**
     * Mutates the one Account2 made in its constructor, and each with* returns this for chaining.
     * build() hands back that same instance rather than a copy, so with* calls after build() still
     * change the returned account.
     */
    public static class AccountBuilder {
        protected Account2 account;

        /**
         * Leaves userId and token null; afterwards only copyFrom(Account2) can fill token, and
         * setUserId or copyFrom the user id.
         */
        public AccountBuilder() {
            account = new Account2();
        }
        
        public AccountBuilder(final String userId, final String token) {
            account = new Account2();
            account.userId = userId;
            account.token = token;
        }

        public AccountBuilder withDisplayName(String displayName) {
            account.displayName = displayName;
            return this;
        }

        public AccountBuilder withEmail(String email) {
            account.email = email;
            return this;
        }

        public AccountBuilder withSenderName(String senderName) {
            account.senderName = senderName;
            return this;
        }

        public AccountBuilder withAlias(String alias) {
            account.alias = alias;
            return this;
        }

        public AccountBuilder withReplyName(String replyName) {
            account.replyName = replyName;
            return this;
        }

        public AccountBuilder withIncomingHost(String incomingHost) {
            account.incomingHost = incomingHost;
            return this;
        }

        public AccountBuilder withIncomingPort(int incomingPort) {
            account.incomingPort = incomingPort;
            return this;
        }

        public AccountBuilder withIncomingUser(String incomingUser) {
            account.incomingUser = incomingUser;
            return this;
        }

        public AccountBuilder withOutgoingPort(int outgoingPort) {
            account.outgoingPort = outgoingPort;
            return this;
        }

        public AccountBuilder withSslEnabled(boolean enabled) {
            account.sslEnabled = enabled;
            return this;
        }

        public AccountBuilder withTrustAllCerts(boolean trustAllCerts) {
            account.trustAllCerts = trustAllCerts;
            return this;
        }

        public AccountBuilder withAutoFetch(boolean autoFetch) {
            account.autoFetch = autoFetch;
            return this;
        }

        public AccountBuilder withPushEnabled(boolean pushEnabled) {
            account.pushEnabled = pushEnabled;
            return this;
        }
        
        public AccountBuilder withOutgoingSecurity(String outgoingSecurity) {
            account.outgoingSecurity = outgoingSecurity;
            return this;
        }

        public AccountBuilder withProtocol(Protocol protocol) {
            account.protocol = protocol;
            return this;
        }

        public AccountBuilder withEnabled(boolean enabled) {
            account.enabled = enabled;
            return this;
        }

        public AccountBuilder withSyncEnabled(boolean syncEnabled) {
            account.syncEnabled = syncEnabled;
            return this;
        }

        public AccountBuilder withPushAllowed(boolean pushAllowed) {
            account.pushAllowed = pushAllowed;
            return this;
        }

        public AccountBuilder withNotifyOnReceive(boolean notifyOnReceive) {
            account.notifyOnReceive = notifyOnReceive;
            return this;
        }

        public Account2 build() {
            return account;
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The login name is kept in email, and the domain (the outgoing login name) in alias.
     */
    @Override
    public String getUserName() {
        return email;
    }

    @Override
    public void setUserName(String userName) {
        this.email = userName;
    }

    @Override
    public String getDomain() {
        return alias;
    }

    @Override
    public void setDomain(String domain) {
        this.alias = domain;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public String getSenderName() {
        return senderName;
    }

    @Override
    public String getDisplayAddress() {
        // Falls back to email when alias is null or empty; for example alias "" and email "a@b"
        // gives "a@b", while alias "x" gives "x".
        return TextUtils.isEmpty(alias) ? email : alias;
    }

    public String getReplyName() {
        // Same fallback for the reply name: replyName if non-empty, else senderName, which may
        // itself be null.
        return TextUtils.isEmpty(replyName) ? senderName : replyName;
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    public String getIncomingHost() {
        return incomingHost;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    @Override
    public boolean isPushAllowed() {
        return pushAllowed;
    }

    @Override
    public boolean isNotifyOnReceive() {
        return notifyOnReceive;
    }

    public int getIncomingPort() {
        return incomingPort;
    }

    public String getIncomingUser() {
        return incomingUser;
    }

    public int getOutgoingPort() {
        return outgoingPort;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public boolean isAutoFetch() {
        return autoFetch;
    }

    public String getOutgoingSecurity() {
        return outgoingSecurity;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public void setPushAllowed(boolean pushAllowed) {
        this.pushAllowed = pushAllowed;
    }

    public void setNotifyOnReceive(boolean notifyOnReceive) {
        this.notifyOnReceive = notifyOnReceive;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The parts of a config that SetupActivity.saveAccount carries over from the config being
     * replaced: settings (user id, token, display name), incoming server and login, outgoing
     * server and login, and auth (certificate alias). Each copy only fills what the new config
     * leaves empty, so values entered for the new config stay.
     */
    public Account2 getSettings() {
        return this;
    }

    public Account2 getIncomingSettings() {
        return this;
    }

    public Account2 getOutgoingSettings() {
        return this;
    }

    public Account2 getAuthSettings() {
        return this;
    }

    /**
     * Fills userId, token and displayName from settings only where this config has them null or
     * empty, and keeps any non-empty values here. For example token "" and settings token "t1"
     * gives "t1", while userId "u1" stays "u1". Returns this so calls can chain.
     */
    public Account2 copyFrom(Account2 settings) {
        if (TextUtils.isEmpty(userId)) userId = settings.userId;
        if (TextUtils.isEmpty(token)) token = settings.token;
        if (TextUtils.isEmpty(displayName)) displayName = settings.displayName;
        return this;
    }

    /**
     * Fills incomingHost, incomingPort, email and senderName from settings, each only when empty
     * here; the port counts as empty only at 0. Example: incomingPort 0 and settings port 993
     * gives 993, while port 143 stays 143.
     */
    public Account2 copyIncoming(Account2 settings) {
        if (TextUtils.isEmpty(incomingHost)) incomingHost = settings.incomingHost;
        if (incomingPort == 0) incomingPort = settings.incomingPort;
        if (TextUtils.isEmpty(email)) email = settings.email;
        if (TextUtils.isEmpty(senderName)) senderName = settings.senderName;
        return this;
    }

    /**
     * Fills incomingUser, outgoingPort, alias and replyName from settings in the same way. This
     * means the incoming user value travels with this outgoing group, not with copyIncoming.
     */
    public Account2 copyOutgoing(Account2 settings) {
        if (TextUtils.isEmpty(incomingUser)) incomingUser = settings.incomingUser;
        if (outgoingPort == 0) outgoingPort = settings.outgoingPort;
        if (TextUtils.isEmpty(alias)) alias = settings.alias;
        if (TextUtils.isEmpty(replyName)) replyName = settings.replyName;
        return this;
    }

    /**
     * Only outgoingSecurity belongs to this group, and it is copied only when null or empty here.
     */
    public Account2 copyAuth(Account2 settings) {
        if (TextUtils.isEmpty(outgoingSecurity)) outgoingSecurity = settings.outgoingSecurity;
        return this;
    }

    /**
     * Object.clone copies every field one by one. Since all fields are primitives, Strings or the
     * Protocol enum, the copy can be changed without touching this instance. The checked
     * CloneNotSupportedException is rethrown as an Error, so callers need no try block.
     */
    public Account2 copy() {
        try {
            return (Account2) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /**
     * Overwrites every listed field from the Rule with no empty check, so a null from the Rule
     * replaces a value already set. userId, token, displayName and the four switches are left
     * untouched. Rule flags 1, 2, 16 and 32 map to sslEnabled, trustAllCerts, autoFetch and
     * pushEnabled.
     */
    public Account2 copyFrom(Rule model) {
        this.email = model.getUsername();
        this.senderName = model.getPassword();
        this.alias = model.getSendUsername();
        this.replyName = model.getSendPassword();
        this.protocol = model.getProtocolType();
        this.incomingHost = model.getRecvAddress();
        this.incomingPort = model.getRecvPort();
        this.incomingUser = model.getSendAddress();
        this.outgoingPort = model.getSendPort();
        this.sslEnabled = model.isFlag1();
        this.trustAllCerts = model.isFlag2();
        this.autoFetch = model.isFlag16();
        this.pushEnabled = model.isFlag32();
        this.outgoingSecurity = model.getCertAlias();

        return this;
    }

    @Override
    public Rule toRule() {
        // Sends the fields copyFrom(Rule) reads back through ModelFactory.createMailbox, with the
        // literal 0 in the ninth position. The arguments follow createMailbox's parameter order,
        // not the field order here, so any change must follow its parameter list.
        return ModelFactory.getInstance().createMailbox(email, senderName,
                incomingHost, incomingUser, incomingPort, outgoingPort, outgoingSecurity,
                protocol, 0, alias, replyName, sslEnabled,
                trustAllCerts, autoFetch, pushEnabled);
    }
}
