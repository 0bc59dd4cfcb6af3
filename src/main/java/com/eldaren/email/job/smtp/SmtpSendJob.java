/*
 * Sends one message over SMTP, then files it locally. sendMessage builds the RFC 822 content with
 * a cancellation check. When notifications are enabled, it first reads UIDNEXT of the type-5
 * mailbox over IMAP. It then opens SMTP, records the server info, streams the message and closes
 * the client in finally. The uidNext field carries that value to onFinish. There, on success, a
 * task posted to UnitedAccount moves the message to the type-3 mailbox, deletes the original,
 * removes a copy from the type-5 mailbox and calls uploadOperation with 10,000 ms and uidNext.
 */
package com.eldaren.email.job.smtp;

import android.text.TextUtils;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.exception.OperationException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.imap.ImapClient;
import com.eldaren.email.imap.JadeImapClient;
import com.eldaren.email.job.AbsSendJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.SokcetNotClosedException;
import com.eldaren.email.protocol.mime.RfcCallback;
import com.eldaren.email.smtp.SmtpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SmtpSendJob extends AbsSendJob {
  /**
   * Stays 0 when notifications are off, the type-5 mailbox is missing or has no server ID, or the
   * IMAP lookup fails.
   */
  int uidNext;

  public SmtpSendJob(Message message){
    super(message);
  }

  @Override
  protected boolean sendMessage(Message message) throws EmailException, IOException {
    SmtpClient smtpClient = (SmtpClient) getClient();

    Rfc822 rfc = Rfc822.create(message.createSendParams(false), new RfcCallback() {
      @Override public void check() throws EmailException {
        // Lets a cancel requested while the content is being built abort with the exception
        // checkCanceled throws.
        SmtpSendJob.this.checkCanceled();
      }
    });

    if (getAccount().isNotificationEnabled()) {
      try {
        Mailbox sentMailbox = getAccount().findMailboxByType(5);
        // No mailbox or an empty server ID skips the IMAP connection entirely.
        if (sentMailbox != null && !TextUtils.isEmpty(sentMailbox.getServerId())) {
          ImapClient imapClient = new JadeImapClient(getAccount().getOutgoingServer(), getAccount().getHostAuthInfo().toServerConfig(true));
          imapClient.open();
          try {
            uidNext = imapClient.getUidNext(sentMailbox.getServerId());
          } finally {
            // In finally, so the IMAP connection is closed even if getUidNext throws.
            imapClient.close();
          }
        }
      } catch (Exception e) {
        LogUtils.e(LogUtils.LogCategory.IMAP, "Get the uid next of sent mailbox fail" + e.getMessage());
      }
    }

    smtpClient.open();
    try {
      getAccount().setServerInfo(smtpClient.getServerInfo());
      smtpClient.send(rfc, new SmtpClient.SendCallback() {
        @Override public void onRcptResult(SmtpClient.RcptResult rcptResult, String errorEmail) {
          // Per-recipient results are ignored; only progress and data completion are acted on.
          return;
        }

        @Override public void onSendProgress(long total, long current) {
          SmtpSendJob.this.reportProgress(total, current);
        }

        @Override public void onDataSent() throws SokcetNotClosedException {
          // Signals the superclass once the message data has been written.
          onLastBytes();
        }
      });
    } finally {
      // Always closes SMTP, including when send throws or the job is cancelled mid-stream.
      smtpClient.close();
    }
    return true;
  }

  @Override
  protected void onFinish(Job.FinishResult finishResult){
    if(finishResult.isSuccess()){
      UnitedAccount.getInstance().postTask(new Runnable() {
        @Override public void run() {
          Mailbox sentMailbox = getAccount().findMailboxByType(5);
          Message sentMessage = getMessage();
          sentMessage.moveToMailboxAsync(getAccount().findMailboxByType(3));
          // The copy is taken before delete, so the steps below still have a message object.
          Message message = sentMessage.copyMessage();
          try {
            sentMessage.delete();
          } catch (OperationException e) {
            // A failed delete is logged and the remaining steps still run.
            LogUtils.e(LogUtils.LogCategory.LOG, "delete draft message fail when success send message." + e.toString());
          }
          if (sentMailbox != null) {
            sentMailbox.removeMessageAsync(message);
          }
          message.uploadOperation(TimeUnit.SECONDS.toMillis(10), uidNext);
        }
      });
    }
    // Runs for every result, after the task is posted but not after it completes.
    super.onFinish(finishResult);
  }

}
