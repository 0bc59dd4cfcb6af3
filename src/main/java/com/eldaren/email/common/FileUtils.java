/*
 * Picks a non-colliding file name in a directory, creates files under it, and copies streams or
 * files to disk. uniqueFile feeds both createFile and createTempFile, but only createFile actually
 * creates the file. copyStreamToFile writes through the output wrapper from SecurityUtility and,
 * when appending, first reads the existing file's tail block so new data continues its encryption.
 * Copy methods log failures and return -1 instead of throwing, and leave a caller-supplied input
 * stream open.
 */
package com.eldaren.email.common;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.platform.security.DecryptedInputStream;
import com.eldaren.email.platform.security.DecryptedInputStream;
import com.eldaren.email.platform.security.EncryptedOutputStream;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    public static File createFile(File cacheDir, String name) throws IOException {
        return createFileWith(FileUtils$NewFileCreator.DEFAULT, cacheDir, name);
    }

    /**
     * Returns the chosen file even when the creator reports false, and null when uniqueFile ran
     * out of suffixes; an IOException from the creator propagates.
     */
    static File createFileWith(FileUtils$NewFileCreator creator, File cacheDir, String name) throws IOException {
        File f = uniqueFile(cacheDir, name);
        if (f != null) {
            creator.create(f);
        }
        return f;
    }

    /**
     * Only reserves a name and makes the parent directories; the file itself is not created, and a
     * failed mkdirs is logged but the file is still returned.
     */
    public static File createTempFile(File cacheDir, String name) {
        File f = uniqueFile(cacheDir, name);
        if (f != null && !f.getParentFile().exists()) {
            if (!f.getParentFile().mkdirs()) {
                LogUtils.e("JadeMail", "Create parent directories for temp file failed. temp file : "
                        + f.getAbsolutePath());
            }
        }
        return f;
    }

    /**
     * Returns dir/name when free, otherwise inserts -N before the last dot starting at 2: with
     * report.pdf and report-2.pdf present the result is report-3.pdf, and a dotless notes becomes
     * notes-2.
     */
    private static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);

        if (f.exists()) {
            int lastDot = name.lastIndexOf('.');
            String format;
            if (lastDot != -1) {
                format = name.substring(0, lastDot) + "-%d" + name.substring(lastDot);
            } else {
                format = name + "-%d";
            }

            int count = 2;
            while (true) {
                f = new File(dir, String.format(format, count));
                if (!f.exists()) {
                    return f;
                } else if (count == Integer.MAX_VALUE - 1) {
                    // We've somehow managed to create 2G of these files, stop.
                    return null;
                }
                // This increment only runs below Integer.MAX_VALUE - 1, because the check above
                // returns null first, so count never wraps.
                count++;
            }
        } else {
            return f;
        }
    }

    /**
     * Yields the tail block only when SecurityUtility wraps the file in a DecryptedInputStream;
     * any other wrapper, a missing file or an I/O error gives null, and the stream is closed in
     * every case.
     */
    private static DecryptedInputStream.FileTailBlock readFileTailBlock(File file) {
        InputStream in = null;
        try {
            in = SecurityUtility.getInstance().wrapDecryptInput(new FileInputStream(file));
            if (in instanceof DecryptedInputStream) {
                return ((DecryptedInputStream) in).readTailBlock(file);
            }
        } catch (FileNotFoundException fnfe) {
            LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, fnfe, "Attachment file not found");
        } catch (IOException ioe) {
            LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, ioe, "I/O exception to align file blocks");
        } finally {
            IOUtils.closeQuietly(in);
        }
        return null;
    }

    public static FileUtils$CopyInputStreamResult copyStreamToFile(final InputStream in, File file, boolean append) {
        DecryptedInputStream.FileTailBlock lastBlock = null;
        if (append) {
            // Read the encrypted tail block of the existing file so that appended data
            // continues the encryption of the original content.
            lastBlock = readFileTailBlock(file);
        }
        FileOutputStream rawOut;
        try {
            rawOut = new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, e, "Attachment file not found");
            return new FileUtils$CopyInputStreamResult(-1, false);
        }
        OutputStream out = SecurityUtility.getInstance().wrapEncryptOutput(rawOut);
        // With no wrapper there is nothing to close rawOut through, so it is closed directly here.
        if (out == null) {
            IOUtils.closeQuietly(rawOut);
            return new FileUtils$CopyInputStreamResult(-1, false);
        }
        byte[] bb = null;
        try {
            // Only this path receives append mode and the tail block; when no tail was read it
            // gets null data and length 0.
            if (out instanceof EncryptedOutputStream) {
                EncryptedOutputStream encryptedStream = (EncryptedOutputStream) out;
                encryptedStream
                        .configure(append,
                                lastBlock == null ? null : lastBlock.data, lastBlock == null ? 0 : lastBlock.length);
                // bb stays null until acquired, so finally releases a pooled buffer only if one
                // was actually taken.
                bb = ByteBufferPool.acquire();
                long totalWritten = 0;
                int len;
                while ((len = in.read(bb)) != -1) {
                    encryptedStream.write(bb, 0, len);
                    // Counts bytes read from the input rather than bytes landing in the file, so
                    // the total is the input length.
                    totalWritten += len;
                }
                encryptedStream.flush();
                return new FileUtils$CopyInputStreamResult(totalWritten, encryptedStream.isEncrypting());
            } else {
                // Any other wrapper copies unchanged via copyLarge and always reports encrypted as
                // false.
                long written = IOUtils.copyLarge(in, out);
                return new FileUtils$CopyInputStreamResult(written, false);
            }
        } catch (IOException ioe) {
            // The error is logged and control falls through to the -1 result once finally has run.
            LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, ioe,
                    "IOException detected when coping input stream to file. " + file.getName(), ioe.getMessage());
        } finally {
            if (bb != null) {
                ByteBufferPool.release(bb);
            }
            IOUtils.closeQuietly(out);
        }
        return new FileUtils$CopyInputStreamResult(-1, false);
    }

    /**
     * Opens src and delegates to copyStream, so target is overwritten without encryption; gives -1
     * when either argument is null, src is missing or the copy fails.
     */
    public static long copyFile(File src, File target) {
        long totalRead = -1;
        if (src != null && target != null) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(src);
                totalRead = copyStream(in, target);
            } catch (FileNotFoundException e) {
                LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, e, "source attachment file not found");
            } finally {
                IOUtils.closeQuietly(in);
            }
        } else {
            LogUtils.e(LogUtils.LogCategory.ATTACHMENT, "source or target file is null");
        }
        return totalRead;
    }

    /**
     * Truncates target and copies through a pooled buffer with no encryption wrapper, returning
     * the byte count, or -1 on open or I/O failure; in is not closed here.
     */
    public static long copyStream(InputStream in, File target) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (FileNotFoundException e) {
            LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, e, "Attachment file not found");
            return -1;
        }
        byte[] bb = null;
        try {
            bb = ByteBufferPool.acquire();
            return IOUtils.copyLarge(in, out, bb);
        } catch (IOException ioe) {
            LogUtils.logException(LogUtils.LogCategory.ATTACHMENT, ioe,
                    "IOException detected when coping input stream to file. " + target.getName(), ioe.getMessage());
            return -1;
        } finally {
            ByteBufferPool.release(bb);
            IOUtils.closeQuietly(out);
        }
    }

}
