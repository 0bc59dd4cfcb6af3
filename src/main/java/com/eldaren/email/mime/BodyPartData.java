package com.eldaren.email.mime;

/**
 * What is known of one body part before its content is read: its headers (or IMAP BODYSTRUCTURE
 * fields), its part number and sizes. The estimated size is -1 when unknown, as is the size.
 */
public class BodyPartData {
    private final String mimeType;
    private final String disposition;
    private final String smimeType;
    private final String fileName;
    private final String description;
    private final long estimateSize;
    private final long size;
    private final String partId;
    private final String contentId;
    private final String encoding;
    private final String charset;

    public BodyPartData(String mimeType, String disposition, String smimeType, String fileName,
            String description, long estimateSize, long size, String partId, String contentId,
            String encoding, String charset) {
        this.mimeType = mimeType;
        this.disposition = disposition;
        this.smimeType = smimeType;
        this.fileName = fileName;
        this.description = description;
        this.estimateSize = estimateSize;
        this.size = size;
        this.partId = partId;
        this.contentId = contentId;
        this.encoding = encoding;
        this.charset = charset;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDisposition() {
        return disposition;
    }

    public String getSmimeType() {
        return smimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    public long getEstimateSize() {
        return estimateSize;
    }

    public long getSize() {
        return size;
    }

    public String getPartId() {
        return partId;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * The Content-Transfer-Encoding, e.g. "base64"; getTransferEncoding returns the same value.
     */
    public String getEncoding() {
        return encoding;
    }

    public String getTransferEncoding() {
        return encoding;
    }

    public String getCharset() {
        return charset;
    }
}
