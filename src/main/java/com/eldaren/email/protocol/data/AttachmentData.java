/*
 * Carries one attachment's metadata and, optionally, its bytes, in a mutable holder whose
 * accessors store and return values as given, with no validation or defaults. Every field is a
 * wrapper type or reference, so null means a value was not set, and callers must check before
 * unboxing contentLength, sizeLimit, sequence, status or encoding. No link is kept between
 * content, contentLength and sizeLimit; each one is set on its own.
 */
package com.eldaren.email.protocol.data;

public class AttachmentData{

    private Long attachmentId;
    private String name;
    private String mimeType;
    /**
     * encoding is a Short here, while BodyData keeps its encoding as a String, so a value cannot
     * pass between the two without conversion.
     */
    private Short encoding;
    private String contentId;
    private String location;
    private String checksum;
    private String path;
    private Integer sequence;
    private Integer status;
    /**
     * The array is kept by reference: setContent stores the caller's array and getContent hands
     * back that same array, so a write to its bytes on either side shows up on the other.
     */
    private byte[] content;
    private String uri;
    private String previewUrl;
    private Long contentLength;
    /**
     * sizeLimit is stored beside contentLength but never compared with it here, so any check of
     * one against the other has to happen in the caller.
     */
    private Long sizeLimit;

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength)
    {
        this.contentLength = contentLength;
    }

    public String getPreviewUrl()
    {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl)
    {
        this.previewUrl = previewUrl;
    }

    public byte[] getContent()
    {
        return content;
    }

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public Integer getStatus()
    {
        return status;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    public Long getAttachmentId()
    {
        return attachmentId;
    }

    public void setAttachmentId(Long attachmentId)
    {
        this.attachmentId = attachmentId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public Short getEncoding()
    {
        return encoding;
    }

    public void setEncoding(Short encoding)
    {
        this.encoding = encoding;
    }

    public String getContentId()
    {
        return contentId;
    }

    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public Long getSizeLimit()
    {
        return sizeLimit;
    }

    public void setSizeLimit(Long sizeLimit)
    {
        this.sizeLimit = sizeLimit;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}
