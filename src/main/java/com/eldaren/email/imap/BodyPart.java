/*
 * Describes one MIME part of a message as an immutable value: part id, content type, charset,
 * transfer encoding, disposition and a byte window given by start and size. The constructor is
 * private, so instances come only from the three static factories. The text factories always start
 * at offset zero, while slice sets an explicit offset.
 */
package com.eldaren.email.imap;

public class BodyPart {
    private final String partId;
    private final String mimeType;
    private final String charset;
    private final String encoding;
    private final String disposition;

    private final long start;
    private final long size;

    /**
     * A negative start is clamped to 0, and the stored size is the given size minus the start
     * argument, so slice(..., 1000, 200) yields start 200 and size 800.
     */
    private BodyPart(String partId, String mimeType, String charset,
                     String encoding, String disposition, long start, long size) {
        this.partId = partId;
        this.mimeType = mimeType;
        this.charset = charset;
        this.encoding = encoding;
        this.disposition = disposition;

        this.start = start < 0 ? 0 : start;
        this.size = size - start;
    }

    public static BodyPart plainTextPart(String partId, String charset,
                                         String encoding, String disposition, long size) {
        return new BodyPart(partId, "text/plain", charset,
                encoding, disposition, 0, size);
    }

    public static BodyPart htmlPart(String partId, String charset,
                                         String encoding, String disposition, long size) {
        return new BodyPart(partId, "text/html", charset,
                encoding, disposition, 0, size);
    }

    /**
     * Size comes before start in this parameter list, the reverse of the constructor's order, and
     * the disposition is always null.
     */
    public static BodyPart slice(String partId, String mimeType, String charset,
                                 String encoding, long size, long start) {
        return new BodyPart(partId, mimeType, charset,
                encoding, null, start, size);
    }

    public String getCharset() {
        return charset;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getDisposition() {
        return disposition;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPartId() {
        return partId;
    }

    public long getStart() {
        return start;
    }

    public long getSize() {
        return size;
    }
}
