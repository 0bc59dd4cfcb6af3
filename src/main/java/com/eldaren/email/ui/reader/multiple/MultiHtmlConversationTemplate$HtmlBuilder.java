/*
 * Collects the pieces of one rendered message through chained setters and, in build, writes a
 * complete HTML page by calling the shared MultiHtmlConversationTemplate in a fixed order: head,
 * body, an optional quote, then footer. Each setter only stores its field and returns this, so
 * setters can run in any order before build, and build reads the fields without resetting them.
 * resolveSmimeStatus is a static helper that picks the empty-body text for a message, or null.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.ISmime;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.EmailHtmlUtil;

import java.util.Formatter;

public class MultiHtmlConversationTemplate$HtmlBuilder {
    private boolean blockRemoteImages;
    private final Context context;
    private String emptyText;
    /**
     * Defaults to an empty string, so a builder that never calls setHeader, as in buildTextHtml,
     * still hands appendHead a non-null header.
     */
    private String header = "";
    private String html;
    private boolean hasQuote;
    private boolean draft;
    private boolean quoteOriginal;
    private String quoteHeader;
    private String quoteHtml;
    private boolean showQuote;
    private String quoteText;

    MultiHtmlConversationTemplate$HtmlBuilder(Context ctx) {
        this.context = ctx;
    }

    public MultiHtmlConversationTemplate$HtmlBuilder setHtml(String html) {
        this.html = html;
        return this;
    }

    MultiHtmlConversationTemplate$HtmlBuilder setHeader(String header) {
        this.header = header;
        return this;
    }

    MultiHtmlConversationTemplate$HtmlBuilder setBlockRemoteImages(boolean blockRemoteImages) {
        this.blockRemoteImages = blockRemoteImages;
        return this;
    }

    MultiHtmlConversationTemplate$HtmlBuilder setShowQuote(boolean showQuote) {
        this.showQuote = showQuote;
        return this;
    }

    public MultiHtmlConversationTemplate$HtmlBuilder setEmptyText(String text) {
        this.emptyText = text;
        return this;
    }

    /**
     * Goes to appendBody as isDraftBody; when quoteOriginal is also set, the body is written as an
     * empty string.
     */
    MultiHtmlConversationTemplate$HtmlBuilder setDraft(boolean isDraft) {
        this.draft = isDraft;
        return this;
    }

    /**
     * Goes to appendBody as isOriginalBody, which turns on the draft and empty-body placeholder
     * handling there.
     */
    public MultiHtmlConversationTemplate$HtmlBuilder setQuoteOriginal(boolean isDeleted) {
        this.quoteOriginal = isDeleted;
        return this;
    }

    MultiHtmlConversationTemplate$HtmlBuilder setQuoteHtml(String quoteHtml) {
        this.quoteHtml = quoteHtml;
        return this;
    }

    MultiHtmlConversationTemplate$HtmlBuilder setQuoteText(String quoteText) {
        this.quoteText = quoteText;
        return this;
    }

    final MultiHtmlConversationTemplate$HtmlBuilder setQuoteHeader(String quoteHeader) {
        this.quoteHeader = quoteHeader;
        return this;
    }

    MultiHtmlConversationTemplate$HtmlBuilder setHasQuote(boolean hasQuote) {
        this.hasQuote = hasQuote;
        return this;
    }

    /**
     * Returns one resource string for a missing or non-S/MIME message, a second while the result
     * is RESOLING, the first again when the message is not starred, the file is not loaded or the
     * result is null, and null otherwise; appendBody swaps a null or empty value for its own
     * default string.
     */
    public static String resolveSmimeStatus(IMessage message) {
        Resources resources = UIEnvironmentUtils.getResources();
        if (message == null || !message.isSmime()) {
            return resources.getString(2131296834);
        }
        ISmime.ResolveSmimeResult result = message.getResolveResult();
        if (result == ISmime.ResolveSmimeResult.RESOLING) {
            return resources.getString(2131297008);
        }
        if (!message.isStarred() || result == ISmime.ResolveSmimeResult.FILE_NOT_LOADED || result == null) {
            return resources.getString(2131296834);
        }
        return null;
    }

    public String build() {
        // setHtml must have been given a non-null value, because its length sizes the buffer. The
        // Formatter writes straight into this StringBuilder with a null locale, so no localization
        // is applied and every append below adds to the same page.
        StringBuilder html = new StringBuilder(this.html.length() + 5000);
        Formatter htmlBuilder = new Formatter(html, null);
        MultiHtmlConversationTemplate.getInstance(this.context).appendHead(this.context, htmlBuilder, this.header);
        MultiHtmlConversationTemplate.getInstance(this.context).appendBody(this.context, htmlBuilder, this.html, this.showQuote, this.quoteOriginal, this.emptyText, this.draft);
        // Non-empty quote HTML wins; plain text is used only when the body html is empty. Example:
        // quoteHtml "", quoteText "hi" and html "" write a plain-text quote, but html "x" writes
        // none.
        if (this.hasQuote && (this.quoteHtml != null || this.quoteText != null)) {
            if (!TextUtils.isEmpty(this.quoteHtml)) {
                StringBuilder buf = new StringBuilder(this.quoteHtml);
                EmailHtmlUtil.sanitizeHtml(buf);
                EmailHtmlUtil.normalizeHtml(buf);
                MultiHtmlConversationTemplate.getInstance(this.context).appendQuote(htmlBuilder, EmailHtmlUtil.textToHtml(this.quoteHeader), buf);
            } else if (TextUtils.isEmpty(this.html) && !TextUtils.isEmpty(this.quoteText)) {
                SpannableString contentSpan = new SpannableString(this.quoteText);
                MultiHtmlConversationTemplate.getInstance(this.context).appendQuote(htmlBuilder, EmailHtmlUtil.textToHtml(this.quoteHeader), Html.toHtml(contentSpan));
            }
        }
        MultiHtmlConversationTemplate.getInstance(this.context).appendFooter(this.context, htmlBuilder, this.blockRemoteImages, this.showQuote);
        return htmlBuilder.toString();
    }
}
