/*
 * Declares nullable get/set pairs for an attachment record: storage location, encoding, content
 * id, size, file name, MIME type, owning message and account keys, raw content bytes, flags,
 * progress, an S/MIME type and a Long reference to a source attachment, all on top of the
 * IEntityMeta operations.
 */
package com.eldaren.email.model.meta;

public interface IAttachmentMeta extends IEntityMeta{

    public Long getId();

    public void setId(Long id);

    public String getLocation();

    public void setLocation(String location);

    public Integer getViceLocation();

    public void setViceLocation(Integer viceLocation);

    public String getEncoding();

    public void setEncoding(String encoding);

    public String getContentId();

    @HeaderEncoder
    public void setContentId(String contentId);

    public Long getSize();

    @HeaderEncoder
    public void setSize(Long size);

    public String getFileName();

    @HeaderEncoder
    public void setFileName(String fileName);

    public String getMimeType();

    @HeaderEncoder
    public void setMimeType(String mimeType);

    public Long getMessageKey();

    public void setMessageKey(Long messageKey);

    public Long getAccountKey();

    public void setAccountKey(Long accountKey);

    public byte[] getContentBytes();

    @HeaderEncoder
    public void setContentBytes(byte[] contentBytes);

    public Integer getFlags();

    public void setFlags(Integer flags);

    public String getContentUri();

    public void setContentUri(String contentUri);

    public Long getProgress();

    public void setProgress(Long progress);

    public String getSmimeType();

    public void setSmimeType(String smimeType);

    /**
     * Inline is a boxed Short rather than a Boolean, so it can hold values other than 0 and 1, or
     * null.
     */
    public Short getInline();

    @HeaderEncoder
    public void setInline(Short inline);

    public Long getSourceAttachment();

    public  void setSourceAttachment(Long sourceAttachment);
}
