/*
 * Turns stored messages, screenshots, zipped logs and arbitrary content uris into Draft
 * attachments for the compose screen, and reports failures to the error listener instead of
 * throwing. Every source except loadUriDirect ends in loadUri, which reads the attachment info and
 * runs checkAttachment. That step may compress large downloaded images, may zip other large files,
 * and then tests free memory. The two size prompts block the loading thread on a latch until the
 * user answers a dialog posted through AndroidPlatform. All public loads are synchronized, so only
 * one runs at a time per instance.
 */
package com.eldaren.email.ui.writer.attachment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.common.AttachmentFiles;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.log.LocalFileLogger;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.textbinding.ScreenshotCapture;
import com.eldaren.email.ui.writer.ComposeContract;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.utils.email.ZipUtility;
import com.eldaren.email.helper.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AttachmentLoader {
  /**
   * Receives the prompts and error notifications. setWriter can later make it null, so each use
   * checks it at the moment it runs.
   */
  private ComposeContract.AttachmentErrorListener writer;
  private Context context;

  public AttachmentLoader(ComposeContract.AttachmentErrorListener listener) {
    context = AppRuntime.getContext();
    writer = Preconditions.checkNotNull(listener);
  }

  public void setWriter(ComposeContract.AttachmentErrorListener writer) {
    // Unlike the constructor, this accepts null; with a null writer both prompts count as declined
    // and notifications are dropped.
    this.writer = writer;
  }

  public synchronized Draft.Attachment loadMessages(long[] mailIds) {
    // A null or empty id array gives null without touching the store.
    if (mailIds != null && mailIds.length != 0) {
      List<MessageItem> messages = new ArrayList<>(mailIds.length);
      for (long mailId : mailIds) {
        try {
          // An id the store cannot resolve throws EntityException and is skipped, so three ids
          // with one unresolvable still export two messages; if all fail, null is returned.
          MessageItem item = MailStore.getInstance().getMessage(mailId);
          messages.add(item);
        } catch (EntityException e) {
        }
      }
      if (messages.isEmpty()) {
        return null;
      }
      // The messages are exported as one zip of eml files that then goes through loadUri, so the
      // size and memory checks apply to that zip as well.
      File zipFile = CommonUtils.exportEmlZip(context, messages);
      return zipFile != null ? loadUri(Uri.fromFile(zipFile)) : null;
    } else {
      return null;
    }
  }

  public synchronized Draft.Attachment loadCachedFile(int screenshotType) {
    // -1 means no screenshot was asked for.
    if (screenshotType == -1) {
      return null;
    }
    File screenshot = ScreenshotCapture.takeScreenshot(screenshotType);
    return screenshot != null ? loadUri(Uri.fromFile(screenshot)) : null;
  }

  public synchronized Draft.Attachment loadFeedbackLog() {
    LocalFileLogger localFileLogger = LocalFileLogger.getInstance();
    String logFileName = context.getString(R.string.message_compose_feedback_log_name);
    // When zipLogs gives null, no attachment is made and nothing is reported.
    Uri attachmentUri = localFileLogger.zipLogs(logFileName);
    return attachmentUri != null ? loadUri(attachmentUri) : null;
  }

  /**
   * Returns null on failure after posting one notification: a missing uri gives
   * onAttachmentNotFound, a LowMemoryException from the checks gives onLowMemory, and any other
   * Throwable is logged and gives onReadUriFailed.
   */
  public synchronized Draft.Attachment loadUri(Uri attachmentUri) {
    InputStream input = null;
    try {
      // Opening the stream only verifies that the uri is readable.
      input = context.getContentResolver().openInputStream(attachmentUri);
      Draft.Attachment attachment = AttachmentUtils.readAttachmentInfo(context, attachmentUri);
      return checkAttachment(attachment);
    } catch (FileNotFoundException e) {
      notifyMissing();
    } catch (LowMemoryException e) {
      notifyTooLarge();
    } catch (Throwable e) {
      Logger2.error(Logger2.LogCategory.WRITER, e, "Read uri failed, " + attachmentUri);
      notifyReadFailed();
    } finally {
      // The stream is closed whether reading succeeded or not.
      org.apache.commons.io.IOUtils.closeQuietly(input);
    }

    return null;
  }

  /**
   * Skips checkAttachment, so there are no prompts, compression, zipping or memory test; only a
   * missing uri is reported, and unchecked errors from reading the info reach the caller.
   */
  public synchronized Draft.Attachment loadUriDirect(Uri attachmentUri) {
    InputStream input = null;
    try {
      input = context.getContentResolver().openInputStream(attachmentUri);
      return AttachmentUtils.readAttachmentInfo(context, attachmentUri);
    } catch (FileNotFoundException e) {
      notifyMissing();
    } finally {
      org.apache.commons.io.IOUtils.closeQuietly(input);
    }
    return null;
  }

  private Draft.Attachment checkAttachment(Draft.Attachment attachment)
      throws LowMemoryException {
    // With ignoreCase true, regionMatches is a case-insensitive prefix test, so image/png and
    // IMAGE/PNG both qualify; attachments that are not downloaded are never compressed.
    if (attachment.isDownloaded() && isLargeAttachment(attachment)
        && attachment.getMimeType() != null
        && attachment.getMimeType().regionMatches(true, 0, "image/", 0, 6)) {
      if (confirmLargeAttachment(attachment)) {
        // If compression yields nothing, the original attachment stays in use.
        Draft.Attachment compressed = resolveCachedCopy(attachment);
        if (compressed != null) {
          attachment = compressed;
        }
      }
    }
    // The zip test sees whichever attachment the image step left, so a compressed copy still above
    // the threshold can be offered for zipping too.
    if (needsZip(attachment)) {
      if (confirmZip(attachment)) {
        Draft.Attachment zipAttachment = zipAttachment(attachment);
        if (zipAttachment != null) {
          attachment = zipAttachment;
        }
      }
    }
    // The memory test runs even when both prompts were declined.
    if (!hasEnoughMemory(attachment)) {
      throw new LowMemoryException("No enough memory for attachment, size = " + attachment.getSize());
    }
    return attachment;
  }

  // Blocks the calling thread until the user has answered the dialog.
  private boolean confirmLargeAttachment(final Draft.Attachment attachment) {
    // The single count is released by the button click, or at once when there is no writer to ask.
    final CountDownLatch latch = new CountDownLatch(1);
    // The one-element array lets the anonymous listener store its answer; any button other than
    // positive leaves it false.
    final boolean[] result = new boolean[]{false};
    AndroidPlatform.getInstance().post(new Runnable() {
      @Override
      public void run() {
        if (writer == null) {
          latch.countDown();
          return;
        }

        writer.onImageTooLarge(attachment, new BaseDialog.DialogClickListener() {
          @Override
          public void onButtonClick(BaseDialog dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              result[0]= true;
            }
            latch.countDown();
          }
        });
      }
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      // An interrupted wait counts as declined.
      return false;
    }
    return result[0];
  }

  private boolean isLargeAttachment(Draft.Attachment attachment) {
    // The test is strictly greater, so a size of exactly 1048576 is not large.
    return attachment.getSize() > 1048576L;
  }

  private Draft.Attachment resolveCachedCopy(Draft.Attachment attachment) {
    Uri uri = AttachmentUris.getAttachmentUriWithFallback(attachment.getPart());
    // The part's image is compressed under its own file name; a null uri from this step makes the
    // method return null.
    uri = AttachmentUtils.compressImage(context, uri, attachment.getFileName());
    return uri == null ? null : AttachmentUtils.readAttachmentInfo(context, uri);
  }

  private boolean needsZip(Draft.Attachment attachment) {
    // Example: size 2000000 with a non-empty mime type matching none of
    // ARCHIVE_AND_MEDIA_MIME_TYPES needs zipping; the same size with an empty mime type does not.
    return attachment.getSize() > 1048576L
        && !TextUtils.isEmpty(attachment.getMimeType())
        && !AttachmentDecoder.matchesAny(attachment.getMimeType(),
        AttachmentUtils.ARCHIVE_AND_MEDIA_MIME_TYPES);
  }

  // Blocks the calling thread until the user has answered the dialog.
  private boolean confirmZip(final Draft.Attachment attachment) {
    final CountDownLatch latch = new CountDownLatch(1);
    final boolean[] result = new boolean[]{false};
    AndroidPlatform.getInstance().post(new Runnable() {
      @Override
      public void run() {
        if (writer == null) {
          latch.countDown();
          return;
        }
        writer.onZipTooLarge(attachment, new BaseDialog.DialogClickListener() {
          @Override
          public void onButtonClick(BaseDialog dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              result[0] = true;
            }
            latch.countDown();
          }
        });
      }
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      return false;
    }
    return result[0];
  }

  private Draft.Attachment zipAttachment(Draft.Attachment attachment) {
    Draft.Attachment zipAttachment = null;
    Uri uri = AttachmentUris.getAttachmentUriWithFallback(attachment.getPart());
    if (uri != null) {
      InputStream input = null;
      try {
        input = context.getContentResolver().openInputStream(uri);
        String zipFileName = attachment.getFileName();
        // The archive is named after the attachment plus .zip, so report.doc becomes
        // report.doc.zip, trimmed and made unique in the temp attachment dir, and its single entry
        // is named report.doc.
        File zipFile = ZipUtility.zip(input,
            AttachmentFiles.resolveUniqueFile(AttachmentUtils.getTempAttachmentDir(),
                AttachmentFiles.trimFileName(zipFileName + ".zip")),
            zipFileName);
        if (zipFile != null) {
          uri = Uri.fromFile(zipFile);
        } else {
          uri = null;
        }
      } catch (FileNotFoundException e) {
        uri = null;
        Logger2.error(Logger2.LogCategory.WRITER, e, "zip file failed");
      } finally {
        org.apache.commons.io.IOUtils.closeQuietly(input);
      }

      // Any failure above leaves uri null and the method returns null, so the caller keeps the
      // unzipped attachment.
      if (uri != null) {
        zipAttachment = AttachmentUtils.readAttachmentInfo(context, uri);
      }
    }

    return zipAttachment;
  }

  private boolean hasEnoughMemory(Draft.Attachment attachment) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null) {
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(memoryInfo);
      // Both must hold: 400000000 available for an attachment of size 500000000 fails, and any
      // size fails while the system reports low memory.
      return memoryInfo.availMem > attachment.getSize() && !memoryInfo.lowMemory;
    }
    // Without an ActivityManager the test passes.
    return true;
  }

  private void runInBackground(Runnable runnable) {
    // Each notification is posted through AndroidPlatform and reads writer when it runs, not when
    // it is posted.
    AndroidPlatform.getInstance().post(runnable);
  }

  private void notifyMissing() {
    runInBackground(new Runnable() {
      @Override
      public void run() {
        if (writer != null) {
          writer.onAttachmentNotFound();
        }
      }
    });
  }

  private void notifyTooLarge() {
    runInBackground(new Runnable() {
      @Override
      public void run() {
        if (writer != null) {
          writer.onLowMemory();
        }
      }
    });
  }

  private void notifyReadFailed() {
    runInBackground(new Runnable() {
      @Override
      public void run() {
        if (writer != null) {
          writer.onReadUriFailed();
        }
      }
    });
  }

  /**
   * Thrown only by checkAttachment and caught only in loadUri, where it becomes the low-memory
   * notification.
   */
  private static class LowMemoryException extends Exception {
    LowMemoryException(String detailMessage) {
      super(detailMessage);
    }
  }

}
