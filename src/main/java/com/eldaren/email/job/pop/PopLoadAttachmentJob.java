/*
 * Loads an attachment by downloading its whole message again over POP3 and reapplying the content
 * to the local message. The steps mirror PopFetchBodyJob: flags are defaulted, collectFlags fills
 * the offset lists, and applyUpdate and updateFromBean then write the result. The fetch uses
 * AttachmentAndEmailBeanCallBack for progress. The client is stored in PopClientHolder afterwards,
 * on success or failure.
 */
package com.eldaren.email.job.pop;

import com.eldaren.email.SmimeAttachmentParser;
import android.text.TextUtils;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.job.AbsNonEasLoadAttachmentJob;
import com.eldaren.email.model.Account.Pop3Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.pop.PopClient;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.IOException;
import java.util.ArrayList;

public class PopLoadAttachmentJob extends AbsNonEasLoadAttachmentJob {

  public PopLoadAttachmentJob(Attachment attachment) {
    super(attachment);
  }

  @Override
  protected boolean hasEnoughStorage() throws EmailException, IOException {
    // Network download happens here, so this method can block and throw IOException.
    EmailBean emailBean = fetchAttachmentBean();
    Integer messageFlag = ModelConstants.firstNonNull(emailBean.getMessage().getFlags(), 0);
    ArrayList<Integer> boundaries = new ArrayList<Integer>();
    ArrayList<Integer> attachmentEndOffsets = new ArrayList<Integer>();
    // Must run before applyUpdate, which reads the two lists it receives.
    SmimeAttachmentParser.collectFlags(messageFlag, attachmentEndOffsets, boundaries, getMessage());
    getMessage().applyUpdate(emailBean.getMessage().getTextContent(),
        emailBean.getMessage().getHtmlContent(), emailBean.getMessage().getTextReply(),
        emailBean.getMessage().getHtmlReply(), attachmentEndOffsets, boundaries);
    getMessage().updateFromBean(emailBean);
    // The result is the attachment's isReadOnly value, read after the message has been updated.
    return getAttachment2().isReadOnly();
  }

  protected EmailBean fetchAttachmentBean() throws EmailException, IOException {
    Pop3Account account = (Pop3Account) getAccount();
    if (TextUtils.isEmpty(getMessage().getSubject2())) throw new EmailException("MessageMeta SyncServerId is empty.");
    PopClient client = (PopClient) getClient();
    client.open();
    int strSize = -1;
    try {
      // Null or non-numeric text keeps the -1 default size.
      strSize = Integer.parseInt(getMessage().getSummary2());
    } catch (NumberFormatException e) {
    }
    EmailBean emailBean;
    try {
      emailBean = client.fetchMessageByUid(getMessage().getSubject2(), strSize, new AttachmentAndEmailBeanCallBack());
    } finally {
      // In finally, so even a failed fetch leaves the client cached for the account rather than
      // closed.
      PopClientHolder.putClient(account, client);
    }
    return emailBean;
  }
}
