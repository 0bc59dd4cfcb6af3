/*
 * Downloads one attachment of a message as an account job. doAccountWork reports full progress for
 * an attachment already downloaded, commits the temporary file when enough bytes are already
 * present, and otherwise calls the subclass's doDownload. isRunnableNow waits for power or Wi-Fi,
 * a low retry count and disk space. The listener sink stores the incoming stream and turns byte
 * counts into rising percent updates, while DownloadCallback feeds part metadata and progress into
 * this job.
 */
package com.eldaren.email.sync;

import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.StorageNotEnoughEvent;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.send.MessageSink;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.mime.PartListener;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class AttachmentDownloadJob extends AccountJob2 {
   private final Attachment message;
   protected final MessageSink listener =  new MessageSink() {
       private int lastPercent = 0;

       @Override
       public void onProgress(long total, long location) {
           // Only a rise over the last percent is reported. A zero total counts as complete, and a
           // negative total becomes 1, so any location of 1 or more caps at 100. Example: total
           // 200, location 50 gives 25.
           int percent = 100;
           if (0 != total) {
               if (total < 0) {
                   total = 1;
               }
               percent = Math.min(100, (int) (1.0f * location / total * 100));
           }
           if (lastPercent < percent) {
               lastPercent = percent;
               updateProgress(total, location);
           }

       }

       @Override
       public void accept(InputStream in, String mimeType, long size) {
           final Attachment message = getAttachment();
           boolean guessFileType = false;
           // A negative size is not stored; saveFromStream is then told to guess the file type
           // instead.
           if (size >= 0) {
               message.setSize(size);
           } else {
               guessFileType = true;
           }
           message.saveFromStream(in, mimeType, guessFileType);
       }
   };

   public AttachmentDownloadJob(Attachment attachment) {
       super(attachment.getMailMessage());
       this.message = attachment;
   }

   public Attachment getAttachment() {
       return message;
   }

   @Override
   protected boolean doAccountWork() throws BaseMailException, IOException {
       // Already downloaded: report 0 then the full size, so listeners see a start and a finish
       // without any transfer.
       if (getAttachment().isDownloaded()) {
           long length = getAttachment().getSize();
           updateProgress(length, 0);
           updateProgress(length, length);
           return true;
       }
       getAttachment().setSyncFileState(getAccount().canSync(true) && getAccount().isAttachmentsEnabled());

       // Low space only posts an event; the job still carries on.
       if (!hasEnoughSpace()) {
           EventManager.getInstance().postEvent(new StorageNotEnoughEvent());
       }
       // Bytes on hand cover a known positive size, e.g. 1000 of 1000, so the temporary file is
       // committed with no download.
       if (getAttachment().getDownloadedSize() >= getAttachment().getSize() && getAttachment().getSize() > 0
               && getAccount().isAttachmentsEnabled()) {
           getAttachment().commitTmpFile();
           return true;
       }
       boolean ret = true;
       try {
           ret = doDownload();
           // Checked after doDownload returns; a cancel request marks the attachment with flag 2.
           if (isCancelRequested()) {
               getAttachment().addFlag(2);
           }
       } finally {
           getAttachment().setDownloadedSize(getAttachment().getDownloadedSize());
       }
       return ret;
   }

   @Override
   protected boolean isRunnableNow() {
       // The retry count must be 0 to 4, so an attachment that reaches 5 is no longer run.
       return super.isRunnableNow() && allowsSync() && getAttachment().getRetryCount() < 5 && getAttachment().canDownload() && hasFreeSpace();
   }

   // Power connected, or on wifi with an attachment of at most 5 MB
   private boolean allowsSync() {
       if (PlatformServices.getInstance().isPowerConnected()) {
           return true;
       }
       if (PlatformServices.getInstance().getNetworkState().isWifi() && getAttachment().getSize() <= 5242880L) {
           return true;
       }
       return false;
   }
   
   /**
    * Creates the directory if missing, where a failure is only logged. It then passes when usable
    * space exceeds 2 GiB or a quarter of the volume. Example: 8 GiB total with 1.5 GiB free fails
    * both. A missing directory reports 0 space and fails.
    */
   private boolean hasFreeSpace() {
       File sysFile = AttachmentFiles.getAttachmentDir(getAccount().getId2());
       if (!sysFile.exists()) {
           if (!sysFile.mkdir()) {
               Logger2.error(Logger2.LogCategory.ATTACHMENT, "create attachment directory failed!");
           }
       }
       
       long total = sysFile.getTotalSpace();
       long free = sysFile.getUsableSpace();
       if (free > 2147483648L) {
           return true;
       }
       
       if (free > (long) (total * 0.25f)) {
           return true;
       }
       
       return false;
   }
   
   @Override
   protected String getJobName() {
       return super.getJobName() + " : " + "attachmentId = " + getAttachment().getId2();
   }

   protected abstract boolean doDownload() throws BaseMailException, IOException;
   
   public class DownloadCallback implements PartListener {
       private boolean matchesAttachment(final MessageDetail attachment) {
           return sameAttachmentId(AttachmentDownloadJob.this.getAttachment(), attachment);
       }
       
       private boolean sameAttachmentId(final Attachment localAttachment, final MessageDetail attachment) {
           return localAttachment.getSize() == attachment.getSize();
       }

       /**
        * Copies the part's parent key into the mime type of the first stored attachment of equal
        * size; later equal-size attachments are left alone.
        */
       private void updateMatchingMessage(final MessageDetail attachment) {
           List<Attachment> storedAttachmentList = getMessage().getAttachmentList();

           for (Attachment localAttachment : storedAttachmentList) {
               if (sameAttachmentId(localAttachment, attachment)) {
                   localAttachment.setMimeType(attachment.getParentKey());
                   break;
               }
           }
       }

       @Override
       public void onPart(MessageDetail attachment) {
           if (getAccount().isAttachmentsEnabled()) {
               updateMatchingMessage(attachment);
           }

           if (matchesAttachment(attachment)) {
               String contentId = attachment.getBodyType();
               getAttachment().setContentId(contentId);
               getAttachment().save();
           }
       }

       @Override
       public void onProgress(long progress, long total) {
           // PartListener gives (progress, total) while MessageSink takes (total, location), hence
           // the swapped order.
           listener.onProgress(total, progress);            
       }        
   }
}
