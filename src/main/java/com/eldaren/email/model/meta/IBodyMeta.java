/*
 * Declares get/set pairs for a message body: HTML and plain-text content and their reply parts,
 * intro text, sizes, transfer encodings, charsets, quote positions, flags and storage locations,
 * linked to a message through the Long messageKey.
 */
package com.eldaren.email.model.meta;

public abstract interface IBodyMeta extends IEntityMeta{

    public Long getId();

    public void setId(Long id);

    public Long getMessageKey();

    public void setMessageKey(Long messageKey);

    public String getHtmlContent();

    @HeaderEncoder
    public void setHtmlContent(String htmlContent);

    public String getTextContent();

    @HeaderEncoder
    public void setTextContent(String textContent);

    public String getHtmlReply();

    @HeaderEncoder
    public void setHtmlReply(String htmlReply);

    public String getTextReply();

    @HeaderEncoder
    public void setTextReply(String textReply);

    public String getIntroText();

    /**
     * The parameter is named intro, but it sets the value that getIntroText returns.
     */
    @HeaderEncoder
    public void setIntroText(String intro);

    /**
     * Sizes and quote positions are boxed Integer, so a caller must handle null before doing
     * arithmetic with them.
     */
    public Integer getHtmlSize();

    public void setHtmlSize(Integer htmlSize);

    public Integer getTextSize();

    public void setTextSize(Integer textSize);

    public String getHtmlTransferEncoding();

    public void setHtmlTransferEncoding(String htmlTransferEncoding);

    public String getTextTransferEncoding();

    public void setTextTransferEncoding(String textTransferEncoding);

    public String getHtmlCharset();

    public void setHtmlCharset(String htmlCharset);

    public String getTextCharset();

    public void setTextCharset(String textCharset);

    public Integer getQuoteStart();

    public void setQuoteStart(Integer quoteStart);

    public Integer getQuotedTextStartPos();

    @HeaderEncoder
    public void setQuotedTextStartPos(Integer quotedTextStartPos);

    public Integer getFlags();

    public void setFlags(Integer flags);

    public String getHtmlLocation();

    public void setHtmlLocation(String htmlLocation);

    public String getTextLocation();

    public void setTextLocation(String textLocation);

}
