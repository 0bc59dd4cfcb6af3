/*
 * Finds where quoted earlier mail begins in a message or draft body and stores that offset on the
 * body. decorateMessage and decorateDraft pick the HTML body, or convert the plain body to HTML,
 * and call decorate, which asks findQuote for the earliest marker across the static rule list.
 * findQuote runs each QuoteRule through a QuoteMatcher and returns the winning rule with the match
 * bounds in a two-slot array. The body then records -1 for no quote, -2 for an inline blockquote
 * match, or the marker's character offset.
 */
package com.eldaren.email.quote;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.BodyEntity;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.platform.html.HtmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class QuoteDecorator {
    /**
     * Optional flags per pattern, row for row with quotePatterns; the true in the last row lets
     * the Cc line be absent. Index 0 is never read, since findNext checks flags from pattern 1 on.
     */
    static final boolean[][] groupFlags = {
            new boolean[]{false},
            new boolean[]{false},
            new boolean[]{false},
            new boolean[]{false},
            new boolean[]{false, false, false, true, false},
    };

    /**
     * Each row becomes one QuoteRule whose first pattern finds a candidate and whose later
     * patterns must follow it. Rows cover an hr or span with one of the listed ids, a dashed
     * original or forwarded message banner, a div with a solid top border, an On/At date
     * attribution ending in wrote, and a From/Sent/To/Cc/Subject header block, with English or
     * Chinese labels.
     */
    static final String[][] quotePatterns = {
            new String[]{"<(?:hr|span) id=\"(?:(?:x_)?stopSpelling|OLK_SRC_BODY_SECTION)\"/?>"},
            new String[]{"(?:<hr.{0,200})?" +
                    "(?:<br[^>]*/?>)*" +
                    "-{3,}" +
                    "(?:\\s|&nbsp;)*?" +
                    "(?:original(?:(?:\\s|&nbsp;)*?message)?|原始邮件|&#21407;&#22987;&#37038;&#20214;|forwarding messages|转发邮件信息|&#36716;&#21457;&#37038;&#20214;&#20449;&#24687;&#124;|转发的邮件|&#36716;&#21457;&#30340;&#37038;&#20214;|forwarded message)" +
                    "(?:\\s|&nbsp;)*?" +
                    "-{3,}"},
            new String[]{"<div style=[\"'](?:mso-element:para-border-div;)?border:none; ?border-top:solid #[0-9A-Fa-f]{6} 1\\.0pt; ?padding:\\d\\.0pt 0cm 0cm 0cm[\"']>"},
            new String[]{"(?:" +
                    "On|At" +
                    "|&#22312;|在|于|&#20110;)" +
                    "(?:\\s|&nbsp;)*?" +
                    //Date
                    "(?:(?:(?:(?:19|20)\\d\\d)" +
                    "(?:[-/ ]|(?:&#24180;)|年)" +
                    "(?:" +
                    "(?:1[012])|(?:0?[1-9])" +
                    ")" +
                    "(?:[-/ ]|(?:&#26376;)|月)" +
                    "(?:" +
                    "(?:[12][0-9])|(?:3[01])|(?:0?[1-9])" +
                    ")" +
                    "(?:&#26085|日)?" +
                    ")" +
                    "|" +
                    "(?:" +
                    "(?:" +
                    "(?:Jan(?:uary)?)" +
                    "|(?:Feb(?:ruary)?)" +
                    "|(?:Mar(?:ch)?)" +
                    "|(?:Apr(?:il)?)" +
                    "|(?:May)" +
                    "|(?:Jun(e)?)" +
                    "|(?:Jul(?:y)?)" +
                    "|(?:Aug(?:ust)?)" +
                    "|(?:Sep(?:tember)?)" +
                    "|(?:Oct(?:ober)?)" +
                    "|(?:Nov(?:ember)?)" +
                    "|(?:Dec(?:ember)?)" +
                    ")" +
                    "\\s" +
                    "(?:(?:[12][0-9])|(?:3[01])|(?:0?[1-9]))" +
                    "(?:st|nd|rd|th)?" +
                    ",?" +
                    "\\s" +
                    "(?:" +
                    "(?:19|20)\\d\\d" +
                    ")" +
                    ")" +
                    ")" +
                    ".{0,300}?" +
                    "(?:[,，]|&#65292;)" +
                    "(?:<br[^>]*/?>)*" +
                    ".{0,500}?" +
                    "(?:wrote|写道|&#20889;&#36947;)(?::|：|&#65306;|\\s)" +
                    "(?:<br[^>]*/?>)*"
            },
            new String[]{"(?:<hr.{0,200})?" +
                    "(?:发件人|&#21457;&#20214;&#20154;|From)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,10}(?::|：|&#65306;).*?" +
                    "(?:<br[^>]*/?>)",
                    "(?:(发送)?(时间|日期)|(&#21457;&#36865;)?(&#26102;&#38388;|&#26085;&#26399;)|Date|Sent).*?(?:<br[^>]*/?>)",
                    "(?:收件人|&#25910;&#20214;&#20154;|To|至|&#33267;)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,10}(:|：|&#65306;).*?(?:<br[^>]*/?>)",
                    "(?:抄送|&#25220;&#36865;|Cc)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,10}(:|：|&#65306;).*?(?:<br[^>]*/?>)",
                    "(?:主题|&#20027;&#39064;|Subject)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,10}(:|：|&#65306;).*?(?:<br[^>]*/?>)*"},
    };

    /**
     * findQuote applies this to the span between a new match and the earlier best start; find()
     * succeeds on any character other than '<', so only an empty span or one made only of '<'
     * fails.
     */
    private static final Pattern tagTextPattern = Pattern.compile("(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>)*[^<]+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Order matters: each later rule only searches text before the best start so far. Holds the
     * blockquote rule, the &gt; rule, then one rule per quotePatterns row.
     */
    static List<QuoteRule> rules = new ArrayList<>();

    static {
        // Stored with keepsEnd false and replyOnly true, so findQuote skips it for plain input and
        // its match is reported as inline.
        addRule(true, true, false, "<blockquote[^>]*(?:quote|isReplyContent)[^>]*>");
        // Stored with keepsEnd true, so isPlainTextOnly() is true: it runs only for plain input
        // and findQuote keeps its last match.
        addRule(true, false, true, "(?:^&gt;.*(?:<br[^>]*/?>)){3,}");
        // i keeps groupFlags in step with quotePatterns, so both arrays need the same length;
        // these rules run on both input kinds and are never inline.
        int i = 0;
        for (String[] quotePattern : quotePatterns)
            rules.add(new QuoteRule(quotePattern, groupFlags[i++], true, false, false));
    }

    /**
     * oldFlagLoaded is read first so a load finishing during matching can be detected; a message
     * pending download is left untouched.
     */
    public static void decorateMessage(MailMessage message) {
        int oldFlagLoaded = message.getFlagLoaded();
        if (message.isPendingDownload()) {
            return;
        }

        BodyEntity body = message.getBodyOrNull();
        if (null != body) {
            DecoratedResult result = null;

            String htmlBody = body.getNickname();
            String plainBody = body.getDisplayName();
            boolean modifyOriginal = false;

            // The HTML body is preferred; a plain body is converted to HTML and searched with the
            // plain-text rule set.
            if (oldFlagLoaded == message.getFlagLoaded()) {
                if (!TextUtils2.isEmpty(htmlBody)) {
                    result = decorate(htmlBody, false);
                } else if (!TextUtils2.isEmpty(plainBody)) {
                    result = decorate(HtmlUtils.toHtml(plainBody), true);
                    modifyOriginal = true;
                }
            }

            // the load state changed meanwhile, so the body is left untouched
            if (oldFlagLoaded != message.getFlagLoaded()) {
                return;
            }

            // No quote found: -1 is stored and clearName() runs.
            if (null == result || !result.found) {
                body.setQuoteStart(-1);
                body.clearName();
            } else {
                // For a plain body quoteStart indexes the converted HTML, so that text replaces
                // the stored HTML content.
                if (modifyOriginal) {
                    body.setHtmlContent(result.text);
                }

                body.setQuoteStart(result.inline ? -2 : result.quoteStart);
                // The snippet uses only the text before the quote: a quoteStart of 40 keeps the
                // first 40 characters, and 0 gives an empty string.
                message.setSnippet(AddressUtils.makeSnippet(result.text.substring(0, result.quoteStart)));
            }
        }
    }

    /**
     * Same body choice and quote offsets as decorateMessage, without the load-state check,
     * clearName() or snippet; a null body is ignored.
     */
    public static void decorateDraft(BodyEntity body) {
        if (null != body) {
            DecoratedResult result = null;

            String htmlBody = body.getNickname();
            String plainBody = body.getDisplayName();

            boolean modifyOriginal = false;
            if (!TextUtils2.isEmpty(htmlBody)) {
                result = decorate(htmlBody, false);
            } else if (!TextUtils2.isEmpty(plainBody)) {
                result = decorate(HtmlUtils.toHtml(plainBody), true);
                modifyOriginal = true;
            }

            if (null == result || !result.found) {
                body.setQuoteStart(-1);
            } else {
                if (modifyOriginal) {
                    body.setHtmlContent(result.text);
                }

                body.setQuoteStart(result.inline ? -2 : result.quoteStart);
            }
        }
    }

    /**
     * quoteStart is an offset into text, the exact string searched, and is -1 when found is false;
     * inline is true only for the blockquote rule.
     */
    public static class DecoratedResult {
        String text;
        public boolean found;
        public int quoteStart;
        boolean inline;

        DecoratedResult(String text, boolean found, boolean inline, int quoteStart) {
            this.text = text;
            this.found = found;
            this.quoteStart = quoteStart;
            this.inline = inline;
        }

        static DecoratedResult notQuoted(String text) {
            return new DecoratedResult(text, false, false, -1);
        }

        static DecoratedResult quoted(String text, boolean inline, int quoteStart) {
            return new DecoratedResult(text, true, inline, quoteStart);
        }
    }

    /**
     * isPlainText only selects which rules run; the text is returned unchanged, with the winning
     * rule's isReplyOnly() as inline.
     */
    public static DecoratedResult decorate(String text, boolean isPlainText) {
        if (Logger2.DEBUG) {
            Logger2.debug(LogCategory.QUOTE, "" + isPlainText + " decorate :" + text);
        }

        int[] positions = new int[2];
        QuoteRule rule = findQuote(text, isPlainText, positions);
        int matchStart = positions[0];
        int matchEnd = positions[1];

        if (null == rule) {
            return DecoratedResult.notQuoted(text);
        }

        // findQuote stores the match end in positions[0] and its start in positions[1], so with
        // isKeepsEnd() (true for every rule, see QuoteRule) the quote starts at the marker's
        // beginning.
        int end = rule.isKeepsEnd() ? matchEnd : matchStart;

        return DecoratedResult.quoted(text, rule.isReplyOnly(), end);
    }

    /**
     * Returns null when no rule matched, leaving Integer.MAX_VALUE in both slots; matchStart and
     * matchEnd use that value as "no match yet".
     */
    private static QuoteRule findQuote(String text, boolean isPlainText, int[] positions) {
        QuoteRule retRule = null;
        int matchStart = Integer.MAX_VALUE;
        int matchEnd = Integer.MAX_VALUE;
        long t = System.currentTimeMillis();
        for (QuoteRule rule : rules) {
            // Skips rules whose isPlainTextOnly() is true for HTML input and rules whose
            // isReplyOnly() is true for plain input.
            if ((rule.isPlainTextOnly() & !isPlainText) |
                    (rule.isReplyOnly() & isPlainText)) {
                continue;
            }

            QuoteMatcher matcher;
            int startPos, endPos;
            // After a match only the prefix before it is searched, so offsets stay valid for the
            // full text and a new match can start no later than the current one.
            if (matchStart != Integer.MAX_VALUE) {
                matcher = rule.newMatcher(text.substring(0, matchStart));
            } else {
                matcher = rule.newMatcher(text);
            }

            // These rules walk every match and keep the last, so the quote begins at the final
            // occurrence; other rules take the first.
            if (rule.isPlainTextOnly()) {
                startPos = endPos = -1;
                while (matcher.findNext()) {
                    startPos = matcher.getStart();
                    endPos = matcher.getEnd();
                    if (Logger2.DEBUG) {
                        Logger2.debug(LogCategory.QUOTE, "Matched: " + matcher.getMatchedText());
                    }
                }
            } else if (matcher.findNext()) {
                startPos = matcher.getStart();
                endPos = matcher.getEnd();
                if (Logger2.DEBUG) {
                    Logger2.debug(LogCategory.QUOTE, "Matched: " + matcher.getMatchedText());
                }
            } else {
                startPos = endPos = -1;
            }

            // keep the earlier match unless this one starts before it with real text in between
            if (startPos == -1 || (retRule != null &&
                    (!tagTextPattern.matcher(text.substring(startPos, matchStart)).find()))) {
                // Falling back restores the previous best, so with no match yet startPos returns
                // to Integer.MAX_VALUE and retRule stays null; the null check also keeps substring
                // from being called with that start.
                startPos = matchStart;
                endPos = matchEnd;
                rule = retRule;
            }

            if (Logger2.DEBUG) {
                Logger2.debug(LogCategory.QUOTE, "match time: " + (System.currentTimeMillis() - t));
            }

            matchStart = startPos;
            matchEnd = endPos;
            retRule = rule;
        }

        if (Logger2.DEBUG) {
            Logger2.debug(LogCategory.QUOTE, "Regex matching time: " + (System.currentTimeMillis() - t));
        }

        positions[0] = matchEnd;
        positions[1] = matchStart;
        return retRule;
    }

    private static void addRule(boolean plainTextOnly, boolean replyOnly, boolean keepsEnd, String pattern) {
        addRules(plainTextOnly, replyOnly, keepsEnd, new String[]{pattern});
    }

    /**
     * No optional flags are passed, so every pattern in the group is required.
     */
    private static void addRules(boolean plainTextOnly, boolean replyOnly, boolean keepsEnd, String[] patterns) {
        if (null == rules) {
            rules = new ArrayList<>();
        }
        rules.add(new QuoteRule(patterns, plainTextOnly, replyOnly, keepsEnd));
    }
}
