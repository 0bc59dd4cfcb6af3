package com.eldaren.email.api.model;

/**
 * Text of a message: plain and HTML content, quoted text, signature and preview.
 */
public interface IBody extends IEntityBase<BodyObserver> {
    IMessage getMessage();

    void clearContent();

    String getContent();

    void setRawContent(String content);

    String getHtmlContent();

    void setContent(String content);

    String getQuotedText();

    void setQuotedText(String quotedText);

    String getPlainText();

    void setPreview(String preview);

    String getSignatureText();

    void setHtmlContent(String htmlContent);

    int getLineCount();

    int getContentLength();
}
