package com.eldaren.email.mime;

import com.eldaren.email.codec.Pair2;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Input stream that computes the digest of the signed part of a multipart message while it is read.
 */
class MimeHashStream extends FilterInputStream {
    private boolean finished = false;
    private HashCalculator calculator;

    MimeHashStream(InputStream in) {
        super(in);
        this.calculator = new HashCalculator();
    }

    @Override
    public int read() throws IOException {
        int read = in.read();
        if (!finished && read != -1)
            calculator.updateByte(read);
        return read;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = in.read(buffer, offset, length);
        if (!finished && read != -1) {
            calculator.update(buffer, offset, read);
        }
        return read;
    }

    public void finish() {
        finished = true;
        calculator.reset();
    }

    void drain() {
        byte[] buffer = SharedBufferPool.getDefaultBuffer();
        try {
            while (this.read(buffer) != -1) {
            }
        } catch (IOException e) {
            Logger2.debug("MimeHashCalculateStream", "MimeHashCalculateStream drain() got IOException : " + e.getMessage());
            finish();
        } finally {
            SharedBufferPool.returnBuffer(buffer);
        }
    }

    public byte[] getHash() {
        return calculator.getDigest();
    }

    private static class HashCalculator {
        private GrowableBuffer lineBuffer;
        private GrowableBuffer bodyBuffer;
        private StringBuilder headerBuffer;
        private String boundary;
        private String micalg;
        private String boundaryDelimiter;
        private byte[] boundaryBytes;
        private MessageDigest digest;
        private int state;
        private static final int SCAN_CONTENT_TYPE = 0;
        private static final int SCAN_CONTENT_TYPE_CONT = 1;
        private static final int FOUND_SIGNED_PART_HEADER = 2;
        private static final int FOUND_SIGNED_PART_START = 3;
        private static final int FINISH = 4;
        private int[] skipTable;
        private static final int NOT_FOUND = -1;
        private static final int INIT_BUFFER_SIZE = 1024;
        
        public HashCalculator() {
            lineBuffer = new GrowableBuffer(INIT_BUFFER_SIZE);
            state = SCAN_CONTENT_TYPE;
        }
        
        public void update(byte[] buffer, int offset, int length) {
            if (state == FINISH)
                return;
            
            int bufferEndPos = offset + length;
            /* Attempt to read a line and act on it */
            if (state != FOUND_SIGNED_PART_START) {
                int lineEnd = indexOfChar(buffer, '\n', offset, bufferEndPos);
                while (lineEnd != NOT_FOUND) {
                    lineBuffer.append(buffer, offset, lineEnd - offset + 1);
                    String line = lineBuffer.toString();
                    processLine(line);
                    lineBuffer.setSize(0);
                    offset = lineEnd + 1;
                    if (state == FOUND_SIGNED_PART_START) {
                        break;
                    }
                    lineEnd = indexOfChar(buffer, '\n', offset, bufferEndPos);
                }
            }
            
            /* Inside the signed part: collect the body and feed it to the digest */
            if (state == FOUND_SIGNED_PART_START) {
                bodyBuffer.append(buffer, offset, bufferEndPos - offset);
                int fsmStartPos = 0;
                int expectEndPos = boundaryBytes.length + 2;
                if (bodyBuffer.size() >= expectEndPos) {
                    /* Look for the boundary until we're at the end of input */
                    int boundaryIndex = indexOf(bodyBuffer.getBuffer(), boundaryBytes, fsmStartPos, bodyBuffer.size());
                    /* Done */
                    if (boundaryIndex != HashCalculator.NOT_FOUND  && boundaryIndex >= 1) {
                        int signedContentEndPos = 0;
                        byte lastByte = bodyBuffer.byteAt(boundaryIndex - 1);
                        if (lastByte == '\r' || lastByte == '\n') {
                            signedContentEndPos = boundaryIndex - 1;
                        } else {
                            signedContentEndPos = boundaryIndex;
                        }
                        
                        if (boundaryIndex > 1) {
                            lastByte = bodyBuffer.byteAt(boundaryIndex - 2);
                            if (lastByte == '\r' || lastByte == '\n') {
                                signedContentEndPos -= 1;
                            }
                        } 
                        digest.update(bodyBuffer.getBuffer(), 0 , signedContentEndPos);
                        state = FINISH;
                    } else {
                        int byteCountToDrain = bodyBuffer.size() - expectEndPos;
                        digest.update(bodyBuffer.getBuffer(), 0 , byteCountToDrain);
                        /* Did not find boundary and ready for the next input chunk */
                        bodyBuffer.remove(0, byteCountToDrain);
                    }
                } /* else end of the chunk and wait for next input chunk */
            } else {
                /* Consumed all chunks and linebuffer did not contain complete line; we'll pick
                 * up where we left off when another input chunk is available. */
                if (offset < bufferEndPos) {
                    lineBuffer.append(buffer, offset, bufferEndPos - offset);
                }
            }
        }

        public void updateByte(int read) {
            if (state == FINISH)
                return;
            byte[] bytes = {(byte)(read & 0xFF)};
            update(bytes, 0, bytes.length);
        }

        private int indexOfChar(byte[] s, char c, int start, int end) {
            for (int i = start; i < end; i++) {
                if (s[i] == c){
                    return i;
                }
            }
            return -1;
        }

        private void processLine(String line) {
            switch (state) {
                case SCAN_CONTENT_TYPE:
                    // Look for the top-level Content-Type header
                    String headerIndicator = "content-type";
                    String linePrefix = line.toLowerCase();
                    if (linePrefix.startsWith(headerIndicator)) {
                        state = SCAN_CONTENT_TYPE_CONT;
                        headerBuffer = new StringBuilder();
                        headerBuffer.append(stripTrailingNewlines(line));
                    }
                    break;
                case SCAN_CONTENT_TYPE_CONT:
                    // Check for a continuation line
                    if (!line.startsWith("\t") && !line.startsWith(" ") && !line.startsWith("\u000b")) {
                        String contentTypeHeader = headerBuffer.toString();
                        Pair2<String, String> param = parseContentType(contentTypeHeader);
                        boundary = param.key;
                        micalg = param.value;
                        if (boundary == null || micalg == null) {
                            state = FINISH;
                            break;
                        }
                        boundaryDelimiter = "--" + boundary;
                        boundaryBytes = boundaryDelimiter.getBytes();
                        skipTable = buildSkipTable(boundaryBytes);
                        try {
                            digest = MessageDigest.getInstance(micalg);
                            state = FOUND_SIGNED_PART_HEADER;
                        } catch (NoSuchAlgorithmException e) {
                                Logger2.debug("MimeHashCalculator", "Do not support hash algorithm : %s", micalg);
                            state = FINISH;
                        }
                    } else {
                        headerBuffer.append(stripTrailingNewlines(line));
                    }
                    break;
                case FOUND_SIGNED_PART_HEADER:
                    // Scan until we find the opening boundary,
                    // then advance into collection state
                    if (boundaryDelimiter.equalsIgnoreCase(stripTrailingNewlines(line))) {
                        state = FOUND_SIGNED_PART_START;
                        bodyBuffer = new GrowableBuffer(8192);
                    }
                    break;
            }
        }
        
        private String stripTrailingNewlines(String s) {
            int end = s.length();
            while (end > 0 && isNewline(s.charAt(end - 1))) {
                end--;
            }
            return end < s.length() ? s.substring(0, end) : s;
        }

        private boolean isNewline(char c) {
            return c == '\r' || c == '\n';
        }

        public byte[] getDigest() {
            if (boundary == null) {
                Logger2.debug("MimeHashCalculator", "No Boundary, can't calculate mime hash!");
            } else if (micalg == null) {
                Logger2.debug("MimeHashCalculator", "No micalg, can't calculate mime hash!");
            } else if (digest == null) {
                Logger2.debug("MimeHashCalculator", "digestor is not initialized!");
            } else {
                return digest.digest();
            }
            return null;
        }
        
        public void reset() {
            if (lineBuffer != null) {
                lineBuffer.release();
                lineBuffer = null;
            }
            if (bodyBuffer != null) {
                bodyBuffer.release();
                bodyBuffer = null;
            }
            boundaryBytes = null;
            digest = null;
            headerBuffer = null;
            boundary = null;
            micalg = null;
            boundaryDelimiter = null;
            skipTable = null;
        }

        private Pair2<String, String> parseContentType(String headerString) {
            String boundary = null;
            String micalg = null;
            String[] parts = headerString.split(";");
            for (String part : parts) {
                String[] vk = part.split("=", 2);
                if (vk.length == 2 && "boundary".equalsIgnoreCase(vk[0].trim())) {
                    String value = vk[1].trim();
                    // strip surrounding single or double quotes if paired
                    if ((value.startsWith("'") && value.endsWith("'"))
                         || (value.startsWith("\"") && value.endsWith("\""))){
                        if (value.length() > 1) {
                            boundary = value.substring(1, value.length() - 1);
                        }
                    } else {
                        boundary = value;
                    }
                } else if (vk.length == 2 && "micalg".equalsIgnoreCase(vk[0].trim())) {
                    String value = vk[1].trim();
                    // strip surrounding single or double quotes if paired
                    if ((value.startsWith("'") && value.endsWith("'"))
                         || (value.startsWith("\"") && value.endsWith("\""))) {
                        if (value.length() > 1) {
                            micalg = value.substring(1, value.length() - 1);
                        }
                    } else {
                        micalg = value;
                    }
                }
            }
            return new Pair2<String, String>(boundary, micalg);
        }
        
        /** Sunday-style search for pattern in input[startPos, startPos + arrayLength) using the skip table. */
      public int indexOf(final byte[] input, final byte[] pattern, int startPos, int arrayLength) {
            if (pattern == null) {
                throw new IllegalArgumentException("Pattern may not be null");
            }

            int bufferEnd = startPos + arrayLength - pattern.length;
            int i = startPos;
            while (i <= bufferEnd) {
                boolean matchFound = true;
                for (int j = 0; j < pattern.length; j++) {
                    if (input[i + j] != pattern[j]) {
                        matchFound = false;
                        break;
                    }
                }
                if (matchFound) {
                    return i;
                }

                int delta = 0;
                int jumpIndex = i + pattern.length;
                if (jumpIndex >= input.length) {
                    return -1;
                }
                delta = input[jumpIndex] & 0xFF;
                i += skipTable[delta];
            }
            return -1;
        }
        
        private int[] buildSkipTable(byte[] b) {
            int[] t = new int[256];
            for (int i = 0; i < t.length; i++) {
                t[i] = b.length + 1;
            }
            for (int i = 0; i < b.length; i++) {
                t[b[i] & 0xFF] = b.length - i;
            }
            return t;
        }
    }
}
