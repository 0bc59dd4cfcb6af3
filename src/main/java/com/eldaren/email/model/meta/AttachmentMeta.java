/*
 * Holds one attachment's descriptive metadata, its optional raw content bytes and the keys linking
 * it to a message and an account. It persists itself by passing this object to the message query
 * object from MetaManager's current provider. Fields are filled through the constructors or
 * setters, then insert, update or delete hands the whole object on. copy produces a new instance
 * built from every field.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

public class AttachmentMeta implements IAttachmentMeta{

    private Long id;
    private String fileName;
    private String mimeType;
    private String smimeType;
    private Long size;
    private String contentId;
    /**
     * Stored as a Short rather than a Boolean; this class gives its values no meaning and passes
     * them through unchanged.
     */
    private Short inline;
    private String contentUri;
    private Long progress;
    private String location;
    private String encoding;
    private Integer flags;
    /**
     * The constructor, getter and setter store and return this array reference as is, without
     * copying. A caller who changes the array afterwards changes what this object holds and what a
     * later insert or update sends.
     */
    private byte[] contentBytes;
    /**
     * sourceAttachment, messageKey and accountKey are plain Long keys; this class never loads or
     * checks the records they refer to.
     */
    private Long sourceAttachment;
    private Long messageKey;
    private Long accountKey;
    private Integer viceLocation;

    public AttachmentMeta() {
    }

    public AttachmentMeta(Long id) {
        this.id = id;
    }

    /**
     * Takes seventeen parameters in field declaration order, and copy depends on that order.
     * Neighbours of the same type, such as sourceAttachment, messageKey and accountKey, would
     * still compile if swapped.
     */
    public AttachmentMeta(Long id, String fileName, String mimeType, String smimeType, Long size, String contentId, Short inline, String contentUri, Long progress, String location, String encoding, Integer flags, byte[] contentBytes, Long sourceAttachment, Long messageKey, Long accountKey, Integer viceLocation) {
        this.id = id;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.smimeType = smimeType;
        this.size = size;
        this.contentId = contentId;
        this.inline = inline;
        this.contentUri = contentUri;
        this.progress = progress;
        this.location = location;
        this.encoding = encoding;
        this.flags = flags;
        this.contentBytes = contentBytes;
        this.sourceAttachment = sourceAttachment;
        this.messageKey = messageKey;
        this.accountKey = accountKey;
        this.viceLocation = viceLocation;
    }

    /**
     * As in the other meta classes, these accessors read and write fields directly, with no
     * validation, and setters accept null.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getSmimeType() {
        return smimeType;
    }

    @Override
    public void setSmimeType(String smimeType) {
        this.smimeType = smimeType;
    }

    @Override
    public Long getSize() {
        return size;
    }

    @Override
    public void setSize(Long size) {
        this.size = size;
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    @Override
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public Short getInline() {
        return inline;
    }

    @Override
    public void setInline(Short inline) {
        this.inline = inline;
    }

    @Override
    public String getContentUri() {
        return contentUri;
    }

    @Override
    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }

    @Override
    public Long getProgress() {
        return progress;
    }

    @Override
    public void setProgress(Long progress) {
        this.progress = progress;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public Integer getFlags() {
        return flags;
    }

    @Override
    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    @Override
    public byte[] getContentBytes() {
        return contentBytes;
    }

    @Override
    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    @Override
    public Long getSourceAttachment() {
        return sourceAttachment;
    }

    @Override
    public void setSourceAttachment(Long sourceAttachment) {
        this.sourceAttachment = sourceAttachment;
    }

    @Override
    public Long getMessageKey() {
        return messageKey;
    }

    @Override
    public void setMessageKey(Long messageKey) {
        this.messageKey = messageKey;
    }

    @Override
    public Long getAccountKey() {
        return accountKey;
    }

    @Override
    public void setAccountKey(Long accountKey) {
        this.accountKey = accountKey;
    }

    @Override
    public Integer getViceLocation() {
        return viceLocation;
    }

    @Override
    public void setViceLocation(Integer viceLocation) {
        this.viceLocation = viceLocation;
    }

    /**
     * Persistence goes through getMessageQuery() on the provider rather than an account-style
     * repository. The same object receives save, update and delete for attachments, and the
     * provider is fetched on every call.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getMessageQuery().save(this);
    }

    @Override
    public void update() {
        MetaManager.getProvider().getMessageQuery().update(this);
    }

    @Override
    public void delete() {
        MetaManager.getProvider().getMessageQuery().delete(this);
    }

    /**
     * Every field except contentBytes is an immutable String or boxed value. The byte array
     * reference is shared rather than duplicated, so a change to that array through either object
     * shows in both.
     */
    @Override
    public IEntityMeta copy() {
        return new AttachmentMeta(id, fileName, mimeType, smimeType, size, contentId, inline, contentUri, progress, location, encoding, flags, contentBytes, sourceAttachment, messageKey, accountKey, viceLocation);
    }
}
