/*
 * Locates message body files and deletes them. A body lives in a per-account directory, named by
 * message id plus ".text" or ".html". Deletion scans every "<accountId>.db_body" folder under the
 * body root and removes files whose id is in the given set. A folder whose account MailStore no
 * longer has is deleted whole.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class BodyFiles {
  /**
   * Creates the account directory if missing and returns null when that fails. Message 7 in plain
   * text maps to "7.text", in HTML to "7.html".
   */
  public static File getBodyFile(long accountId, long messageId, boolean plainText) {
    File folder = getBodyDir(accountId);
    if(!folder.exists()) {
      if(!folder.mkdirs()) {
        Logger2.warn("JadeMail", "Failed to create folder for body.");
        return null;
      }
    }
    return new File(getBodyDir(accountId), Long.toString(messageId)+(plainText ? ".text" : ".html"));
  }
  
  public static File getBodyDir(long accountId) {
    return new File(PathProvider.getInstance().getBodyPath(accountId));
  }
  public static void deleteBodies(Collection<Long> messageIds) {
    // Null or empty id sets return at once without touching the disk.
    if(messageIds == null || messageIds.isEmpty()) return;
    File defaultProviderFolder = new File(PathProvider.getInstance().getBodyPath("."));
    if(defaultProviderFolder.isDirectory()) {
      for(File bodyFolder : defaultProviderFolder.listFiles()) {
        String folderName = bodyFolder.getName();
        if(folderName.endsWith(".db_body")) {
          // For "12.db_body" the prefix before the last dot gives account id 12; a non-numeric
          // prefix makes the folder be skipped.
          int i = folderName.lastIndexOf('.');
          long accountId;
          try {
            accountId = Long.parseLong(folderName.substring(0, i));
          }
          catch (NumberFormatException e) {
            continue;
          }
          try {
            // Used only as an existence check: a missing account throws EntityException, which
            // leads to deleting the whole folder below.
            MailStore.getInstance().getAccount(accountId);
            File[] files = bodyFolder.listFiles();
            if(files != null) {
              for(File file : files) {
                String fileName = file.getName();
                // The id is the name before the last dot, so "7.text" and "7.html" both count as
                // message 7 and both are removed.
                i = fileName.lastIndexOf('.');
                try {
                  long messageId = Long.parseLong(fileName.substring(0, i));
                  if(file.isFile() && messageIds.contains(messageId)) {
                    if(Logger2.debugEnabled) {
                      Logger2.debug("JadeMail", "delete body file : " + file.getName());
                    }
                    if(!file.delete()) Logger2.warn("JadeMail", "delete body file failed! file name : " + file.getName());
                  }
                }
                catch (NumberFormatException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          catch (EntityException first) {
            // The account no longer exists, so its whole body folder goes.
            try {
              org.apache.commons.io.FileUtils.deleteDirectory(bodyFolder);
            }catch (IOException e) {
              Logger2.warn("JadeMail", "Fail to delete body folder. AccountId:" + accountId);
            }
            
          }
        }
      }
    }
  }
}
