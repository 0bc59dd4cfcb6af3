/*
 * Builds a new protocol client for an account: a receiving client chosen by the account's concrete
 * type, or an SMTP client for sending. AccountJob.getClient calls it when it has no cached or
 * pooled client.
 */
package com.eldaren.email.job;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.imap.JadeImapClient;
import com.eldaren.email.model.Account;
import com.eldaren.email.pop.JadePopClient;
import com.eldaren.email.protocol.ProtocolClient;
import com.eldaren.email.smtp.JadeSmtpClient;

public class ClientFactory {
    public static ProtocolClient createClient(Account account, boolean isAutoSync) {
        ProtocolClient client;
        // A true flag or a sync-enabled account gives a receiving client, so SMTP comes only from
        // a false flag on an account without sync. An account of an unlisted type throws
        // IllegalArgumentException.
        if (isAutoSync || account.isSyncEnabled()) {
            if (account instanceof Account.ImapAccount) {
                client = new JadeImapClient(account.getOutgoingServer(),
                        account.getHostAuthInfo().createConnectionInfo(true));
            } else if (account instanceof Account.Pop3Account) {
                client = new JadePopClient(account.getOutgoingServer(),
                        account.getHostAuthInfo().createConnectionInfo(true));
            } else if (account instanceof Account.EasAccount) {
                client = new JadeEasClient(buildValidateParams(account));
            } else {
                throw new IllegalArgumentException("Wrong account type");
            }
        } else {
            client = new JadeSmtpClient(account.getHostAuthInfo().createConnectionInfo(false));
        }

        return client;
    }

    /**
     * An account without a current policy sends an empty policy name.
     */
    private static EasCommand.ValidateParams buildValidateParams(Account account) {
        return new EasCommand.ValidateParams(account.getHostAuthInfo().toData(),
                account.getIncomingServer(), account.getCurrentPolicy() == null ? "" : account.getCurrentPolicy().getPolicyName());
    }
}
