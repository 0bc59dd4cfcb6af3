/*
 * A mutable record for one message part or attachment, with each field null until set.
 * SendMailRequest.filterAttachments reads two of its fields to decide which entries to drop.
 * offset is tested for bits 512 and 256, and importance is compared with 3.
 */
package com.eldaren.email.send.dto;

public class MessageDetail {

	private Long itemId;

	private String itemKey;

	private String parentKey;

	/**
	 * A boxed Short; filterAttachments checks it for null before calling shortValue, so null never
	 * matches 3.
	 */
	private Short importance;

	private String bodyType;

	private String bodyPreview;

	private String charset;

	private String mimeType;

	private Integer size;

	/**
	 * Read as a set of bits by SendMailRequest.filterAttachments; an entry whose value includes
	 * bit 512 is never removed there.
	 */
	private Integer offset;

	/**
	 * Held by reference; getContent and setContent pass this array without copying it.
	 */
	private byte[] content;

	private String contentId;

	private String fileName;

	/**
	 * A boxed Long kept apart from the Integer size field; the two are set separately and nothing
	 * here keeps them in step.
	 */
	private Long contentLength;

	private Long lastModified;

	public Long getContentLength() {
		return contentLength;
	}

	public void setContentLength(Long contentLength) {
		this.contentLength = contentLength;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public Short getImportance() {
		return importance;
	}

	public void setImportance(Short importance) {
		this.importance = importance;
	}

	public String getBodyType() {
		return bodyType;
	}

	public void setBodyType(String bodyType) {
		this.bodyType = bodyType;
	}

	public String getBodyPreview() {
		return bodyPreview;
	}

	public void setBodyPreview(String bodyPreview) {
		this.bodyPreview = bodyPreview;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}
}
