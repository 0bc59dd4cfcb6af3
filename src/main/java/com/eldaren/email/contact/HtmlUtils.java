/*
 * Text and HTML helpers for mail bodies. They escape plain text into HTML, remove html and body
 * tags and head and script blocks from markup, and turn an HTML body into displayable text. The
 * removal methods work on a StringBuilder: they first collect every match range, then delete the
 * ranges from last to first so earlier offsets stay valid. extractText drops comments and style
 * and script blocks before handing the rest to the platform's HTML converter.
 */
package com.eldaren.email.contact;

import com.google.common.base.Preconditions;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
    private static final Pattern escapePattern = Pattern.compile("[<>&]| {2,}|\r?\n");
    private static final Pattern headPattern = Pattern.compile("<head>(.*?)</head[^>]*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern scriptPattern = Pattern.compile("<script.*?</script[^>]*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern htmlBodyTagPattern = Pattern.compile("</?html.*?>|</?body.*?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern bodyPattern = Pattern.compile("(?:<\\s*body[^>]*>)(.*)(?:<\\s*/\\s*body\\s*>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern styleOrScriptPattern = Pattern.compile("<s(?:tyle|cript).*?</s(?:tyle|cript)[^>]*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Empty input gives "", and input with nothing to escape comes back as the same String. A line
     * break matches only as LF or CRLF, and each becomes one <br>. For example, "a\r\nb<c" gives
     * "a<br>b&lt;c".
     */
    public static String escapeHtml(String text) {
        if (TextUtils2.isEmpty(text)) {
            return "";
        }

        Matcher m = escapePattern.matcher(text);
        if (!m.find()) {
            return text;
        }

        StringBuilder out = new StringBuilder();
        int idx = 0;
        do {
            int start = m.start();
            out.append(text.substring(idx, start));
            idx = m.end();
            int c = text.codePointAt(start);
            // A run of n spaces becomes n-1 "&nbsp;" plus one plain space, e.g. three spaces give
            // "&nbsp;&nbsp; ".
            if (c == ' ') {
                int count = idx - start;
                for (int j = 1; j < count; ++j) {
                    out.append("&nbsp;");
                }
                out.append(' ');
            } else if (c == '\r' || c == '\n') {
                // A CRLF match starts at its CR, so this branch covers both line-break forms.
                out.append("<br>");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            }
        } while (m.find());

        out.append(text.substring(idx));

        return out.toString();
    }

    /**
     * Removes html and body open and close tags first, then head blocks, then script blocks. A tag
     * match here cannot span a line break. A null argument throws NullPointerException.
     */
    public static String stripHtml(String html) {
        Preconditions.checkNotNull(html);

        String res = htmlBodyTagPattern.matcher(html).replaceAll("");

        StringBuilder sb = new StringBuilder(res);
        removeHeadSections(sb);
        removeScriptSections(sb);
        return sb.toString();
    }

    public static void removeHeadSections(StringBuilder html) {
        Preconditions.checkNotNull(html);

        // push adds at the front, so pop yields matches last-first and each delete leaves the
        // offsets of earlier matches intact. Deleting waits until matching has finished, since the
        // matcher reads this same builder.
        LinkedList<Pair2<Integer, Integer>> sections = new LinkedList<Pair2<Integer, Integer>>();
        Matcher matcher = headPattern.matcher(html);
        while(matcher.find()) {
            sections.push(new Pair2<Integer, Integer>(matcher.start(), matcher.end()));
        }

        while(sections.size() != 0) {
            Pair2<Integer, Integer> section = sections.pop();
            html.delete(section.key, section.value);
        }
    }

    public static void removeScriptSections(StringBuilder html) {
        Preconditions.checkNotNull(html);

        Matcher matcher = scriptPattern.matcher(html);

        ArrayList<Integer> starts = new ArrayList<Integer>(2);
        ArrayList<Integer> ends = new ArrayList<Integer>(2);
        while (matcher.find()) {
            starts.add(matcher.start());
            ends.add(matcher.end());
        }

        // Deleting from the last match backwards keeps the stored offsets of earlier matches
        // correct.
        for (int i = starts.size() - 1; i>=0; i--) {
            html.delete(starts.get(i), ends.get(i));
        }
    }

    /**
     * Unlike removeScriptSections, this also drops style blocks, and it returns a new String.
     */
    private static String removeStyleSections(String html) {
        Matcher m = styleOrScriptPattern.matcher(html);
        return m.replaceAll("");
    }

    public static CharSequence extractText(String emailBody) {
        if(TextUtils2.isEmpty(emailBody)) {
            return "";
        }

        // (?s) lets a comment span lines, since . alone does not match line breaks here.
        emailBody = emailBody.replaceAll("(?s)<!--.*?-->", "");
        //remove style and script sections
        emailBody = removeStyleSections(emailBody);

        // A null result from the converter becomes "", so the method always returns a non-null
        // value.
        CharSequence content = com.eldaren.email.platform.html.HtmlUtils.fromHtml(emailBody);
        if (content == null) {
            content = "";
        }
        return content;
    }
}
