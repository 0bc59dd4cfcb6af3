/*
 * Reconciles the account's local folder list with the folders the IMAP server lists. execute opens
 * the client, lists the server folders and runs one account check that needs the live connection,
 * then closes it before any comparison. Local folders whose server id the server does not list
 * become local changes. Server folders already known by name become conflicts, and the rest become
 * remote changes. FolderSyncAdapter applies the collected SyncContent, and the refresh time is
 * stamped only after that returns.
 */
package com.eldaren.email.job.imap;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.AuthenticationException$ExceptionType;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.common.FailResponseParser;
import com.eldaren.email.imap.ImapClient;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapFolderNotExistException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.job.AccountJob;
import com.eldaren.email.job.AutoSyncPrecondition;
import com.eldaren.email.job.FolderSyncAdapter;
import com.eldaren.email.job.SyncContent;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ImapFolderSyncJob extends AccountJob{

    public ImapFolderSyncJob(Account account) {
        super(account);
    }

    @Override
    public boolean canRunNow() {
        // UI priority or higher skips AutoSyncPrecondition entirely.
        if (getPriority().getValue() >= Priority.UI.getValue()) {
            return true;
        }
        return new AutoSyncPrecondition(getAccount()).isSatisfied();
    }

    @Override
    protected boolean execute() throws AuthenticationException, CertificationException,
                                       OAuthAuthenticateException, ServerUnreachableException,
                                       StartTlsUnsupportedException, UserPasswordException,
                                       ImapCmdBadException, ImapCmdFailException,
                                       ImapConnectionClosedException, ImapFolderNotExistException,
                                       ImapParseException, PopCmdFailException, PopParseException,
                                       CancelException, SmtpParseException, IOException {
        final ImapClient jadeImapClient = (ImapClient) getClient();
        final Account account = getAccount();

        jadeImapClient.open();
        // The local folders are read before the server call, and the comparison below works on
        // this list.
        final List<Mailbox> mailboxes = account.getNamedMailboxes();
        final List<MailboxData> serverMailboxes;
        try {
        serverMailboxes = jadeImapClient.listMailboxes();

        // a single server folder of type 0 holding one message is reported as expired authorization
        if (getAccount().applyPolicy(true) && serverMailboxes.size() == 1 && 
        		serverMailboxes.get(0).getType() == 0){
            // The message count needs the open connection, so this runs before close. The error
            // text is looked up by key in the Chinese locale, and the same key goes into the
            // exception.
            if(jadeImapClient.getMessageCount(serverMailboxes.get(0).getServerId())==1){
                final String message = FailResponseParser.getInstance().getErrorText("imap_qq_000_01",
                                                                                             Locale.CHINESE);
                throw new AuthenticationException(message,AuthenticationException$ExceptionType.EXPIRED_AUTHORIZATION,"imap_qq_000_01",ProtocolType.IMAP);
            }
        }

        } finally {
            jadeImapClient.close();
        }
        // Checked only after the network work. A cancelled job returns false without changing
        // local folders or the refresh time.
        if (isCancelled()) {
            return false;
        }

        final SyncContent<MailboxData> changes = new SyncContent<MailboxData>();

        for (Mailbox mailbox : mailboxes) {
            boolean found = false;
            for (MailboxData serverMailbox : serverMailboxes) {
                // Server entries with an empty id are skipped, so they never count as a match for
                // a local folder.
                if (!TextUtils.isEmpty(serverMailbox.getServerId()) && serverMailbox.getServerId()
                                                                                     .equals(mailbox.getServerId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                changes.addLocalChange(mailbox.toData());
            }
        }

        for (MailboxData serverMailbox : serverMailboxes) {
            // The server id is looked up through findMailboxByName. Any server folder that already
            // exists locally becomes a conflict, even if nothing about it differs.
            boolean found = account.findMailboxByName(serverMailbox.getServerId()) != null;
            if (found) {
                changes.addConflict(serverMailbox);
            } else {
                changes.addRemoteChange(serverMailbox);
            }
        }

        new FolderSyncAdapter(getAccount()).applyMailboxContent(changes);
        // Reached only when applyMailboxContent returns normally; if it throws, the previous
        // refresh time stays.
        getAccount().setLastRefreshTime(System.currentTimeMillis());
        return true;
    }
}
