/*
 * Holds account settings handed in from outside through Bundle extras and turns them into an
 * Account2. fromBundle reads keys prefixed with "ex" and fills in a default for each missing one.
 * saveToBundle and fromBundleOrNull round-trip the whole object as one Serializable under
 * "externalSetupData". buildEmailConfig copies the fields into an Account2.AccountBuilder. Missing
 * strings become "" when read, so an object built by fromBundle holds no null strings.
 */
package com.eldaren.email.ui.setup;

import android.os.Bundle;

import com.google.common.base.Strings;

import com.eldaren.email.account.Account2;
import com.eldaren.email.d.protocol.Protocol;

import java.io.Serializable;

/**
 * Serializable so the whole object fits in a Bundle; every field is a primitive or a String.
 */
class ExternalSetupData implements Serializable{
    private int protocol;
    private String emailAddress;

    private String recvAddress;
    private int recvPort;
    private String recvUsername;
    private String recvPassword;
    private int recvSslOrTls;

    private String sendAddress;
    private int sendPort;
    private String sendUsername;
    private String sendPassword;
    private int sendSslOrTls;

    private boolean syncMail;
    private boolean syncCalendar;
    private boolean syncContact;
    private boolean syncTask;

    static ExternalSetupData fromBundle(Bundle bundle) {
        ExternalSetupData data = new ExternalSetupData();
        // Defaults for missing keys: protocol 1, both ports 0, both SSL/TLS codes 1, mail sync on
        // and the other three syncs off. Protocol 1 falls through to the default branch in
        // buildEmailConfig and becomes POP3.
        data.protocol = bundle.getInt("exProtocol", 1);
        data.emailAddress = Strings.nullToEmpty(bundle.getString("exEmailAddress"));

        data.recvAddress = Strings.nullToEmpty(bundle.getString("exRecvAddress"));
        data.recvPort = bundle.getInt("exRecvPort", 0);
        data.recvUsername = Strings.nullToEmpty(bundle.getString("exRecvUsername"));
        data.recvPassword = Strings.nullToEmpty(bundle.getString("exRecvPassword"));
        data.recvSslOrTls = bundle.getInt("exRecvSslOrTls", 1);

        data.sendAddress = Strings.nullToEmpty(bundle.getString("exSendAddress"));
        data.sendPort = bundle.getInt("exSendPort", 0);
        data.sendUsername = Strings.nullToEmpty(bundle.getString("exSendUsername"));
        data.sendPassword = Strings.nullToEmpty(bundle.getString("exSendPassword"));
        data.sendSslOrTls = bundle.getInt("exSendSslOrTls", 1);


        data.syncMail = bundle.getBoolean("exSyncMail", true);
        data.syncCalendar = bundle.getBoolean("exSyncCalendar", false);
        data.syncContact = bundle.getBoolean("exSyncContact", false);
        data.syncTask = bundle.getBoolean("exSyncTask", false);
        return  data;
    }

    void saveToBundle(Bundle bundle) {
        bundle.putSerializable("externalSetupData", this);
    }

    /**
     * Returns null when the key is absent. A value of another type stored under the same key would
     * fail the cast with ClassCastException.
     */
    static ExternalSetupData fromBundleOrNull(Bundle bundle) {
        Serializable serializable = bundle.getSerializable("externalSetupData");
        if (serializable != null) {
            return (ExternalSetupData)serializable;
        }
        return null;
    }

    Account2 buildEmailConfig() {
        Account2.AccountBuilder accountBuilder = new Account2.AccountBuilder();
        // Protocol codes: 2 gives IMAP, 3 gives EAS, and any other value, including the default 1
        // or 0, gives POP3.
        switch (protocol){
            case 2:
                accountBuilder.withProtocol(Protocol.IMAP);
                break;
            case 3:
                accountBuilder.withProtocol(Protocol.EAS);
                break;
            default:
                accountBuilder.withProtocol(Protocol.POP3);
        }

        accountBuilder.withDisplayName(emailAddress);

        accountBuilder.withIncomingHost(recvAddress);
        accountBuilder.withIncomingPort(recvPort);
        accountBuilder.withEmail(recvUsername);
        accountBuilder.withSenderName(recvPassword);
        // A receive code of exactly 2 turns SSL on and trust-all off. Any other value, such as the
        // default 1, turns SSL off and trust-all on.
        accountBuilder.withSslEnabled(recvSslOrTls == 2);
        accountBuilder.withTrustAllCerts(recvSslOrTls != 2);

        accountBuilder.withIncomingUser(sendAddress);
        accountBuilder.withOutgoingPort(sendPort);
        accountBuilder.withAlias(sendUsername);
        accountBuilder.withReplyName(sendPassword);
        accountBuilder.withAutoFetch(sendSslOrTls == 2);
        accountBuilder.withPushEnabled(sendSslOrTls != 2);

        accountBuilder.withEnabled(syncMail);
        accountBuilder.withSyncEnabled(syncCalendar);
        accountBuilder.withPushAllowed(syncContact);
        accountBuilder.withNotifyOnReceive(syncTask);
        return accountBuilder.build();
    }

    String getEmailAddress() {
        return emailAddress;
    }

    String getRecvPassword() {
        return recvPassword;
    }

}
