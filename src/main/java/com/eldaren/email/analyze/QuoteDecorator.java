/*
 * Finds where quoted earlier mail begins inside a message body and records that offset on the body
 * and in the snippet. decorateMessage picks the HTML body, or the plain body converted to HTML,
 * and hands it to decorate. decorate asks findQuote for the earliest usable marker among the
 * static quotePatterns list. That list is filled once by the static block in a fixed order: first
 * the blockquote and &gt; patterns, then one QuotePattern per row of quoteRegexes paired with the
 * same row of optionalFlags. Each QuotePattern yields a QuoteMatcher, which may chain several
 * regexes into one match.
 */
package com.eldaren.email.analyze;

import android.text.TextUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Body;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.utils.HtmlUtils;
import com.eldaren.email.utils.common.TextUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class QuoteDecorator {
    /**
     * Each row is one marker. A row with several regexes is a chain that QuoteMatcher matches part
     * by part, in row order. optionalFlags must keep the same shape row for row, because
     * QuotePattern copies exactly as many flags as the row has regexes.
     */
    static final String[][] quoteRegexes = {
            //        <hr id="stopSpelling">"
            {"<(?:hr|span) id=\"(?:(?:x_)?stopSpelling|OLK_SRC_BODY_SECTION)\"/?>"},

            //        ---Original Message---
            //        - - - - - - - - - - - - -Original Message- - - - - - - - - - - - -
            //        ----- Original Message -----
            //        原始邮件
            //        -----原始邮件-----
            {"(?:<hr.{0,200})?(?:<br[^>]*/?>)*-{3,}(?:\\s|&nbsp;)*?(?:original(?:(?:\\s|&nbsp;)*?message)?|原始邮件|&#21407;&#22987;&#37038;&#20214;|forwarding messages|转发邮件信息|&#36716;&#21457;&#37038;&#20214;&#20449;&#24687;&#124;|转发的邮件|&#36716;&#21457;&#30340;&#37038;&#20214;|forwarded message)(?:\\s|&nbsp;)*?-{3,}"},

            //        -----
            //        _______________________________________________________
            {"<div style=[\"'](?:mso-element:para-border-div;)?border:none; ?border-top:solid #[0-9A-Fa-f]{6} 1\\.0pt; ?padding:\\d\\.0pt 0cm 0cm 0cm[\"']>"},
            //            On Thu, Mar 9, 2017 at 3:36 PM, <sender> wrote:
            //            On 2017-3-10 15:42, <sender> wrote:
            //            At 2017-03-10 15:45:59, "<sender>" <sender> wrote:
            //            在 2017年2月28日 星期二 18:30，<sender>写道：
            //            于 2017年3月10日 周五 12:51，<sender>写道：
            //            2017年3月8日星期三 下午11:22，<sender>写道：
            {"(?:On|At|&#22312;|在|于|&#20110;)(?:\\s|&nbsp;)*?(?:(?:(?:(?:19|20)\\d\\d)(?:[-/ ]|(?:&#24180;)|年)(?:(?:1[012])|(?:0?[1-9]))(?:[-/ ]|(?:&#26376;)|月)(?:(?:[12][0-9])|(?:3[01])|(?:0?[1-9]))(?:&#26085|日)?)|" +
                    "(?:(?:(?:Jan(?:uary)?)|(?:Feb(?:ruary)?)|(?:Mar(?:ch)?)|(?:Apr(?:il)?)|(?:May)|(?:Jun(e)?)|(?:Jul(?:y)?)|(?:Aug(?:ust)?)|" +
                    "(?:Sep(?:tember)?)|(?:Oct(?:ober)?)|(?:Nov(?:ember)?)|(?:Dec(?:ember)?))\\s(?:(?:[12][0-9])|(?:3[01])|(?:0?[1-9]))" +
                    "(?:st|nd|rd|th)?,?\\s(?:(?:19|20)\\d\\d)))" +
                    ".{0,300}?(?:[,，]|&#65292;)(?:<br[^>]*/?>)*" +
                    ".{0,500}?(?:wrote|写道|&#20889;&#36947;)(?::|：|&#65306;|\\s)(?:<br[^>]*/?>)*"
            },
            //            发件人：<sender>
            //            <sender>
            //            日期：2017年03月14日 14:01
            //            收件人：<recipient>
            //            主题：xxx
            //
            //            发件人:<sender> [<sender>]
            //            发送时间: Tuesday, March 14, 2017 2:04 PM
            //            收件人: <recipient>
            //            主题: xxx
            //
            //
            //            Original Message
            //            From: <sender>
            //            Sent: Tuesday, March 14, 2017 2:04 PM
            //            To: <recipient>
            //            Subject: xxx
            {"(?:<hr.{0,200})?(?:发件人|&#21457;&#20214;&#20154;|From)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,3}(?::|：|&#65306;).*?(?:<br[^>]*/?>)",
                    "(?:(发送)?(时间|日期)|(&#21457;&#36865;)?(&#26102;&#38388;|&#26085;&#26399;)|Date|Sent).*?(?:<br[^>]*/?>)",
                    "(?:收件人|&#25910;&#20214;&#20154;|To|至|& #33267;)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,3}(:|：|&#65306;).*?(?:<br[^>]*/?>)",
                    "(?:抄送|&#25220;&#36865;|Cc)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,3}(:|：|&#65306;).*?(?:<br[^>]*/?>)",
                    "(?:主题|&#20027;&#39064;|Subject)(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>){0,3}(:|：|&#65306;).*?(?:<br[^>]*/?>)*"
            },
    };
    // Parts flagged true may be missing from a header block
    static final boolean[][] optionalFlags = {
            {false},
            {false},
            {false},
            {false},
            {false,false,false,true,false},
    };

    /**
     * Matches an optional run of tags followed by at least one character other than '<'. So any
     * non-tag character, even a space or a line break, counts as text when findQuote compares two
     * matches.
     */
    private static final Pattern textPattern = Pattern.compile("(?:<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>)*[^<]+", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Shared and scanned in insertion order by findQuote. The order matters, because each later
     * pattern is searched only in the text before the best match found so far.
     */
    static List<QuotePattern> quotePatterns = new ArrayList<>();

    static {
        //        Hotmail quotes: <blockquote id="DivReplyContent" class="isReplyContent"
        //        <blockquote style="background:#C0E6FF;padding:5px;">
        addPattern(true, true, false, "<blockquote[^>]*(?:quote|isReplyContent)[^>]*>");

        //        Quoted reply in text
        addPattern(true, false, true, "(?:^&gt;.*(?:<br[^>]*/?>)){3,}");

        // Like the two patterns added above, these are built with plainTextOnly true, so decorate
        // reports their match start. They have htmlOnly and cutAtEnd false, so they are tried on
        // both HTML and plain input.
        for(int i = 0;i < quoteRegexes.length;i ++ ){
            quotePatterns.add(new QuotePattern(quoteRegexes[i],optionalFlags[i],true,false,false));
        }
    }

    /**
     * Drafts are left untouched. Each later step runs only while getMessageType() still returns
     * the value read at entry. On a found quote, the body size becomes -2 for an htmlOnly match
     * and the quote offset otherwise, and the snippet is built from the text before the quote.
     * With no quote and an unchanged type, the body content is cleared.
     */
    public static void decorateMessage(Message msg) {
        final int type = msg.getMessageType();
        if (msg.isDraftState()) {
            return;
        }
        Body body = msg.resolveBody();
        String htmlBody = body.getHtmlContent();
        String plainBody = body.getContent();
        QuoteDecorator$DecorateResult result = null;
        // only the plain text body is replaced by its converted form
        boolean replaceBody = false;
        if (!TextUtils.isEmpty(htmlBody) && msg.getMessageType() == type) {
            result = decorate(htmlBody, false);
        } else if (!TextUtils.isEmpty(plainBody) && msg.getMessageType() == type) {
            // The plain body is converted to HTML first so the same HTML-based regexes apply. The
            // offsets found then refer to the converted text, which is why a match replaces the
            // content with result.text.
            result = decorate(HtmlUtils.toHtml(plainBody), true);
            replaceBody = true;
        }

        if (result != null && result.found && msg.getMessageType() == type) {
            if (replaceBody) {
                body.setContent(result.text);
            }
            // -2 is stored only when the matched pattern is htmlOnly, which in this list is the
            // blockquote pattern. Otherwise the size holds quoteStart, an offset into result.text.
            body.setSize(result.trimWhole ? -2 : result.quoteStart);
            // For "Thanks<br>-----Original Message-----<br>", the Original Message regex matches
            // from index 6, because its optional leading <br> is part of the pattern. The snippet
            // is therefore made from "Thanks".
            msg.setSnippet(TextUtilities.makeSnippet(result.text.substring(0, result.quoteStart)));
        } else {
            if (msg.getMessageType() == type) {
                body.clearContent();
            }
        }
    }

    /**
     * Returns noQuote when no eligible pattern matches. isPlainText decides which patterns take
     * part: cutAtEnd patterns only for plain input, htmlOnly patterns only for HTML input.
     * quotePos receives the match end in slot 0 and the start in slot 1, and a plainTextOnly
     * pattern reports the start.
     */
    public static QuoteDecorator$DecorateResult decorate(String text, boolean isPlainText) {
        if (LogUtils.DEBUG) {
            LogUtils.debug(LogUtils.LogCategory.QUOTE, isPlainText + " decorate :" + text);
        }

        int[] quotePos = new int[2];
        QuotePattern rawMatch = findQuote(text, isPlainText, quotePos);

        if (rawMatch == null) {
            return QuoteDecorator$DecorateResult.noQuote(text);
        }
        int quoteStart = quotePos[0];
        if (rawMatch.isPlainTextOnly()) {
            quoteStart = quotePos[1];
        }
        return QuoteDecorator$DecorateResult.withQuote(text, rawMatch.isHtmlOnly(), quoteStart);
    }

    /**
     * Tries every eligible pattern in list order and keeps the earliest match, writing its end and
     * start into bestQuotePos[0] and [1]. When nothing matches, both slots get Integer.MAX_VALUE
     * and null is returned. A cutAtEnd pattern keeps its last match within the range searched, and
     * every other pattern keeps its first.
     */
    private static QuotePattern findQuote(String text, boolean isPlainText, int[] bestQuotePos) {
        QuotePattern bestRegex = null;
        int bestQuotePosStart = Integer.MAX_VALUE;
        int bestQuotePosEnd = Integer.MAX_VALUE;
        long startTime = System.currentTimeMillis();
        //find the most front quote
        for (QuotePattern qPattern : quotePatterns) {
            if ((qPattern.isCutAtEnd() && !isPlainText) | (qPattern.isHtmlOnly() && isPlainText)) {
                continue;
            }

            QuoteMatcher matcher = null;
            if (bestQuotePosStart != Integer.MAX_VALUE) {
                // Searching only the prefix before the current best means a later pattern's match
                // must end at or before that start. A marker that merely overlaps the current best
                // is never seen.
                matcher = qPattern.newMatcher(text.substring(0, bestQuotePosStart));
            } else {
                matcher = qPattern.newMatcher(text);
            }
            int quotePosStart = -1;
            int quotePosEnd = -1;
            if (qPattern.isCutAtEnd()) {
                while (matcher.findNext()) {
                    quotePosStart = matcher.getMatchStart();
                    quotePosEnd = matcher.getMatchEnd();

                    if (LogUtils.DEBUG) {
                        LogUtils.debug(LogUtils.LogCategory.QUOTE, "Matched: " + matcher.getMatchedText());
                    }
                }
            } else {
                if (matcher.findNext()) {
                    quotePosStart = matcher.getMatchStart();
                    quotePosEnd = matcher.getMatchEnd();

                    if (LogUtils.DEBUG) {
                        LogUtils.debug(LogUtils.LogCategory.QUOTE, "Matched: " + matcher.getMatchedText());
                    }
                }
            }

            // an earlier match replaces the current best only if real text lies between the two
            if (quotePosStart != -1 && (bestRegex == null || textPattern.matcher(text.substring(quotePosStart, bestQuotePosStart)).find())) {
                bestRegex = qPattern;
                bestQuotePosStart = quotePosStart;
                bestQuotePosEnd = quotePosEnd;
            }

            if (LogUtils.DEBUG) {
                LogUtils.debug(LogUtils.LogCategory.QUOTE, "match time: " + (System.currentTimeMillis() - startTime));
            }
        }
        if (LogUtils.DEBUG) {
            LogUtils.debug(LogUtils.LogCategory.QUOTE, "Regex matching time: " + (System.currentTimeMillis() - startTime));
        }
        bestQuotePos[0] = bestQuotePosEnd;
        bestQuotePos[1] = bestQuotePosStart;
        return bestRegex;
    }

    private static void addPattern(boolean isPlainText, boolean htmlOnly, boolean cutAtEnd, String regex) {
        addPattern(isPlainText, htmlOnly, cutAtEnd, new String[]{regex});
    }

    /**
     * quotePatterns is initialised in its declaration before the static block runs, so the null
     * branch runs only if the list was later set to null. Patterns added here have all parts
     * required.
     */
    private static void addPattern(boolean isPlainText, boolean htmlOnly, boolean cutAtEnd, String[] regex) {
        if (quotePatterns == null) {
            quotePatterns = new ArrayList<>();
        }
        quotePatterns.add(new QuotePattern(regex, isPlainText, htmlOnly, cutAtEnd));
    }

}
