/*
 * Describes a message body, including its text and HTML previews, MIME details, size and
 * identifiers, as a mutable holder with plain accessors plus mergeFrom, which overlays one
 * instance onto another. mergeFrom lets a later, partial result fill in or replace fields without
 * wiping the values it left out. Every field is a nullable wrapper or String, so null means unset.
 */
package com.eldaren.email.protocol.data;

import android.text.TextUtils;

public class BodyData{

    private String textPreview;
    private String htmlPreview;
    private String mimeType;
    private String encoding;
    private String checksum;
    private String contentType;
    private String charset;
    /**
     * truncated and size are Integer, and unlike the string fields, mergeFrom copies them whenever
     * they are non-null, so a value of 0 counts as present and overwrites.
     */
    private Integer truncated;
    private Integer size;
    private String bodyUrl;
    private String sourceRef;
    private String boundary;
    private String contentId;
    private Long bodyId;

    public Long getBodyId()
    {
        return bodyId;
    }

    public void setBodyId(Long bodyId)
    {
        this.bodyId = bodyId;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getCharset()
    {
        return charset;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    public Integer getTruncated()
    {
        return truncated;
    }

    public void setTruncated(Integer truncated)
    {
        this.truncated = truncated;
    }

    public Integer getSize()
    {
        return size;
    }

    public void setSize(Integer size)
    {
        this.size = size;
    }

    public String getBodyUrl()
    {
        return bodyUrl;
    }

    public void setBodyUrl(String bodyUrl)
    {
        this.bodyUrl = bodyUrl;
    }

    public String getSourceRef()
    {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef)
    {
        this.sourceRef = sourceRef;
    }

    public String getBoundary()
    {
        return boundary;
    }

    public void setBoundary(String boundary)
    {
        this.boundary = boundary;
    }

    public String getContentId()
    {
        return contentId;
    }

    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    public String getTextPreview()
    {
        return textPreview;
    }

    public void setTextPreview(String textPreview)
    {
        this.textPreview = textPreview;
    }

    public String getHtmlPreview()
    {
        return htmlPreview;
    }

    public void setHtmlPreview(String htmlPreview)
    {
        this.htmlPreview = htmlPreview;
    }

    /**
     * Copies each field from other into this only when other has a value. Strings must be
     * non-empty per TextUtils.isEmpty, which treats null and the empty string alike, and
     * truncated, size and bodyId must be non-null. Nothing is ever cleared, so this method cannot
     * reset a field. other must not be null, or the first getter call throws NullPointerException.
     * Example: this has charset "utf-8" and size 10, and other has charset null and size 120;
     * afterwards charset is still "utf-8" and size is 120.
     */
    public void mergeFrom(BodyData other)
    {
        // Each field is handled on its own, so reordering these checks does not change the
        // outcome.
        if (!TextUtils.isEmpty(other.getHtmlPreview())) {
            this.setHtmlPreview(other.getHtmlPreview());
        }

        if (!TextUtils.isEmpty(other.getTextPreview())) {
            this.setTextPreview(other.getTextPreview());
        }

        if (!TextUtils.isEmpty(other.getChecksum())) {
            this.setChecksum(other.getChecksum());
        }

        if (!TextUtils.isEmpty(other.getEncoding())) {
            this.setEncoding(other.getEncoding());
        }

        if (!TextUtils.isEmpty(other.getMimeType())) {
            this.setMimeType(other.getMimeType());
        }

        if (!TextUtils.isEmpty(other.getContentId())) {
            this.setContentId(other.getContentId());
        }

        if (!TextUtils.isEmpty(other.getBoundary())) {
            this.setBoundary(other.getBoundary());
        }

        if (!TextUtils.isEmpty(other.getSourceRef())) {
            this.setSourceRef(other.getSourceRef());
        }

        if (!TextUtils.isEmpty(other.getBodyUrl())) {
            this.setBodyUrl(other.getBodyUrl());
        }

        if (other.getTruncated() != null) {
            this.setTruncated(other.getTruncated());
        }

        if (other.getSize() != null)
        {
            this.setSize(other.getSize());
        }

        if (!TextUtils.isEmpty(other.getCharset())) {
            this.setCharset(other.getCharset());
        }

        if (!TextUtils.isEmpty(other.getContentType())) {
            this.setContentType(other.getContentType());
        }

        // After a merge this instance takes other's bodyId whenever other has one, even if this
        // already had a different id.
        if (other.getBodyId() != null) {
            this.setBodyId(other.getBodyId());
        }
    }
}
