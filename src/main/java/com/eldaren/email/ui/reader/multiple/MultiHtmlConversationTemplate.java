/*
 * Turns message bodies into full HTML pages for a conversation reader by filling three template
 * strings read from raw resources when the class loads. One shared instance, made on the first
 * getInstance call, keeps paddings and screen width converted from pixels to dp. The HtmlBuilder
 * calls appendHead, appendBody, appendQuote and appendFooter on it in that order, all writing into
 * one Formatter. buildMessageHtml and buildTextHtml set up that builder, while buildHtml and
 * buildQuoteHtml turn raw HTML or plain text into sanitized or linkified fragments.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;

import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.FontSizeObserver;
import com.eldaren.email.utils.email.EmailHtmlUtil;
import com.eldaren.email.utils.email.ViewUtils;
import com.eldaren.email.utils.model.MessageUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MultiHtmlConversationTemplate {
    private static MultiHtmlConversationTemplate instance;
    // Flags 10 = CASE_INSENSITIVE | MULTILINE, 34 = CASE_INSENSITIVE | DOTALL
    static final Pattern imgSrcPattern = Pattern.compile("(<\\s*img\\s+(?:[^>]*\\s+)?)src\\s*=\\s*[\"']\\s*(http[^\\s'\"]*)['\"]", 10);
    private static final Pattern scriptPattern = Pattern.compile("<script.*?</script[^>]*>", 34);
    /**
     * With DOTALL the lazy .*? crosses line breaks yet stops at the first closing tag, so
     * headPattern takes only the first head and stylePattern matches each style block on its own.
     */
    private static final Pattern headPattern = Pattern.compile("<head>(.*?)</head[^>]*>", 34);
    private static final Pattern stylePattern = Pattern.compile("<style.*?</style[^>]*>", 34);
    // HTML templates read from raw resources
    private static final String emptyBodyTemplate = readRawResource(2131230721);
    /**
     * These load during class initialization, so an unreadable resource makes that initialization
     * fail through the NotFoundException thrown by readRawResource.
     */
    private static final String pageTemplate = readRawResource(2131230723);
    private static final String footerTemplate = readRawResource(2131230722);
    private final int screenWidthDp;
    private final int paddingLarge;
    private final int paddingMedium;
    private final int paddingSmall;
    private final int paddingTiny;

    private MultiHtmlConversationTemplate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: widthPixels 1080 at density 2.625 gives 411.4, cast down to 411 dp; toDp
        // truncates the paddings the same way.
        this.screenWidthDp = (int) (((float) context.getResources().getDisplayMetrics().widthPixels) / density);
        this.paddingLarge = toDp(ViewUtils.getDimensionPixelSize(2131361919), density);
        this.paddingMedium = toDp(ViewUtils.getDimensionPixelSize(2131361920), density);
        this.paddingSmall = toDp(ViewUtils.getDimensionPixelSize(2131361921), density);
        this.paddingTiny = toDp(ViewUtils.getDimensionPixelSize(2131362025), density);
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass, so the dp values stay those measured on the first call.
     */
    public static synchronized MultiHtmlConversationTemplate getInstance(Context context) {
        MultiHtmlConversationTemplate multiHtmlConversationTemplate;
        synchronized (MultiHtmlConversationTemplate.class) {
            if (instance == null) {
                instance = new MultiHtmlConversationTemplate(context);
            }
            multiHtmlConversationTemplate = instance;
        }
        return multiHtmlConversationTemplate;
    }

    private static String readRawResource(int id) {
        InputStreamReader in = null;
        StringBuilder sb = new StringBuilder();
        try {
            in = new InputStreamReader(UIEnvironmentUtils.getResources().openRawResource(id), "UTF-8");
            char[] buff = new char[4096];
            // Text is decoded as UTF-8 in 4096-char chunks; read returns -1 at end of stream,
            // which ends the loop.
            for (int read = in.read(buff); read > 0; read = in.read(buff)) {
                sb.append(buff, 0, read);
            }
            String sb2 = sb.toString();
            return sb2;
        } catch (IOException ex) {
            throw new Resources.NotFoundException("Unable to open template id=" + Integer.toHexString(id) + " exception=" + ex.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static void formatTo(Formatter formatter, String format, Object... args) {
        formatter.format(format, args);
    }

    private static String resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // The mask keeps the low 24 RGB bits and drops alpha, so 0xFF1A73E8 gives "1a73e8".
        // Leading zeros are padded to six digits: 0xFF0000FF gives "0000ff".
        return String.format("%06x", ContextCompat.getColor(context, value.resourceId) & 16777215);
    }

    private static void addLinks(SpannableString str) {
        // 7 = web urls, email addresses and phone numbers
        Linkify.addLinks(str, 7);
    }

    /**
     * Joins every style block inside the first head, in order, and returns an empty string when
     * there is no head. Example: a head holding a style, a title and a second style yields just
     * the two style blocks.
     */
    private static String extractStyleBlocks(String html) {
        StringBuilder sb = new StringBuilder();
        Matcher headMatcher = headPattern.matcher(html);
        if (headMatcher.find()) {
            Matcher m = stylePattern.matcher(headMatcher.group(1));
            while (m.find()) {
                sb.append(m.group());
            }
        }
        return sb.toString();
    }

    private int toDp(int dimenPx, float density) {
        return (int) (((float) dimenPx) / density);
    }

    /**
     * Prefers HTML content, passing getLineCount as buildHtml's marker offset; falls back to plain
     * content with offset 0, and returns an empty string when both are empty.
     */
    private String buildBodyHtml(IBody body) {
        if (!TextUtils.isEmpty(body.getHtmlContent())) {
            return buildHtml(body.getHtmlContent(), true, body.getLineCount());
        }
        if (!TextUtils.isEmpty(body.getContent())) {
            return buildHtml(body.getContent(), false, 0);
        }
        return "";
    }

    public String buildHtml(String raw, boolean isHtml, int quoteStart) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        String raw2;
        if (isHtml) {
            raw2 = raw;
            buf.append(raw2);
            // The hidden marker div goes in only when the offset lies inside the text: with a
            // 100-char body, offset 100 or -1 adds nothing. It is inserted before sanitizing, so
            // it passes through the same cleanup.
            if (quoteStart >= 0 && quoteStart < raw2.length()) {
                buf.insert(quoteStart, "<div id=\"eldaren_quote_start\" style=\"display: none\"></div>");
            }
            EmailHtmlUtil.sanitizeHtml(buf);
            EmailHtmlUtil.normalizeHtml(buf);
        } else {
            SpannableString contentSpan = new SpannableString(raw);
            // Linkify adds URL spans, which Html.toHtml then writes out as anchor tags.
            addLinks(contentSpan);
            buf.append(Html.toHtml(contentSpan));
        }
        return buf.toString();
    }

    public String buildMessageHtml(@NonNull Context ctx, @NonNull IBody body, boolean blockRemoteImages, boolean showQuote) {
        // Head style blocks come only from the HTML content, with null content treated as empty;
        // the signature text becomes the quote header, and the S/MIME status and check become the
        // empty text and draft flag.
        MultiHtmlConversationTemplate$HtmlBuilder htmlBuilder = new MultiHtmlConversationTemplate$HtmlBuilder(ctx).setHtml(buildBodyHtml(body)).setHeader(extractStyleBlocks(body.getHtmlContent() == null ? "" : body.getHtmlContent())).setBlockRemoteImages(blockRemoteImages).setShowQuote(showQuote).setQuoteOriginal(body.getMessage().isDeleted2()).setQuoteHtml(body.getQuotedText()).setQuoteText(body.getPlainText()).setQuoteHeader(body.getSignatureText()).setEmptyText(MultiHtmlConversationTemplate$HtmlBuilder.resolveSmimeStatus(body.getMessage())).setDraft(MessageUtils.hasResolvedSmime(body.getMessage()));
        IMailbox mailbox = body.getMessage().getMailbox();
        // A message with no mailbox counts as type 1, so it gets no quote section.
        int type = mailbox == null ? 1 : mailbox.getType();
        boolean hasQuote = type == 3 || type == 4 || type == 5;
        htmlBuilder.setHasQuote(hasQuote);
        return htmlBuilder.build();
    }

    public String buildTextHtml(@NonNull Context ctx, @NonNull String content, String emptyBodyReason, boolean blockRemoteImages, boolean showQuote) {
        // The header stays empty, no quote is written, and quoteOriginal true with draft false
        // lets a blank content string be replaced by the empty-body template using
        // emptyBodyReason.
        return new MultiHtmlConversationTemplate$HtmlBuilder(ctx).setHtml(content).setBlockRemoteImages(blockRemoteImages).setShowQuote(showQuote).setQuoteOriginal(true).setEmptyText(emptyBodyReason).setDraft(false).setHasQuote(false).build();
    }

    /**
     * Chooses the quoted HTML or the plain text by isHtml, with no fallback to the other, and
     * returns an empty string when the chosen source is empty; the signature text goes in as
     * given, whereas build first passes it through textToHtml.
     */
    public static String buildQuoteHtml(@NonNull IBody body, boolean isHtml) {
        String name = body.getSignatureText();
        if (isHtml) {
            String rawHtml = body.getQuotedText();
            if (!TextUtils.isEmpty(rawHtml)) {
                Formatter fmt = new Formatter(new StringBuilder(), null);
                StringBuilder buf = new StringBuilder(rawHtml);
                EmailHtmlUtil.sanitizeHtml(buf);
                EmailHtmlUtil.normalizeHtml(buf);
                fmt.format("<blockquote class=\"eldaren_new_quote\"><hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/><div style=\"font-size:12px;color:#7D7D7D;\">%s</div>%s</blockquote>", new Object[]{name, buf});
                return fmt.toString();
            }
        } else {
            String rawText = body.getPlainText();
            if (!TextUtils.isEmpty(rawText)) {
                Formatter fmt2 = new Formatter(new StringBuilder(), null);
                fmt2.format("<blockquote class=\"eldaren_new_quote\"><hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/><div style=\"font-size:12px;color:#7D7D7D;\">%s</div>%s</blockquote>", new Object[]{name, Html.toHtml(new SpannableString(rawText))});
                return fmt2.toString();
            }
        }
        return "";
    }

    void appendHead(Context context, Formatter html, String headerMeta) {
        String style;
        String docType = Build.VERSION.SDK_INT < 19 ? "<!DOCTYPE html>" : "";
        // Example: resource integer 16, system scale 1.15 and app scale 1.0 give 18.4, written as
        // 18.
        float globalScale = context.getResources().getConfiguration().fontScale * FontSizeObserver.getInstance().getFontScale();
        float headlineSize = (float) context.getResources().getInteger(2131558413) * globalScale;
        float bodySize = (float) context.getResources().getInteger(2131558416) * globalScale;
        if (Build.VERSION.SDK_INT >= 19) {
            style = "img[blocked-src] { border: px solid #CCCCCC; }";
        } else {
            style = "";
        }
        // The twelve arguments fill pageTemplate's specifiers by position, so their order must
        // match the template; the headline size fills three slots and the body size two.
        formatTo(html, pageTemplate, docType, headerMeta, Integer.valueOf((int) headlineSize), Integer.valueOf((int) headlineSize), Integer.valueOf((int) headlineSize), Integer.valueOf(this.paddingTiny), getLinkColor(context), Integer.valueOf((int) bodySize), Integer.valueOf(this.paddingSmall), Integer.valueOf((int) bodySize), style, Integer.valueOf(this.paddingMedium));
    }

    private String getLinkColor(Context context) {
        return resolveColorAttr(context, 2130771969);
    }

    void appendBody(Context context, Formatter html, String bodyHtml, boolean blockRemoteImages, boolean isOriginalBody, String bodyEmptyReason, boolean isDraftBody) {
        String emptyBody;
        if (isOriginalBody) {
            if (isDraftBody) {
                emptyBody = "";
            } else if (bodyHtml.length() < 200 && Html.fromHtml(bodyHtml).toString().replaceAll("\\u00a0", "").trim().isEmpty()) {
                String placeholderText = bodyEmptyReason;
                if (TextUtils.isEmpty(placeholderText)) {
                    placeholderText = context.getString(2131296834);
                }
                // Half of paddingLarge uses integer division, so 25 gives 12.
                emptyBody = String.format(emptyBodyTemplate, new Object[]{Integer.valueOf(this.paddingLarge), Integer.valueOf(this.paddingLarge / 2), placeholderText});
            } else {
                emptyBody = bodyHtml;
            }
        } else {
            emptyBody = bodyHtml;
        }
        // Passing the body through "%s" keeps percent signs in mail content from being read as
        // format specifiers; image rewriting applies to whichever body was chosen, placeholder
        // included.
        formatTo(html, "%s", new Object[]{blockRemoteImages ? blockRemoteImages(emptyBody) : emptyBody});
    }

    private String blockRemoteImages(String html) {
        return imgSrcPattern.matcher(html).replaceAll("$1src='data:$2' blocked-src='$2'");
    }

    void appendQuote(Formatter html, String quoteTitle, CharSequence quoteHtml) {
        html.format("<blockquote class=\"eldaren_new_quote\"><hr style=\"border-width:1px 0 0 0;border-color:#D5D5D5;border-style:solid\"/><div style=\"font-size:12px;color:#7D7D7D;\">%s</div>%s</blockquote>", new Object[]{quoteTitle, quoteHtml});
    }

    void appendFooter(Context context, Formatter html, boolean blockRemoteImages, boolean showQuote) {
        // Fills footerTemplate by position; the two flags are written as the text true or false.
        formatTo(html, footerTemplate, Integer.valueOf(this.paddingMedium), Integer.valueOf(this.screenWidthDp), context.getString(2131296705), context.getString(2131297064), showQuote ? "true" : "false", blockRemoteImages ? "true" : "false");
    }
}
