/*
 * Runs folder sync for a POP3 account by handing a newly built SyncContent, with nothing added to
 * it, to FolderSyncAdapter. No server call is made, and execute always returns true.
 */
package com.eldaren.email.job.pop;

import com.eldaren.email.job.AccountJob;
import com.eldaren.email.job.FolderSyncAdapter;
import com.eldaren.email.job.SyncContent;
import com.eldaren.email.model.Account;
import com.eldaren.email.protocol.data.MailboxData;

public class PopFolderSyncJob extends AccountJob{
  public PopFolderSyncJob(Account account){
    super(account);
  }

  @Override
  protected boolean execute(){
    SyncContent<MailboxData> content = new SyncContent<MailboxData>();
    FolderSyncAdapter syncAdapter = new FolderSyncAdapter(getAccount());
    syncAdapter.applyMailboxContent(content);
    return true;
  }
}
