/*
 * Immutable request for one body part of one message, built only through factories that either fix
 * the MIME type or take a byte range.
 */
package com.eldaren.email.imap;

public class FetchPartParams {
    private final String folder;
    private final String mimeType;
    private final String partId;
    private final String uid;
    private final String extra;
    private final long offset;
    private final long length;

    private FetchPartParams(String folder, String mimeType, String partId, String uid, String extra, long offset, long length) {
        this.folder = folder;
        this.mimeType = mimeType;
        this.partId = partId;
        this.uid = uid;
        this.extra = extra;
        // A negative offset is stored as zero.
        this.offset = Math.max(0, offset);
        // The length argument is an end position, so the stored length is what lies past the
        // offset. For example, ofRange with length 1000 and offset 200 stores offset 200 and
        // length 800. The text factories pass offset 0, so their length is kept as given.
        this.length = length - offset;
    }

    public static FetchPartParams ofPlainText(String folder, String partId, String uid, String suffix, long length){
        return new FetchPartParams(folder, "text/plain", partId, uid, suffix, 0, length);
    }

    public static FetchPartParams ofHtml(String folder, String partId, String uid, String suffix, long length){
        return new FetchPartParams(folder, "text/html", partId, uid, suffix, 0, length);
    }

    /**
     * Takes length before offset, the reverse of the constructor's order, and leaves extra null.
     */
    public static FetchPartParams ofRange(String folder, String mimeType, String partId, String uid, long length, long offset){
        return new FetchPartParams(folder, mimeType, partId, uid, null, offset, length);
    }


    public String getPartId() {
        return partId;
    }

    public String getUid() {
        return uid;
    }

    public String getExtra() {
        return extra;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFolder() {
        return folder;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

}
