/*
 * Stores attachment files on disk. It picks a free name in a directory, shortens long names to a
 * byte limit, and copies streams into files. copyStreamToFile sends its output through the
 * SecurityFacade wrapper. When resuming, it first gets a decrypted chunk of the existing file from
 * readFileHeader, so the encrypting stream can carry on from it. copyFile and copyStream write raw
 * bytes with no wrapping. Copy buffers are borrowed from SharedBufferPool and given back in
 * finally blocks, and failures are logged and reported as -1 counts or a CopyResult rather than
 * thrown.
 */
package com.eldaren.email.common;

import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.DecryptingInputStream;
import com.eldaren.email.platform.security.EncryptingOutputStream;
import com.eldaren.email.platform.security.SecurityFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class AttachmentFiles {
    /**
     * Return a file with a unique name that has the same filename and extension as the @p filename passed in.  If
     * that name is taken, the unique name will be qualified with a sequence number before the extension.
     * If no usable name can be generated, null is returned
     */
    public static File resolveUniqueFile(File destDirectory, String filename) {
        File file = new File(destDirectory, filename);
        if (file.exists()) {
            String name;
            String extension;
            // lastIndexOf takes the final dot, so "a.tar.gz" splits into "a.tar" and ".gz" and is
            // retried as "a.tar-2.gz". A name whose only dot comes first, such as ".cfg", gets an
            // empty name and becomes "-2.cfg".
            int extensionStart = filename.lastIndexOf('.');
            if (extensionStart != -1) {
                name = filename.substring(0, extensionStart);
                extension = filename.substring(extensionStart);
            } else {
                name = filename;
                extension = "";
            }
            // Suffixes start at 2, so a taken "report.pdf" is tried as "report-2.pdf", then
            // "report-3.pdf". The returned File is only checked for existence, not created.
            for (int ii = 2; ii < Integer.MAX_VALUE; ++ii) {
                String newName = name + "-" + String.valueOf(ii) + extension;
                file = new File(destDirectory, newName);
                if (!file.exists()) {
                    return file;
                }
            }

            return null;
        } else {
            return file;
        }
    }

    /**
     * Ensure the file name is no more than 127 bytes in the default system encoding.
     * Names shorter than 31 characters are returned unchanged.
     */
    public static String trimFileName(String originalFileName) {
        String trimmedFileName = null;
        if (originalFileName != null) {
            trimmedFileName = originalFileName;
            // The guard counts characters while the limit counts bytes; in UTF-8, with at most
            // four bytes per character, 30 characters stay within 120 bytes.
            if (originalFileName.length() >= 31) {
                // getBaseName drops the directory and the last extension, so for a name without a
                // path the tail is the extension with its dot, such as ".pdf".
                String header = FilenameUtils.getBaseName(originalFileName);
                byte[] headerBytes = header.getBytes();
                String tail = originalFileName.substring(header.length());
                byte[] tailBytes = tail.getBytes();
                int allowedSpaceForEncodedName = 127;
                // Positive only when the encoded name is over 127 bytes; a 200-byte base name plus
                // ".pdf" gives 204 - 127 = 77 bytes to remove.
                int bytesToTrim = (headerBytes.length + tailBytes.length) - allowedSpaceForEncodedName;
                if (bytesToTrim > 0) {
                    // The base name is cut when it alone can absorb the excess, which keeps the
                    // extension: 200 - 77 leaves 123 bytes, and 123 + 4 = 127.
                    if (headerBytes.length > bytesToTrim) {
                        String decodedHeader = decodeTrimmed(header, headerBytes, bytesToTrim);
                        trimmedFileName = decodedHeader + tail;
                    }
                    else if (tailBytes.length >= bytesToTrim) {
                        String decodedTail = decodeTrimmed(tail, tailBytes, bytesToTrim);
                        trimmedFileName = header + decodedTail;
                    }
                    else {
                        String decodedHeader = decodeTrimmed(header, headerBytes,
                                bytesToTrim - tailBytes.length);
                        trimmedFileName = decodedHeader;
                    }
                }
            }
        }
        return trimmedFileName;
    }

    /*
     * Decode the array of bytes with the default encoding, leaving out its last @p reduce bytes.
     * Returns @p source if decoding fails.
     */
    private static String decodeTrimmed(String source, byte[] headerBytes, int reduce) {
        String result = source;
        // Ignoring malformed input drops a multi-byte character split by the cut, so the result
        // can come out a few bytes under the target.
        CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
                .onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try {
            // Only the leading length minus reduce bytes are decoded; each caller in trimFileName
            // passes a reduce no larger than the array.
            CharBuffer charBuffer = decoder.decode(ByteBuffer.wrap(headerBytes, 0,
                    headerBytes.length - reduce));
            result = charBuffer.toString();
        } catch (Exception e) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, e, "trimFileName Fail, " + source);
        }
        return result;
    }

    /**
     * Opens the existing file through SecurityFacade's input wrapper and returns decryptFile's
     * chunk only when that wrapper is a DecryptingInputStream. A missing file, an I/O error or any
     * other wrapper gives null, and the wrapped stream is closed before returning.
     */
    private static DecryptingInputStream.DecryptedChunk readFileHeader(File file) {
        InputStream wrapped = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            wrapped = SecurityFacade.getInstance().wrapInput(fis);
            if (wrapped instanceof DecryptingInputStream) {
                DecryptingInputStream.DecryptedChunk chunk = ((DecryptingInputStream) wrapped).decryptFile(file);
                return chunk;
            }
        } catch (FileNotFoundException fnfe) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, fnfe, "Attachment file not found");
        } catch (IOException e) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, e, "I/O exception to align file blocks");
        } finally {
            IOUtils.closeQuietly(wrapped);
        }
        return null;
    }

    /**
     * If the file is resumable, the data will be appended;
     * otherwise always write a new file.
     * If the write fails due to IOException, the file might be partially copied.
     */
    public static CopyResult copyStreamToFile(InputStream inputStream, File file, boolean resumable) {
        long copyBytes = 0;
        boolean ioFailure = false;
        DecryptingInputStream.DecryptedChunk decryptedChunk = null;
        // The old content is read only when appending, since a non-resumable open truncates the
        // file.
        if (resumable) {
            decryptedChunk = readFileHeader(file);
        }

        FileOutputStream fileOutputStream = null;
        OutputStream outputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, resumable);
        } catch (FileNotFoundException fnfe) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, fnfe, "Attachment file not found");
            // These early exits report -1 bytes with failed false, so callers must check
            // bytesWritten as well as failed.
            return new CopyResult(-1, false);
        }

        outputStream = SecurityFacade.getInstance().wrapOutput(fileOutputStream);
        if (outputStream == null) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, new Exception(), "Failed to encrypt stream");
            IOUtils.closeQuietly(fileOutputStream);
            return new CopyResult(-1, false);
        }

        byte[] data = SharedBufferPool.getDefaultBuffer();
        int rbytes;
        try {
            if (outputStream instanceof EncryptingOutputStream) {
                EncryptingOutputStream encryptedOutputStream = (EncryptingOutputStream) outputStream;
                // The stream is told whether it continues an existing file, along with the prior
                // chunk's data and length, or null and 0 when there is none.
                encryptedOutputStream.setEncryption(resumable,
                        decryptedChunk != null ? decryptedChunk.data : null,
                        decryptedChunk != null ? decryptedChunk.length : 0);

                while (-1 != (rbytes = inputStream.read(data))) {
                    encryptedOutputStream.write(data, 0, rbytes);
                    // Counts bytes read from the input, not bytes written to the file.
                    copyBytes += rbytes;
                }
                encryptedOutputStream.flush();

                // A stream that still reports it is encrypting after flush counts as a failed
                // copy.
                ioFailure = encryptedOutputStream.isEncrypting();
            } else {
                while (-1 != (rbytes = inputStream.read(data))) {
                    outputStream.write(data, 0, rbytes);
                    copyBytes += rbytes;
                }
            }
        } catch (IOException ioe) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, ioe, "IOException detected when coping input stream to file. " + file.getName());
            // copyBytes keeps the count reached before the exception, so a partial copy shows in
            // the result.
            ioFailure = true;
        } finally {
            // The input stream is left open for the caller.
            SharedBufferPool.returnBuffer(data);
            IOUtils.closeQuietly(outputStream);
        }
        return new CopyResult(copyBytes, ioFailure);
    }

    /**
     * Returns the copied byte count, or -1 when either file is null, the source cannot be opened
     * or copyStream fails; the source stream is closed here.
     */
    public static long copyFile(File from, File to) {
        long size = -1;
        if (from == null || to == null) {
            Logger2.error(Logger2.LogCategory.ATTACHMENT, "source or target file is null");
        } else {
            FileInputStream input;
            try{
                input = new FileInputStream(from);
            } catch (FileNotFoundException fnfe) {
                Logger2.info(Logger2.LogCategory.ATTACHMENT, fnfe, "source attachment file not found");
                return size;
            }
            size = copyStream(input, to);
            IOUtils.closeQuietly(input);
        }
        return size;
    }

    /**
     * Creates or truncates the file and copies the whole stream into it, returning the byte count,
     * or -1 if the file cannot be opened or an IOException occurs; the input is not closed.
     */
    public static long copyStream(InputStream input, File file) {
        FileOutputStream output;
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException fnfe) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, fnfe, "Attachment file not found");
            return -1L;
        }

        byte[] buffer = null;
        try {
            buffer = SharedBufferPool.getDefaultBuffer();
            return IOUtils.copyLarge(input, output, buffer);
        } catch (IOException ioe) {
            Logger2.info(Logger2.LogCategory.ATTACHMENT, ioe, "IOException detected when coping input stream to file. " + file.getName());
        } finally {
            SharedBufferPool.returnBuffer(buffer);
            IOUtils.closeQuietly(output);
        }
        return -1L;
    }

    /**
     * Only AttachmentFiles can build one, because the constructor is private.
     */
    public static class CopyResult {
        public final long bytesWritten;
        public final boolean failed;

        private CopyResult(long bytesWritten, boolean failed) {
            this.bytesWritten = bytesWritten;
            this.failed = failed;
        }
    }
}
