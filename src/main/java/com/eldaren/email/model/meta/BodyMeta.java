/*
 * Holds one message body's HTML and text parts as nullable fields: content, reply text, storage
 * location, size, transfer encoding and charset, along with flags and the owning message's key.
 * Records are persisted by passing this object to the query helper of the provider obtained from
 * MetaManager. copy builds an independent BodyMeta with the same field values.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * Every field is a boxed or immutable type, so null means the value is not set, and the copies
 * made by copy share no mutable state with the original.
 */
public class BodyMeta implements IBodyMeta {

    private Long id;
    private Integer flags;
    private String htmlContent;
    private String textContent;
    private String htmlReply;
    private String textReply;
    private String introText;
    private Integer quotedTextStartPos;
    private String textLocation;
    private String htmlLocation;
    private Integer textSize;
    private Integer htmlSize;
    private String htmlTransferEncoding;
    private String textTransferEncoding;
    private String htmlCharset;
    private String textCharset;
    private Integer quoteStart;
    /**
     * Key of the message this body belongs to; copy carries it over unchanged.
     */
    private Long messageKey;

    /**
     * Leaves every field null, including id.
     */
    public BodyMeta() {
    }

    /**
     * Sets only the id; all other fields start as null.
     */
    public BodyMeta(Long id) {
        this.id = id;
    }

    /**
     * All arguments are positional and follow the field declaration order. Several neighbouring
     * parameters share a type, such as the String pairs and the Integer sizes, so swapped
     * arguments still compile, and copy relies on this exact order.
     */
    public BodyMeta(Long id, Integer flags, String htmlContent, String textContent, String htmlReply, String textReply, String introText, Integer quotedTextStartPos, String textLocation, String htmlLocation, Integer textSize, Integer htmlSize, String htmlTransferEncoding, String textTransferEncoding, String htmlCharset, String textCharset, Integer quoteStart, Long messageKey) {
        this.id = id;
        this.flags = flags;
        this.htmlContent = htmlContent;
        this.textContent = textContent;
        this.htmlReply = htmlReply;
        this.textReply = textReply;
        this.introText = introText;
        this.quotedTextStartPos = quotedTextStartPos;
        this.textLocation = textLocation;
        this.htmlLocation = htmlLocation;
        this.textSize = textSize;
        this.htmlSize = htmlSize;
        this.htmlTransferEncoding = htmlTransferEncoding;
        this.textTransferEncoding = textTransferEncoding;
        this.htmlCharset = htmlCharset;
        this.textCharset = textCharset;
        this.quoteStart = quoteStart;
        this.messageKey = messageKey;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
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
    public String getHtmlContent() {
        return htmlContent;
    }

    @Override
    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    @Override
    public String getTextContent() {
        return textContent;
    }

    @Override
    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    @Override
    public String getHtmlReply() {
        return htmlReply;
    }

    @Override
    public void setHtmlReply(String htmlReply) {
        this.htmlReply = htmlReply;
    }

    @Override
    public String getTextReply() {
        return textReply;
    }

    @Override
    public void setTextReply(String textReply) {
        this.textReply = textReply;
    }

    @Override
    public String getIntroText() {
        return introText;
    }

    @Override
    public void setIntroText(String introText) {
        this.introText = introText;
    }

    @Override
    public Integer getQuotedTextStartPos() {
        return quotedTextStartPos;
    }

    @Override
    public void setQuotedTextStartPos(Integer quotedTextStartPos) {
        this.quotedTextStartPos = quotedTextStartPos;
    }

    @Override
    public String getTextLocation() {
        return textLocation;
    }

    @Override
    public void setTextLocation(String textLocation) {
        this.textLocation = textLocation;
    }

    @Override
    public String getHtmlLocation() {
        return htmlLocation;
    }

    @Override
    public void setHtmlLocation(String htmlLocation) {
        this.htmlLocation = htmlLocation;
    }

    @Override
    public Integer getTextSize() {
        return textSize;
    }

    @Override
    public void setTextSize(Integer textSize) {
        this.textSize = textSize;
    }

    @Override
    public Integer getHtmlSize() {
        return htmlSize;
    }

    @Override
    public void setHtmlSize(Integer htmlSize) {
        this.htmlSize = htmlSize;
    }

    @Override
    public String getHtmlTransferEncoding() {
        return htmlTransferEncoding;
    }

    @Override
    public void setHtmlTransferEncoding(String htmlTransferEncoding) {
        this.htmlTransferEncoding = htmlTransferEncoding;
    }

    @Override
    public String getTextTransferEncoding() {
        return textTransferEncoding;
    }

    @Override
    public void setTextTransferEncoding(String textTransferEncoding) {
        this.textTransferEncoding = textTransferEncoding;
    }

    @Override
    public String getHtmlCharset() {
        return htmlCharset;
    }

    @Override
    public void setHtmlCharset(String htmlCharset) {
        this.htmlCharset = htmlCharset;
    }

    @Override
    public String getTextCharset() {
        return textCharset;
    }

    @Override
    public void setTextCharset(String textCharset) {
        this.textCharset = textCharset;
    }

    @Override
    public Integer getQuoteStart() {
        return quoteStart;
    }

    @Override
    public void setQuoteStart(Integer quoteStart) {
        this.quoteStart = quoteStart;
    }

    @Override
    public Long getMessageKey() {
        return messageKey;
    }

    @Override
    public void setMessageKey(Long messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * The provider and its query helper are looked up through MetaManager on each call rather than
     * held by the object. The whole object is handed to save.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getMetaQueryHelper().save(this);
    }

    /**
     * Hands the object to the query helper's update. update and delete pass the object itself
     * rather than just its id, so the id field should be set when they are called.
     */
    @Override
    public void update() {
        MetaManager.getProvider().getMetaQueryHelper().update(this);
    }

    @Override
    public void delete() {
        MetaManager.getProvider().getMetaQueryHelper().delete(this);
    }

    /**
     * Returns a new object with the same field values, including id and messageKey, so the copy
     * keeps the original's identity. Arguments are passed in the full constructor's order, so a
     * new field has to be added in both places.
     */
    @Override
    public IEntityMeta copy() {
        return new BodyMeta(id, flags, htmlContent, textContent, htmlReply, textReply, introText, quotedTextStartPos, textLocation, htmlLocation, textSize, htmlSize, htmlTransferEncoding, textTransferEncoding, htmlCharset, textCharset, quoteStart, messageKey);
    }

}
