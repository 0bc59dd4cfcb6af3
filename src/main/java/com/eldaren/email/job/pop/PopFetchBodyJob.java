/*
 * Downloads a whole message over POP3 and writes its text, HTML and reply parts, plus flag-derived
 * offset lists, into the local message. performMessageWork first skips messages of type 3.
 * Otherwise fetchEmailBean opens the client and fetches by the UID held in getSubject2, with the
 * size parsed from getSummary2. Afterwards the client is parked in PopClientHolder for later jobs,
 * not closed. Download progress arrives as percentages through createProgressCallback. Once the
 * message is updated, the job sets status 1048576 and flags 3.
 */
package com.eldaren.email.job.pop;

import com.eldaren.email.SmimeAttachmentParser;
import android.text.TextUtils;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.model.Account.Pop3Account;
import com.eldaren.email.model.Message;
import com.eldaren.email.pop.PopClient;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.utils.email.ProgressCallback;
import com.eldaren.email.utils.model.PercentageProgressCallback;

import java.io.IOException;
import java.util.ArrayList;

public class PopFetchBodyJob extends MessageJob {
  public static final String TAG = PopFetchBodyJob.class.getSimpleName();

  public PopFetchBodyJob(Message msg) {
    super(msg);
  }

  @Override
  protected boolean performMessageWork() throws EmailException, IOException {
    // Type 3 counts as already done: the job reports success without any network access.
    if (getMessage().getMessageType() == 3) {
      return true;
    }

    EmailBean emailBean = fetchEmailBean();
    // A null flag value becomes 0, so collectFlags always gets a number.
    Integer messageFlag = ModelConstants.firstNonNull(emailBean.getMessage().getFlags(), 0);
    ArrayList<Integer> boundaries = new ArrayList<Integer>();
    ArrayList<Integer> attachmentEndOffsets = new ArrayList<Integer>();
    // Both lists start empty and are passed first to collectFlags and then to applyUpdate, so this
    // call must come before applyUpdate for its results to reach it.
    SmimeAttachmentParser.collectFlags(messageFlag, attachmentEndOffsets, boundaries, getMessage());
    getMessage().applyUpdate(emailBean.getMessage().getTextContent(),
        emailBean.getMessage().getHtmlContent(), emailBean.getMessage().getTextReply(),
        emailBean.getMessage().getHtmlReply(), attachmentEndOffsets, boundaries);
    getMessage().updateFromBean(emailBean);
    // Forces the bar to complete (100 of 100) even if the callback never reported 100 percent.
    reportProgress(100L, 100L);
    getMessage().setStatus(1048576);
    getMessage().setFlags(3);
    return true;
  }

  protected EmailBean fetchEmailBean() throws EmailException, IOException {
    Pop3Account account = (Pop3Account) getAccount();
    // Fails before any connection is opened when the UID is null or empty.
    if (TextUtils.isEmpty(getMessage().getSubject2())) throw new EmailException(
        "MessageMeta SyncServerId is empty.");
    PopClient client = (PopClient) getClient();
    client.open();
    int strSize = -1;
    try {
      // Non-numeric or null text leaves -1. For example, "2048" gives 2048 and "abc" gives -1.
      strSize = Integer.parseInt(getMessage().getSummary2());
    } catch (NumberFormatException e) {
    }
    try {
      return client.fetchMessageByUid(getMessage().getSubject2(),
          strSize, createProgressCallback());
    } finally {
      // Runs on success or failure, so the opened client is stored for the account instead of
      // being closed.
      PopClientHolder.putClient(account, client);
    }
  }

  protected ProgressCallback createProgressCallback() {
    ProgressCallback callback = new ProgressCallback() {
      private PercentageProgressCallback percentageCallback = new PercentageProgressCallback() {
        @Override
        public void onPercentageChanged(int percent) {
          // Passes 100 as the first argument and the percent as the second. For example, 45
          // percent reports (100, 45), the same scale as the final (100, 100).
          PopFetchBodyJob.this.reportProgress(100L, percent);
        }
      };

      @Override
      public void onProgress(long uploaded, long uploadTotal) {
        percentageCallback.onProgress(uploaded, uploadTotal);
      }
    };
    return callback;
  }

}
