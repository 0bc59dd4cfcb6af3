package com.eldaren.email.sync;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.imap.ImapFolder;
import com.eldaren.email.model.Account2;
import com.eldaren.email.pop.PopFolder;
import com.eldaren.email.send.Session;
import com.eldaren.email.smtp.SmtpTransport;

public class SyncJobFactory {
    /**
     * For sendOnly (the store session) or an EAS account this builds the protocol session for the
     * account type, and an unknown type throws. In every other case (an IMAP or POP3 send) an
     * SmtpTransport is built with buildAuthInfo(false).
     */
    public static Session createSyncJob(Account2 account, boolean sendOnly) {
        Session mailbox;
        // The store session; an EAS account also sends through it, the others send over SMTP.
        if (sendOnly || account.isEas()) {
            if (account instanceof Account2.ImapAccount) {
                mailbox = new ImapFolder(account.getProtocolCommand(), account.getHostAuth().buildAuthInfo(true));
            } else if (account instanceof Account2.Pop3Account) {
                mailbox = new PopFolder(account.getProtocolCommand(), account.getHostAuth().buildAuthInfo(true));
            } else if (account instanceof Account2.EasAccount) {
                mailbox = new EasClient(buildRequest(account));
            } else {
                throw new IllegalArgumentException("Wrong account type");
            }
        } else {
            mailbox = new SmtpTransport(account.getHostAuth().buildAuthInfo(false));
        }
        return mailbox;
    }

    public static Command.CommandParams buildRequest(final Account2 account) {
        Command.CommandParams cmd = account.getHostAuth().createView();
        cmd.userName = account.getHostAuth().getUsername();
        // Sends an empty policy key when the account has no policy.
        cmd.policyKey = (account.getSecurityPolicy() == null) ? "" : account.getSecurityPolicy().getSecuritySyncKey();
        return cmd;
    }
}
