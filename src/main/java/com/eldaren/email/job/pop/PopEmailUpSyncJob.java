/*
 * Pushes the account's pending operations to the POP3 server over one client session. With no
 * pending operations, no connection is opened. Each operation is settled by asking the client
 * about its detail value: a true result applies it locally and a false one syncs it to the server.
 * An exception while handling one operation sends that operation to process() and the loop goes on
 * to the next, so a single failure does not stop the rest.
 */
package com.eldaren.email.job.pop;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.job.AbsEmailUpSyncJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Operation;
import com.eldaren.email.pop.PopClient;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.smtp.exception.SmtpParseException;

import java.io.IOException;
import java.util.List;

public class PopEmailUpSyncJob extends AbsEmailUpSyncJob {

  private final static String TAG = PopEmailUpSyncJob.class.getSimpleName();

  public PopEmailUpSyncJob(Account account) {
    super(account);
  }

  @Override
  protected void doUpSync() throws AuthenticationException, CertificationException, OAuthAuthenticateException,
      ServerUnreachableException, StartTlsUnsupportedException, UserPasswordException, ImapCmdBadException, ImapCmdFailException,
      ImapConnectionClosedException, ImapParseException, PopCmdFailException, PopParseException, CancelException, SmtpParseException,
      IOException {
    // Read once before connecting; an empty list skips the open and close.
    List<Operation> operations = getAccount().getPendingOperations();
    if (!operations.isEmpty()) {
      PopClient client = (PopClient) getClient();
      client.open();
      for (Operation op : operations) {
    	if(LogUtils.DEBUG)  LogUtils.debug(LogUtils.LogCategory.LOG, "opt: " +  op.toString());
        try {
          // containsUid deletes the message with the operation's UID on the server (DELE); true
          // means it is gone there and the operation is applied locally.
          if(client.containsUid(op.getDetail())){
            op.applyLocal();
          }else{
            op.syncToServer();
          }
        } catch (Exception e) {
          op.process();
        }
      }
      // Reached only when the loop finishes; exceptions from getClient or open propagate before
      // this point.
      client.close();
    }
  }
}
