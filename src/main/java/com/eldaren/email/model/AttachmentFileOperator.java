/*
 * Keeps an attachment's content file on disk in step with the progress, size and URI recorded on
 * the Attachment. Downloaded streams are written through saveFromStream, which checks the result
 * against the expected size, decodes completed files and records progress inside a UnitOfWork.
 * Reads go through SecurityFacade's wrapped input, so sizes are measured after decryption. A child
 * attachment (one with a parent) uses its parent's file for both location and deletion. Copying
 * works in two steps: prepareCopy or copyContentTo store a temp path in contentFileName, and
 * commitTmpFile later renames that file into place.
 */
package com.eldaren.email.model;

import com.google.j2objc.annotations.Weak;
import com.eldaren.email.codec.TextUtils2;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.security.DecryptingInputStream;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.mailutil.AttachmentFiles;
import org.apache.commons.io.input.CountingInputStream;
import com.eldaren.email.helper.SharedBufferPool;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Every operation reads and writes state through the owning attachment, so one instance serves
 * exactly one attachment.
 */
class AttachmentFileOperator {

    @Weak
    private Attachment attachment;

    AttachmentFileOperator(Attachment attachment) {
        this.attachment = attachment;
    }

    private Account2 getAccount() {
        return this.attachment.getAccount();
    }

    /**
     * Guard used by saveFromStream; it logs the attachment id before refusing a save that has no
     * account.
     */
    private boolean hasAccount() {
        if (getAccount() == null) {
            Logger2.warn("JadeMail", "Can't save attachment file: Attachment has no account. " + this.attachment.getId());
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Returns -1 without an account, otherwise the copy's byte count. For an EAS account without
     * ignoreOverrideCheck, a complete copy that is still short only advances progress. For
     * example, with size 1000 and 600 readable bytes, progress becomes 600 and size stays 1000. At
     * 1000 or more, the file is decoded and both values are set to the measured length.
     */
    long saveFromStream(InputStream in, String pgpVerify, boolean ignoreOverrideCheck) {
        if (!hasAccount()) {
            return -1L;
        } else {
            // The last argument is true when earlier progress exists, which tells the copy that
            // this is a continuation.
            com.eldaren.email.common.AttachmentFiles.CopyResult result = com.eldaren.email.common.AttachmentFiles.copyStreamToFile(in, getContentFile(), this.attachment.getProgressValue() > 0L);
            // A negative count skips all bookkeeping and is returned unchanged.
            if (result.bytesWritten >= 0L) {
                // A failed copy is kept only for EAS accounts, which resume by range. Otherwise
                // the file is removed and -1 is returned even though bytes were written.
                if (result.failed && !this.attachment.getAccount().isEas()) {
                    deleteContent();
                    return -1L;
                }

                // The commit sits in finally, so the unit of work is closed even if decoding or
                // measuring throws.
                UnitOfWork.begin();

                try {
                    if (!result.failed) {
                        if (getAccount().isEas() && !ignoreOverrideCheck) {
                            long resultSize = this.computeContentSize();
                            if (resultSize >= this.attachment.getSize()) {
                                this.ensureDecoded(pgpVerify);
                                this.attachment.setProgress(resultSize);
                                this.attachment.setSize(resultSize);
                            } else {
                                this.attachment.setProgress(resultSize);
                            }
                        } else {
                            this.commitContent(pgpVerify);
                        }
                    } else {
                        // Only EAS reaches here with a failed copy. syncFileState may delete the
                        // file and reset progress to 0 before the size check below.
                        this.syncFileState(false);
                        if (this.attachment.getProgressValue() >= this.attachment.getSize()) {
                            this.commitContent(pgpVerify);
                        } else {
                            long resultSize = this.computeContentSize();
                            this.attachment.setProgress(resultSize);
                        }
                    }
                } finally {
                    UnitOfWork.current().commit();
                }
            }

            return result.bytesWritten;
        }
    }

    /**
     * Size is measured after decoding because decoding can change the file's length. Progress and
     * size end up equal.
     */
    void commitContent(String pgpVerify) {
        this.ensureDecoded(pgpVerify);
        long resultSize = this.computeContentSize();
        this.attachment.setProgress(resultSize);
        this.attachment.setSize(resultSize);
    }

    /**
     * With no file, progress is reset to 0. If isEncrypted reports true, the file is deleted.
     * Otherwise the measured length is kept only if it is within the declared size. For example,
     * with size 1000, a length of 1200, 0 or -1 deletes the file. A length of 800 sets progress to
     * 800, and the file is then deleted unless the account is EAS. When isStream is true,
     * getDecryptedSize also rewrites the file.
     */
    void syncFileState(boolean isStream) {
        File file = this.getContentFile();
        if (file == null || !file.exists()) {
            if (this.attachment.getProgressValue() != 0L) {
                this.attachment.setProgress(0L);
            }
        } else if (this.isEncrypted()) {
            this.deleteContent();
        } else {
            long expectedSize;
            if (isStream) {
                expectedSize = this.getDecryptedSize();
            } else {
                expectedSize = this.computeContentSize();
            }

            if (expectedSize > 0L && this.attachment.getSize() >= expectedSize) {
                if (expectedSize != this.attachment.getProgressValue()) {
                    this.attachment.setProgress(expectedSize);
                }

                // Only EAS resumes by range, so elsewhere a short file is not kept.
                if (this.attachment.getProgressValue() < this.attachment.getSize() && !this.getAccount().isEas()) {
                    this.deleteContent();
                }
            } else {
                this.deleteContent();
            }
        }
    }

    // Moves the content file aside and rewrites it through the decrypting stream, returning the bytes copied.
    private long getDecryptedSize() {
        // The loop retries random names until one does not exist. A failed rename returns -1 and
        // leaves the content file in place.
        File fh;
        do {
            fh = new File(new File(PathProvider.getInstance().getTempDir()), UUID.randomUUID().toString() + ".aligntmp");
        } while (fh.exists());

        if (!this.getContentFile().renameTo(fh)) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "Create temp file for Attachment failed, attachment file name : " + this.attachment.getFileName() + " : tmp file name : " + fh.getAbsolutePath());
            return -1L;
        } else {
            InputStream stream = null;
            long size = -1L;

            try {
                stream = new FileInputStream(fh);
                stream = SecurityFacade.getInstance().wrapInput(stream);
                CountingInputStream in = new CountingInputStream(stream);
                // The decrypted bytes go back to the content file's original path, and the count
                // read from the wrapped stream becomes the result.
                com.eldaren.email.common.AttachmentFiles.copyStreamToFile(in, this.getContentFile(), false);
                size = in.getByteCount();
            } catch (FileNotFoundException e) {
                Logger2.logException(Logger2.LogCategory.ATTACHMENT, e, "Attachment file not found");
            } finally {
                // The moved-aside temp file is removed in every case, including when opening it
                // fails and size stays -1.
                IOUtils.closeQuietly(stream);
                if (!fh.delete() && Logger2.debugEnabled) {
                    Logger2.debug(Logger2.LogCategory.ATTACHMENT, "Delete tmp file failed!");
                }
            }

            return size;
        }
    }

    private void ensureDecoded(String pgpVerify) {
        // Decoding runs only for a non-empty pgpVerify. refreshUri is called either way.
        if (!TextUtils2.isEmpty(pgpVerify)) {
            this.decodeAndResave(pgpVerify);
        }

        this.attachment.refreshUri();
    }

    /**
     * Content is read through wrapInput and then AttachmentDecoder, written to a temp file, and
     * swapped in by delete plus rename. Any exception deletes the content, which also clears
     * progress and the URI.
     */
    private void decodeAndResave(String pgpVerify) {
        File fh;

        do {
            fh = new File(new File(PathProvider.getInstance().getTempDir()), UUID.randomUUID().toString() + ".decodetmp");
        } while (fh.exists());

        InputStream stream = null;

        try {
            File contentFile = this.getContentFile();
            stream = new FileInputStream(contentFile);
            stream = SecurityFacade.getInstance().wrapInput(stream);
            stream = AttachmentDecoder.decode(stream, pgpVerify);
            com.eldaren.email.common.AttachmentFiles.copyStreamToFile(stream, fh, false);
            // The stream is closed here, before the delete, so the content file is no longer being
            // read when it is removed.
            stream.close();
            if (contentFile.delete()) {
                if (!fh.renameTo(contentFile)) {
                    Logger2.error(Logger2.LogCategory.ATTACHMENT, "Fail to rename temp to attachment file, can't decode and re-save. file name is : " + this.attachment.getFileName() + " : temp file name : " + fh.getAbsolutePath());
                }
            } else {
                Logger2.error(Logger2.LogCategory.ATTACHMENT, "Delete attachment file failed. File name : " + this.attachment.getFileName());
            }
        } catch (Exception e) {
            Logger2.logException(Logger2.LogCategory.ATTACHMENT, e, "Fail to decode and re-save attachment");
            this.deleteContent();
        } finally {
            IOUtils.closeQuietly(stream);
            // After a successful rename the temp path no longer exists, so this deletes only
            // leftovers from failed steps.
            if (fh.exists() && !fh.delete() && Logger2.debugEnabled) {
                Logger2.debug(Logger2.LogCategory.ATTACHMENT, "Delete temp file failed. File name : " + this.attachment.getFileName());
            }

        }

    }

    /**
     * Child attachments follow the parent chain up to the root. The root's path is built from the
     * account id and the attachment id, so the root must have an account and an id.
     */
    private File getContentFile() {
        return this.attachment.getParent() != null ? this.attachment.getParent().getFileOperator().getContentFile()
                : AttachmentFiles.getAttachmentFile(this.getAccount().getId2().longValue(), this.attachment.getId2().longValue());
    }

    /**
     * A child clears nothing on itself and removes the parent's file instead. A root resets
     * progress and URI, then deletes the file its URI pointed to, or else the computed content
     * file if an account is present.
     */
    void deleteContent() {
        if (this.attachment.getParent() != null) {
            this.attachment.getParent().getFileOperator().deleteContent();
        } else {
            String tmp = this.attachment.getContentUri();
            this.attachment.setProgress(0L);
            this.attachment.setContentUri((String) null);
            File cf;
            if (!TextUtils2.isEmpty(tmp)) {
                cf = AttachmentFiles.getFileForUri(tmp);
                if (cf != null && !cf.delete() && Logger2.debugEnabled) {
                    Logger2.debug(Logger2.LogCategory.ATTACHMENT, "Delete temp file failed. File name : " + this.attachment.getFileName());
                }
            } else if (this.getAccount() != null) {
                cf = this.getContentFile();
                if (cf != null && !cf.delete() && Logger2.debugEnabled) {
                    Logger2.debug(Logger2.LogCategory.ATTACHMENT, "Delete temp file failed. File name : " + this.attachment.getFileName());
                }
            }
        }
    }

    /**
     * Returns true when there is no account or the file cannot be found. Returns false when there
     * is no file or the wrapped stream is not a DecryptingInputStream. Otherwise it returns the
     * negation of the stream's isEncrypted flag. syncFileState deletes the file whenever this
     * returns true.
     */
    private boolean isEncrypted() {
        boolean encrypted = true;
        InputStream stream = null;

        try {
            if (this.getAccount() != null) {
                File file = this.getContentFile();
                if (file != null) {
                    stream = SecurityFacade.getInstance().wrapInput(new FileInputStream(file));
                    if (stream instanceof DecryptingInputStream) {
                        encrypted = !((DecryptingInputStream) stream).isEncrypted();
                        return encrypted;
                    }
                }

                return false;
            }
        } catch (FileNotFoundException e) {
            Logger2.logException(Logger2.LogCategory.ATTACHMENT, e, "Attachment file not found");
        } finally {
            if (stream != null) {
                IOUtils.closeQuietly(stream);
            }

        }

        return encrypted;
    }

    /**
     * Returns -1 without an account, file or readable stream. A DecryptingInputStream reports its
     * decrypted length directly; any other stream is read to the end and the chunk sizes are
     * summed. The pooled buffer must be released, which the finally block guarantees.
     */
    private long computeContentSize() {
      long size = -1L;
      InputStream in = null;
      byte[] buf = SharedBufferPool.acquire();

      try {
         if(this.getAccount() == null) {
            return size;
         } else {
            File file = this.getContentFile();
            if(file != null) {
               in = new FileInputStream(file);
               in = SecurityFacade.getInstance().wrapInput(in);
            }

            if(in != null) {
               size = 0L;
               if(in instanceof DecryptingInputStream) {
                  size = ((DecryptingInputStream)in).getDecryptedLength();
               } else {
                  while(true) {
                     int bytes = in.read(buf);
                     if(bytes == -1) {
                        break;
                     }

                     size += (long)bytes;
                  }
               }

               return size;
            } else {
               return size;
            }
         }
      } catch (FileNotFoundException e) {
         Logger2.logException(Logger2.LogCategory.ATTACHMENT, e, "Attachment file not found");
         return -1L;
      } catch (IOException e) {
         Logger2.logException(Logger2.LogCategory.ATTACHMENT, e, "Error to open Attachment file");
         return -1L;
      } finally {
         SharedBufferPool.release(buf);
         if(in != null) {
            IOUtils.closeQuietly(in);
         }

      }
   }

    /**
     * This runs only for an unloaded attachment that has a temp path and an account; anything else
     * is logged with a stack trace. An attachment without an id is saved first, because
     * getContentFile needs that id. contentFileName is cleared only when the rename succeeds.
     * After that, the URI is refreshed and progress is set to the full size.
     */
    public void commitTmpFile() {
        if (!this.attachment.isLoaded() && !TextUtils2.isEmpty(this.attachment.contentFileName) && this.attachment.getAccount() != null) {
            File tmpFile = new File(this.attachment.contentFileName);
            if (!tmpFile.exists()) {
                this.logBackStack("tmpFile is not exists");
                return;
            }

            if (!this.attachment.hasId()) {
                this.attachment.save();
            }

            if (!tmpFile.renameTo(this.getContentFile())) {
                this.logBackStack("rename fail");
            } else {
                this.attachment.contentFileName = null;
            }

            this.attachment.refreshUri();
            this.attachment.setProgress(this.attachment.getSize());
        } else {
            this.logBackStack("attachment is already loaded or contentFileName is empty or account is null");
        }
    }

    /**
     * A source URI that is non-empty and not an Eldaren URI is shared as is, without copying.
     * Otherwise the source file comes from the URI or from the source's content file. A child
     * source is copied, because the file belongs to its parent. A root source is moved by
     * renaming, so the source no longer holds the file.
     */
    void prepareCopy(Attachment attachment) {
        String sourceFile = attachment.getContentUri();
        if (!TextUtils2.isEmpty(sourceFile) && !AttachmentFiles.isEldarenUri(sourceFile)) {
            this.attachment.setContentUri(sourceFile);
        } else {
            File sourceContentFile;
            sourceContentFile = AttachmentFiles.getFileForUri(sourceFile);
            if (sourceContentFile == null) {
                sourceContentFile = attachment.getFileOperator().getContentFile();
            }

            try {
                // createTempFile creates the file, which is why a root source can be renamed onto
                // it.
                File tempFile = File.createTempFile("messageBuilder", "tmp", new File(PathProvider.getInstance().getTempDir()));
                if (attachment.getParent() != null) {
                    if (com.eldaren.email.common.AttachmentFiles.copyFile(sourceContentFile, tempFile) >= 0L) {
                        this.attachment.setContentFileName(tempFile.getAbsolutePath());
                    } else {
                        Logger2.warn("AttachmentFileOperator", "copy attachment file fail");
                    }
                } else {
                    if (!sourceContentFile.renameTo(tempFile)) {
                        Logger2.warn("AttachmentFileOperator", "rename attachment file fail");
                        return;
                    }

                    this.attachment.setContentFileName(tempFile.getAbsolutePath());
                }
            } catch (IOException e) {
                Logger2.warn("AttachmentFileOperator", "create temp file fail" + e.toString());
            }

        }
    }

    /**
     * The throwaway exception exists only to capture the caller's stack. The message is formatted
     * with the account name, or "null" when there is no account.
     */
    private void logBackStack(String errMsg) {
        String value = this.attachment.getAccount() != null ? this.attachment.getAccount().getName() : "null";
        Logger2.logStackTrace("AttachmentFileOperator", new Exception("print backStack"), errMsg + " : %s", value);
    }

    /**
     * Copies this attachment's file into a new temp file and gives its path to copyTo. copyTo's
     * commitTmpFile later moves it into place. On a failed copy copyTo is left unchanged, and the
     * empty temp file remains.
     */
    void copyContentTo(Attachment copyTo) {
        try {
            File tempFile = File.createTempFile("attachmentCopy", "tmp", new File(PathProvider.getInstance().getTempDir()));
            File sourceContentFile = AttachmentFiles.getFileForUri(this.attachment.getContentUri());
            if (sourceContentFile == null) {
                sourceContentFile = this.getContentFile();
            }
            if (com.eldaren.email.common.AttachmentFiles.copyFile(sourceContentFile, tempFile) >= 0L) {
                copyTo.setContentFileName(tempFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "copy attachment content to a temp file fail. " + e.toString());
        }

    }

    /**
     * The order matters: linkTo's content is first copied into this attachment's contentFileName,
     * and only then committed, so this attachment ends up with its own copy of linkTo's file.
     */
    void linkTo(Attachment linkTo) {
        linkTo.getFileOperator().copyContentTo(this.attachment);
        this.commitTmpFile();
    }
}
