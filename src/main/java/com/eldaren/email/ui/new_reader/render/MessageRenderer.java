/*
 * Builds a complete HTML page string for a message view by filling raw-resource templates with
 * sizes, colours, flags and content. A singleton keeps dimensions converted from pixels to dp
 * using the screen density at first use. RenderBuilder gathers the content and flags, and build
 * writes header, body, an optional quote and footer in that order into one Formatter. The argument
 * order in each format call must therefore match the placeholders in its template. Static helpers
 * strip head and script sections, extract head styles and turn plain text into linkified HTML.
 */
package com.eldaren.email.ui.new_reader.render;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.FontScaleManager;
import com.eldaren.email.contact.DimensionUtils;
import com.eldaren.email.contact.HtmlUtils;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.sync.model.SignedMessage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MessageRenderer {
    private static final Pattern SCRIPT_PATTERN = Pattern.compile("<script.*?</script[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the inner content of the first head element, matched lazily across lines.
     */
    private static final Pattern HEAD_PATTERN = Pattern.compile("<head>(.*?)</head[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern STYLE_PATTERN = Pattern.compile("<style.*?</style[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The templates are read once during class initialization; a missing resource throws there.
     */
    private static final String EMPTY_MESSAGE_TEMPLATE =
            readTemplate(R.raw.multi_empty_message_template);
    private static final String HEADER_TEMPLATE =
            readTemplate(R.raw.multi_message_header_template);
    private static final String FOOTER_TEMPLATE =
            readTemplate(R.raw.multi_message_footer_template);

    static final Pattern IMG_SRC_PATTERN =
            Pattern.compile("(<\\s*img\\s+(?:[^>]*\\s+)?)src\\s*=\\s*[\"']\\s*(http[^\\s'\"]*)['\"]",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Created from the first Context passed in; later contexts do not change the stored sizes.
     */
    private static MessageRenderer instance;
    private final int viewWidthDp;
    private final int minMessageHeight;
    private final int topMargin;
    private final int sidePadding;
    private final int quoteMarginTop;

    private MessageRenderer(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Screen width in dp, truncated: 1080 px at density 3.0 gives 360.
        viewWidthDp = (int) (context.getResources().getDisplayMetrics().widthPixels / density);
        minMessageHeight = scale(DimensionUtils.dimenToPixels(R.dimen.conversation_message_min_height), density);
        topMargin = scale(DimensionUtils.dimenToPixels(R.dimen.conversation_message_top_margin), density);
        sidePadding = scale(DimensionUtils.dimenToPixels(R.dimen.conversation_view_padding_side), density);
        quoteMarginTop = scale(DimensionUtils.dimenToPixels(R.dimen.message_view_quote_margin_top), density);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static MessageRenderer getInstance(Context context) {
        if (instance == null) {
            instance = new MessageRenderer(context);
        }
        return instance;
    }

    /**
     * Reads the resource as UTF-8 in 4096-char chunks until read returns 0 or -1. An IOException
     * becomes Resources.NotFoundException with the id in hex, and the reader is closed quietly
     * even if it was never opened.
     */
    private static String readTemplate(int templateId) {
        final StringBuilder output = new StringBuilder();
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(AppRuntime.getResources().openRawResource(templateId), "UTF-8");
            final int size = 0x1000;
            final int bufferSize = size;
            final char[] buffer = new char[bufferSize];
            int read;
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            return output.toString();
        } catch (IOException e) {
            throw new Resources.NotFoundException("Unable to open template id=" + Integer.toHexString(templateId) + " exception=" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    private static void formatTo(Formatter formatter, String format, Object... args) {
        formatter.format(format, args);
    }

    private static String resolveColorAttr(Context context, int attrId) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true /* resolveRefs */);
        // The alpha byte is masked off and six hex digits remain, so 0xFF336699 becomes 336699.
        final int colorValue = ContextCompat.getColor(context, value.resourceId) & 0xffffff;
        return String.format("%06x", colorValue);
    }

    private static void linkify(SpannableString spannableString) {
        Linkify.addLinks(spannableString, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }

    /**
     * Concatenates every style element inside the first head; returns "" when there is no head.
     */
    private static String extractHeadStyles(String body) {
        final StringBuilder sb = new StringBuilder();

        final Matcher headMatcher = HEAD_PATTERN.matcher(body);
        if (headMatcher.find()) {
            final String head = headMatcher.group(1);
            final Matcher styleMatcher = STYLE_PATTERN.matcher(head);
            while (styleMatcher.find()) {
                sb.append(styleMatcher.group());
            }
        }

        return sb.toString();
    }

    private int scale(int size, float density) {
        // Pixels to dp, truncated: 48 px at density 3.0 gives 16.
        return (int) (size / density);
    }

    private String toHtml(Recipient recipient) {
        // A nickname is treated as HTML, with getCount as the quote offset; a display name is
        // treated as plain text; with neither the result is "".
        if (!TextUtils.isEmpty(recipient.getNickname())) {
            return formatBody(recipient.getNickname(), true, recipient.getCount());
        } else if (!TextUtils.isEmpty(recipient.getDisplayName())) {
            return formatBody(recipient.getDisplayName(), false, 0);
        } else {
            return "";
        }
    }

    public String formatBody(String body, boolean isHtml, int quoteStart) {
        // Returns null for null or empty input. In the HTML branch the hidden marker is inserted
        // before head and script are removed, so quoteStart indexes the original body and is used
        // only within 0 to length-1. For example, 10 in a 50-char body inserts before char 10.
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (isHtml) {
            sb.append(body);
            if (quoteStart >= 0 && quoteStart < body.length()) {
                sb.insert(quoteStart, "<div id=\"eldaren_quote_start\" style=\"display: none\"></div>");
            }
            HtmlUtils.removeHeadSections(sb);
            HtmlUtils.removeScriptSections(sb);
        } else {
            // Plain text gets web, email and phone links before Html.toHtml converts it.
            final SpannableString spannableString = new SpannableString(body);
            linkify(spannableString);
            final String bodyText = Html.toHtml(spannableString);
            sb.append(bodyText);
        }
        return sb.toString();
    }

    public String buildMessageHtml(Context context, Recipient recipient,
                                   boolean showImages, boolean hideElided, String defaultSender) {
        // showImages feeds setShowElided, and the quote header is shown only when the item's
        // mailbox reports it is syncing.
        boolean showQuoteHeader = false;
        RenderBuilder builder = new RenderBuilder(context)
                .setBody(toHtml(recipient))
                .setSubject(defaultSender)
                .setSender(extractHeadStyles(recipient.getNickname() == null ? "" : recipient.getNickname()))
                .setShowElided(showImages)
                .setHideElided(hideElided)
                .setShowImages(recipient.getAddress().isImageLoadAllowed())
                .setQuoteHtml(recipient.getEmail())
                .setQuoteText(recipient.getType())
                .setQuoteHeader(recipient.getGroup())
                .setFallbackText(RenderBuilder.getEmptyMessageText(recipient.getAddress()))
                .setForceEmpty(MailHelper.isContentReady(recipient.getAddress()));
        Message2 message2 = recipient.getAddress().getMailbox();
        if (message2 != null) {
            showQuoteHeader = message2.isSyncing();
        }
        builder.setShowQuoteHeader(showQuoteHeader);
        return builder.build();
    }

    public String buildTextHtml(Context context, String body, String fallbackText,
                                boolean showImages, boolean hideElided, String defaultSubject) {
        // Plain body with images always allowed, no forced empty state and no quote section.
        return new RenderBuilder(context)
                .setBody(body)
                .setSubject(defaultSubject)
                .setShowElided(showImages)
                .setHideElided(hideElided)
                .setShowImages(true)
                .setFallbackText(fallbackText)
                .setForceEmpty(false)
                .setShowQuoteHeader(false)
                .build();
    }

    public static String buildQuoteHtml(Recipient recipient, boolean isContentHtml) {
        // Uses the same markup as appendQuote. The HTML source loses head and script sections, the
        // text source goes through Html.toHtml, and "" is returned when the chosen source is
        // empty.
        String quoteHeader = HtmlUtils.escapeHtml(recipient.getGroup());
        if (isContentHtml) {
            String quoteHtml = recipient.getEmail();
            if (!TextUtils.isEmpty(quoteHtml)) {
                Formatter formatter = new Formatter(new StringBuilder(), null);
                StringBuilder sb = new StringBuilder(quoteHtml);
                HtmlUtils.removeHeadSections(sb);
                HtmlUtils.removeScriptSections(sb);
                formatter.format("<blockquote class=\"eldaren_new_quote\">"
                                + "<hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/>"
                                + "<div style=\"font-size:12px;color:#7D7D7D;\">%s</div>"
                                + "%s"
                                + "</blockquote>",
                        quoteHeader, sb);
                return formatter.toString();
            }
        } else {
            String quoteText = recipient.getType();
            if (!TextUtils.isEmpty(quoteText)) {
                Formatter formatter = new Formatter(new StringBuilder(), null);
                formatter.format("<blockquote class=\"eldaren_new_quote\">"
                                + "<hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/>"
                                + "<div style=\"font-size:12px;color:#7D7D7D;\">%s</div>"
                                + "%s"
                                + "</blockquote>",
                        quoteHeader, Html.toHtml(new SpannableString(quoteText)));
                return formatter.toString();
            }
        }
        return "";
    }

    private void appendHeader(Context context, Formatter formatter, String defaultSender,
                              String defaultSubject) {
        String htmlHeader;
        // The doctype string is used only below KitKat; from KitKat on, blocked images instead get
        // a border rule.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            htmlHeader = "<!DOCTYPE html>";
        } else {
            htmlHeader = "";
        }
        // The system font scale times the app scale times the base size, truncated later: 1.15 ×
        // 1.0 × 16 = 18.4 gives 18.
        final float scaleFactor = context.getResources().getConfiguration().fontScale * FontScaleManager.getInstance().getScale();
        final float bodyFontSize = scaleFactor
                * context.getResources().getInteger(R.integer.messageview_default_font_size);
        final float quoteFontSize = scaleFactor
                * context.getResources().getInteger(R.integer.conversation_quote_header_font_size);
        String blockedImageStyle = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            blockedImageStyle = "img[blocked-src] { border: 1px solid #CCCCCC; }";
        }
        // Positional arguments for HEADER_TEMPLATE: the quote font size fills three slots and the
        // body font size two, so any reordering shifts every later placeholder.
        formatTo(formatter, HEADER_TEMPLATE,
                htmlHeader,
                HtmlUtils.escapeHtml(defaultSubject),
                defaultSender,
                (int) quoteFontSize,
                (int) quoteFontSize,
                (int) quoteFontSize,
                quoteMarginTop,
                resolveColorAttr(context),
                (int) bodyFontSize,
                sidePadding,
                (int) bodyFontSize,
                blockedImageStyle,
                topMargin
        );
    }

    private String resolveColorAttr(Context context) {
        return resolveColorAttr(context, R.attr.backgroundColorPrimary);
    }

    private void appendBody(Context context, Formatter formatter, String content,
                            boolean hideElided, boolean showElided, String fallbackText, boolean forceContent) {
        String body;
        // When showElided is set, forceContent gives an empty body. Content under 200 chars whose
        // visible text is blank, ignoring non-breaking spaces, is replaced by the empty template
        // with minMessageHeight and half of it. For example, a 13-char paragraph holding only a
        // non-breaking space becomes the fallback text.
        if (showElided) {
            if (forceContent) {
                body = "";
            } else if (content.length() < 200 &&
                    Html.fromHtml(content).toString().replaceAll("\\u00a0", "").trim().isEmpty()) {
                final String msg = TextUtils.isEmpty(
                        fallbackText) ? context.getString(R.string.message_empty_content) : fallbackText;
                body = String.format(EMPTY_MESSAGE_TEMPLATE, minMessageHeight, minMessageHeight / 2, msg);
            } else {
                body = content;
            }
        } else {
            body = content;
        }
        // Images are rewritten only when hideElided is set, after the empty-state choice.
        formatTo(formatter, "%s", (hideElided ? rewriteImages((body)) : body));
    }

    private String rewriteImages(String body) {
        final Matcher matcher = IMG_SRC_PATTERN.matcher(body);
        return matcher.replaceAll("$1src='data:$2' blocked-src='$2'");
    }

    private void appendQuote(Formatter formatter, String quoteHeader, CharSequence quoteBody) {
        formatTo(formatter, "<blockquote class=\"eldaren_new_quote\">"
                        + "<hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/>"
                        + "<div style=\"font-size:12px;color:#7D7D7D;\">%s</div>"
                        + "%s"
                        + "</blockquote>",
                quoteHeader, quoteBody);
    }

    private void appendFooter(Context context, Formatter formatter, boolean hideElided, boolean showElided) {
        // Flags go into the footer as the literal strings true or false, showElided before
        // hideElided.
        final String hideElidedField = hideElided ? "true" : "false";
        final String showElidedField = showElided ? "true" : "false";
        formatTo(formatter, FOOTER_TEMPLATE,
                topMargin,
                viewWidthDp,
                context.getString(R.string.hide_elided),
                context.getString(R.string.show_elided),
                showElidedField,
                hideElidedField
        );
    }

    /**
     * Only MessageRenderer can create one, through its private constructor; each setter returns
     * this for chaining.
     */
    public static class RenderBuilder {
        private final Context context;
        private String body;
        private String subject;
        /**
         * Defaults to "" so the header gets an empty string when no sender is set.
         */
        private String sender = "";
        private String fallbackText;
        private boolean showElided;
        private boolean showImages;
        private String quoteText;
        private String quoteHtml;
        private String quoteHeader;
        private boolean showQuoteHeader;
        private boolean hideElided;
        private boolean forceEmpty;

        private RenderBuilder(Context context) {
            this.context = context;
        }

        public RenderBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public RenderBuilder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        private RenderBuilder setSender(String sender) {
            this.sender = sender;
            return this;
        }

        private RenderBuilder setShowElided(boolean showElided) {
            this.showElided = showElided;
            return this;
        }

        private RenderBuilder setHideElided(boolean hideElided) {
            this.hideElided = hideElided;
            return this;
        }

        public RenderBuilder setFallbackText(String text) {
            this.fallbackText = text;
            return this;
        }

        private RenderBuilder setForceEmpty(boolean forceEmpty) {
            this.forceEmpty = forceEmpty;
            return this;
        }

        public RenderBuilder setShowImages(boolean showImages) {
            this.showImages = showImages;
            return this;
        }

        private RenderBuilder setQuoteHtml(String html) {
            this.quoteHtml = html;
            return this;
        }

        private RenderBuilder setQuoteText(String text) {
            this.quoteText = text;
            return this;
        }

        private RenderBuilder setQuoteHeader(String header) {
            this.quoteHeader = header;
            return this;
        }

        private RenderBuilder setShowQuoteHeader(boolean showQuoteHeader) {
            this.showQuoteHeader = showQuoteHeader;
            return this;
        }

        public static String getEmptyMessageText(MessageItem message) {
            Resources res = AppRuntime.getResources();
            // A null message or one without a body gets the empty-content text.
            if (message == null || !message.hasBody()) {
                return res.getString(R.string.message_empty_content);
            }

            SignedMessage.SignatureError signatureError = message.getSignatureError();
            // A resolving signature gets its own text; a signature that is not ready, not loaded
            // or null gets the empty-content text. Any other case returns null, and appendBody
            // then falls back to the empty-content text.
            if (signatureError == SignedMessage.SignatureError.RESOLING) {
                return res.getString(R.string.resolving_message);
            } else if (!message.isSignatureReady()
                    || signatureError == SignedMessage.SignatureError.FILE_NOT_LOADED
                    || signatureError == null) {
                return res.getString(R.string.message_empty_content);
            } else {
                return null;
            }
        }
        public String build() {
            // body must be non-null since its length plus 5000 sizes the buffer.
            StringBuilder sb = new StringBuilder(body.length() + 5000);
            final Formatter formatter = new Formatter(sb, null);
            MessageRenderer.getInstance(context).appendHeader(context, formatter, sender, subject);
            MessageRenderer.getInstance(context).appendBody(context, formatter, body, hideElided, showImages, fallbackText, forceEmpty);
            // A quote is added only when showQuoteHeader is set. HTML quote text wins, and plain
            // quote text is used only when the body itself is empty.
            if (showQuoteHeader && (quoteHtml != null || quoteText != null)) {
                if (!TextUtils.isEmpty(quoteHtml)) {
                    StringBuilder quoteHtmlBuilder = new StringBuilder(quoteHtml);
                    HtmlUtils.removeHeadSections(quoteHtmlBuilder);
                    HtmlUtils.removeScriptSections(quoteHtmlBuilder);
                    MessageRenderer.getInstance(context).appendQuote(formatter, HtmlUtils.escapeHtml(quoteHeader),
                            quoteHtmlBuilder);
                } else if (TextUtils.isEmpty(body) && !TextUtils.isEmpty(quoteText)) {
                    SpannableString spannableString = new SpannableString(quoteText);
                    MessageRenderer.getInstance(context).appendQuote(formatter, HtmlUtils.escapeHtml(quoteHeader),
                            Html.toHtml(spannableString));
                }
            }
            // The footer closes the page after the optional quote section.
            MessageRenderer.getInstance(context).appendFooter(context, formatter, showElided, hideElided);
            return formatter.toString();
        }
    }
}
